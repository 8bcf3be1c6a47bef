/*
 * Searches the lyrdb web service and fetches lyric text over HTTP. It keeps one query, its search
 * mode and the last status code as instance state. A caller first picks a mode and query with one
 * of the set methods, or passes both to getSearchResults(String, int). getSearchResults then
 * builds a URL in getURLString, reads up to mSearchLimit lines in querySearchLyrdb and splits each
 * line into three fields. getLyrics fetches the full text for an id through queryLyricLyrdb. Every
 * request overwrites mResponse, so getErrorCode reports only the outcome of the latest call.
 */
package com.valtavo.lyricpad;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/*
 * http://www.lyrdb.com
 * 
 */

public class lyrdb {
	/**
	 * Status codes held in mResponse and returned by getErrorCode: zero and one mean the request
	 * completed with or without text, -1 means no request has finished yet, and 10 to 16 name
	 * failures.
	 */
	public final static int SUCCESS_DATA    = 0;
	public final static int SUCCESS_NODATA  = 1;
	public final static int RESPONSE_EMPTY  = -1;
    public final static int ERROR_NO_NETWORK = 10;
    public final static int ERROR_INVALID_QUERY_MODE = 11;
    public final static int ERROR_INVALID_QUERY = 12;
    public final static int ERROR_URL_INVALID = 13;
    public final static int ERROR_HTTP_PROTOCOL = 14;
    public final static int ERROR_CONNECTION = 15;
    public final static int ERROR_UNKNOWN = 16;

	/**
	 * Search modes, each mapped to one for= value in getURLString; outside callers pick one
	 * through the set methods or by passing the matching integer 0 to 4 to
	 * getSearchResults(String, int).
	 */
	private static final int FOR_TRACKNAME = 0;
	private static final int FOR_ARTIST = 1;
	private static final int FOR_MATCH = 2;
	private static final int FOR_INLYRICS = 3;
	private static final int FOR_FULLT = 4;
		
	private static String mSearchLyricURL = "http://webservices.lyrdb.com/lookup.php?";
	private static String mGetLyricURL = "http://www.lyrdb.com/getlyr.php?q=";
	
	private String mQuery = "";
	private String mAgent = "";
	private String mAgentVer = "";
	
	private int mFor = FOR_TRACKNAME;
	private int mResponse = RESPONSE_EMPTY;
	/**
	 * A search reads at most this many response lines, so at most 50 rows can come back.
	 */
	private int mSearchLimit = 50;
	/**
	 * With one attempt, each retry loop runs once; a further attempt is made only when the
	 * previous one returned empty text.
	 */
	private int mConnectionAttempts = 1;
	/**
	 * Both timeouts are in milliseconds: one second to connect and ninety seconds waiting for
	 * data. Only the search request applies them.
	 */
	private int mConnectionTimeout = 1000;
	private int mSocketTimeout = 90000; 
	
	Context mContext;

	public lyrdb (Context ctx) {
		mContext = ctx;
	}

	/**
	 * Each set method replaces both the mode and the query, so calling two of them in a row keeps
	 * only the last.
	 */
	public void setTrackName(String query) {
		mFor = FOR_TRACKNAME;
		mQuery = query;
	}

	public void setArtist(String query) {
		mFor = FOR_ARTIST;
		mQuery = query;
	}

	public void setMatch(String query) {
		mFor = FOR_MATCH;
		mQuery = query;
	}

	public void setInLyrics(String query) {
		mFor = FOR_INLYRICS;
		mQuery = query;
	}

	public void setFullt(String query) {
		mFor = FOR_FULLT;
		mQuery = query;
	}
	
	public void setAgent(String agent, String version) {
		mAgent = agent;
		mAgentVer = version;
	}

	/**
	 * The integer version is converted to text, so version 3 is sent as /3 after the agent name.
	 */
	public void setAgent(String agent, int version) {
		mAgent = agent;
		mAgentVer = version + "";
	}

	public int getErrorCode() {
		return mResponse;
	}
	
