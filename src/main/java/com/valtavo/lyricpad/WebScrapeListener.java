/*
 * Receives WebScrape events; bn holds "msg", plus "error" for errors or "Status" for progress.
 */
package com.valtavo.lyricpad;

import android.os.Bundle;

public interface WebScrapeListener
{
	public static final int DATA_DEBUG = 0;
	public static final int DATA_ERROR = 1;
	public static final int DATA_UPDATE = 2;

	public void onEvent (int dataType, Bundle bn);		    

}
