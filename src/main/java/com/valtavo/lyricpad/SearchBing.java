/*
 * Runs a web search limited to a list of sites through the Bing search API over HTTPS and turns
 * the JSON reply into rows of title, snippet and URL. A caller sets a query, through setQuery or
 * the one-argument getSearchResults, then calls getSearchResults and reads getErrorCode. mResponse
 * is state shared by these calls and is overwritten by each search. getSiteURLString puts a site
 * filter, chosen by mChord, in front of the query, and getNewHttpClient builds the client that
 * sends it. A null result can mean an error or no data, and only the status code tells them apart.
 */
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

public class SearchBing {

	Context mContext;
	/**
	 * Starts empty, so calling getSearchResults before setQuery ends with ERROR_INVALID_QUERY.
	 */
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
	/**
	 * ERROR_FORBIDDEN is set for any HTTP status other than 200 or 201, not only for 403.
	 */
	public static final int ERROR_FORBIDDEN = 17;

	/**
	 * Sent as the Ocp-Apim-Subscription-Key header; the three-argument constructor replaces it.
	 */
	private String apiKey = "YOUR_BING_API_KEY";
	/**
	 * Sent as the count parameter with offset fixed at 0, so only the first page of results is
	 * asked for.
	 */
	private int mSearchLimit = 50;

