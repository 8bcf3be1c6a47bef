package com.valtavo.lyricpad;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs a custom search restricted to the scraper's site list and returns each hit as {title,
 * snippet, url}; the outcome code is kept in mResponse.
 */
public class SearchGoogle {

	Context mContext;
	private String mQuery = "";

	/**
	 * The variables below hold information about the results of the search.
	 * Response is set to one of the codes below. mResponse = -1 -> response is
	 * empty mResponse = SUCCESS_DATA -> search returned data mResponse =
	 * SUCCESS_NODATA -> search returned null or empty result set
	 * mResponse >=10 ->an error occurred
	 */
	private int mResponse = RESPONSE_EMPTY;

	public static final int RESPONSE_EMPTY = -1;
	public static final int SUCCESS_DATA = 0;
	public static final int SUCCESS_NODATA = 1;
	public static final int ERROR_NO_NETWORK = 10;
	public static final int ERROR_INVALID_QUERY_MODE = 11;
	public static final int ERROR_INVALID_QUERY = 12;
	public static final int ERROR_URL_INVALID = 13;	
	public static final int ERROR_HTTP_PROTOCOL = 14;
	public static final int ERROR_CONNECTION = 15;
	public static final int ERROR_UNKNOWN = 16;
	public static final int ERROR_FORBIDDEN = 17;

	private String ApiKey = "YOUR_GOOGLE_API_KEY";
	private String customSearchID = "YOUR_CUSTOM_SEARCH_ID";
	 
	private static String mSearchURL ="https://www.googleapis.com/customsearch/v1?";

	private boolean mChord = false;

	
	public SearchGoogle(Context context, boolean chord) {
		mContext = context;
		mChord=chord;
	}
	
	// Set Query String for a search
	public void setQuery(String query) {
		mQuery = query;
	}
	
	// Return current error code from mResponse after a search has been completed
	public int getErrorCode() {
		return (mResponse);
	}
	
	// Search for Query String. mResponse contains the error code if error is
	// returned
	
	public ArrayList<String[]> getSearchResults() {
		LyricPadMain.MainLog.addLogEntry("++ SearchBing: getSearchResults: starting search ",LyricPadLog.LOG_ENTRY_INFO);
		// A query of spaces alone is invalid too.
		if(mQuery.trim().length() <= 0) {
			mResponse = ERROR_INVALID_QUERY;
			return(null);
		}
		// The stored query is only trimmed, so a second call sends the same text; getURLString
		// encodes it.
		mQuery = mQuery.trim();
		ArrayList<String[]>  resultsList = new ArrayList<String[]>();

		String jsonbuffer = querySearch();

		// mResponse has already been set by querySearch, either to an error code or to
		// SUCCESS_NODATA.
		if (jsonbuffer.length() <= 0) { 
			LyricPadMain.MainLog.addLogEntry("++ SearchBing: getSearchResults: Null buffer returned ",LyricPadLog.LOG_ENTRY_INFO);
			return(null);
		}
		else {
			LyricPadMain.MainLog.addLogEntry("++ SearchBing: getSearchResults: results returned",LyricPadLog.LOG_ENTRY_INFO);
			
			try
			{
				// A reply without "items" throws and yields an empty list. getString throws on a
				// missing field, which ends the loop at that hit. The hits parsed so far are still
				// returned and mResponse stays SUCCESS_DATA.
				JSONObject json = new JSONObject(jsonbuffer); 
				JSONArray posts = json.getJSONArray("items");
				
				for(int i=0;i<posts.length(); i++) {
					JSONObject record = posts.getJSONObject(i);
					
					String  title = record.getString("title").toString();
					String  body = record.getString("snippet").toString();
					String  url = record.getString("link").toString();
					String[]  resultRecord = {title.trim(),body.trim(),url.trim()};
					resultsList.add(resultRecord);
				}
			}
			 catch(Exception eee)
			 {
				 eee.printStackTrace();
			 }
		}

	    return(resultsList);
	}

	
	// Search for Query sting passed into method.  mResponse contains the error code if error is returned
	public ArrayList<String[]> getSearchResults(String query) {
		setQuery(query);
		return(getSearchResults());
	}

	
	public HttpClient getNewHttpClient() {
	    try {
	        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

	        HttpParams params = new BasicHttpParams();
	        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

	        SchemeRegistry registry = new SchemeRegistry();
	        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	        registry.register(new Scheme("https", sf, 443));

	        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

	        return new DefaultHttpClient(ccm, params);
	    } 
	    catch (IllegalArgumentException se) {
	        return new DefaultHttpClient();
	    }
	    catch (Exception e) {
	        return new DefaultHttpClient();
	    }
	}
	

