/*
 * Logs messages to the Android log and to a text file under the lyric folder, but only while both
 * the instance flag and LyricPadMain.prefLP2DebugSystem are true. Each addLogEntry call formats a
 * line into a pending buffer, creates the log file on first use, then appends the whole buffer and
 * clears it. The buffer is cleared only after a successful write, so lines from a failed write are
 * written again with the next entry.
 */
package com.valtavo.lyricpad;

import android.annotation.SuppressLint;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/** 
 * Lyric Pad log
 */

public class LyricPadLog {
	/**
	 * Levels accepted by addLogEntry; any other value still writes the line to the file, but with
	 * no prefix and no Android log call.
	 */
	public static final int LOG_ENTRY_INFO = 0;
	public static final int LOG_ENTRY_WARNING = 1;
	public static final int LOG_ENTRY_ERROR = 2;
 
	private static final String mSystemLogFileName = "_LyricPadLog.txt";	
	private static final String systemLogPath = "/logs/";
	
	private StringBuilder mSystemLog = new StringBuilder();
    private boolean mLogActive = true;
	private String mLyricPath = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/LyricPad/Lyrics/";
    private boolean mLogInit = false;	
    private File mLogFile = null;

    /**
     * Sets both gates together; the shared preference can still turn logging off elsewhere while
     * this flag stays true.
     */
    public void enableLog () {
    	mLogActive = true;
    	LyricPadMain.prefLP2DebugSystem = true;
    }
    public void disableLog () {
    	mLogActive = false;
    	LyricPadMain.prefLP2DebugSystem = false;
    }
	public boolean getLogState() {
		return mLogActive;
	}
	/**
	 * Only takes effect before the first write, since the file location is fixed once mLogInit is
	 * set.
	 */
	public void setLyricPath(String lyricpath) {
		mLyricPath = lyricpath;
	}	
	public boolean addLogEntry(String entry) {
		return addLogEntry(entry,LOG_ENTRY_INFO);
	}	
	@SuppressLint("SimpleDateFormat")
	public boolean addLogEntry(String entry,int level) {
		// When logging is off, the method returns true and does nothing, so false means only a
		// formatting or file failure.
		if (mLogActive && LyricPadMain.prefLP2DebugSystem) {
			// create the log entry
			try {
				StringBuilder logentry = new StringBuilder();
				
				switch (level) {
					case LOG_ENTRY_INFO:
						Log.i("Lyric Pad",entry);
						logentry.append("INFO:    ");
						break;
					case LOG_ENTRY_WARNING:
						Log.w("Lyric Pad",entry);
						logentry.append("WARNING: ");
						break;
					case LOG_ENTRY_ERROR:
						Log.e("Lyric Pad",entry);
						logentry.append("ERROR:   ");
						break;
					default:
						break;
				}
				// "kk" is the 24-hour clock, so morning and evening entries stay apart.
				logentry.append(
							DateFormat.format("dd-MM-yy kk:mm:ss",new Date().getTime())+" "
							).append(entry).append("\r\n");
				mSystemLog.append(logentry);
			} catch (Exception e) {
				return false;
			}
			// check the log file is initialized
			try {
				// The file name is chosen once, on the first write, as a yyMMdd-HHmmss stamp
				// followed by the fixed suffix. Later entries append to that same file.
				if (mLogInit == false) {
					String date = new SimpleDateFormat("yyMMdd-HHmmss").format(new Date());
					String lyricpath = mLyricPath + systemLogPath;
					String filename = date+mSystemLogFileName;
					File path = new File(lyricpath);
					if (!path.isDirectory()) {
						if (!path.mkdirs()) {
							// If the log folder can't be made, the file falls back to the external
							// storage root.
							lyricpath = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
							path = new File(lyricpath); 
							path.mkdirs();
						}
					}
					mLogFile = new File(path,filename);						
					mLogInit = true;
				}
			} catch (Exception e) {
				mLogInit = false;
				return false;
			}
			// add the entry
			FileOutputStream out = null;
			try {
				// Opened in append mode so each call adds to the file created on first use.
				out = new FileOutputStream(mLogFile,true);
				OutputStreamWriter fout = new OutputStreamWriter(out);
				fout.write(mSystemLog.toString());
				fout.flush();
				fout.close();
				mSystemLog = new StringBuilder();
			} catch (Exception ex) {
				try { if (out != null) out.close(); } catch (Exception e) {}
				return false;
			}
		}
		return true;
	}
}
