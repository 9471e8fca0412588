package com.velvoria.ergsart_game.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.velvoria.ergsart_game.MainApplication;
import com.velvoria.ergsart_game.R;
import com.velvoria.ergsart_game.artwork.artistData;
import com.velvoria.ergsart_game.artwork.artistInfos;
import com.velvoria.ergsart_game.artwork.artworkInfos;
import com.velvoria.ergsart_game.util.ConstantUtils;
import com.velvoria.ergsart_game.util.MainUtl;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataHelper {
	private static final String TAG = DataHelper.class.getSimpleName();

	// get the URL of ldpi thumbnail for given artwork
	public static String getUrlLdpi(String title_var) {
		return "http://artdata.example/data/artworks/ldpi/" + title_var + ".jpg";
	}
		
	// get the URL of mdpi thumbnail for a given HDPI/MDPI artwork
	public static String getUrlMdpi(String dpi, String artist_var, String title_var) {
		String url = "http://artdata.example/data/artworks/mdpi/" + artist_var + "/" + title_var + ".jpg";
		// Only "hdpi" selects the high-definition folder; any other value gets mdpi. dpi must not
		// be null.
		if (dpi.equals("hdpi")) { // load high definition artwork
			url = "http://artdata.example/data/artworks/hdpi/" + artist_var + "/" + title_var + ".jpg";
		}

		return url;
	}

	public static Bitmap getThumbnail(String title_var, boolean isBlackList, boolean isOffline) {
		return getThumbnail(title_var, isBlackList, isOffline, false);
	}
	
	// get the thumbnail (LDPI) from an artwork; the bitmap is only loaded when loadBitmap is set
	public static Bitmap getThumbnail(String title_var, boolean isBlackList, boolean isOffline, boolean loadBitmap) { 
		// Anything but a writeable card counts as an error; f then stays null, and the decode
		// branch below is never reached with it.
		boolean hasErr = MainUtl.checkSD().get("writeable") ? false : true;
		String urlThumb = "";
		File f = null;
		
		// check SD for read/write
		if (hasErr) {
			hasErr = true;
			MainUtl.setLogErr(TAG, "unable to read memory card !");
		}
		
		// look for ldpi thumbnail existing in the "artworks" folder
		else {	
			// check thumbnail is in the cache folder !
			f = new File(MainUtl.fdirLdpi, File.separator + title_var + ".jpg");
			urlThumb = getUrlLdpi(title_var);

			// download or not the image on the fly
			if (!isInFolder(new File(MainUtl.fdirLdpi, File.separator), f)) { // name leads outside the thumbnail folder
				hasErr = true;
				MainUtl.setLogErr(TAG, "invalid thumbnail name !");
			}
			else if (isBlackList || !f.exists()) { // if we refresh blacklist or picture does not exist
				if (isOffline) { // no download; unavailable
					hasErr = true;
				}
				else {
					// dlThumb returns true on failure, so its result can be stored straight into
					// hasErr.
					hasErr = dlThumb(f, urlThumb); // hasErr = true if error to download
				}
			}
		} // end check thumbnail exists in local memory card
		
		// load artwork
		if (loadBitmap) {
			Bitmap bm = null;
			if (hasErr) { // display local "unavailable" picture
				bm = BitmapFactory.decodeResource(MainApplication.getMainContext().getResources(), R.drawable.icon_unavailable);
			}

			else {
				try { // may have out of memory error
					// load artwork
					BitmapFactory.Options defaultOpts = MainUtl.getDefaultOpts(); // load preference options
					bm = BitmapFactory.decodeFile(f.toString(), defaultOpts);
				} catch (Exception e) {
					MainUtl.setLogErr(TAG, "Error reading file Bitmap 986:" + e.toString());
				}
			}
			
			return bm;
		}
		
		else {
			return null;
		}
	}
	
	// check that the given file lies inside the given folder
	private static boolean isInFolder(File base, File f) {
		try {
			String basePath = base.getCanonicalPath();
			// The trailing separator keeps a sibling such as "ldpi2/a.jpg" from passing as inside
			// "ldpi", whose path is a plain prefix of it.
			if (!basePath.endsWith(File.separator)) {
				basePath += File.separator;
			}
			return f.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}
	
	// download for thumbnail ldpi
	public static boolean dlThumb(File f, String urlThumb) {
		// Starts as failure; only a non-null stream from OpenHttpConnection clears it, and any
		// exception sets it back.
		boolean hasErr = true;
		InputStream isTmp = null;
		FileOutputStream fOut = null;
		int len;
		byte[] bytes = new byte[16384];

		try {
			isTmp = MainUtl.OpenHttpConnection(urlThumb);

			// if no input, we display empty artwork
			if (isTmp != null) {
				hasErr = false;
				fOut = new FileOutputStream(f);
				// read returns -1 at end of stream; with a non-empty buffer it never returns 0, so
				// "> 0" ends the loop only at the end.
				while ((len = isTmp.read(bytes)) > 0) {
					fOut.write(bytes, 0, len);
				}

				isTmp.close();
				fOut.flush();
				fOut.close();
			}
			else {
				MainUtl.setLogErr(TAG, "#########connexion problem 76995");
			}

		} catch (Exception e) {
			hasErr = true;
			// A download cut off part way is not kept, so the next call fetches it again.
			try { if (isTmp != null) isTmp.close(); if (fOut != null) fOut.close(); } catch (Exception e1) { }
			if (fOut != null) f.delete();
		}
		return hasErr;
	}
	
	// get the stats of how much painting have been viewed and other stats
	public static String getAppStats() {
		String stats = "";
		try { // API error
			// retrieve server info
			String stats_data = "";
			String API_URL = "http://artdata.example/data/stats/data_stats.txt";

			stats_data = MainUtl.getHttpGETResponse(API_URL);

			// Needs at least four ';'-separated fields; otherwise the empty string is returned.
			// Any exception, including a null response, returns null instead.
			if (stats_data.contains(";")) {
				String part1 = "", part2 = "", part3 = "", part4 = "";
				String[] mylist = stats_data.split(";");
				if (mylist != null && mylist.length > 3) {
					part1 = mylist[0]; // total views
					part2 = mylist[1]; // views used for the daily average
					part3 = mylist[2];
					part4 = mylist[3]; // views today

					if (part1 != null && ! part1.isEmpty()) {
						// get the current day of the month
						int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);	
						
						// process images viewed; add blanks for thousands
						String view = part1;
						try {
							int nbViews = Integer.parseInt(part1);
							DecimalFormat nf = (DecimalFormat) NumberFormat.getInstance(Locale.US);
							DecimalFormatSymbols sfs = nf.getDecimalFormatSymbols();
							// US digits with a blank as thousands grouping, e.g. 1234567 becomes
							// "1 234 567". A non-integer part1 is shown unchanged.
							sfs.setGroupingSeparator(' ');
							nf.setDecimalFormatSymbols(sfs);
							view = "" + nf.format(nbViews);
						} catch (Exception e) {}
						
						// get the daily 
						String daily = "";
						try {
							// Integer average over the days of the current month so far;
							// currentDay is 1 to 31, so never zero. E.g. 3100 on the 10th gives
							// "310 daily !". A non-integer part2 leaves daily empty, and it is
							// then skipped.
							int nbDaily = Integer.parseInt(part2);
							// average daily
							daily = " " + (nbDaily / currentDay) + " daily !";
							if (ConstantUtils.DEBUG_ACTIVATED) {
								daily = (nbDaily / currentDay) + " daily ... ";
							}
							else {
								daily = (nbDaily / currentDay) + " daily !";
							}
							
						} catch (Exception e) {}
						

						// view, daily
						stats = view + " paintings viewed so far in ErgsArt !\n"; 
						if (! daily.isEmpty()) {
							stats += " " + daily; 
						}
						
						// show today 
						if (! part4.isEmpty() && ConstantUtils.DEBUG_ACTIVATED) {
							stats += " " + part4 + " today !";
						}
												
					}
				} // end mylist
			} // end check data

		} catch (Exception e) {
			return null;
		}
		return stats;
	}
	
	// get multi data artwork without any infos about artworks
	public static ArrayList<String> getQueryAPI(String feature) {
		return getQueryAPI(feature, -1);
	}
	
	public static ArrayList<String> getQueryAPI(String feature, int nb) {
		return getQueryAPI(feature, nb, "", null);
	}
	
	// get data from external API for displaying grids
	public static ArrayList<String> getQueryAPI(String feature, int nb, String type, int[] rgb) {	
		if (! MainUtl.isOnline()) {
			MainUtl.setLogErr(TAG, "####connexion error 764...");
			return null;
		}
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainApplication.getMainContext());
		
		InputStream isTmp = null;
		BufferedReader rd = null;
		StringBuilder sb = null;
		URL url = null;
		String API_URL_stats = "http://artdata.example/api/data_artworks_stats.php?ErgsArt=VelvoRia&ErgsArt_feature=" + feature;

		try { // IO Error
			
			// * Adjust the number of paintings to display depending on prefs
			String ergs_nb = prefs.getString("customNbPaintingsStats", "100"); // 100 paintings by default for stats
			
			if (feature.equals("visual_search")) {
				ergs_nb = prefs.getString("customNbPaintingsVisualSearch", String.valueOf(50)); // 50 paintings for visual search
			}
			
			// An explicit nb replaces the preference whenever it is below 2500 and not -1, the
			// "use preference" marker.
			if (nb != -1 && nb < 2500) {
				ergs_nb = String.valueOf(nb);
			}
			
			if (TextUtils.isEmpty(ergs_nb)) { // if empty
				ergs_nb = "100"; // default value
			}
			else { 
				// A stored value that is not an integer is replaced by the default, both for this
				// call and in the preferences.
				try {
					Integer.parseInt(ergs_nb);
				} catch (Exception e) { // if preference not integer, we assign a set value to preference
					MainUtl.setLogErr(TAG, "##########prefs API parse error:" + e.toString());
					ergs_nb = "100"; // default value
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("customNbPaintingsStats", "100");
					
					if (feature.equals("visual_search")) {
						editor.putString("customNbPaintingsVisualSearch", String.valueOf(50));
					}
					editor.commit();
				}
			}
			
			API_URL_stats = "http://artdata.example/api/data_artworks_stats.php?ErgsArt=VelvoRia&ErgsArt_feature=" + feature + "&ErgsArt_nb=" + ergs_nb;
			
			// URL choice is layered: palette replaces the stats URL only with exactly three colour
			// values, and visual_search, set last, replaces both.
			if (type.equals("palette")) {
				if (rgb != null && rgb.length == 3) {
					// check rgb is not null and has each color
					API_URL_stats = "http://artdata.example/api/ergsart_palette.php?ErgsArt=id&ErgsArt_nb=" + ergs_nb + "&ErgsArt_feature=palette&color_red=" + rgb[0] + "&color_green=" + rgb[1] + "&color_blue=" + rgb[2]; 	
				}
				else {
					MainUtl.setLogErr(TAG, "Error, Unable to get RGB values:567");
				}
			}
			
			if (feature.equals("visual_search")) {
				
				// Fallback sent when the package info cannot be read; for visual_search, type
				// travels as the feature parameter.
				int versionnumber = 42; // version code in manifest
				try {
					PackageInfo packageInfo = MainApplication.getMainContext().getPackageManager().getPackageInfo("com.velvoria.ergsart_game", 0);
					versionnumber = packageInfo.versionCode;
				} catch (Exception e) {

				}

				API_URL_stats = "http://artdata.example/api/data_visual.php?ErgsArt_nb=" + ergs_nb + "&ErgsArt=" + String.valueOf(versionnumber) + "&ErgsArt_feature=" + type;
			}
			
			// ** Open data connection
			url = new URL(API_URL_stats);

			// HttpUrlConnection
			HttpURLConnection cnx = (HttpURLConnection) url.openConnection();
			cnx.setConnectTimeout(30 * 1000);
			cnx.setAllowUserInteraction(false);
			cnx.setInstanceFollowRedirects(true);
			cnx.setRequestProperty("Accept-Encoding", "gzip");
			cnx.setRequestProperty("User-Agent", MainApplication.getUserAgent() + " - From Art Studio/Android API Commons-HttpClient/3.1");
			cnx.setRequestProperty("Accept", "application/json");
			cnx.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
			cnx.setRequestProperty("Expect", "100-continue");
			cnx.setDoOutput(true);
			cnx.connect();
			cnx.getResponseCode();

			// read the JSON
			isTmp = new BufferedInputStream(url.openStream(), 16384);
			// The body is decoded as ISO-8859-1, whatever the server declares.
			rd = new BufferedReader(new InputStreamReader(isTmp, "iso-8859-1"), 16384);

		} catch (Exception e) { // IO Error
			return null;
		}

		sb = new StringBuilder();
		String line;
		String pageText = null;
		try { 
			while ((line = rd.readLine()) != null) {
				sb.append(line).append("\n");
			}
			isTmp.close();
			pageText = sb.toString();
			pageText.trim();
		} catch (Exception e) { // IO Error
			try { isTmp.close(); } catch (Exception e1) { }
			return null;
		}
		
		// parse the JSON
		JSONArray jArray = null;
		try { // IO Error
			jArray = new JSONArray(pageText);
			int len = jArray.length();
			// app error
			if (len > 0 && pageText.contains("error_message")) {
				JSONObject jobject = jArray.getJSONObject(0);
				String error_msg = jobject.getString("error_message");
				jobject.getString("error");
				if (error_msg != null && ! error_msg.equals("")) {
					return null;
				}
			}
						
			// *** start the list of artworks - headline title + value (optional; depending of category)
			ArrayList<String> myList = new ArrayList<String>();				
			// Each entry is "title_var#rank" for visual_search, else "title_var#stats_number". A
			// missing key in any element discards the whole list.
			for (int i = 0; i < len; i++) {
				JSONObject mObject = jArray.getJSONObject(i);
				
				if (feature.equals("visual_search")) {
					int rank = mObject.getInt("rank");
					myList.add(mObject.getString("title_var") + "#" + String.valueOf(rank));
				}
				else {
					// title_var -> used to grab thumbnail ; stats_number
					int stats_number = mObject.getInt("stats_number");

					myList.add(mObject.getString("title_var") + "#" + String.valueOf(stats_number));
				}
			}

			return myList;

		} catch (JSONException e) { // IO error
			return null;
		} catch (Exception e) {
			return null; // return dataset empty
		}
	}
	
	// get a list of (type, title_var, value) entries from the given JSON url
	public static ArrayList<ArrayList<String>> getJsonData(String url_data, String type) {
		InputStream isTmp = null;
		BufferedReader rd = null;
		StringBuilder sb = null;
		URL url = null;
		String pageText = "";

		try { // IO Error
			// ** Open data connection
			url = new URL(url_data);

			// HttpUrlConnection
			HttpURLConnection cnx = (HttpURLConnection) url.openConnection();
			cnx.setConnectTimeout(30 * 1000);
			cnx.setAllowUserInteraction(false);
			cnx.setInstanceFollowRedirects(true);
			cnx.setRequestProperty("Accept-Encoding", "gzip");
			cnx.setRequestProperty("User-Agent", MainApplication.getUserAgent() + " - From Art Studio/Android API Commons-HttpClient/3.1");
			cnx.setRequestProperty("Accept", "application/json");
			cnx.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
			cnx.setRequestProperty("Expect", "100-continue");
			cnx.setDoOutput(true);
			cnx.connect();
			cnx.getResponseCode();

			// read the JSON
			isTmp = new BufferedInputStream(url.openStream(), 16389);
			rd = new BufferedReader(new InputStreamReader(isTmp, "iso-8859-1"), 16384);

			sb = new StringBuilder();
			String line;
			while ((line = rd.readLine()) != null) {
				sb.append(line).append("\n");
			}
			isTmp.close();
			pageText = sb.toString();
			pageText.trim();

			JSONArray jArray = new JSONArray(pageText);
			int len = jArray.length();

			// *** start the list of artworks - type, title_var and value
			ArrayList<ArrayList<String>> myList = new ArrayList<ArrayList<String>>();
			for (int i = 0; i < len; i++) {
				JSONObject mObject = jArray.getJSONObject(i);

				ArrayList<String> myList_tmp = new ArrayList<String>();
				myList_tmp.add(mObject.getString("type"));
				myList_tmp.add(mObject.getString("title_var"));
				myList_tmp.add(mObject.getString("value"));

				myList.add(myList_tmp);
			}

			return myList;

		} catch (Exception e) { // IO error
			MainUtl.setLogErr(TAG, "###########Error getAPI 877:" + e.toString());
			try { if (isTmp != null) isTmp.close(); } catch (Exception e1) { }
			return null;
		}
	}
	
	// get living artists data (artworks, list of artists or artist infos) from the API
	public static artistData getQueryLivingArtists(String type, String name, int nb) { 
		if (! MainUtl.isOnline()) {
			MainUtl.setLogErr(TAG, "#### not online...");
			return null;
		}	
						
		int nbQuery = 1; // default
		try {
			// Counts below 200 other than -1 are sent as given; -1 and anything from 200 up fall
			// back to 1.
			if (nb != -1 && nb < 200) {
				nbQuery = nb;
			}
		} catch (Exception e) {
			nbQuery = 1; // 1 artwork returned by default
		}

		String API_URL = "http://artdata.example/api/data_artworks_artists.php?ErgsArt=VelvoRia&ErgsArt_feature=" + type + "&ErgsArt_nb=" + nbQuery;
		// name must not be null; an empty name leaves the name parameter out of the URL.
		if (! name.equals("")) {
			API_URL = "http://artdata.example/api/data_artworks_artists.php?ErgsArt=VelvoRia&ErgsArt_feature=" + type + "&ErgsArt_name=" + name + "&ErgsArt_nb=" + nbQuery;
		}

		InputStream isTmp = null;
		BufferedReader rd = null;
		StringBuilder sb = null;
		URL url = null;

		try { // IO Error
			// ** Open data connection
			url = new URL(API_URL);

			// HttpUrlConnection
			HttpURLConnection cnx = (HttpURLConnection) url.openConnection();
			cnx.setConnectTimeout(30 * 1000);
			cnx.setAllowUserInteraction(false);
			cnx.setInstanceFollowRedirects(true);
			cnx.setRequestProperty("Accept-Encoding", "gzip");
			cnx.setRequestProperty("User-Agent", MainApplication.getUserAgent() + " - From Art Studio/Android API Commons-HttpClient/3.1");
			cnx.setRequestProperty("Accept", "application/json");
			cnx.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
			cnx.setRequestProperty("Expect", "100-continue");			
			cnx.setDoOutput(true);
			cnx.connect();

			// read the JSON
			isTmp = new BufferedInputStream(url.openStream(), 16384);
			rd = new BufferedReader(new InputStreamReader(isTmp, "iso-8859-1"), 16384);

		} catch (Exception e) { // IO Error
			MainUtl.setLogErr(TAG, "#####getAPI error 765:" + e.toString());
			return null;
		}
				
		sb = new StringBuilder();
		String line;
		String pageText = null;
		try {
			while ((line = rd.readLine()) != null) {
				sb.append(line).append("\n");
			}
			isTmp.close();
			pageText = sb.toString();
			pageText.trim();
		} catch (Exception e) { // IO Error
			MainUtl.setLogErr(TAG, "#####getAPI error 765:" + e.toString());
			try { isTmp.close(); } catch (Exception e1) { }
			return null;
		}

		JSONArray jArray = null;
		try {
			jArray = new JSONArray(pageText);
			int len = jArray.length();
			
			artistData myArtworkData = new artistData(); // prepare object that will be returned

			// app error
			if (len > 0 && pageText.contains("error_message")) {
				JSONObject jobject = jArray.getJSONObject(0);
				jobject.getString("error_message");
				jobject.getString("error_type");
			}
			
			// An unrecognised type yields an empty artistData rather than null.
			for (int i = 0; i < len; i++) {
				JSONObject mObject = jArray.getJSONObject(i);
				// get a complete single artwork with all fields
				if ("artist".equals(type)) {
					artworkInfos mItem = new artworkInfos();

					mItem.artist_var = mObject.getString("artist_var");
					mItem.title_var = mObject.getString("title_var");
					mItem.title = mObject.getString("title");
					mItem.date_completion = mObject.getString("date_completion");
					mItem.art_movement = mObject.getString("art_movement");
					mItem.medium = mObject.getString("medium");
					mItem.dimension = mObject.getString("dimension");
					mItem.location = mObject.getString("location");
					mItem.prices = mObject.getString("prices");
					mItem.description = mObject.getString("description").replaceAll("<br>", "\n");
					mItem.information = mObject.getString("information").replaceAll("<br>", "\n");
					mItem.exhibition_name = mObject.getString("exhibition_name");
					mItem.exhibition_end = mObject.getString("exhibition_end");
					mItem.direct_link = mObject.getString("direct_link");
					
					// views_alltime is optional; without it the item keeps its default and is
					// still added.
					try {
						mItem.views_alltime = mObject.getInt("views_alltime");
					} catch (Exception e) {
						MainUtl.setLogErr(TAG, "Unable to retrive views:" + e.toString());
					}
					
					myArtworkData.list_artworks.add(mItem);
				}	
				
				// get a list of living artists with only a few infos
				else if ("list_artists".equals(type)) {
					artistInfos mArtist = new artistInfos();

					mArtist.name = mObject.getString("artist_name");
					mArtist.name_var = mObject.getString("artist_name_var");
					mArtist.art_movement = mObject.getString("art_movement");
					mArtist.alias = mObject.getString("alias");
					
					myArtworkData.list_artists.add(mArtist);				
				}				

				// artist infos (single each time when calling the function)
				else if ("artist_infos".equals(type)) {					
					// Fields are overwritten for each element, so with several elements the last
					// one wins.
					myArtworkData.artist.name = mObject.getString("full_name");
					myArtworkData.artist.name_var = mObject.getString("name_var");
					myArtworkData.artist.alias = mObject.getString("alias"); 					
					myArtworkData.artist.art_movement = mObject.getString("art_movement");
					myArtworkData.artist.statement = mObject.getString("statement").replaceAll("<br>", "\n");
					myArtworkData.artist.press_release = mObject.getString("press_release").replaceAll("<br>", "\n");
					myArtworkData.artist.events = mObject.getString("events").replaceAll("<br>", "\n");
					myArtworkData.artist.full_contacts = mObject.getString("full_contacts").replaceAll("<br>", "\n");
					myArtworkData.artist.contact_email = mObject.getString("contact_email");
					myArtworkData.artist.website = mObject.getString("website");
				}
			}
			
			return myArtworkData;

		} catch (JSONException e) {
			MainUtl.setLogErr(TAG, "#####Error parsing data 876:" + e.toString());
			return null;
		}
	}

	private void saveBitmapToFile(Bitmap bm) {
		saveBitmapToFile(bm, "");
	}

	private void saveBitmapToFile(Bitmap bm, String filename) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
		Random rand = new Random();
		
		// keep the same name (for conserving cache) is provided in parameter
		if (filename.equals("")) {
			// Three random parts of 0 to 9999 each give the temporary name; a given filename is
			// reused so the same cache file is replaced.
			filename = "temp_" + String.valueOf(rand.nextInt(10000)) + "_" + String.valueOf(rand.nextInt(10000)) + "_" + String.valueOf(rand.nextInt(10000)) + ".jpg";
		}
		
		File f = new File(MainUtl.fdirProcessing, filename);
		try {
			if (!f.exists()) { // if not
				if (!f.createNewFile()) {
					MainUtl.setLogErr(TAG, "Error when creating bitmap 765");
				}
			}
			else { // remove the existing file before writing
				// The existing file is removed first; FileOutputStream below creates it again.
				if (!f.delete()) {
					MainUtl.setLogErr(TAG, "Error when deleting file 234");
				}
			}
			
			FileOutputStream fos = new FileOutputStream(f);
			fos.write(bos.toByteArray());
			fos.close();
			
		} catch (Exception e) {
			MainUtl.setLogErr(TAG, "#####err bm 899420:" + e.toString());
		}
	}

	
	// load artwork from file; using preference options and screen size
	public static Bitmap loadLocalFile(File file) {
		return loadLocalFile(file, 1.0);
	}
	
	public static Bitmap loadLocalFile(File file, double nbSlice) {
		Bitmap bm = null;
		InputStream isTmp = null;

		BufferedInputStream bis = null;

		// ** read the size of picture first
		BitmapFactory.Options defaultOpts = MainUtl.getDefaultOpts();
		// Reads outWidth and outHeight for the file; the real decode below sets inJustDecodeBounds
		// to false.
		BitmapFactory.decodeFile(file.toString(), defaultOpts);

		DisplayMetrics dm = MainApplication.getMainContext().getResources().getDisplayMetrics();
		int displayHeight = dm.heightPixels;
		int displayWidth = dm.widthPixels;

		// protect against unknown screen size !
		if (displayHeight < 300) {
			displayHeight = 600;
		}
		if (displayWidth < 300) {
			displayWidth = 300;
		}

		float slice = (float) nbSlice;
		// Image size per screen size, scaled by nbSlice; the larger axis sets the sample size.
		// E.g. 4000x3000 on a 1080x1920 screen with slice 1 gives 3.70 and 1.56, so 3.
		float widthTmp = defaultOpts.outWidth * slice / displayWidth;
		float heightTmp = slice * defaultOpts.outHeight / displayHeight;

		int sampleSize = (int) widthTmp;
		if (heightTmp > widthTmp) {
			sampleSize = (int) heightTmp;
		}

		// Below 2 the sample size from the preference options is kept; above 12 it is held at 8.
		if (sampleSize >= 2 && sampleSize <= 12) {
			defaultOpts.inSampleSize = sampleSize;
		}
		else if (sampleSize > 12) {
			defaultOpts.inSampleSize = 8; // min quality on bitmap; otherwise may fails
		}

		try {
			isTmp = new FileInputStream(file.toString());
			isTmp.available();
			bis = new BufferedInputStream(isTmp, 4 * 1024);
			defaultOpts.inJustDecodeBounds = false;
			bm = BitmapFactory.decodeStream(bis, null, defaultOpts);
			isTmp.close();
			bis.close();
		} catch (Exception e) {
			MainUtl.setLogErr(TAG, "Error reading file:" + e.toString());
		}

		return bm;

	}
	
	// load bitmap from array given image path
	private Bitmap loadLocalBitmap(File file) { // returned Bitmap
		Bitmap bm = null;

		try {
			bm = BitmapFactory.decodeFile(file.toString());
		} catch (Exception e) {
			MainUtl.setLogErr(TAG, "Error reading file Bitmap 921898787:" + e.toString());
		}
		return bm;
	}
	
	// share an activity
	public static Intent getSharingIntent(String data, String subject, boolean isMulti) {
		Intent shareIntent = null;
		if (isMulti) {
			shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			shareIntent.setType("image/*"); // multi image
		}
		else {
			shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/*"); // text only
		}

		ArrayList<Uri> imageUris = new ArrayList<Uri>();
		// data is "photo;artist" entries joined by '#'; in multi mode each entry must contain ';',
		// else indexing singlePaint[1] throws.
		String[] paintings = data.split("#");
		ClipboardManager mClipboard = (ClipboardManager) MainApplication.getMainContext().getSystemService(Context.CLIPBOARD_SERVICE);
		// The subject is also put on the clipboard, for targets that ignore the text extras.
		mClipboard.setText(subject);

		if (isMulti) {
			String photo_name = "";
			for (String painting : paintings) {
				File imageFile = null;
				String[] singlePaint = painting.split(";");
				photo_name = singlePaint[0];
				String artistPhoto = singlePaint[1];

				imageFile = new File(MainUtl.fdirMdpi, artistPhoto + "/" + photo_name + ".jpg");
				// The MDPI file under the artist folder is preferred, then the LDPI thumbnail;
				// entries with neither are left out of the share.
				if (!imageFile.exists()) { // look for LDPI; in case exists in DB but not folder
					imageFile = new File(MainUtl.fdirLdpi, photo_name + ".jpg");
				}
				if (! imageFile.exists()) { 
					continue; // if not found; next photo
				}
				imageUris.add(Uri.fromFile(imageFile));
			}
		}

		// Streams are attached only when at least one file was found; the text extras are set
		// either way.
		if (isMulti && imageUris.size() > 0) {
			shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris); // multi
		}

		if (shareIntent != null) {
			shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
			shareIntent.putExtra("sms_body", subject); // share sms
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, MainApplication.getMainContext().getString(R.string.share_painting_subject));
		}

		return shareIntent;
	}
	
	// get the absolute uri for the given content uri
	public static String getPathFromUri(Activity c, Uri contentUri) { 
		// On an exception the empty string is returned; a null cursor or null column falls back to
		// the URI path.
		String res = "";
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			@SuppressWarnings("deprecation")
			Cursor cursor = c.managedQuery(contentUri, proj, null, null, null);
			if (cursor != null) {
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				res = cursor.getString(column_index);
			}
			else {
				res = null;
			}
			// general method
			if (res == null) { 
				res = contentUri.getPath();
			}
			
		} catch (Exception e) { // could be empty string returned !!! 
			MainUtl.setLogErr(TAG, "##### error get path 2543");
		}
		return res;
	}
}
