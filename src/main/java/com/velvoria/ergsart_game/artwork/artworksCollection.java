/*
 * Keeps a named, owned collection of artworks as three parallel lists indexed together: title_var,
 * artist_var and a display info line. title_var is the key, and add keeps it unique. Each
 * successful add or remove rewrites the whole backing file, and updateFromFile reloads the lists
 * from it. The file holds three header lines (id, name, owner), then one line per artwork with its
 * three values joined by "#".
 */
package com.velvoria.ergsart_game.artwork;

import com.velvoria.ergsart_game.util.MainUtl;

import java.io.File;
import java.util.ArrayList;

public class artworksCollection {

	String name="";
	String id="";
	String owner="";
	String filepath="";
	String filename="";	
	ArrayList<String> list_artworks_title_var=new ArrayList<String>();
	ArrayList<String> list_artworks_artist_var=new ArrayList<String>();
	ArrayList<String> list_artworks_infos=new ArrayList<String>();

	public artworksCollection(){
		this.id="";
		this.name="";		
		this.owner="";
		this.filepath="";
		this.filename="";
	}
	
	/**
	 * The backing file is named after the id, so id "c1" maps to c1.txt inside
	 * MainUtl.fdirCollection. The no-argument constructor leaves filepath empty until
	 * updateFromFile supplies one.
	 */
	public artworksCollection(String id, String name,String owner){
		this.id=id;
		this.name=name;
		this.owner=owner;
		this.filename=this.id+".txt";
		this.filepath=new File(MainUtl.fdirCollection,this.filename).toString();
	}
	
	public String getId(){
		return this.id;
	}
	
	public String getName(){
		return this.name;
	}
	
	public String toString(){
		String str="";
		str+=this.name+"\n";
		int size=this.size();
		for (int i = 0; i < size; i++) {
			str+=(i+1)+" - "+this.list_artworks_infos.get(i)+"\n";
		}
		return str;
	}

	public String getFilename() {
		return this.filename;
	}

	public String getFilepath() {
		return this.filepath;	
	}

	public ArrayList<String> getListArtworksTitleVar(){
		return this.list_artworks_title_var;
	}

	public ArrayList<String> getListArtworksArtistVar(){
		return this.list_artworks_artist_var;
	}

	public ArrayList<String> getListArtworksInfos(){
		return this.list_artworks_infos;
	}

	public void init(){
		this.list_artworks_title_var=new ArrayList<String>();
		this.list_artworks_artist_var=new ArrayList<String>();
		this.list_artworks_infos=new ArrayList<String>();
		this.id="";
		this.name="";		
		this.owner="";
		this.filepath="";
		this.filename="";
	}

	/**
	 * Returns true only if a file existed at filepath. init clears the in-memory state either way,
	 * leaving an empty object with no filepath.
	 */
	public boolean delete(){
		boolean ret=false;
		File f=new File(this.filepath);
		if(f.exists()){
			f.delete();
			ret=true;
		}
		this.init();
		return ret;
	}

	public boolean remove(String title_var){
		int size=this.size();
		boolean fl=false;
		// The loop stops at the first match, so removing by index inside it never shifts an
		// element the loop still visits. All three lists lose the same index, which keeps them
		// aligned.
		for (int i = 0; i < size; i++) {
			if(this.list_artworks_title_var.get(i).equals(title_var)){
				this.list_artworks_title_var.remove(i);
				this.list_artworks_artist_var.remove(i);
				this.list_artworks_infos.remove(i);				
				fl=true;
				break;
			}
		}
		if(fl==true) this.writeTofile();
		return fl;
	}
	
	public boolean contains(String title_var){
		int size=this.list_artworks_title_var.size();
		for (int i = 0; i < size; i++) {
			if(this.list_artworks_title_var.get(i).equals(title_var))
				return true;
		}
		return false;
	}
	
	public boolean add(String title_var, String artist_var, String info){
		boolean ret=false;
		// A title_var that is already present makes this a no-op that returns false, and the file
		// is not rewritten.
		if(!this.contains(title_var)){
			ret=true;
			this.list_artworks_title_var.add(title_var);
			this.list_artworks_infos.add(info);
			this.list_artworks_artist_var.add(artist_var);
			this.writeTofile();
		}
		return ret;
	}
	
	public boolean add(artworkInfos infos){
		return this.add(infos.title_var,infos.artist_var,infos.toStrInfosLite());
	}
	
	public boolean writeTofile(){
		String data="";
		int size=this.list_artworks_title_var.size();
		for (int i = 0; i < size; i++) {
			String tmp=this.list_artworks_infos.get(i);
			// Any "#" in the info text becomes "-", so a written line splits back into three
			// fields as long as the two keys contain no "#".
			tmp=tmp.replaceAll("#", "-");
			data+=this.list_artworks_title_var.get(i)+"#"+this.list_artworks_artist_var.get(i)+"#"+tmp+"\n";
		}
		String header=this.id+"\n"+this.name+"\n"+this.owner;
		data=header+"\n"+data;
		MainUtl.writeData(this.filepath, data);
		return true;
	}
	
	public boolean update(){
		this.writeTofile();
		return true;
	}
	
	public boolean updateFromFile(){		
		return this.updateFromFile(this.filepath);
	}
	
	public boolean updateFromFile(String filepath){
		boolean ret=false;
		ArrayList<String> lines=MainUtl.readData(filepath);
		int size=lines.size();
		// A file of three lines or fewer returns false and leaves every field unchanged, including
		// filepath. That includes a file holding only the header of an empty collection.
		if(size<=3) return false;
		
		this.filepath=filepath;		
		
		this.list_artworks_title_var=new ArrayList<String>();
		this.list_artworks_artist_var=new ArrayList<String>();
		this.list_artworks_infos=new ArrayList<String>();

		this.id=lines.get(0);
		this.name=lines.get(1);
		this.owner=lines.get(2);

		for (int i = 3; i < size; i++) {
			String mline=lines.get(i);
			// split takes a regex, hence the escaped "#". Fields 0, 1 and 2 map back to the three
			// lists in the order writeTofile wrote them.
			String[] mlines=mline.split("\\#");
			String title_var=mlines[0];
			String artist_var=mlines[1];
			String infos=mlines[2];
			this.list_artworks_title_var.add(title_var);
			this.list_artworks_artist_var.add(artist_var);
			this.list_artworks_infos.add(infos);
		}

		ret=true;
		return ret;
	}

	public int size(){
		return this.list_artworks_title_var.size();
	}

	public void export(){

	}
}