	/**
	 * Chooses the htmlchordscrape site list when true and the htmlscrape list when false.
	 */
	private boolean mChord = false;

	
	public SearchBing(Context context,boolean chord) {
		mContext = context;
		mChord=chord;
	}

	
	public SearchBing(Context context, boolean chord, String key) {
		mContext = context;
		apiKey = key;
		mChord = chord;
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
		// An empty query fails before any network work, but a query of only spaces passes this
		// check.
		if(mQuery.length() <= 0) {
			mResponse = ERROR_INVALID_QUERY;
			return(null);
		}
		String jsonbuffer = "";
		
	    try {
	    	// The filter comes before the query text. For sites a and b and the query "love", q is
	    	// "(site:a OR site:b) love", which Uri.Builder encodes.
	    	String siteLimitString = getSiteURLString();
	    	
	    	Uri.Builder builder =new Uri.Builder();
	    	builder.scheme("https").authority("api.cognitive.microsoft.com").appendPath("bing").
	    	appendPath("v5.0").appendPath("search").appendQueryParameter("q", siteLimitString+mQuery).
	    	appendQueryParameter("count", String.valueOf(mSearchLimit)).appendQueryParameter("offset", "0");
	    	
	    	String strurl = builder.build().toString();
	    	
		    Uri  uri = builder.build();
		    HttpGet   mygetrequest = new HttpGet(uri.toString());
		    mygetrequest.setHeader("Ocp-Apim-Subscription-Key", apiKey);
		    HttpClient  client= getNewHttpClient();
		    HttpResponse myresponse = client.execute(mygetrequest);
		    // Only 200 and 201 have their body read; every other status returns null at once.
		    switch (myresponse.getStatusLine().getStatusCode()) {
		    case HttpStatus.SC_OK:
		    case HttpStatus.SC_CREATED:
		        // The body is decoded as UTF-8, the charset of the JSON reply.
		        BufferedReader rd = new BufferedReader(new InputStreamReader(myresponse.getEntity().getContent(), HTTP.UTF_8));
		        String line = "";
		        StringBuilder tempBuff = new StringBuilder();
		        // Lines are rejoined with "\n", so an empty body leaves jsonbuffer empty and leads
		        // to SUCCESS_NODATA below.
		        while ((line = rd.readLine()) != null) {
		        	tempBuff.append(line + "\n");
		        }
		        rd.close();
		        jsonbuffer=tempBuff.toString();
		        break ;       
		    default:
		    	mResponse = ERROR_FORBIDDEN;
		    	LyricPadMain.MainLog.addLogEntry("++ SearchBing: getSearchResults: search connection failed: ERROR_FORBIDDEN",LyricPadLog.LOG_ENTRY_WARNING);
		    	return(null);
		    }
	    }
	    catch(MalformedURLException mue) {
	    	LyricPadMain.MainLog.addLogEntry("++ SearchBing: getSearchResults: (malformed URL) search connection failed: ERROR_URL_INVALID " + mue.getMessage(),LyricPadLog.LOG_ENTRY_WARNING);
	    	mResponse = ERROR_URL_INVALID;
	    	return(null);
	    }
	    catch(IllegalArgumentException ie) {
	    	LyricPadMain.MainLog.addLogEntry("++ SearchBing: getSearchResults: search connection failed: ERROR_URL_INVALID " + ie.getMessage(),LyricPadLog.LOG_ENTRY_WARNING);
	    	mResponse = ERROR_URL_INVALID;
	    	return(null);
	    }
	    catch(ClientProtocolException cpe) {
		    mResponse = ERROR_HTTP_PROTOCOL;
		    LyricPadMain.MainLog.addLogEntry("++ SearchBing: getSearchResults: search connection failed: ERROR_HTTP_PROTOCOL " + cpe.getMessage(),LyricPadLog.LOG_ENTRY_WARNING);
		    return(null);
		}
	    catch(IOException ioe) {
		    LyricPadMain.MainLog.addLogEntry("++ SearchBing: getSearchResults: search connection failed: ERROR_CONNECTION " + ioe.getMessage(),LyricPadLog.LOG_ENTRY_WARNING);
		    mResponse = ERROR_CONNECTION;
		    return(null);
		}
	    catch(Exception e) {
		    mResponse = ERROR_UNKNOWN;
		    LyricPadMain.MainLog.addLogEntry("++ SearchBing: getSearchResults: search connection failed: ERROR_UNKNOWN " + e.getMessage(),LyricPadLog.LOG_ENTRY_WARNING);
		    return(null);
		}

		LyricPadMain.MainLog.addLogEntry("++ SearchBing: getSearchResults: successful search",LyricPadLog.LOG_ENTRY_INFO);
	    if (jsonbuffer.length() <= 0) { 
	    	mResponse = SUCCESS_NODATA;
	    	LyricPadMain.MainLog.addLogEntry("++ SearchBing: getSearchResults: Null json buffer returned ",LyricPadLog.LOG_ENTRY_INFO);
	    	return(null);
	    }
	    else {
	    	// Set before parsing and changed to SUCCESS_NODATA if parsing throws.
	    	mResponse = SUCCESS_DATA;
	    	LyricPadMain.MainLog.addLogEntry("++ SearchBing: getSearchResults: results returned",LyricPadLog.LOG_ENTRY_INFO);
		    ArrayList<String[]>  resultsList = new ArrayList<String[]>();
		    
		    try
		    {
		    	
		    	JSONObject json = new JSONObject(jsonbuffer); 
		    	// A reply without a webPages object or its value array throws and ends in null. A
		    	// value array with no entries returns an empty list with SUCCESS_DATA.
		    	JSONObject webPages=json.getJSONObject("webPages");
		    	JSONArray posts = webPages.getJSONArray("value");
		    	for(int i=0;i<posts.length(); i++) {
		    		JSONObject record = posts.getJSONObject(i);
		    		
		    		// optString gives an empty string for a missing field, so a record without it
		    		// still adds a row.
		    		String  title = record.optString("name").toString();
		    		String  body = record.optString("snippet").toString();
		    		String  url = record.optString("url").toString();
		    		// Each row holds three trimmed strings in the order title, snippet, url.
		    		String[]  resultRecord = {title.trim(),body.trim(),url.trim()};
		    		resultsList.add(resultRecord);
		    	}
		    }
		    catch(Exception eee)
		    {
		    	eee.printStackTrace();
		    	mResponse = SUCCESS_NODATA;
		    	LyricPadMain.MainLog.addLogEntry("++ SearchBing: getSearchResults: Error in parsing json",LyricPadLog.LOG_ENTRY_INFO);
		    	return(null);
		    }

	    	return(resultsList);
	    }
	}

	
	// Search for Query sting passed into method.  mResponse contains the error code if error is returned
	public ArrayList<String[]> getSearchResults(String query) {
		// Replaces the stored query, so later calls without an argument search for this text
		// again.
		setQuery(query);
		return(getSearchResults());
	}

	
	/**
	 * Builds an HTTP/1.1 client with UTF-8 content and http on port 80 and https on port 443 over
	 * a thread-safe connection manager. If building it throws, a default client is returned
	 * instead. Each search gets its own new client.
	 */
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
	

	// Construct the site restriction part of the search query
	private String getSiteURLString() {
		StringBuilder sb = new StringBuilder();
		try {
			// If getting the list throws, nothing has been appended yet, so the query is sent
			// without a filter. An empty list gives "() ".
			ArrayList<String>  siteList = mChord ?   (new htmlchordscrape()).getSiteList() :  (new htmlscrape()).getSiteList();	   	
			sb.append("(");
			for(int i=0;i<siteList.size();i++) {
				sb.append("site:" + siteList.get(i));
				// The separator goes only between entries. Sites a, b and c give "(site:a OR
				// site:b OR site:c) ", and the trailing space keeps the filter apart from the
				// query.
				if((i+1) < siteList.size()) {
					sb.append(" OR ");
				}
			}
			sb.append(") ");
		}
		catch(Exception io) {		
		}
		
		return(sb.toString());
	}

}
