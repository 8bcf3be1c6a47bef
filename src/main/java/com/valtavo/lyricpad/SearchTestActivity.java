package com.valtavo.lyricpad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.valtavo.lyricpad2.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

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
 * Runs a one-pass check of the stored search key, the network state and a live search request.
 * Each step is shown on screen and, when the log file could be opened, also written there.
 */
public class SearchTestActivity extends Activity {

	/**
	 * Guards startTest and stopTest so each runs once per test. stopTest returns at once when this
	 * is false, so a later call from onBackPressed does nothing after the test has already ended.
	 */
	private boolean isTesting = false;

	///// logging functionality
	private String mLyricPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/LyricPad/Lyrics/";
	private final static String systemLogPath = "/logs/";
	/**
	 * Appended to the timestamp, giving names of the form "yyMMdd-hhmmss_SearchTestLog.txt".
	 */
	private final static String mSystemLogFileName = "_SearchTestLog.txt";
	/**
	 * Non-null only between a successful initLogFile and closeLogFile; line() writes to the screen
	 * alone while this is null.
	 */
	private OutputStreamWriter osw = null;
	/**
	 * An empty string means no key was entered, and startTest stops at the first check in that
	 * case.
	 */
	private String prefLP2BingSearchKey = "";
	
///////////////////////////////////////////////////////////////////////////////
////////////////////////////// Activity Cycle Methods /////////////////////////
///////////////////////////////////////////////////////////////////////////////		
	
	// called when the activity is created
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// make sure to create the default cycle first
		super.onCreate(savedInstanceState);
				
		// Now create the view
		setContentView(R.layout.searchtest);
		
