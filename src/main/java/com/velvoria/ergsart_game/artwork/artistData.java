/*
 * Holds one artist's details together with a list of artworks, a list of artists and a featured
 * artwork. All four start as empty objects, so none is null until a setter passes null. The
 * setters replace the held references rather than copying them.
 */
package com.velvoria.ergsart_game.artwork;

import java.util.ArrayList;

public class artistData {
	public artistInfos artist=new artistInfos();
	public ArrayList<artworkInfos> list_artworks=new ArrayList<artworkInfos>();
	public ArrayList<artistInfos> list_artists=new ArrayList<artistInfos>();
	public artworkInfos featuredArtwork=new artworkInfos();

	public void setArtist(artistInfos artist){
		this.artist=artist;
	}
	public void setArtistsList(ArrayList<artistInfos> list_artists){
		this.list_artists=list_artists;
	}

	public void setListArtworks(ArrayList<artworkInfos> list_artworks){
		this.list_artworks=list_artworks;
	}

	public artistInfos getArtist(){
		return this.artist;
	}
	public ArrayList<artistInfos> getArtistsList(){
		return this.list_artists;
	}
	

	public String toStr(){
		String str="";
		// The artwork count follows the artist text with no separator in between.
		str+=artist.toStr()+"nb artworks:"+list_artworks.size();
		str+=" featured artwork:"+featuredArtwork;
		return str;
	}
}
