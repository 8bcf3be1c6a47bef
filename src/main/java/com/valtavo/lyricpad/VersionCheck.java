/*
 * Asks a remote endpoint whether a newer build exists by sending the version code and build type
 * in a blocking HTTP GET on the calling thread. versionCurrent first checks connectivity, then has
 * checkServerVersion fetch the whole response body and search it for marker strings.
 * checkServerVersion records each outcome in mError, which getErrorCode exposes after the call.
 * Every failure, including no network, counts as current, so only an explicit new-version marker
 * returns false.
 */
package com.valtavo.lyricpad;

import android.content.Context;
import android.net.ConnectivityManager;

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

public class VersionCheck {
    //error/success codes
    public static final int RESPONSE_EMPTY = -1;
    /**
     * Codes below 10 describe completed requests, and codes from 10 upward describe failures;
     * RESPONSE_EMPTY means no check has finished.
     */
    public static final int SUCCESS_DATA = 0;
    public static final int SUCCESS_NODATA = 1;
    public static final int SUCCESS_NEWVERSION = 2;
    public static final int ERROR_NO_NETWORK = 10;
    public static final int ERROR_INVALID_QUERY_MODE = 11;
    public static final int ERROR_INVALID_QUERY = 12;
    public static final int ERROR_URL_INVALID = 13;
    public static final int ERROR_HTTP_PROTOCOL = 14;
    public static final int ERROR_CONNECTION = 15;
    public static final int ERROR_UNKNOWN = 16;

    Context mContext;

    private int versioncode = 0;
    private String buildtype ="";
    /**
     * Reset to RESPONSE_EMPTY at the start of each server check and overwritten by its outcome.
     */
    private int mError = RESPONSE_EMPTY;

    private String checkURL = "http://updates.example/licencing/checkversion.php?";

    public VersionCheck(Context context) {
        mContext = context;
    }

    //false only when the server reports a newer version
    public boolean versionCurrent(int versionCode, String buildType) {
        versioncode = versionCode;
        buildtype = buildType;

        // Returning here skips checkServerVersion, so mError keeps whatever an earlier call left,
        // or RESPONSE_EMPTY on a fresh instance.
        final boolean isConnected = isConnected();
        if (!isConnected) //if no connection, assume current
            return true;

        if (checkServerVersion()) return true;

        if (mError == SUCCESS_NEWVERSION) return false;

        return true;
    }

    public int getErrorCode() {
        return mError;
    }

    private boolean isConnected() {
        ConnectivityManager cm;
        cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        // With no active network the device counts as offline; a connecting network counts as
        // connected.
        if (cm.getActiveNetworkInfo() != null) {
            return cm.getActiveNetworkInfo().isConnectedOrConnecting();
        } else {
            return false;
        }
    }

    private boolean checkServerVersion() {
        mError= RESPONSE_EMPTY;

        final boolean isConnected = isConnected();
        if (!isConnected) {
            mError= ERROR_NO_NETWORK;
            return false;
        }

        InputStream responseStream = null;
        String jsonResult = "";
        // The values are appended without URL encoding; a build type containing a space makes
        // HttpGet reject the URI.
        String fullURL = checkURL + "version="+versioncode+"&build="+buildtype;

        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpGet httpget = new HttpGet(fullURL);
            HttpResponse response = httpclient.execute(httpget);
            HttpEntity entity = response.getEntity();
            responseStream = entity.getContent();

            BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream));
            StringBuilder sb = new StringBuilder();
            String line = null;
            // readLine drops line terminators, so a multi-line reply is joined into one string
            // before the marker search.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            responseStream.close();

            jsonResult = sb.toString();

        } catch (IllegalArgumentException ex) {
            // HttpGet rejects an invalid URI with IllegalArgumentException, which lands here.
            mError = ERROR_URL_INVALID;
            return false;
        } catch (ClientProtocolException ex) {
            // ClientProtocolException extends IOException, so it must be caught before the
            // IOException handler to keep its own code.
            mError = ERROR_HTTP_PROTOCOL;
            return false;
        }

        catch (IOException ex) {
            mError = ERROR_CONNECTION;
            return false;
        }
        catch (Exception ex) {
            // Any other runtime failure during the request also ends the check with false.
            mError = ERROR_UNKNOWN;
            return false;
        }

        int recLength = jsonResult.length();

        // An empty body is recorded as a successful request with no data, which versionCurrent
        // treats as current.
        if (recLength <=0) {
            mError = SUCCESS_NODATA;
            return false;
        }

        mError = SUCCESS_DATA;

        // VERSION_AVAILABLE is checked first, so it wins if both markers appear. A reply with
        // neither marker returns false with mError SUCCESS_DATA, which versionCurrent treats as
        // current.
        if (jsonResult.contains("VERSION_AVAILABLE")) {
            mError = SUCCESS_NEWVERSION;
            return false;
        } else if (jsonResult.contains("VERSION_OK")) {
            return true;
        }

        return false;
    }
}
