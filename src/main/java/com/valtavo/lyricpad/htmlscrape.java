/*
 * WebScrape variant whose getSiteList reports only hosts tagged as lyric sites.
 */
package com.valtavo.lyricpad;

import java.util.ArrayList;

public class htmlscrape extends WebScrape{

	@Override
	public ArrayList<String> getSiteList(){
		return getQualifiedSiteList(SEARCH_TYPE_LYRICS);
	}
}