	/**
	 * Returns null on an empty query, an unknown mode or an empty response, and mResponse tells
	 * these apart. Otherwise it returns a list, which is empty when no line has three fields.
	 */
	public ArrayList<String[]>getSearchResults() {

		//search lyrdb and return an ArrayList of results
		//-- return null if no results are found
		//-- check getErrorCode for errors
		
		ArrayList<String[]> mList = null;
		String mQueryReturn = "";
		String [] mLines;
		String [] mQueryArgs;
		
		LyricPadMain.MainLog.addLogEntry("++ lyrdb: getSearchResults: starting search ",LyricPadLog.LOG_ENTRY_INFO);
		
		// This check runs before trimming, so a query of only spaces passes here and is sent as an
		// empty q value.
		if (mQuery.length() <= 0) {
			mResponse = ERROR_INVALID_QUERY;
			return null;
		}

		switch (mFor) {
			case FOR_TRACKNAME:
			case FOR_ARTIST:
			case FOR_MATCH:
			case FOR_INLYRICS:
			case FOR_FULLT:
				// This rewrites the stored query, trimmed; getURLString encodes it. For example
				// " Hey Jude " becomes "Hey Jude", sent as q=Hey%20Jude.
				mQuery = mQuery.trim();
				break;
			default:
				mResponse = ERROR_INVALID_QUERY_MODE;
				return null;
		}

		mList = new ArrayList<String []>();
			
		//try to get result from querying lyrdb
		for (int attempt = 0; attempt < mConnectionAttempts; attempt++) {
			LyricPadMain.MainLog.addLogEntry("++ lyrdb: getSearchResults: starting search - connection attempt " + attempt, LyricPadLog.LOG_ENTRY_INFO);
			mQueryReturn = querySearchLyrdb();
			// Empty text covers both a failed request and a successful one with no body; either
			// case moves on to the next attempt.
			if (mQueryReturn.length() > 0) {
				break;
			}
		}

		// mResponse is left as querySearchLyrdb set it, which is either an error code or
		// SUCCESS_NODATA.
		if (mQueryReturn.length() <= 0) {
			return null;
		}

		// querySearchLyrdb ends every line with CRLF, so this split gives back the lines it read.
		mLines = mQueryReturn.split("\r\n");
		
		for (int i = 0; i <= mLines.length; i++) {
			try {
				// The regex matches one backslash, and the limit of three keeps any further
				// backslashes in the last field, so a\b\c\d gives a, b and c\d. A line with fewer
				// than three fields throws when indexed, and the catch drops it.
				mQueryArgs = mLines[i].split("\\\\", 3);
				mList.add(new String[] { mQueryArgs[0].trim(), 
										 mQueryArgs[1].trim(), 
										 mQueryArgs[2].trim() } );
			} catch (Exception e) {
				//don't care
			}
		}
		LyricPadMain.MainLog.addLogEntry("++ lyrdb: getSearchResults: results returned",LyricPadLog.LOG_ENTRY_INFO);

		return mList;
	}

	/**
	 * Sets the mode and query through the matching set method, then runs the normal search. An
	 * unknown forType leaves the stored mode and query unchanged and returns null with
	 * ERROR_INVALID_QUERY_MODE.
	 */
	public ArrayList<String[]>getSearchResults(String query, int forType) {

		//search lyrdb for forType and query and return an ArrayList of results
		//-- return null if no results are found
		//-- check getErrorCode for errors
		
		switch (forType) {
			case FOR_TRACKNAME:
				setTrackName(query);
			break;
		
			case FOR_ARTIST:
				setArtist(query);
			break;
	
			case FOR_MATCH: 
				setMatch(query);
			break;
		
			case FOR_INLYRICS:
				setInLyrics(query);
			break;
		
			case FOR_FULLT:
				setFullt(query);
			break;
			
			default:
				mResponse = ERROR_INVALID_QUERY_MODE;
				return null;
		}
		
		return getSearchResults();

	}
	
	/**
	 * Converts the id to its decimal text, so 42 is sent as q=42.
	 */
	public String getLyrics(int qid) {

		//get lyrics for the query id
		//-- check getErrorCode for errors
		//-- return blank "" on error
		
		return getLyrics(Integer.toString(qid));
	}