		// Start the test, off the main thread, which may make no network request
		new Thread(new Runnable() {
			public void run() {
				startTest();
			}
		}).start();
	}
	
	/**
	 * Stopping first flushes and closes the log before the activity finishes.
	 */
	@Override
	public void onBackPressed()
	{
		// stop testing
		stopTest();

		// set this activities results to this set - this is just for reference
		setResult(RESULT_OK, new Intent());
		
        // end this activity and return to the activity that shoed this activity
		finish();		
	}

	///////////////////////////////////////////////////////////////////////////////
	////////////////////////////// Test Methods ///////////////////////////////////	 
	///////////////////////////////////////////////////////////////////////////////
	
	private void startTest()
	{
		// make sure that we are not already testing
		if (isTesting == true) return;
		// Set before the log is opened so that stopTest, called on every early return below,
		// closes it.
		isTesting = true;
		
		// prepare the file for exporting the test results
		File mSystemLogFile = initLogFile();
		
		// get the preference for the private search value
		SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());        
		// The default "" is what the empty-key check below relies on.
		prefLP2BingSearchKey = SP.getString("prefLP2BingSearchKey", "");
		
		// Say that we are about to do lyric padd search test
		line("******* STARTING TEST");
		line("*** Press Back to Cancel");
				
		// report on all of the relavent data
		line("# Lyric Pad Version " + LyricPadMain.getVersion());
		line("# OS Version: " + System.getProperty("os.version"));      
		line("# OS Release: " + android.os.Build.VERSION.RELEASE);
		line("# Manufacturer: " + android.os.Build.MANUFACTURER);
		line("# Device: " + android.os.Build.DEVICE);
		line("# Model: " + android.os.Build.MODEL);
		line("# Product: " + android.os.Build.PRODUCT);
		
		// is this information being recorded
		if (mSystemLogFile == null) line("# This output will not be logged to a file");
		else line("# This output will be logged to the file " + mSystemLogFile.getAbsolutePath() + " and can be accessed at this location later");
		
        /////////////////////////////////////////////////////////////////////
        ////////////// CHECK ON PRIVATE BING SEARCH KEY /////////////////////   	        
        /////////////////////////////////////////////////////////////////////
		
		// add a couple lines and then tell the user that we are trying this now
		line(" ");
		line("*** CHECKING PRIVATE BING API KEY");
        
		// Check that the private search key has been set at all
		boolean bPrivateSearchKeySet = false;
		// Only the empty string counts as unset; a key made of spaces passes here and is caught by
		// the space check.
		if (prefLP2BingSearchKey.contentEquals("") == false) bPrivateSearchKeySet = true;
		
		// output the key to the log for reference
		if (bPrivateSearchKeySet == false)
		{
			// Display the missing information
			line("### TEST FAILED");
			line("# ERROR: No Private Bing Web Search Subscription Key found in Lyric Pad options.  ");
			line("# Please correct this by entering your private Bing API Key into the Lyric Pad Options");
			line("# Instructions can be found in the Lyric Pad help documentation");
			// without the private search key we cannot do any further data checking
			stopTest();
			return;
		}
		else
		{
			// display the private bing key for reference even though it may very likely be invalid
			line("# Private Bing API Key: " + prefLP2BingSearchKey);
		}

		// check the security key
		boolean bCorrectSecurityKey = true;
		// Both format checks run before stopping, so the user sees every problem from one run.
		if (prefLP2BingSearchKey.contains(" ") == true) 
		{
			line("# ERROR: Private Bing Web Search Subscription Key contains a space.  No Bing Key will ever contain a space.");
			bCorrectSecurityKey = false;
		}
		// Together the two conditions mean any length other than 32.
		if (prefLP2BingSearchKey.length() < 32  || prefLP2BingSearchKey.length() > 32)
		{
			line("# ERROR: Private Bing Web Search Subscription Key must contain 32 characters.  " +
					"Your entered key has " + prefLP2BingSearchKey.length() + " characters in it.");
			// Keys of 43 or 44 characters get this hint on top of the length error.
			if (prefLP2BingSearchKey.length() == 43 || prefLP2BingSearchKey.length() == 44)
			{
				line("# ERROR: It looks likely that you have entered an old Bing API Key which will no longer work.  " +
						"Please refer to the help documentation section Lyric Search for instructions."); 
			}
			bCorrectSecurityKey = false;
		}

		// stop the test if the key was found to be incorrect		
		if (bCorrectSecurityKey == false)
		{
			// If the key was incorrect, then we are done with testing.
			line("### TEST FAILED");
			line("# Please correct your key by clearing and re-entering your private Bing API Key in the Lyric Pad Options");
			stopTest();
			return;
		}
		
		// This information may require some further investigation if all tests passed up to this point
		if (prefLP2BingSearchKey.contains("I") == true  || prefLP2BingSearchKey.contains("l") == true) 
		{
			line("# WARNING: Your key contains either an I (capital i) or an l (small L).  " +
				"Both of these look the same on the Bing website so it is very easy to enter the wrong character.  " + 
				"Should the test fail further on this could be a reason for the failure.");
		}

		line("### Private Bing Search Key appears to be valid");
        
        /////////////////////////////////////////////////////////////////////
        ////////////// CHECK ON INTERNET CONNECTION /////////////////////////   	        
        /////////////////////////////////////////////////////////////////////

		line(" ");
		line("*** TEST INTERNET CONNECTION");
		
		// further checks will require an internet connection
		// check to see if there is a network connection to the phone.
        ConnectivityManager connManager = (ConnectivityManager)	getSystemService(CONNECTIVITY_SERVICE);

        // check to see that we are connected to a network
        if (connManager.getActiveNetworkInfo() != null)
        {
        	line("# Network detected");

        	// check the connectivity
        	line("# is connected or connecting: " + connManager.getActiveNetworkInfo().isConnectedOrConnecting());
        	line("# description: " + connManager.getActiveNetworkInfo().describeContents());
        	
        	// A network that is present but neither connected nor connecting fails the same way as
        	// no network at all.
        	if (connManager.getActiveNetworkInfo().isConnectedOrConnecting() == false)
        	{
	        	// the network is neither connected nor connecting
	        	line("### TEST FAILED");
	        	line("# Please ensure that you have a connected internet connection and try again");
	        	stopTest();
	        	return;
        	}
        	else
        	{
        		line("### Internet connection appears to be active");
        	}
        }
        else
        {
        	// log that we cannot detect any information
        	line("### TEST FAILED");
        	line("# Cannot detect any active network information");
        	line("# Please ensure that you have an active internet connection and try again");
        	stopTest();
        	return;
        }
        
        /////////////////////////////////////////////////////////////////////
        ////////////// MAKE BING SEARCH RESULTS REQUEST /////////////////////   	        
        /////////////////////////////////////////////////////////////////////

		line(" ");
		line("*** TEST BING REQUEST");

		// create the array list that will hold the search results
		ArrayList<String[]> mSearchResultsArray = new ArrayList<String[]>();
		// The query is fixed; only the status code and the number of results are reported, not
		// their contents.
		String mSearchQuery = "Lyrics Silent Night";

		// log that we are testing the query
		line("# Testing query \"" + mSearchQuery + "\"");
		
		// make the request
		mSearchResultsArray = getSearchResults(mSearchQuery, prefLP2BingSearchKey);
		
		// if the array is null then an error occured
		if (mSearchResultsArray == null)
		{
			// this is a failed test
			line("### TEST FAILED");

			// getSearchResults has already logged the specific reason before returning null.
			stopTest();
			return;
		}
		else
		{
			// write out the number of results found
			line("# Bing returned " + mSearchResultsArray.size() + " results");
		}

		// log the successful result
		line("### TEST SUCCESSFUL");
		line("# Your Private Bing Search API Key is working correctly");


		// we are all done with testing
		stopTest();
	}
	
	private void stopTest()
	{
		// make sure that we are still testing - this should be the case
		if (isTesting == false) return;
		
		// Written before closeLogFile so it also reaches the file.
		line("****** PRESS BACK BUTTON TO RETURN TO OPTIONS");
		
		// close the log file
		closeLogFile();
		
		// update the variable
		isTesting = false;
	}

	
	/**
	 * Each entry is preceded by CRLF, so the output starts with an empty line. A failed file write
	 * is only printed; the screen text is kept.
	 */
	private void line(final String sIn)
	{
		// Needs setContentView to have run, which onCreate does before startTest.
		final TextView tv = (TextView) findViewById(R.id.testlog);

		// The screen is written on the main thread, whichever thread the test runs on
		runOnUiThread(new Runnable() {
			public void run() {
				tv.append("\r\n");
				tv.append(sIn);
			}
		});
		
		// make sure that we can write
		if (osw == null) return;
		
		try {
			osw.append("\r\n");
			osw.append(sIn);
			} 
		catch (IOException e) {e.printStackTrace();}		
	}

