/*
 * Opens and queries a prebuilt SQLite database of artworks, artists and a version table.
 * copyDataBase installs it by copying a zip from the app assets into MainUtl.fdirDB and unpacking
 * it there. The connection is a static SQLiteDatabase shared by every DBAdapter, and open() opens
 * it straight from the file rather than through SQLiteOpenHelper's own getters. Callers copy the
 * database first, then call open or checkDB, and only then run the query helpers, which return
 * null, false or -1 while nothing is open.
 */
package com.velvoria.ergsart_game.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

import com.velvoria.ergsart_game.R;
import com.velvoria.ergsart_game.util.MainUtl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Class being a connector to the database
 */
public class DBAdapter extends SQLiteOpenHelper {

	// The index (key) column name for use in where clauses.
	public static final String KEY_ARTWORKS_ID = "_id";
	public static final String KEY_ARTISTS_ID = "_id";
	public static final String KEY_ARTWORKS_ARTIST_VAR = "artist_var";
	public static final String KEY_ARTWORKS_TITLE_VAR = "title_var";
	public static final String KEY_ARTWORKS_TITLE = "title";
	public static final String KEY_ARTWORKS_LOCATION = "location";
	public static final String KEY_ARTWORKS_LOCATION_MUSEUM = "museum";
	public static final String KEY_ARTWORKS_LOCATION_MUSEUM_VAR = "museum_var";
	public static final String KEY_ARTWORKS_LOCATION_TOWN = "town";
	public static final String KEY_ARTWORKS_LOCATION_TOWN_VAR = "town_var";
	public static final String KEY_ARTWORKS_LOCATION_COUNTRY = "country";
	public static final String KEY_ARTWORKS_LOCATION_COUNTRY_VAR = "country_var";
	public static final String KEY_ARTWORKS_TYPE_VAR = "type_var";
	public static final String KEY_ARTWORKS_MOVEMENT_VAR = "movement_var";
	public static final String KEY_ARTWORKS_DESCRIPTION = "description";
	public static final String KEY_ARTWORKS_MEDIA = "media";
	public static final String KEY_ARTWORKS_RELATED = "related";
	public static final String KEY_ARTWORKS_DETAILS = "details";
	public static final String KEY_ARTWORKS_KEYWORDS = "keyword";
	public static final String KEY_ARTWORKS_DATA_CREATION = "data_creation";
	public static final String KEY_ARTWORKS_DATA_CREATION_YEAR = "data_creation_year";
	public static final String KEY_ARTWORKS_BOOKMARKED = "bookmarked";

	public static final String KEY_ARTISTS_ARTIST_VAR = "artist_var";
	public static final String KEY_ARTISTS_ARTIST = "artist";
	public static final String KEY_ARTISTS_BIOGRAPHY = "biography";
	public static final String KEY_ARTISTS_MOVEMENT = "movement";
	public static final String KEY_ARTISTS_MOVEMENT_VAR = "movement_var";
	public static final String KEY_VERSION_INFOS = "version";
	
	public static final String DATABASE_TABLE_ARTWORKS = "artworks";
	public static final String DATABASE_TABLE_ARTISTS = "artists";
	public static final String DATABASE_TABLE_INFOS = "infos";

	private static final String DATABASE_NAME = "ergsart";
	/**
	 * Passed to the helper constructor. It affects only a database reached through the helper's
	 * own getters, not the file that open() reads.
	 */
	public static final int DATABASE_VERSION = 9; 
	
	/**
	 * Static, so the open state is shared across all instances; isOpen and every query read this
	 * one field.
	 */
	private static SQLiteDatabase db=null;
	public static DBAdapter instance=null;
	/**
	 * Set in the constructor to fdirDB plus a trailing separator, so file names can be appended
	 * directly.
	 */
	private String DATABASE_PATH = "";

	private static final String TAG = "DBAdapter";
	private final Context context;
	
	public DBAdapter(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
		// initSDDir is called before fdirDB is read to build DATABASE_PATH.
		MainUtl.initSDDir();
		DATABASE_PATH=MainUtl.fdirDB.toString()+File.separator;
	}
	
	/**
	 * Creates the instance on the first call and returns that same instance for any later context.
	 * synchronized keeps two threads from each building one.
	 */
	public static synchronized DBAdapter getInstance(Context context) {
		if (instance == null) {
			instance = new DBAdapter(context);
		}
		return instance;
	}

	/**
	 * A SQLiteCantOpenDatabaseException is caught inside open(), so the result is whether the
	 * database is open afterwards.
	 */
	public boolean checkDB() {
		try{
			/* in case db had not yet been configured*/			
			if(!this.isOpen()){
				this.open();		
			}
			return this.isOpen();
		}catch(Exception e){
			// Reaching here means an exception other than SQLiteCantOpenDatabaseException came out
			// of open or isOpen. It is logged and false is returned.
			MainUtl.setLog("###error db 978");
		}		
		return false;
	}
	