	public String getLyrics(String qid) {

		//get lyrics for the query id
		//-- check getErrorCode for errors
		//-- return blank "" on error
		
		String mLyric = "";
		
		// The id must not be null. An empty id is rejected without a request.
		if (qid.length() <= 0) {
			mResponse = ERROR_INVALID_QUERY;
			return mLyric;
		}
	
		// Like the search, this retries only while the returned text is empty. mResponse is left
		// as the final attempt set it.
		for (int i = 0; i < mConnectionAttempts; i++) {
			mLyric = queryLyricLyrdb(qid);
			if (mLyric.length() > 0) {
				break;
			}
		}

		return mLyric;

	}
	
	private String querySearchLyrdb() {

		//query lyrdb for the search result and return the raw result lines
		//-- will return blank on error
		//-- check getErrorCode for errors
		
		String mLinesReturned = "";
		int mLinesCount = 0;
		String mURL = "";
		
		// Cleared before the request; every path below then writes its own code.
		mResponse = RESPONSE_EMPTY;
		mURL = getURLString();

		try {
			HttpGet mCall = new HttpGet(mURL);
			HttpParams mParams = new BasicHttpParams();
			
			HttpConnectionParams.setConnectionTimeout(mParams, mConnectionTimeout);
			HttpConnectionParams.setSoTimeout(mParams, mSocketTimeout);

			DefaultHttpClient mClient = new DefaultHttpClient(mParams);
			// Inside the try block this local shadows the mResponse field; the catch blocks and
			// the lines after the try assign the field.
			HttpResponse mResponse = mClient.execute(mCall);
			
			final InputStream mResponseStream = mResponse.getEntity().getContent();
			BufferedReader mReader = new BufferedReader(new InputStreamReader(mResponseStream));
			StringBuilder mBuilder = new StringBuilder();
			
			String mLine = null;
			// Reading stops at end of stream or after mSearchLimit lines, whichever comes first.
			// Each stored line gets the CRLF ending that getSearchResults splits on.
			do {
				mLine = mReader.readLine();
				if (mLine == null) {
					break;
				}
				mBuilder.append(mLine + "\r\n");
				mLinesCount++;
			} while (mLinesCount < mSearchLimit);
			mResponseStream.close();
			mLinesReturned = mBuilder.toString();
		} catch (IllegalArgumentException e) {
			LyricPadMain.MainLog.addLogEntry("++ lyrdb: querySearchLyrdb: ERROR_URL_INVALID: " + e.getMessage(), LyricPadLog.LOG_ENTRY_WARNING);  
			mResponse = ERROR_URL_INVALID;
			return "";
		} catch (ClientProtocolException e) {
			//HTTP Error
			mResponse = ERROR_HTTP_PROTOCOL;
			LyricPadMain.MainLog.addLogEntry("++ lyrdb: querySearchLyrdb: ERROR_HTTP_PROTOCOL " + e.getMessage(), LyricPadLog.LOG_ENTRY_WARNING);  
			return "";
		} catch (IOException e) {
			//no network
			LyricPadMain.MainLog.addLogEntry("++ lyrdb: querySearchLyrdb: ERROR_CONNECTION " + e.getMessage(), LyricPadLog.LOG_ENTRY_WARNING);  
			mResponse = ERROR_CONNECTION;
			return "";
		} catch (Exception e) {
			//any other errors
			mResponse = ERROR_UNKNOWN;
			LyricPadMain.MainLog.addLogEntry("++ lyrdb: querySearchLyrdb: ERROR_UNKNOWN " + e.getMessage(), LyricPadLog.LOG_ENTRY_WARNING);  
			return "";
		}
		
		LyricPadMain.MainLog.addLogEntry("++ lyrdb: querySearchLyrdb: successful search",LyricPadLog.LOG_ENTRY_INFO);
		
		// A response with no lines still counts as success, as SUCCESS_NODATA, and the caller gets
		// empty text.
		if (mLinesReturned.length() <= 0) {
			mResponse = SUCCESS_NODATA;
		} else {
			mResponse = SUCCESS_DATA;
		}

		return mLinesReturned;
	}
	
