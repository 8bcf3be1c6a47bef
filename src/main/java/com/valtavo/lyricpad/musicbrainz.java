/*
 * Looks up one track on the MusicBrainz web service by title and artist and pulls the first
 * duration value out of the raw XML text. Callers set the title and artist, then call
 * getTrackDuration, which runs querySearch. querySearch checks connectivity, sends the request
 * with a LyricPad user agent and stores a status code in mResponse for getErrorCode. On any
 * failure the response text is blank, no pattern matches and the duration returned is 0.
 */
package com.valtavo.lyricpad;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class musicbrainz {

	/**
	 * These use the same code values as the lyrdb class and are set in mResponse by querySearch.
	 */
	public final static int ERROR_NO_NETWORK = 10;
	public final static int ERROR_INVALID_QUERY_MODE = 11; // not used
	public final static int ERROR_INVALID_QUERY = 12;
	public final static int ERROR_URL_INVALID = 13;
	public final static int ERROR_HTTP_PROTOCOL = 14;
	public final static int ERROR_CONNECTION = 15;
	public final static int ERROR_UNKNOWN = 16;
	public final static int RESPONSE_EMPTY = -1;
	public final static int SUCCESS_DATA = 0;
	public final static int SUCCESS_NODATA = 1;

	private static String mSearchURL = "http://musicbrainz.org/ws/1/track/?";

	private String mTitle = "";
	private String mArtist = "";

	private int mResponse = RESPONSE_EMPTY;

	Context mContext;

	public musicbrainz(Context ctx) {
		mContext = ctx;
	}

	public void setTrackName(String track) {
		mTitle = track;
	}
	
	public void setArtist (String artist) {
		mArtist = artist;
	}
	
	public int getErrorCode() {
		return mResponse;
	}
	
	/**
	 * Returns the number inside the first duration element, for example 215000 from
	 * <duration>215000</duration>, or 0 when nothing matches. The counter i makes the loop stop
	 * after that first match.
	 */
	public int getTrackDuration() {
		
		String mResults = querySearch();
		int mDuration = 0;
		int i = 0;
		final String mDurationStart = "<duration\\>";
		final String mDurationEnd = "</duration>";
		Matcher m;
		Pattern p = Pattern.compile(mDurationStart + "([0-9]*)" + mDurationEnd);

		m = p.matcher(mResults);
		while (m.find()) {
			if (i <= 0) {
				// the escaped '>' in the start tag is a single character in the matched text
				mDuration = Integer.parseInt(mResults.substring(m.start()+mDurationStart.length()-1, m.end()-mDurationEnd.length()));
			} else {
				break;
			}
			i++;
		}
		
		return mDuration; 
	}
	
	/**
	 * getActiveNetworkInfo returns null when no network is active, which counts as disconnected; a
	 * network that is still connecting counts as connected.
	 */
	private boolean isConnected() {

		boolean mConnected = false;
		ConnectivityManager mCManager;

		mCManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (mCManager.getActiveNetworkInfo() != null) {
			mConnected = mCManager.getActiveNetworkInfo().isConnectedOrConnecting();
		}

		return mConnected;
	}

	private String querySearch() {

		// query for the search result and return the raw response
		// -- will do a network connection check
		// -- will return blank on error
		// -- check getErrorCode for errors

		String mLinesReturned = "";
		String mURL = "";

		mResponse = RESPONSE_EMPTY;
		// Without a network the request is skipped, and the code is ERROR_NO_NETWORK rather than a
		// connection failure.
		if (!isConnected()) {
			mResponse = ERROR_NO_NETWORK;
			return "";
		}

		mURL = getURLString();
		try {

			// If the package lookup fails, its exception reaches the final catch and the code
			// becomes ERROR_UNKNOWN.
			PackageInfo mPkg = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			
			HttpClient mClient = new DefaultHttpClient();

			// The user agent is LyricPad followed by the version name read from this app's
			// package.
			final String mUser = "LyricPad/" + mPkg.versionName;
			
			mClient.getParams().setParameter("http.useragent", mUser);

			HttpGet mCall = new HttpGet(mURL);
			// Inside the try block this local shadows the mResponse field; the catch blocks assign
			// the field.
			HttpResponse mResponse = mClient.execute(mCall);

			final InputStream mResponseStream = mResponse.getEntity().getContent();
			BufferedReader mReader = new BufferedReader(new InputStreamReader(
					mResponseStream));
			StringBuilder mBuilder = new StringBuilder();

			String mLine = null;
			while ((mLine = mReader.readLine()) != null) {
				mBuilder.append(mLine + "\r\n");
			}
			mResponseStream.close();

			mLinesReturned = mBuilder.toString();

		} catch (IllegalArgumentException e) {
			mResponse = ERROR_URL_INVALID;
			return "";
		} catch (ClientProtocolException e) {
			// HTTP Error
			mResponse = ERROR_HTTP_PROTOCOL;
			return "";
		} catch (IOException e) {
			// no network
			mResponse = ERROR_CONNECTION;
			return "";
		} catch (Exception e) {
			// any other errors
			mResponse = ERROR_UNKNOWN;
			return "";
		}
		
		if (mLinesReturned.length() <= 0) {
			mResponse = SUCCESS_NODATA;
		} else {
			mResponse = SUCCESS_DATA;
		}

		return mLinesReturned;
	}

	/**
	 * Builds the track search URL with title, artist and limit=1, so the service is asked for a
	 * single result.
	 */
	private String getURLString() {

		StringBuilder mSearchURL;
		
		// Each value is percent-encoded as UTF-8, so "Hey Jude" is sent as title=Hey%20Jude.
		String encodedArtist = Uri.encode(mArtist);
		String encodedTitle = Uri.encode(mTitle);
		
		mSearchURL = new StringBuilder();
		mSearchURL.append(musicbrainz.mSearchURL);
		mSearchURL.append("title=" + encodedTitle);
		mSearchURL.append("&artist=" + encodedArtist);
		mSearchURL.append("&limit=1");

		return mSearchURL.toString();

	}

}
