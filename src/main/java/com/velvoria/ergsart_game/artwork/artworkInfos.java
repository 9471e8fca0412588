/*
 * A plain record of one artwork's text fields and view counters, with formatters that skip any
 * text field equal to "?". toStrInfosLite gives the short title line that artworksCollection.add
 * stores as an entry's info. toStrInfos builds the labelled multi-line block.
 */
package com.velvoria.ergsart_game.artwork;

public class artworkInfos {
		public String artist_var="";		
		public String title="";		
		public String title_var="";		
		public String date_completion="";	
		public String art_movement="";		
		public String medium="";		
		public String dimension="";	
		public String location="";
		public String description="";
		public String information="";
		public String prices="";
		public String exhibition_name="";
		public String exhibition_end="";
		public String direct_link="";		
		public int views_alltime=0;			
		public int views_social=0;			
	
	public artworkInfos(){
	}

	public String getTitleVar(){
		return this.title_var;
	}

	public String getArtistVar(){
		return this.artist_var;
	}

	public String getTitle(){
		return this.title;
	}

	public String toStrDescription(){
		// The description gets its trailing blank line only when it is present, so information
		// alone starts at the first character.
		String str="";
		if(!description.equals("?")) str+=description+"\n\n";
			
		if(!information.equals("?")) str+=information;
		
		return str;
	}

	public String toStrInfosLite(){
		// With title "Untitled" and date_completion "1999" this yields "Untitled, 1999". With the
		// date set to "?" it yields just "Untitled".
		String str="";
		str+=title;		
		if(!date_completion.equals("?")) str+=", "+date_completion;
		return str;
	}
	
	public String toStrInfos(){
		String str="";
		str+="Title: "+title;
		if(!date_completion.equals("?")) str+="\nCompletion date: "+date_completion;
		if(!medium.equals("?")) str+="\nMedium: "+medium;
		if(!dimension.equals("?")) str+="\nDimensions: "+dimension;
		if(!location.equals("?")){
			str+="\nLocation: "+location;
		}		
		if(!prices.equals("?")) str+="\n\nPrices: "+prices;
		if(views_social>0){

		}
		return str;
	}
}
