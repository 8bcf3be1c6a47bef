/*
 * Checks and registers a licence key with a remote HTTP server, binding it to a code built from
 * the device's build properties. Callers set the key and device ID first; `checkLicence` and
 * `registerLicence` then call private server methods. These send a GET request whose query is the
 * derived server code, join the reply body into one string and map marker substrings onto the
 * status constants. The last status stays in `mError` for `getErrorCode`. Each request runs
 * synchronously on the calling thread.
 */
package com.valtavo.lyricpad;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class LicenceCheck {
	/**
	 * Zero means no licence has been entered; both public entry points and `generateServerCode`
	 * treat zero that way.
	 */
	private long licencekey = 0;
	
	Context mContext;
	
	/**
	 * While this is empty, neither server call is made and both public entry points return false.
	 */
	private String UniqueDeviceID = "";

	
	/**
	 * Codes 0 to 4 mean the server answered. `SUCCESS_DATA` covers both a confirmed licence and a
	 * reply that was received but not recognised.
	 */
	public static final int SUCCESS_DATA = 0;
	public static final int SUCCESS_NODATA = 1;
	public static final int SUCCESS_BADDEVICE = 2;
	public static final int SUCCESS_BADLICENCE = 3;
	public static final int SUCCESS_BLOCKED = 4;
	
	public static final int RESPONSE_EMPTY = -1;
	
	/**
	 * Codes 10 to 16 describe failures on this side before any usable reply arrived.
	 */
	public static final int ERROR_NO_NETWORK = 10;
	public static final int ERROR_INVALID_QUERY_MODE = 11;
	public static final int ERROR_INVALID_QUERY = 12;
	public static final int ERROR_URL_INVALID = 13;
	public static final int ERROR_HTTP_PROTOCOL = 14;
	public static final int ERROR_CONNECTION = 15;
	public static final int ERROR_UNKNOWN = 16;
	
	/**
	 * Shared by both server methods and reset at the start of each, so it only ever describes the
	 * most recent request.
	 */
	private int mError = RESPONSE_EMPTY;
	
	
	private String checkURL = "http://www.licence-server.example/licencing/221_checklicence.php?code=";
	private String registerURL = "http://www.licence-server.example/licencing/221_registerlicence.php?code=";
	
	
	public LicenceCheck(Context context){
		mContext = context;
	}
	
	
	public void setUniqueID(String deviceid){
		UniqueDeviceID = deviceid;
	}
	
	public void setLicenceCode(long licencecode){
		licencekey = licencecode;
	}
	
	
	// Returns true if the licence is valid, false otherwise
	// Sets mError flags for details
	public boolean checkLicence(){
		LyricPadMain.MainLog.addLogEntry("##### LicenceCheck: running checkLicence");
		
		boolean returnvalue = false;
		
		if (!isConnected()){
			// No network connection - accept any entered licence
			LyricPadMain.MainLog.addLogEntry("##### LicenceCheck: No connection detected!");
			// The offline path does not touch `mError`, so `getErrorCode` still reports whatever
			// the previous request left.
			if (licencekey != 0) {
				returnvalue = true;
			}
			else {
				returnvalue = false;
			}
			return returnvalue;
		}
		
		// Check device ID and licence
		if (!"".equals(UniqueDeviceID) && licencekey != 0){ 
			LyricPadMain.MainLog.addLogEntry("##### LicenceCheck: have deviceid and licencekey");
			
			boolean check = checkServerLicence();
			
			LyricPadMain.MainLog.addLogEntry("##### LicenceCheck: servercheck resturned " + check + " with error code " + mError);
			
			// Only a bad device, a bad licence or a blocked licence gives false. An empty reply
			// (`SUCCESS_NODATA`), a network or HTTP error, or unrecognised text all end as true.
			if (check) returnvalue = true;
			else if (mError == LicenceCheck.SUCCESS_BADDEVICE) {
				// check returned bad device - not licenced
				returnvalue = false;
			} else if (mError ==  LicenceCheck.SUCCESS_BADLICENCE){
				// invalid licence
				returnvalue = false;
			} else if (mError ==  LicenceCheck.SUCCESS_BLOCKED){
				// licence blocked
				returnvalue = false;
			} else if (mError == LicenceCheck.SUCCESS_DATA){
				// check returned unrecognised data
				returnvalue = true; 
			} else {
				// some other error - return valid to prevent loss of service
				returnvalue = true;
			}
			
		} else {
			// licence required but not entered
			returnvalue = false;
		}
		return returnvalue;
	}
	
	/**
	 * Unlike `checkLicence`, every failure here returns false, and going offline sets
	 * `ERROR_NO_NETWORK`. When the ID or key is missing it returns false and leaves `mError`
	 * untouched.
	 */
	public boolean registerLicence(){
		boolean returnvalue = false;
		
		if (!isConnected()){
			// No network connection
			mError = ERROR_NO_NETWORK;
			return returnvalue;
		}
		
		// Check device ID and licence
		if (!"".equals(UniqueDeviceID) && licencekey != 0){ 
			boolean register = registerServerLicence();
			
			// `registerServerLicence` also returns true for a licence reported valid on a
			// different device, with `mError` set to `SUCCESS_BADDEVICE`.
			if (register) returnvalue = true;
			else if (mError == LicenceCheck.SUCCESS_DATA){
				// returned unrecognised data
				returnvalue = false;
			} else {
				// some other error
				returnvalue = false;
			}
			
		}
		else {
			returnvalue = false;
		}
		
		return returnvalue;
	}
	
	public int getErrorCode(){
		return mError;
	}
	
	private String generateServerCode(){
		// Both URLs get an empty code appended when no key is set, though the public methods never
		// reach this with a zero key.
		if (licencekey == 0) return "";
	
		// Example: key 7 with device ID "X" gives 7 * 123456 = 864192, so the code is "864192-X".
		return (licencekey * 123456) + "-" + UniqueDeviceID;
	}
	
	// Generates the unique id code for the device
	public String getUniqueDeviceCode(){
		// Each build field adds the last digit of its length, e.g. a 12-character field adds '2'.
		// The result is the two-character prefix plus 13 digits, 15 characters in all.
		return "35"
		+ (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10)
		+ (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10)
		+ (Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10)
		+ (Build.ID.length() % 10) + (Build.MANUFACTURER.length() % 10)
		+ (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10)
		+ (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10)
		+ (Build.USER.length() % 10); // 13 digits
	}
	
    private boolean isConnected(){
    	ConnectivityManager connMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    	// `getActiveNetworkInfo` is queried twice; a network that is still connecting counts as
    	// connected.
    	if (connMgr.getActiveNetworkInfo() != null){
	        return connMgr.getActiveNetworkInfo().isConnectedOrConnecting();
    	} else {
    		// no active network
    		return false;
    	}
    }
	
	// Checks the validity of the given licence code against the licence server
	// Called by checkLicence to do the HTTP GET
	private boolean checkServerLicence(){
		
		mError = RESPONSE_EMPTY;
		
		// Rechecked even though callers already tested connectivity, so the state can have changed
		// between the two checks.
		if (!isConnected()){
			// No network connection
			mError = ERROR_NO_NETWORK;
			return false;
		}
		
		String stringurl = checkURL + generateServerCode();
		
		String result = "";
		try {
		    HttpClient httpclient = new DefaultHttpClient();
		    HttpGet request = new HttpGet(stringurl);
		    HttpResponse response = httpclient.execute(request);
		
		    HttpEntity resEntity = response.getEntity();
		
		    InputStream instream = resEntity.getContent();
		    
		    BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
	        StringBuilder sb = new StringBuilder();
	        String line = null;
	        // `readLine` drops line terminators, so a multi-line body is joined with no separators
	        // before the marker checks.
	        while ((line = reader.readLine()) != null ) {
	            sb.append(line);
	        }
	        instream.close();
	        result = sb.toString();
		
		} catch (final java.lang.IllegalArgumentException e) {
			mError = ERROR_URL_INVALID;
			return false;
		} catch (final ClientProtocolException e){
			mError = ERROR_HTTP_PROTOCOL;
			return false;
		} catch (final IOException e) {
			mError = ERROR_CONNECTION;
			return false;
		} catch (final Exception e){
			mError = ERROR_UNKNOWN;
			return false;
		}
		
		if (result.length() > 0) {
			mError = SUCCESS_DATA;
		} else {
			mError = SUCCESS_NODATA;	
			return false;
		}
		
		// Order matters: "LICENCE_OK" is a substring of "LICENCE_OK_BADDEVICE", so the bad-device
		// marker must be tested before the plain OK marker.
		if (result.contains("LICENCE_BLOCKED")){
			mError = SUCCESS_BLOCKED;
			return false;
		}
		
		if (result.contains("LICENCE_OK_BADDEVICE")){
			mError = SUCCESS_BADDEVICE;
			return false;
		}
		
		if (result.contains("LICENCE_INVALID")){
			mError = SUCCESS_BADLICENCE;
			return false;
		}
		
		if (result.contains("LICENCE_OK")){
			mError = SUCCESS_DATA;
			return true;
		}
		
		// Something else went wrong
		return false;
	}
	
	private boolean registerServerLicence(){
		mError = RESPONSE_EMPTY;
		
		if (!isConnected()){
			// No network connection
			mError = ERROR_NO_NETWORK;
			return false;
		}
		
		String stringurl = registerURL + generateServerCode();
		
		String result = "";
	    try {
	        HttpClient httpclient = new DefaultHttpClient();
	        HttpGet request = new HttpGet(stringurl);
	        HttpResponse response = httpclient.execute(request);
	        
	        HttpEntity resEntity = response.getEntity();
	
	        InputStream instream = resEntity.getContent();
	        
	        BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
	        StringBuilder sb = new StringBuilder();
	        String line = null;
	        while ((line = reader.readLine()) != null ) {
	            sb.append(line);
	        }
	        instream.close();
	        result = sb.toString();

	        
	    } catch (final java.lang.IllegalArgumentException e) {
	    	mError = ERROR_URL_INVALID;
	    	return false;
	    } catch (final ClientProtocolException e){
	    	mError = ERROR_HTTP_PROTOCOL;
	    	return false;
	    } catch (final IOException e) {
			mError = ERROR_CONNECTION;
	    	return false;
	    } catch (final Exception e){
	    	mError = ERROR_UNKNOWN;
	    	return false;
	    }	
	    
	    if (result.length() > 0) {
	    	mError = SUCCESS_DATA;
	    } else {
	    	mError = SUCCESS_NODATA;
	    	return false;
	    }
	    
	  	// Unlike the check request, an invalid licence is tested before bad device, and bad device
	  	// counts as success.
	  	if (result.contains("LICENCE_BLOCKED")){
			mError = SUCCESS_BLOCKED;
			return false;
		}
	    
	  	if (result.contains("LICENCE_INVALID")){
			mError = SUCCESS_BADLICENCE;
			return false;
		}
	  	
		if (result.contains("LICENCE_OK_BADDEVICE")){
			mError = SUCCESS_BADDEVICE;
			return true;
		}
		
		if (result.contains("LICENCE_OK")){
			mError = SUCCESS_DATA;
			return true;
		}
		
		// Something else went wrong
		return false;
	}
}