///////////////////////////////////////////////////////////////////////////////
/////////////////// Initialize the Log File //////////////////////////////////
/////////////////////////////////////////////////////////////////////////////

	// start the output process for the log file
	@SuppressLint("SimpleDateFormat")
	private File initLogFile()
	{
		 // Returns the log file with osw open, or null with osw null; startTest reports null as
		 // screen-only output.
		 try {
	        	// create the file name and the path
	        	SimpleDateFormat mSDF = new SimpleDateFormat("yyMMdd-hhmmss");
	        	Date currentTime_1 = new Date();
	        	String sDate = mSDF.format(currentTime_1);
	        	String sMainFolderPath = mLyricPath + systemLogPath;
	        	String sLogFileName = sDate + mSystemLogFileName;
	        	
	        	// create the file instance
		        File file = new File(sMainFolderPath);
		        // If the log folder cannot be made, the storage root is used instead. The result
		        // of that mkdirs is not checked, so a failure there shows up as
		        // FileNotFoundException below.
		        if (!file.isDirectory ()) 
		        	if (! file.mkdirs())
		        	{
			        	sMainFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath();	        	
			        	file = new File(sMainFolderPath);
				        file.mkdirs();
		        	}

		        // create the file
		        file = new File(file, sLogFileName);
		        FileOutputStream fOut;
		        // Append mode, so two runs within the same second share one file instead of
		        // overwriting it.
		        fOut = new FileOutputStream(file, true);
				osw = new OutputStreamWriter(fOut);	
				
				// return the file path
				return file;
			} 
	        catch (FileNotFoundException e) {
				osw = null;
				e.printStackTrace();
				return null;
			}
	}
		  
	/**
	 * Returns true when nothing is open or the close succeeds. Returns false only when flush or
	 * close throws, leaving osw non-null.
	 */
	private boolean closeLogFile()
	{
		// make sure that the output stream is present
		if (osw == null) return true;

		 try {
			    // make sure that this was flushed and closed
				osw.flush();
			    osw.close();
			    osw = null;
			    return true;
			} 
		 catch (IOException e) {
				e.printStackTrace();
				// the file is released even so
				try { osw.close(); } catch (IOException e2) {}
		}

		return false;
	}
	


	///////////////////////////////////////////////////////////////////////////////
	////////////////// Initialize Search Function /////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////

	// create the function to call the web service
	public ArrayList<String[]> getSearchResults(String mSearchQuery, String newPrivateAPIKey)
	{
		// remove the spaces at the beginning and end of the string
		String mQueryString = mSearchQuery.trim().toString();
		// Returns null after logging a reason on any failure. An empty list is returned when the
		// value array has no entries.
		ArrayList<String[]> mResults = new ArrayList<String[]>();

		line("# Using BING API KEY: " + newPrivateAPIKey);
		
		try {
				// create a URI
				Uri.Builder mUriBuilder = new Uri.Builder();
		        // Asks for at most the first ten results. appendQueryParameter encodes the query,
		        // so "Lyrics Silent Night" is sent as q=Lyrics%20Silent%20Night.
		        mUriBuilder.scheme("https").authority("api.cognitive.microsoft.com").appendPath("bing").appendPath("v5.0").appendPath("search")
                .appendQueryParameter("q",mQueryString).appendQueryParameter("count", "10").appendQueryParameter("offset", "0");

				String mURL2 = mUriBuilder.build().toString();
		        Uri mUri = mUriBuilder.build();
		        
				// create the actual request
				HttpGet mGETRequest;
				mGETRequest = new HttpGet(mUri.toString()); //loadurl
		        // The key travels in this header, not in the URL.
		        mGETRequest.setHeader("Ocp-Apim-Subscription-Key", newPrivateAPIKey);

		        // Create the client
		        HttpClient mHTTPConnection = getNewHttpClient();

		    	// execute the request
		    	HttpResponse response = mHTTPConnection.execute(mGETRequest); 
		        int responseCode = response.getStatusLine().getStatusCode();

		        line("# Returned status code: " + responseCode);
		        
		        // receive the response as a string
				String result = "";
				// Only 200 and 201 read the body. 401 and 403 log hints and leave result empty, so
				// they reach "No information returned" and return null. Any other code returns
				// null here.
				switch (responseCode)
				{
				case HttpStatus.SC_OK:
				case HttpStatus.SC_CREATED:{
					line("# Valid response recieved");
		            
		            // convert the response into string.
		            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
		            StringBuilder sb = new StringBuilder();
		            String line = null;
		            while ((line = reader.readLine()) != null) {
		                sb.append(line + "\n");
		            }

		            // close the reader and keep the response text
		            reader.close();
		            result = sb.toString();
		            }break;
				case HttpStatus.SC_UNAUTHORIZED: {
					line("# ERROR: Invalid Response recieved");
					line("### The 401 status code is the Unathorized message");
					line("### This means that you key has not been recognised as a valid Bing Search API Key");
				}break;
				case HttpStatus.SC_FORBIDDEN: {
					line("# ERROR: Invalid Response recieved");
					line("### The 403 status code is the forbidden access message");
					line("### This means that either there is something wrong with your Bing account setup or you have incorrectly typed in your Bing API Key");
					line("### Some common mistakes in Bing account setup are:");
					line("### - Incorrectly signing up to \"Bing Search API\" service instead of \"Bing Search API - Web Results Only\"");
					line("### - Not signing up to a Bing service at all");
					}break;
				default: {
					line("# ERROR: Invalid Response recieved");
					line("Status codes are standard http status codes and can provide insight as to what may be occuring");
					line("These can be found on wikipedia - http://en.wikipedia.org/wiki/List_of_HTTP_status_codes");
					return null;
					}
				}
		        
		        // convert the result into a json object
		        if (result.length() > 0)
		        {
		        	line("# JSON String with data detected");

					// Convert the result to a JSON object and parse the data into a String Array
			        try
			        {
			        	// define an array and create JSON object
			        	JSONArray searchResultsArray = null;
			        	// Expects a top-level "webPages" object holding a "value" array. If either
			        	// is missing, a JSONException is thrown and handled by the catch below.
			        	JSONObject bingResults = new JSONObject(result);

				            searchResultsArray = bingResults.getJSONObject("webPages").getJSONArray("value");
				            
				            // now go through the array 
				            int i;
					        JSONObject json;
				            String s1, s2, s3;
				            for(i = 0; i < searchResultsArray.length(); i++)
				            {
				            	json = searchResultsArray.getJSONObject(i);

				            	// optString yields "" for a missing field, so every stored entry
				            	// has three non-null strings.
				            	s1 = json.optString("name").toString();
				            	s2 = json.optString("snippet").toString();
				            	s3 = json.optString("url").toString();   
				            			            	
					            // remove the surrounding white space
					            s1 = s1.trim();
					            s2 = s2.trim();
					            s3 = s3.trim();

					            // Entry order is name, snippet, url.
					            mResults.add(new String[]{s1, s2, s3});
				            }	            
				}
			    catch(Exception JSONe) 
				{JSONe.printStackTrace();
				line("# Error parsing JSON data");
				return null;}
		        }
		        else
		        {
		        	// no data was retrieved	        	
		        	line("# No information returned");
					return null;
		        }
		}
		catch(MalformedURLException exception) 
		{
			// ClientProtocolException and MalformedURLException both extend IOException, so they
			// must be caught before it to get their own messages.
			line("# ERROR: MalformedURLException reported");
			return null;
		}
		catch(IllegalArgumentException exception) 
		{
			line("# ERROR: IllegalArgumentException reported");
			return null;
		}
		catch(ClientProtocolException exception) 
		{
			line("# ERROR: ClientProtocolException reported");
			return null;
		}
		catch(IOException exception) 
		{
			line("# ERROR: IOException reported");
			return null;
		}
		catch(Exception exception) 
		{	// log the error to the test log
			line("# ERROR: General exception reported");
			return null;
		}


		// return the results to the user
		return mResults;
	}	

	/**
	 * Builds an HTTP/1.1 client with a UTF-8 content charset, a thread-safe connection manager and
	 * ports 80 and 443. If setup throws, it falls back to a default client.
	 */
	public HttpClient getNewHttpClient() {
	    try {
	        // use the system trusted certificates and hostname verification
	        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

	        HttpParams params = new BasicHttpParams();
	        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

	        SchemeRegistry registry = new SchemeRegistry();
	        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	        registry.register(new Scheme("https", sf, 443));

	        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

	        return new DefaultHttpClient(ccm, params);
	    } catch (IllegalArgumentException e) {
		      return new DefaultHttpClient();
	    } catch (Exception e) {
	    	return new DefaultHttpClient();
	    }
	}
}