	/**
	 * Performs the HTTP GET and returns the raw body, or "" on any failure with the reason in
	 * mResponse. RESPONSE_EMPTY is set first so an earlier call's code never survives.
	 */
	private String querySearch() {
	    mResponse = RESPONSE_EMPTY;
	    String jsonbuffer = "";
	    
	    String geturlstr = getURLString();

	    try {
	    	 
		    HttpGet   mygetrequest = new HttpGet(geturlstr);
		    
		    HttpClient  client= getNewHttpClient();
		    HttpResponse myresponse = client.execute(mygetrequest);

		    // Only 200 and 201 read the body. Any other status is reported as ERROR_FORBIDDEN.
		    switch (myresponse.getStatusLine().getStatusCode()) {

			    case HttpStatus.SC_OK:
			    case HttpStatus.SC_CREATED:
			
			        // The body is decoded as UTF-8, the charset of the JSON reply.
			        BufferedReader rd = new BufferedReader(new InputStreamReader(myresponse.getEntity().getContent(), HTTP.UTF_8));
			        String line = "";
			        StringBuilder tempBuff = new StringBuilder();
			        while ((line = rd.readLine()) != null) {
			        	tempBuff.append(line + "\n");
			        }
			        rd.close();
			        jsonbuffer=tempBuff.toString();
			        break ;       
			    default:
			    	mResponse = ERROR_FORBIDDEN;
			    	LyricPadMain.MainLog.addLogEntry("++ SearchBing: querySearch: search connection failed: ERROR_FORBIDDEN",LyricPadLog.LOG_ENTRY_WARNING);
			    	return("");
		    }
		    
	    }
	    catch(MalformedURLException mue) {
	    	LyricPadMain.MainLog.addLogEntry("++ SearchBing: querySearch: (malformed URL) search connection failed: ERROR_URL_INVALID " + mue.getMessage(),LyricPadLog.LOG_ENTRY_WARNING);
	    	mResponse = ERROR_URL_INVALID;
	    	return("");
	    }
	    catch(IllegalArgumentException ie) {
	    	LyricPadMain.MainLog.addLogEntry("++ SearchBing: querySearch: search connection failed: ERROR_URL_INVALID " + ie.getMessage(),LyricPadLog.LOG_ENTRY_WARNING);
	    	mResponse = ERROR_URL_INVALID;
	    	return("");
	    }
	    catch(ClientProtocolException cpe) {
		    mResponse = ERROR_HTTP_PROTOCOL;
		    LyricPadMain.MainLog.addLogEntry("++ SearchBing: querySearch: search connection failed: ERROR_HTTP_PROTOCOL " + cpe.getMessage(),LyricPadLog.LOG_ENTRY_WARNING);
		    return("");
		}
	    catch(IOException ioe) {
		    LyricPadMain.MainLog.addLogEntry("++ SearchBing: querySearch: search connection failed: ERROR_CONNECTION " + ioe.getMessage(),LyricPadLog.LOG_ENTRY_WARNING);
		    mResponse = ERROR_CONNECTION;
		    return("");
		}
	    catch(Exception e) {
		    mResponse = ERROR_UNKNOWN;
		    LyricPadMain.MainLog.addLogEntry("++ SearchBing: querySearch: search connection failed: ERROR_UNKNOWN " + e.getMessage(),LyricPadLog.LOG_ENTRY_WARNING);
		    return("");
		}

		LyricPadMain.MainLog.addLogEntry("++ SearchBing: querySearch: successful search",LyricPadLog.LOG_ENTRY_INFO);
	    // An empty body after a 200 or 201 counts as SUCCESS_NODATA rather than an error.
	    if (jsonbuffer.length() <= 0) { 
	    	mResponse = SUCCESS_NODATA;  		    	
	    }
	    else {
	    	mResponse = SUCCESS_DATA;
	    }

	    return(jsonbuffer);
	}

	
	// Construct search URL Text
	private String getURLString() {
		// Builds the URL by hand. mSearchURL already ends in "?", so the key follows as "?&key=".
		// Key, cx and site names are not encoded here, only mQuery. For query "love" and sites a
		// and b this gives "...&q=%27love%27(site:a%20OR%20site:b)".
		StringBuilder sb = new StringBuilder();
		sb.append(mSearchURL);
		sb.append("&key="+ApiKey);
		sb.append("&cx="+customSearchID);
		sb.append("&q=%27"+Uri.encode(mQuery)+"%27");
		
		try {
			ArrayList<String>  siteList = mChord ?   (new htmlchordscrape()).getSiteList() :  (new htmlscrape()).getSiteList();	   	
			sb.append("(");
			for(int i=0;i<siteList.size();i++) {
				sb.append("site:" + siteList.get(i));
				if((i+1) < siteList.size()) {
					sb.append("%20OR%20");
				}
			}
			// If getting the list fails, the URL ends right after the quoted query.
			sb.append(")");
		}
		catch(Exception io) {		
		}
		
		return(sb.toString());
	}

}
