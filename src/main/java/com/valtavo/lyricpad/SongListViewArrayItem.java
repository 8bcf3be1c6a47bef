/*
 * Pairs a song title with an integer position and records whether a value was ever assigned.
 */
package com.valtavo.lyricpad;

//Class created for Menu Arrays
public class SongListViewArrayItem {
	private String songName = "";
	private Integer songPosition = -1;
	/**
	 * Stays false only for an item built with the no-argument constructor, until setValue is
	 * called.
	 */
	private boolean isset = false;
	
	public SongListViewArrayItem() {
		
	}
	
	public SongListViewArrayItem(String songName, Integer songPosition) {
		this.songName = songName;
		this.songPosition = songPosition;
		isset = true;
	}
	
	public boolean setValue(String songName, Integer songPosition) {
		isset = true;
		this.songName = songName;
		this.songPosition = songPosition;
		return true;
	}
	
	public String getSongName() {
		return songName;
	}
	public Integer getPosition() {
		return songPosition;
	}
	public boolean isSet() {
		return isset;
	}

}