	/**
	 * Joins the search base, the encoded query, the mode and the optional agent. For example,
	 * query Hey Jude in artist mode with agent pad version 2 appends
	 * q=Hey%20Jude&for=artist&agent=pad/2.
	 */
	private String getURLString() {

		StringBuilder mURL;
		
		mURL = new StringBuilder();
		mURL.append(mSearchLyricURL);
		mURL.append("q=" + Uri.encode(mQuery));
		
		switch (mFor) {
			case FOR_TRACKNAME:
				mURL.append("&for=trackname");
			break;
		
			case FOR_ARTIST:
				mURL.append("&for=artist");
			break;
	
			case FOR_MATCH:
				mURL.append("&for=match");
			break;
		
			case FOR_INLYRICS:
				mURL.append("&for=inlyrics");
			break;
		
			case FOR_FULLT:
				mURL.append("&for=fullt");
			break;
		}
		
		// Agent and version are appended as given, without encoding, and the version is sent only
		// when an agent is set.
		if (mAgent.length() > 0) {
			mURL.append("&agent=" + mAgent);
			if (mAgentVer.length() > 0) {
				mURL.append("/" + mAgentVer);
			}
		}
		
		return mURL.toString();
		
	}

	/**
	 * Fetches the lyric page for one id with no line limit. It returns the whole body with CRLF
	 * line endings, or blank text with an error code.
	 */
	private String queryLyricLyrdb (String qid) {

		String mLine;
		String mLinesReturned;
		String mURLString = "";

		mResponse = RESPONSE_EMPTY;
		mURLString = mGetLyricURL + qid;
	
		try {
			HttpGet mCall = new HttpGet(mURLString);
			// No timeouts are set on these parameters, unlike the search request, so the client's
			// defaults apply.
			HttpParams mParams = new BasicHttpParams();
			DefaultHttpClient mClient = new DefaultHttpClient(mParams);
			HttpResponse mResponse = mClient.execute(mCall);
			
			final InputStream mResponseStream = mResponse.getEntity().getContent();
			BufferedReader mReader = new BufferedReader(new InputStreamReader(mResponseStream));
			StringBuilder mBuilder = new StringBuilder();
			
			while (true) {
				mLine = mReader.readLine();
				if (mLine == null) {
					break;
				}
				mBuilder.append(mLine + "\r\n");
			}
			mResponseStream.close();
			mLinesReturned = mBuilder.toString();
		} catch (IllegalArgumentException e) {
			mResponse = ERROR_URL_INVALID;
			LyricPadMain.MainLog.addLogEntry("++ lyrdb: queryLyricLyrdb: ERROR_URL_INVALID" + e.getMessage(), LyricPadLog.LOG_ENTRY_WARNING);
			return "";
		} catch (ClientProtocolException e) {
			//HTTP Error
			mResponse = ERROR_HTTP_PROTOCOL;
			LyricPadMain.MainLog.addLogEntry("++ lyrdb: queryLyricLyrdb: ERROR_HTTP_PROTOCOL" + e.getMessage(), LyricPadLog.LOG_ENTRY_WARNING);
			return "";
		} catch (IOException e) {
			//no network
			LyricPadMain.MainLog.addLogEntry("++ lyrdb: queryLyricLyrdb: ERROR_CONNECTION" + e.getMessage(), LyricPadLog.LOG_ENTRY_WARNING);
			mResponse = ERROR_CONNECTION;
			return "";
		} catch (Exception e) {
			LyricPadMain.MainLog.addLogEntry("++ lyrdb: queryLyricLyrdb: ERROR_UNKNOWN" + e.getMessage(), LyricPadLog.LOG_ENTRY_WARNING);
			//any other errors
			mResponse = ERROR_UNKNOWN;
			return "";
		}
		
		LyricPadMain.MainLog.addLogEntry("++ lyrdb: queryLyricLyrdb: successful search",LyricPadLog.LOG_ENTRY_INFO);

		if (mLinesReturned.length() <= 0) {
			mResponse = SUCCESS_NODATA;
		} else {
			mResponse = SUCCESS_DATA;
		}

		return mLinesReturned;
	}
	
}
