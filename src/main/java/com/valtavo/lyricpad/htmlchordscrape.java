/*
 * WebScrape variant whose getSiteList reports only hosts tagged as chord sites.
 */
package com.valtavo.lyricpad;

import java.util.ArrayList;

public class htmlchordscrape extends WebScrape {
	
	@Override
	public ArrayList<String> getSiteList(){
		return getQualifiedSiteList(SEARCH_TYPE_CHORDS);
	}

}