	/**
	 * Copies the zipped database and README from assets into DATABASE_PATH, unpacks every entry
	 * into fdirDB, then deletes the zip. True means the copy and the unzip both succeeded.
	 */
	public boolean copyDataBase() {
		boolean ret=false;
		try {
			// out_zip resolves to the same file as zipFile below, because DATABASE_PATH is fdirDB
			// followed by a separator.
			String out_zip=DATABASE_PATH+"ergsart.zip";
			String out_readme=DATABASE_PATH+"README.txt";
			
			OutputStream myOutput = new FileOutputStream(out_zip);
			OutputStream myReadmeOutput= new FileOutputStream(out_readme);
			byte[] buffer = new byte[1024];
			int length;
			
			InputStream in=context.getAssets().open("databases" + "/" + "ergsart.zip");
			InputStream inReadme=context.getAssets().open("databases" + "/" + "README.txt");
			
			// The README is copied in full before the zip. A read of 0 or -1 ends each loop, and
			// one 1024-byte buffer serves both copies.
			while((length=inReadme.read(buffer))>0){
				myReadmeOutput.write(buffer,0,length);
			}
			
			while ((length = in.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}
			myOutput.flush();
			in.close();
			myReadmeOutput.flush();
			inReadme.close();
			myOutput.close();
			myReadmeOutput.close();	
			// Extracting zip files
			String zipFile=new File(MainUtl.fdirDB, "/ergsart.zip").toString();
			String unzipDirectory = MainUtl.fdirDB.toString();
			boolean unzipped = false;
			try {
				FileInputStream fin = new FileInputStream(zipFile);
				ZipInputStream zin = new ZipInputStream(new BufferedInputStream(fin));
				ZipEntry ze = null;
				int BUFFER_SIZE=4096;
				byte[] buffer1 = new byte[BUFFER_SIZE];
				int read = 0;
				fin.available();
				// Each entry is written into fdirDB under its own name. zin.read returns -1 at the
				// end of the current entry, so the inner loop copies one entry at a time.
				while ((ze = zin.getNextEntry()) != null) {
					String path = ze.getName();
					String unzipdir=unzipDirectory + "/" + path;
					File fout=new File(unzipdir);
					FileOutputStream output = new FileOutputStream(fout);
					BufferedOutputStream bufout = new BufferedOutputStream(output, BUFFER_SIZE);
					while ((read = zin.read(buffer1, 0, BUFFER_SIZE)) != -1) {
						bufout.write(buffer1, 0, read);						
					}
					bufout.flush();
					bufout.close();
				}
				zin.close();
				unzipped = true;
			} catch (FileNotFoundException e) {				
				MainUtl.setLogErr(TAG,"############### errr filenotfound init db files 8765:"+e.toString());
			}catch(IOException e){
				MainUtl.setLogErr(TAG,"############### errr filenotfound init db files 8765-2:"+e.toString());
			}
			// The zip is removed whether or not extraction worked, so a failed run leaves no
			// archive behind.
			File z= new File(zipFile);
			if( z.exists()){
				z.delete();
			}
			// A failed extraction becomes an exception, so the outer catch shows the error toast
			// and the method returns false.
			if (!unzipped) throw new IOException("database not extracted");
			Toast.makeText(context,context.getString(R.string.database_installed),Toast.LENGTH_SHORT).show();
			ret=true;
		} catch (Exception e) {
			MainUtl.setLogErr(TAG,"copy error db dbadapter debug copy:"+e.toString());
			Toast.makeText(context, context.getString(R.string.error),Toast.LENGTH_SHORT).show();
		}
		return ret;
	}

	/**
	 * Creates nothing; the tables come from the unpacked file. SQLiteOpenHelper runs onCreate and
	 * onUpgrade only from getReadableDatabase or getWritableDatabase, and open() uses neither.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	/**
	 * Drops tables named main and ressources, then calls the empty onCreate, so nothing is
	 * recreated. The artworks, artists and infos tables are not touched, and failures are only
	 * logged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		MainUtl.setLogErr(TAG,"Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
		try{
			db.execSQL("DROP TABLE IF EXISTS main");
			db.execSQL("DROP TABLE IF EXISTS ressources");
			// Create a new one.
			onCreate(db);
		}catch(Exception e){
			MainUtl.setLogErr("Not able to upgrade:"+e.toString());
		}

	}

	public synchronized void open() throws SQLException{
		String myPath = DATABASE_PATH + DATABASE_NAME;
		try{
			// Opens the file read-write (OPEN_READWRITE is 0) without localized collators, so no
			// locale metadata table is needed. If the file cannot be opened, the error is logged
			// and db keeps its previous value.
			db = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		}catch(SQLiteCantOpenDatabaseException e){
			MainUtl.setLogErr("SQLiteCantOpenDatabaseException error 765:"+e.toString());
		}
	}

	 public boolean isOpen(){
	 if(db==null) return false;
		  return db.isOpen();
	}
	 
	 public synchronized void close(){
		// Closes the shared connection, then lets the helper close anything it opened itself. db
		// is not reset to null; isOpen reports false afterwards through db.isOpen().
		if (db != null)		 {			    
			db.close();
		}
		super.close();
	}
	
	/**
	 * Every query method returns null (false or -1 for update and version) while no database is
	 * open. All use distinct=true and pass selectQuery as a where clause without arguments.
	 */
	public Cursor getQueryCustomMain(String[] column, String selectQuery, String order){
		if(!isOpen()) return null;		
		return db.query(true,DATABASE_TABLE_ARTWORKS, column, selectQuery, null,null, null, order, null);
	}
	
	public Cursor getQueryCustomMain(String[] column, String selectQuery,String order, int limit){
		if(!isOpen()) return null;		
		return db.query(true,DATABASE_TABLE_ARTWORKS, column, selectQuery, null,null, null,order, String.valueOf(limit));
	}
	
	public Cursor getQueryMainSimpleRandom(String[] column, String selectQuery, int limit){
		if(!isOpen()) return null;		
		String strlimit=null;
		// A limit of -1 means no LIMIT clause, so 5 yields "5" and -1 yields null. random()
		// ordering returns a different sample on each call.
		if(limit!=-1) strlimit=String.valueOf(limit);
		return db.query(true,DATABASE_TABLE_ARTWORKS, column, selectQuery, null,null, null, "random()", strlimit);
	}

	public Cursor getQueryMainSimple(String[] column, String selectQuery, String order){
		return this.getQueryMainSimple(column, selectQuery, order,null);
	}

	public Cursor getQueryMainSimple(String[] column, String selectQuery, String order, String strlimit){
		if(!isOpen()) return null;		
		return db.query(true,DATABASE_TABLE_ARTWORKS, column, selectQuery, null,null, null,order, strlimit);
	}
	
	public Cursor getQueryMainSimple(String[] column, String selectQuery,String order, int limit){
		if(!isOpen()) return null;		
		String strlimit=null;
		if(limit!=-1) strlimit=String.valueOf(limit);
		return db.query(true,DATABASE_TABLE_ARTWORKS, column, selectQuery, null,null, null,order, strlimit);
	}
		
	public Cursor getRawQuery(String query,String[] selectionArgs){
		if(!isOpen()) return null;
		// Unlike the other helpers, this one runs caller-written SQL and binds selectionArgs, so
		// it can reach any table.
		return db.rawQuery(query, selectionArgs);
	}
	
	public Cursor getQueryMain(String selectQuery, String order){
		if(!isOpen()) return null;		
		return db.query(true,DATABASE_TABLE_ARTWORKS, null, selectQuery, null,null, null,order, null);
	}

	public Cursor getQueryArtistsSimple(String[] column,String selectQuery, String order){
		if(!isOpen()) return null;		
		return db.query(true,DATABASE_TABLE_ARTISTS, column, selectQuery, null,null, null,order, null);
	}

	public Cursor getQueryArtistsSimple(String[] column,String selectQuery, String order, int limit){
		if(!isOpen()) return null;		
		return db.query(true,DATABASE_TABLE_ARTISTS, column, selectQuery, null,null, null,order, String.valueOf(limit));
	}

	public Cursor getQueryArtistsSimpleRandom(String[] column,
			String selectQuery,  int limit) {	
			if(!isOpen()) return null;		
			return db.query(true,DATABASE_TABLE_ARTISTS, column, selectQuery, null,null, null,"random()", String.valueOf(limit));
		}

	public boolean updateDatabaseArtworks(String where, ContentValues args){
		if(!isOpen()) return false;		
		
		// update returns the number of rows changed, so a where clause that matches nothing yields
		// false, just as a closed database does.
		if(db.update(DATABASE_TABLE_ARTWORKS, args, where, null)>0) 
			return true;

		return false;
	}

	public int getVersion() throws SQLException{
		if(!isOpen()) return -1;
		
		String []columns=new String[1];
		columns[0]=KEY_VERSION_INFOS;
		
		Cursor cVersion = db.query(true,DATABASE_TABLE_INFOS, columns, null, null,null, null, null, null);
		
		int version=-1;
		if(cVersion!=null){
			// Only the first row's version is used. An empty infos table leaves -1, the same value
			// a closed database gives.
			if(cVersion.moveToFirst()){
				version=cVersion.getInt(cVersion.getColumnIndex(KEY_VERSION_INFOS));
			}
		}else{
			MainUtl.setLogErr(TAG,"cVersion is null 87");
		}
		if (cVersion != null) {
			cVersion.close();
		}
		
		return version;
	}

}
