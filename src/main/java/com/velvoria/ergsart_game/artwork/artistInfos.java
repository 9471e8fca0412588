/*
 * A plain record of an artist's text fields, with formatters that build display strings for
 * different screens. Every formatter except toStr treats the literal "?" as an unknown field and
 * leaves out both the field and its label. toStr prints every field as it is.
 */
package com.velvoria.ergsart_game.artwork;

public class artistInfos {
	public String name="";
	public String name_var="";
	public String alias="";
	public String statement="";
	public String art_movement="";
	public String press_release="";
	public String events="";
	public String full_contacts="";
	public String contact_email="";
	public String website="";
	
	public artistInfos(){	}
	
	public String getName(){
		return this.name;
	}

	public String getNameVar(){
		return this.name_var;
	}

	public String getAlias(){
		return this.alias;
	}
	
	public String toStr(){
		String str="";
		str+="name:"+name;
		str+=" name_var:"+name_var;
		str+=" alias:"+alias; 
		str+=" art_movement:"+art_movement;
		str+=" full_contacts:"+full_contacts;
		str+=" contact_email:"+contact_email;
		str+=" website:"+website;
		return str;
	}

	public String toStrBiz(){
		// Fields start as empty strings, not "?". So a fresh object with only name "A" set gives
		// "Name: A\nAKA: \nArt movement: \n\n\nWebsite: \n\nEvents: ".
		String str="";
		str+="Name: "+name;
		if(!alias.equals("?")) str+="\nAKA: "+alias;	
		if(!art_movement.equals("?")) str+="\nArt movement: "+art_movement;			
		if(!full_contacts.equals("?")) str+="\n\n"+full_contacts;		
		if(!website.equals("?")) str+="\nWebsite: "+website;	
		if(!events.equals("?")) str+="\n\nEvents: "+events;
		return str;
	}

	public String toStrContacts(){
		String str="";
		if(!full_contacts.equals("?")) str+=full_contacts;		
		if(!website.equals("?")) str+="\nWebsite: "+website;	
		if(!events.equals("?")) str+="\n\nEvents: "+events;
		return str;
	}
	
	public String toStrInfosLite(){
		String str="";
		str+=name;
		if(!alias.equals("?")) str+=" - "+alias;		
		if(!art_movement.equals("?")) str+=", "+art_movement;		
		return str;
	}

	public String toStrStatement(){
		// The press release comes first, followed by a blank line, then the statement. When both
		// are "?" the result is the empty string.
		String str="";
		if(!press_release.equals("?")){
			str+="Press Release\n"+press_release+"\n\n";		
		}
		if(!statement.equals("?")){
			str+="Artist's statement\n"+statement;		
		}
		return str;
	}
}
