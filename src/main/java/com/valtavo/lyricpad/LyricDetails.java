/*
 * Reads song metadata from plain-text lyric files. The title comes from the file name minus a
 * four-character extension, optionally overridden by tag lines starting with "@!" near the top of
 * the file. The results for exactly one file are cached in instance fields. Every public getter
 * and has-method first asks `fileLastCheck` whether the file matches the cached one, and calls
 * `getLyricData` only if it does not. So alternating between two files re-reads each one every
 * time. Lookups can be made by name plus path, by name under the default path, or by `File`;
 * failures become "", 0 or false rather than exceptions.
 */
package com.valtavo.lyricpad;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class LyricDetails {
	// Provides details for txt lyric files by parsing the first lines of a file
	// The data of the last file read is buffered
	
	private File mLyricFile = null;
	
	/**
	 * True only after a read finished without error; `fileLastCheck` relies on it to decide
	 * whether the cached fields can be reused.
	 */
	private boolean mDataSuccess = false;
	
	/**
	 * Joined directly in front of file names with no separator added, so it needs a trailing
	 * separator. When left empty, names resolve against the working directory.
	 */
	private String mDefaultLyricPath = "";
	
	// Lyric data
	private String mTitle = "";
	/**
	 * Second title, read from an "@!titleb" tag and case-corrected like the main title.
	 */
	private String mTitleb = "";
	private String mArtist = "";
	/**
	 * Duration in seconds, parsed from an "m:ss" tag; zero doubles as "missing".
	 */
	private int mDuration = 0;
	private String mCustom = "";
	private String mGenre = "";
	
	/**
	 * Set only after a detailed parse and never cleared by `getLyricData`, so it stays false for
	 * an instance in simple mode until `clearBuffer` resets it.
	 */
	private boolean mFileScanned = false;
	
	/**
	 * Once more than this many lines have been counted, the scan stops, so tags further down the
	 * file are never seen.
	 */
	private int parseMaxLines = 10; 
	
	/**
	 * When false, only the file name is used and the file contents are never opened.
	 */
	private boolean detailedMode = true;
	
	// Constructor providing the default lyric path
	public LyricDetails(String lyricpath){
		super();
		
		mDefaultLyricPath = lyricpath;
	}
	
	// Constructor providing the default lyric path
	public LyricDetails(String lyricpath, boolean detailed){
		super();
		
		mDefaultLyricPath = lyricpath;
		detailedMode = detailed;
	}
	
	public LyricDetails(boolean detailed){
		super();
		
		detailedMode = detailed;
	}
	
	public LyricDetails(){
		super();
	}
	
	/**
	 * Forces the next query to re-read the file even if it is the same one; the default path and
	 * mode are kept.
	 */
	public void clearBuffer(){
		mDataSuccess = false;
		mLyricFile = null;
		
		// Lyric data
		mTitle = "";
		mTitleb = "";
		mArtist = "";
		mDuration = 0;
		mCustom = "";
		mGenre = "";
		
		mFileScanned = false;
	}
	
	// Get data for a single lyric file with special path different from the default lyric path
	// Retrieving data seperately from file by file name and path
	// NOTE: filename MUST be a list name with the appropriate extension suitable for this system
	public String getGenre(String ffilename, String fpath){
		// Plain string concatenation, e.g. "/lyrics/" + "song.txt"; a path without a trailing
		// separator produces a different file name.
		String filename = fpath + ffilename;
		File t_LyricFile;
		try {
			t_LyricFile = new File(filename);
			if (fileLastCheck(t_LyricFile)){
				// Cache hit: same `File` as the last successful read, so no disk access.
				return mGenre;
			} else {
				if (getLyricData(t_LyricFile)){
					return mGenre;
				} else {
					// A failed read also leaves the cache invalid, so the next call with any file
					// reads again.
					return "";
				}
			}
		} catch (NullPointerException e) {
			// Any exception, including the one raised for a file name shorter than four
			// characters, becomes an empty result.
			return "";
		} catch (IndexOutOfBoundsException e){
			return "";
		} catch (Exception e) {
			return "";
		}		
	}
	
	public String getTitle(String ffilename, String fpath){
		String filename = fpath + ffilename;
		File t_LyricFile;
		try {
			t_LyricFile = new File(filename);
			if (fileLastCheck(t_LyricFile)){
				return mTitle;
			} else {
				if (getLyricData(t_LyricFile)){
					return mTitle;
				} else {
					return "";
				}
			}
		} catch (NullPointerException e) {
			return "";
		} catch (IndexOutOfBoundsException e){
			return "";
		} catch (Exception e) {
			return "";
		}
	}

	
	public String getTitleb(String ffilename, String fpath){
		String filename = fpath + ffilename;
		File t_LyricFile;
		try {
			t_LyricFile = new File(filename);
			if (fileLastCheck(t_LyricFile)){
				return mTitleb;
			} else {
				if (getLyricData(t_LyricFile)){
					return mTitleb;
				} else {
					return "";
				}
			}
		} catch (NullPointerException e) {
			return "";
		} catch (IndexOutOfBoundsException e){
			return "";
		} catch (Exception e) {
			return "";
		}
	}
	
	public String getArtist(String ffilename, String fpath){
		String filename = fpath + ffilename;
		File t_LyricFile;
		try {
			t_LyricFile = new File(filename);
			if (fileLastCheck(t_LyricFile)){
				return mArtist;
			} else {
				if (getLyricData(t_LyricFile)){
					return mArtist;
				} else {
					return "";
				}
			}
		} catch (NullPointerException e) {
			return "";
		} catch (IndexOutOfBoundsException e){
			return "";
		} catch (Exception e) {
			return "";
		}
	}
	
	/**
	 * A missing tag, an unparsable duration and a failed read all return 0, so callers cannot tell
	 * them apart.
	 */
	public int getDuration(String ffilename, String fpath){
		String filename = fpath + ffilename;
		File t_LyricFile;
		try {
			t_LyricFile = new File(filename);
			if (fileLastCheck(t_LyricFile)){
				return mDuration;
			} else {
				if (getLyricData(t_LyricFile)){
					return mDuration;
				} else {
					return 0;
				}
			}
		} catch (NullPointerException e) {
			return 0;
		} catch (IndexOutOfBoundsException e){
			return 0;
		} catch (Exception e) {
			return 0;
		}
	}
	
	public String getCustom(String ffilename, String fpath){
		String filename = fpath + ffilename;
		File t_LyricFile;
		try {
			t_LyricFile = new File(filename);
			if (fileLastCheck(t_LyricFile)){
				return mCustom;
			} else {
				if (getLyricData(t_LyricFile)){
					return mCustom;
				} else {
					return "";
				}
			}
		} catch (NullPointerException e) {
			return "";
		} catch (IndexOutOfBoundsException e){
			return "";
		} catch (Exception e) {
			return "";
		}
	}
	
	
	// Get a single file using a string only. It assumes the file is in the mDefaultLyricPath
	public String getGenre(String ffilename){
		// Each single-argument form simply passes `mDefaultLyricPath` as the path.
		return getGenre(ffilename, mDefaultLyricPath);		
	}
	
	public String getTitle(String ffilename){
		return getTitle(ffilename, mDefaultLyricPath);
	}
	
	public String getTitleb(String ffilename){
		return getTitleb(ffilename, mDefaultLyricPath);
	}
	
	public String getArtist(String ffilename){
		return getArtist(ffilename, mDefaultLyricPath);
	}
	
	public int getDuration(String ffilename){
		return getDuration(ffilename, mDefaultLyricPath);
	}
	
	public String getCustom(String ffilename){
		return getCustom(ffilename, mDefaultLyricPath);
	}
	
	
	// Get a single file using the full File object
	public String getGenre(File t_LyricFile){
		try {
			if (fileLastCheck(t_LyricFile)){
				return mGenre;
			} else {
				if (getLyricData(t_LyricFile)){
					return mGenre;
				} else {
					return "";
				}
			}
		} catch (NullPointerException e) {
			return "";
		} catch (IndexOutOfBoundsException e){
			return "";
		} catch (Exception e) {
			return "";
		}	
	}
	
	public String getTitle(File t_LyricFile){
		try {
			if (fileLastCheck(t_LyricFile)){
				return mTitle;
			} else {
				if (getLyricData(t_LyricFile)){
					return mTitle;
				} else {
					return "";
				}
			}
		} catch (NullPointerException e) {
			return "";
		} catch (IndexOutOfBoundsException e){
			return "";
		} catch (Exception e) {
			return "";
		}
	}
	
	public String getTitleb(File t_LyricFile){
		try {
			if (fileLastCheck(t_LyricFile)){
				return mTitleb;
			} else {
				if (getLyricData(t_LyricFile)){
					return mTitleb;
				} else {
					return "";
				}
			}
		} catch (NullPointerException e) {
			return "";
		} catch (IndexOutOfBoundsException e){
			return "";
		} catch (Exception e) {
			return "";
		}
	}
	
	public String getArtist(File t_LyricFile){
		try {
			if (fileLastCheck(t_LyricFile)){
				return mArtist;
			} else {
				if (getLyricData(t_LyricFile)){
					return mArtist;
				} else {
					return "";
				}
			}
		} catch (NullPointerException e) {
			return "";
		} catch (IndexOutOfBoundsException e){
			return "";
		} catch (Exception e) {
			return "";
		}
	}
	
	public int getDuration(File t_LyricFile){
		try {
			if (fileLastCheck(t_LyricFile)){
				return mDuration;
			} else {
				if (getLyricData(t_LyricFile)){
					return mDuration;
				} else {
					return 0;
				}
			}
		} catch (NullPointerException e) {
			return 0;
		} catch (IndexOutOfBoundsException e){
			return 0;
		} catch (Exception e) {
			return 0;
		}
	}
	
	public String getCustom(File t_LyricFile){
		try {
			if (fileLastCheck(t_LyricFile)){
				return mCustom;
			} else {
				if (getLyricData(t_LyricFile)){
					return mCustom;
				} else {
					return "";
				}
			}
		} catch (NullPointerException e) {
			return "";
		} catch (IndexOutOfBoundsException e){
			return "";
		} catch (Exception e) {
			return "";
		}
	}
	
	
	// BOOLEANS
	
	
	// Get data for a single lyric file with special path different from the default lyric path
	// Retrieving data seperately from file by file name and path
	// NOTE: filename MUST be a list name with the appropriate extension suitable for this system
	public boolean hasGenre(String ffilename, String fpath){
		String filename = fpath + ffilename;
		File t_LyricFile;
		try {
			t_LyricFile = new File(filename);
			if (fileLastCheck(t_LyricFile)){
				// Presence means a non-empty value after parsing. A tag with nothing after it
				// counts as absent.
				if (mGenre.contentEquals("")) return false;
				else return true;
			} else {
				if (getLyricData(t_LyricFile)){
					if (mGenre.contentEquals("")) return false;
					else return true;
				} else {
					return false;
				}
			}
		} catch (NullPointerException e) {
			return false;
		} catch (IndexOutOfBoundsException e){
			return false;
		} catch (Exception e) {
			return false;
		}		
	}
	
	public boolean hasTitle(String ffilename, String fpath){
		String filename = fpath + ffilename;
		File t_LyricFile;
		try {
			t_LyricFile = new File(filename);
			if (fileLastCheck(t_LyricFile)){
				if (mTitle.contentEquals("")) return false;
				else return true;
			} else {
				if (getLyricData(t_LyricFile)){
					if (mTitle.contentEquals("")) return false;
					else return true;
				} else {
					return false;
				}
			}
		} catch (NullPointerException e) {
			return false;
		} catch (IndexOutOfBoundsException e){
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	
	public boolean hasTitleb(String ffilename, String fpath){
		String filename = fpath + ffilename;
		File t_LyricFile;
		try {
			t_LyricFile = new File(filename);
			if (fileLastCheck(t_LyricFile)){
				if (mTitleb.contentEquals("")) return false;
				else return true;
			} else {
				if (getLyricData(t_LyricFile)){
					if (mTitleb.contentEquals("")) return false;
					else return true;
				} else {
					return false;
				}
			}
		} catch (NullPointerException e) {
			return false;
		} catch (IndexOutOfBoundsException e){
			return false;
		} catch (Exception e) {
			return false;
		}
	}
	
	public boolean hasArtist(String ffilename, String fpath){
		String filename = fpath + ffilename;
		File t_LyricFile;
		try {
			t_LyricFile = new File(filename);
			if (fileLastCheck(t_LyricFile)){
				if (mArtist.contentEquals("")) return false;
				else return true;
			} else {
				if (getLyricData(t_LyricFile)){
					if (mArtist.contentEquals("")) return false;
					else return true;
				} else {
					return false;
				}
			}
		} catch (NullPointerException e) {
			return false;
		} catch (IndexOutOfBoundsException e){
			return false;
		} catch (Exception e) {
			return false;
		}
	}
	
	public boolean hasDuration(String ffilename, String fpath){
		String filename = fpath + ffilename;
		File t_LyricFile;
		try {
			t_LyricFile = new File(filename);
			if (fileLastCheck(t_LyricFile)){
				// A tagged duration of "0:00" is reported as absent, the same as no tag.
				if (mDuration == 0) return false;
				else return true;
			} else {
				if (getLyricData(t_LyricFile)){
					if (mDuration == 0) return false;
					else return true;
				} else {
					return false;
				}
			}
		} catch (NullPointerException e) {
			return false;
		} catch (IndexOutOfBoundsException e){
			return false;
		} catch (Exception e) {
			return false;
		}
	}
	
	public boolean hasCustom(String ffilename, String fpath){
		String filename = fpath + ffilename;
		File t_LyricFile;
		try {
			t_LyricFile = new File(filename);
			if (fileLastCheck(t_LyricFile)){
				if (mCustom.contentEquals("")) return false;
				else return true;
			} else {
				if (getLyricData(t_LyricFile)){
					if (mCustom.contentEquals("")) return false;
					else return true;
				} else {
					return false;
				}
			}
		} catch (NullPointerException e) {
			return false;
		} catch (IndexOutOfBoundsException e){
			return false;
		} catch (Exception e) {
			return false;
		}
	}
	
	
	// Get a single file using a string only. It assumes the file is in the mDefaultLyricPath
	public boolean hasGenre(String ffilename){
		return hasGenre(ffilename, mDefaultLyricPath);		
	}
	
	public boolean hasTitle(String ffilename){
		return hasTitle(ffilename, mDefaultLyricPath);
	}
	
	public boolean hasTitleb(String ffilename){
		return hasTitleb(ffilename, mDefaultLyricPath);
	}
	
	public boolean hasArtist(String ffilename){
		return hasArtist(ffilename, mDefaultLyricPath);
	}
	
	public boolean hasDuration(String ffilename){
		return hasDuration(ffilename, mDefaultLyricPath);
	}
	
	public boolean hasCustom(String ffilename){
		return hasCustom(ffilename, mDefaultLyricPath);
	}
	
	
	// Get a single file using the full File object
	public boolean hasGenre(File t_LyricFile){
		try {
			if (fileLastCheck(t_LyricFile)){
				if (mGenre.contentEquals("")) return false;
				else return true;
			} else {
				if (getLyricData(t_LyricFile)){
					if (mGenre.contentEquals("")) return false;
					else return true;
				} else {
					return false;
				}
			}
		} catch (NullPointerException e) {
			return false;
		} catch (IndexOutOfBoundsException e){
			return false;
		} catch (Exception e) {
			return false;
		}	
	}
	
	public boolean hasTitle(File t_LyricFile){
		try {
			if (fileLastCheck(t_LyricFile)){
				if (mTitle.contentEquals("")) return false;
				else return true;
			} else {
				if (getLyricData(t_LyricFile)){
					if (mTitle.contentEquals("")) return false;
					else return true;
				} else {
					return false;
				}
			}
		} catch (NullPointerException e) {
			return false;
		} catch (IndexOutOfBoundsException e){
			return false;
		} catch (Exception e) {
			return false;
		}
	}
	
	public boolean hasTitleb(File t_LyricFile){
		try {
			if (fileLastCheck(t_LyricFile)){
				if (mTitleb.contentEquals("")) return false;
				else return true;
			} else {
				if (getLyricData(t_LyricFile)){
					if (mTitleb.contentEquals("")) return false;
					else return true;
				} else {
					return false;
				}
			}
		} catch (NullPointerException e) {
			return false;
		} catch (IndexOutOfBoundsException e){
			return false;
		} catch (Exception e) {
			return false;
		}
	}
	
	public boolean hasArtist(File t_LyricFile){
		try {
			if (fileLastCheck(t_LyricFile)){
				if (mArtist.contentEquals("")) return false;
				else return true;
			} else {
				if (getLyricData(t_LyricFile)){
					if (mArtist.contentEquals("")) return false;
					else return true;
				} else {
					return false;
				}
			}
		} catch (NullPointerException e) {
			return false;
		} catch (IndexOutOfBoundsException e){
			return false;
		} catch (Exception e) {
			return false;
		}
	}
	
	public boolean hasDuration(File t_LyricFile){
		try {
			if (fileLastCheck(t_LyricFile)){
				if (mDuration == 0) return false;
				else return true;
			} else {
				if (getLyricData(t_LyricFile)){
					if (mDuration == 0) return false;
					else return true;
				} else {
					return false;
				}
			}
		} catch (NullPointerException e) {
			return false;
		} catch (IndexOutOfBoundsException e){
			return false;
		} catch (Exception e) {
			return false;
		}
	}
	
	public boolean hasCustom(File t_LyricFile){
		try {
			if (fileLastCheck(t_LyricFile)){
				if (mCustom.contentEquals("")) return false;
				else return true;
			} else {
				if (getLyricData(t_LyricFile)){
					if (mCustom.contentEquals("")) return false;
					else return true;
				} else {
					return false;
				}
			}
		} catch (NullPointerException e) {
			return false;
		} catch (IndexOutOfBoundsException e){
			return false;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * True only when the last read went through the detailed parse, not simple mode.
	 */
	public boolean hasFileScanned(File t_LyricFile){
		try {
			if (fileLastCheck(t_LyricFile)){
				return mFileScanned;
			} else {
				if (getLyricData(t_LyricFile)){
					return mFileScanned;
				} else {
					return false;
				}
			}
		} catch (NullPointerException e) {
			return false;
		} catch (IndexOutOfBoundsException e){
			return false;
		} catch (Exception e) {
			return false;
		}	
	}
	
	
	// MAIN PRIVATE METHDOS
	
	private boolean fileLastCheck(File t_LyricFile){
		// Check to see if the same file has been queried last time - otherwise it will need to be read again
		if (mDataSuccess == false) return false;
		// `File.equals` compares path strings, so two different paths to the same file (e.g.
		// relative and absolute) count as different files.
		if (mLyricFile.equals(t_LyricFile) == false) return false;
		return true;
	}
	
	/**
	 * Returns true and fills the fields when the path is a regular file that could be read.
	 * Otherwise returns false with the cache marked invalid.
	 */
	private boolean getLyricData(File t_LyricFile){
		// This method obtains all the data available for a list file quickly without loading the whole file
		
		mDataSuccess = false;
		
		// Counts non-tag lines, plus tag lines that matched no branch or failed to parse.
		int linecounter = 0;
		
		// Set before validation, so after a failure it names the failed file while `mDataSuccess`
		// stays false.
		mLyricFile = t_LyricFile;
		
		try {
			// Return false (Exception) if file not found or it is a directory (may not check first!)
			if (mLyricFile.isFile() == false) return false;
		} catch (Exception e) {
			// A null `File` ends here too, because calling `isFile` on it throws inside this try.
			return false;	
		}
		
		
		// Data is read off the first few lines of the file (set by parseMaxLines)
		// Tag lines are not counted towards that limit
		
		// So initialise to defaults every time this is called in case used in a loop with different data retrieved each time
			
		// Lyric data
		mTitle = "";
		mTitleb = "";
		mArtist = "";
		mDuration = 0;
		mCustom = "";
		mGenre = "";
		
		// Strips the last four characters, e.g. "amazing grace.txt" gives "amazing grace". Names
		// shorter than four characters throw, and the public caller turns that into an empty or
		// false result.
		mTitle = mLyricFile.getName();
		mTitle = mTitle.substring(0, mTitle.length() - 4);
		
		if (!detailedMode){
			mDataSuccess = true;
			// simple mode - filename only
			mTitle = correctSongCase(mTitle);
			return true;
		}
		
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(mLyricFile));
			
			String line;
			
			// A later tag of the same kind overwrites an earlier one, so the last occurrence
			// within the scanned range wins.
			while ((line = br.readLine()) != null) {
				if (line.startsWith("@!")){
					try {
						// Each tag matches only the three listed spellings. The substring offset
						// is the tag length plus one, skipping a single separator, e.g. "@!artist
						// Queen" gives "Queen". A bare tag with no separator throws and is caught
						// below.
						if (line.startsWith("@!artist") || line.startsWith("@!Artist") || line.startsWith("@!ARTIST")) {
								mArtist = line.substring(9);
								continue;
						} else if (line.startsWith("@!genre") || line.startsWith("@!Genre") || line.startsWith("@!GENRE")) {
								mGenre = line.substring(8);
								continue;
						} else if (line.startsWith("@!titleb") || line.startsWith("@!TitleB") || line.startsWith("@!TITLEB")) {
								try {
									mTitleb = line.substring(9);
									continue;
								} catch (Exception e){
									e.printStackTrace();
								}
						}  else if (line.startsWith("@!title") || line.startsWith("@!Title") || line.startsWith("@!TITLE")) {
								String t_title = line.substring(8);
								if (!t_title.contentEquals("")){
									mTitle = t_title;	// saves replacing the filename with empty value
								}
								continue;
						} else if (line.startsWith("@!custom") || line.startsWith("@!Custom") || line.startsWith("@!CUSTOM")) {
								mCustom = line.substring(9);
								continue;
						} else if (line.startsWith("@!duration") || line.startsWith("@!Duration") || line.startsWith("@!DURATION")) {
								try {
									// "@!duration 3:45" gives "3:45", then 3 * 60 + 45 = 225
									// seconds. A value without a colon such as "5" fails on
									// `part[1]` and leaves the duration at 0.
									String[] part = line.substring(11).trim().split(":");
									mDuration = (Integer.parseInt(part[0]) * 60) + Integer.parseInt(part[1]);
									continue;
								} catch (Exception e){
									// already initialised to zero so just don't change it (in case someone deletes the value)
								}
						}
						
					} catch (Exception e) {
						// Error reading another value
					}
				}
				
				// Tag branches that succeed `continue` past this point, so only other lines use up
				// the limit.
				linecounter++;
				if (linecounter > parseMaxLines) break;
			}
		} catch (IOException e) {
			// The fields may already be partly filled, but `mDataSuccess` stays false, so they are
			// never returned from cache.
			LyricPadMain.MainLog.addLogEntry("LyricDetails: getLyricData: Error parsing lyric file", LyricPadLog.LOG_ENTRY_WARNING);
			return false;
		} finally {
			// Closing the reader in `finally` releases the file on both the success and the error
			// path.
			try { if (br != null) br.close(); } catch (IOException e) {}
		}
		
		// Only the two titles are case-corrected; artist, genre and custom keep the spelling used
		// in the file.
		mTitle = correctSongCase(mTitle);
		mTitleb = correctSongCase(mTitleb);
		
		mFileScanned = true;
		
		mDataSuccess = true;
		return true;
	}
	
	/**
	 * Splits on single spaces and capitalises the first letter of each word while lowercasing the
	 * rest, e.g. "the LONG road" becomes "The Long Road". Repeated inner spaces are kept because
	 * their empty parts are re-joined. A leading space is dropped, because no separator is added
	 * while the builder is still empty. `split` also discards trailing spaces.
	 */
	private String correctSongCase(String orig){
		// Empty input returns at once, so untagged second titles stay "".
		if (orig.length() <= 0) return "";
		
		String result = orig;
		try {
			String[] lyricparts = orig.split(" ");
			StringBuilder builder = new StringBuilder();
			for (String part : lyricparts){
				if (builder.length() > 0){							// if not first entry put in a space
					builder.append(" ");
				}
				if (part.length() > 0) {
					builder.append(part.substring(0, 1).toUpperCase());
					builder.append(part.substring(1, part.length()).toLowerCase());
				} else {
					builder.append(part);
				}
			}
			result = builder.toString();
		} catch (NullPointerException e){
			// if null just return passed value
		} catch (IndexOutOfBoundsException e){
			
		}
		
		return result;
	}
}
