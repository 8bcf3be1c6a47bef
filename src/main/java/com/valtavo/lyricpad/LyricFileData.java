/*
 * Keeps an in-memory catalogue of the lyric text files in one folder, each entry holding the
 * title, second title, artist, duration, custom text and genres that LyricDetails reads from the
 * file. scanFiles rebuilds the catalogue from the folder listing, and addFile, updateFile and
 * deleteFile keep it current for a single file. Two parallel lists are shared: myArray holds the
 * entries sorted by title, and myArrayIndex holds each entry's Adler-32 key of the file's absolute
 * path at the same position. Lookups by File hash the path and search the key list, so integer
 * positions handed out are only valid until the next change.
 */
package com.valtavo.lyricpad;

import android.os.Environment;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.zip.Adler32;

public class LyricFileData
{
	/**
	 * Cap on catalogue entries when isFreeVersion is set; scanFiles counts entries, not files, so
	 * a file with a second title uses two.
	 */
	protected static int FREE_SONG_COUNT = 5;
	private ArrayList<LyricFileDataItem> myArray = null;
	/**
	 * Key of each entry at the same position as in myArray; indexOf on it gives the position of a
	 * file's first entry.
	 */
	private ArrayList<Long> myArrayIndex = null;
	private LyricDetails myLD = null;
	/**
	 * Default path only; both constructors replace it with the caller's path.
	 */
	private String prefLP2LyricPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/LyricPad/Lyrics/";
	private boolean isFreeVersion = true;

	/**
	 * One catalogue entry; its key is derived from the file's path alone, so a file and its
	 * second-title copy share the same key.
	 */
	public class LyricFileDataItem
	{
		private String title = "";
		private String titleb = "";
		private String artist = "";
		private int duration = 0;
		private String custom = "";
		private ArrayList<String> genre;
		private File myFile = null;
		/**
		 * Copied from LyricDetails.hasFileScanned; this class only stores and reports it.
		 */
		private boolean fileScan = false;
		private long key = 0;
		
		public LyricFileDataItem(String rtitle, String rtitleb, String rartist, int rduration, String rcustom, File rfile, String rgenre, boolean scan)
		{
			this.genre = new ArrayList<String>();
			title = rtitle;
			titleb = rtitleb;
			artist = rartist;
			duration = rduration;
			custom = rcustom;
			myFile = rfile;
			fileScan = scan;
			
			// The key is computed from the path bytes in the platform default charset, the same
			// way findItemArrayPosition and isMatch(File) do, so lookups by File agree with it.
			Adler32 key2 = new Adler32();
			key2.update(rfile.getAbsolutePath().getBytes());
			
			key = key2.getValue();
			
			//add Genres
			String [] tmpGenres = rgenre.split("\\|");
			// Genres come as one string split on '|', trimmed, with blanks dropped: " Rock| Pop
			// ||" gives [Rock, Pop].
			for (int i = 0; i < tmpGenres.length; i++)
			{
				if(tmpGenres[i].trim().length() > 0)
				{
					genre.add(tmpGenres[i].trim());
				}
			}
			
		}
		
		public boolean isMatch(long rkey)
		{
			try
			{
				if(key == rkey) return true;
			}
			catch(Exception e){}
			
			return false;
		}
		/**
		 * Hashes rFile's path as the constructor does and compares keys; any exception, such as
		 * from a null file, gives false.
		 */
		public boolean isMatch(File rFile)
		{
			try
			{
				Adler32 fadler = new Adler32();
				fadler.update(rFile.getAbsolutePath().getBytes());
				
				long tkey = fadler.getValue();
				if(key == tkey) return true;
			}
			catch(Exception e){}
			
			return false;
		}
		public String getArtist()
		{
			return artist;
		}
		public String getTitle()
		{
			return title;
		}
		public String getTitleb()
		{
			return titleb;
		}
		public String getCustom()
		{
			return custom;
		}
		public int getDuration()
		{
			return duration;
		}
		public long getHash()
		{
			return key;
		}
		public File getFile()
		{
			return myFile;
		}
		/**
		 * Exact, case-sensitive comparison against the trimmed genre names.
		 */
		public boolean isGenreMatch(String genreData)
		{
			if(genre.contains(genreData)) return true;
			
			return false;
		}
		/**
		 * Returns the entry's own list, so changes made by the caller alter this entry.
		 */
		public ArrayList<String> getGenreList()
		{
			return genre;
		}
		public boolean hasFileScanned()
		{
			return fileScan;
		}
		public boolean hasGenre()
		{
			return genre.size() > 0;
		}
		public boolean hasArtist()
		{
			return artist.length() > 0;
		}
		public boolean hasTitle()
		{
			return title.length() > 0;
		}
		public boolean hasTitleb()
		{
			return titleb.length() > 0;
		}
		public boolean hasDuration()
		{
			return duration > 0;
		}
		public boolean hasCustom()
		{
			return custom.length() > 0;
		}
	}
	
	//Constructor
	public LyricFileData(String rPrefLP2LyricPath, boolean freeVersion)
	{
		prefLP2LyricPath = rPrefLP2LyricPath;
		isFreeVersion = freeVersion;
		
		myArray = new ArrayList<LyricFileDataItem>();
		myArrayIndex = new ArrayList<Long>();
		
		myLD = new LyricDetails();
	}

	/**
	 * detailed is passed on to LyricDetails; setDetailedMode swaps in a new LyricDetails the same
	 * way.
	 */
	public LyricFileData(String rPrefLP2LyricPath, boolean freeVersion, boolean detailed)
	{
		prefLP2LyricPath = rPrefLP2LyricPath;
		isFreeVersion = freeVersion;
		
		myArray = new ArrayList<LyricFileDataItem>();
		myArrayIndex = new ArrayList<Long>();
		
		myLD = new LyricDetails(detailed);
	}
	
	//public function
	public void empty()
	{
		myArray.clear();
		myArrayIndex.clear();
	}
	public void setDetailedMode(boolean detailed)
	{
		myLD = new LyricDetails(detailed);
	}
	/**
	 * Only forgets the entries and stores the path; the folder is not read until scanFiles is
	 * called.
	 */
	public void setLyricPath(String rPrefLP2LyricPath)
	{
		myArray.clear();
		myArrayIndex.clear();
		
		prefLP2LyricPath = rPrefLP2LyricPath;
	}
	public int scanFiles(String rPrefLP2LyricPath)
	{
		prefLP2LyricPath = rPrefLP2LyricPath;
		return scanFiles();
	}

	/**
	 * Returns how many names the filter accepted, which includes directories and files skipped by
	 * the free limit, not the number of entries added.
	 */
	public int scanFiles()
	{
		// Only myArray is cleared here; myArrayIndex is rebuilt from myArray by sortAllRecords at
		// the end.
		myArray.clear();
		
		FilenameFilter fileFilter = new FilenameFilter()
		{
			public boolean accept(File dir, String name)
			{
				// Accepts names ending in lower- or upper-case .txt; a mixed case such as .Txt is
				// not listed.
				if ((name.endsWith(".txt")) || name.endsWith(".TXT"))
				{
					return true;
				}
				return false;
			}
		};

		File sdCardRoot = new File(prefLP2LyricPath);
		// listFiles returns null when the path is not a readable directory, which the count and
		// the loop treat as an empty folder.
		File[] files = sdCardRoot.listFiles(fileFilter);
		int totalCount = (files != null) ? files.length : 0;
		
		if ((files != null) && (files.length > 0))
		{
			for (File f : files)
			{
				if (!f.isDirectory())
				{
					// With the limit of 5, a catalogue at 4 entries still adds the next file and
					// its second-title copy, reaching 6; every later file is skipped but still
					// counted in the return value.
					if (myArray.size() >= FREE_SONG_COUNT && isFreeVersion)
					{
						continue;
					}
					
					LyricFileDataItem fdi = getLyricFileData(f);
					myArray.add(fdi);
					myArrayIndex.add(fdi.getHash());
					
					if(fdi.hasTitleb())
					{
						// A second, freshly read entry is used so retitling does not touch the
						// first; it is listed under the second title and keeps the same key.
						fdi = getLyricFileData(f);
						fdi.title = fdi.getTitleb();
						myArray.add(fdi);
						myArrayIndex.add(fdi.getHash());
					}
				}
			}
		}

		// Restores title order and rebuilds the key list so positions and keys agree again.
		sortAllRecords();

		return totalCount;
	}

	/**
	 * An existing file refreshes its entries as updateFile does. A new file gets one entry with no
	 * second-title copy, and the free limit is not checked.
	 */
	public void addFile(File sourceFile)
	{
		int arrayPos = findItemArrayPosition(sourceFile);
		if(arrayPos > -1)
		{
			updateFile(sourceFile);
			return;
		}
		
		addFileDoesNotExist(sourceFile);
	}
	
	/**
	 * Refreshes up to two entries with the file's key. The first gets the main title, the second
	 * the second title, or is dropped when the file no longer has one; the resort afterwards puts
	 * each back in title order.
	 */
	public void updateFile(File sourceFile)
	{
		ArrayList<Integer> arrayPos = findItemArrayPositionlist(sourceFile);
		if(arrayPos.size() > 0)
		{
			if(arrayPos.size() == 1)
				updateFilePosition(sourceFile, arrayPos.get(0));
			else
				updateFilePosition(sourceFile, arrayPos.get(0), arrayPos.get(1));
			return;
		}
		
		addFileDoesNotExist(sourceFile);
	}
	
	/**
	 * Removes every entry with this file's key, the second-title copy too.
	 */
	public void deleteFile(File sourceFile)
	{
		// Removes the first entry with this key and calls itself until none is left; both lists
		// shift down together at each removal, so they stay aligned without a resort.
		int arrayPos = findItemArrayPosition(sourceFile);
		if(arrayPos < 0) return;
		
		myArray.remove(arrayPos);
		myArrayIndex.remove(arrayPos);
		deleteFile(sourceFile);
	}
	
	public int size()
	{
		return myArray.size();
	}
	
	/**
	 * The first element is always an empty string, followed by each distinct genre in order of
	 * first appearance in the title-sorted list.
	 */
	public ArrayList<String> getGenreList()
	{
		ArrayList<String> genreArray = new ArrayList<String>();
		genreArray.add("");
		
		for(int i = 0; i < myArray.size(); i++)
		{
			ArrayList<String> tmpGenreList = myArray.get(i).getGenreList();
			for(int x = 0; x < tmpGenreList.size(); x++)
			{
				String tmpData = tmpGenreList.get(x);
				if(!genreArray.contains(tmpData))
				{
					genreArray.add(tmpData);
				}
			}
		}
		
		return genreArray;
	}
	
	/**
	 * Returns positions into the current sorted list, valid until the next change.
	 */
	public ArrayList<Integer> getGenreSongList(String genreSearch)
	{
		ArrayList<Integer> genreArray = new ArrayList<Integer>();
		
		for(int i = 0; i < myArray.size(); i++)
		{
			if(myArray.get(i).isGenreMatch(genreSearch))
			{
				genreArray.add(i);
			}
		}
		
		return genreArray;
	}
	
	public ArrayList<Integer> getNullGenreSongList()
	{
		ArrayList<Integer> genreArray = new ArrayList<Integer>();
		
		for(int i = 0; i < myArray.size(); i++)
		{
			if(!myArray.get(i).hasGenre())
			{
				genreArray.add(i);
			}
		}
		
		return genreArray;
	}
	
	public ArrayList<String> getArtistList()
	{
		// Starting with an empty string means entries with no artist add nothing new; each
		// distinct artist then follows in order of first appearance.
		ArrayList<String> atristArray = new ArrayList<String>();
		atristArray.add("");
		
		for(int i = 0; i < myArray.size(); i++)
		{
			String tmpData = myArray.get(i).getArtist();
			if(!atristArray.contains(tmpData))
			{
				atristArray.add(tmpData);
			}
		}
		
		return atristArray;
	}
	
	public ArrayList<Integer> getArtistSongList(String artistSearch)
	{
		ArrayList<Integer> atristArray = new ArrayList<Integer>();
		
		for(int i = 0; i < myArray.size(); i++)
		{
			// Substring, case-sensitive match: "Smith" matches "Jo Smith Band", and an empty
			// search matches every entry.
			if(myArray.get(i).getArtist().contains(artistSearch))
			{
				atristArray.add(i);
			}
		}
		
		return atristArray;
	}
	
	public ArrayList<Integer> getNullArtistSongList()
	{
		ArrayList<Integer> atristArray = new ArrayList<Integer>();
		
		for(int i = 0; i < myArray.size(); i++)
		{
			if(!myArray.get(i).hasArtist())
			{
				atristArray.add(i);
			}
		}
		
		return atristArray;
	}
	
	/**
	 * Gives the first entry for the file in title order, which is the second-title copy when that
	 * title sorts earlier.
	 */
	public LyricFileDataItem getFileDetails(File source)
	{
		int arrayPos = findItemArrayPosition(source);
		if(arrayPos < 0) return null;
		
		return myArray.get(arrayPos);
	}
	
	public int getIndex(File source)
	{
		return findItemArrayPosition(source);
	}
	
	/**
	 * Positional getters throw IndexOutOfBoundsException for positions outside 0 to size() - 1.
	 */
	public String getTitle(int pos)
	{
		return myArray.get(pos).getTitle();
	}
	
	/**
	 * File-based getters return an empty value for unknown files and otherwise read the file's
	 * first entry.
	 */
	public String getTitle(File source)
	{
		int arrayPos = findItemArrayPosition(source);
		if(arrayPos < 0) return "";
		
		return myArray.get(arrayPos).getTitle();
	}
	
	public String getTitleb(int pos)
	{
		return myArray.get(pos).getTitleb();
	}
	
	public String getTitleb(File source)
	{
		int arrayPos = findItemArrayPosition(source);
		if(arrayPos < 0) return "";
		
		return myArray.get(arrayPos).getTitleb();
	}
	
	public String getArtist(int pos)
	{
		return myArray.get(pos).getArtist();
	}
	
	public String getArtist(File source)
	{
		int arrayPos = findItemArrayPosition(source);
		if(arrayPos < 0) return "";
		
		return myArray.get(arrayPos).getArtist();
	}
	
	public String getCustom(int pos)
	{
		return myArray.get(pos).getCustom();
	}
	
	public String getCustom(File source)
	{
		int arrayPos = findItemArrayPosition(source);
		if(arrayPos < 0) return "";
		
		return myArray.get(arrayPos).getCustom();
	}
	
	public int getDuration(int pos)
	{
		return myArray.get(pos).getDuration();
	}
	
	public int getDuration(File source)
	{
		int arrayPos = findItemArrayPosition(source);
		if(arrayPos < 0) return 0;
		
		return myArray.get(arrayPos).getDuration();
	}
	
	public ArrayList<String> getGenre(int pos)
	{
		return myArray.get(pos).getGenreList();
	}
	
	public ArrayList<String> getGenre(File source)
	{
		int arrayPos = findItemArrayPosition(source);
		if(arrayPos < 0) return new ArrayList<String>();
		
		return myArray.get(arrayPos).getGenreList();
	}
	
	public File getFile(int pos)
	{
		return myArray.get(pos).getFile();
	}
	
	//private function
	private void updateFilePosition(File sourceFile, int arrayPos)
	{
		// A negative position means no entry was found, so nothing is replaced.
		if(arrayPos < 0) return;

		LyricFileDataItem fdi = getLyricFileData(sourceFile);
		myArray.set(arrayPos, fdi);
		myArrayIndex.set(arrayPos, fdi.getHash());
		
		sortAllRecords();
	}
	
	private void updateFilePosition(File sourceFile, int arrayPos, int arrayPosb)
	{
		if(arrayPos < 0) return;
		if(arrayPosb < 0) return;

		// Each position gets its own freshly read entry; the second is retitled with the second
		// title before it is stored.
		LyricFileDataItem fdi = getLyricFileData(sourceFile);
		myArray.set(arrayPos, fdi);
		myArrayIndex.set(arrayPos, fdi.getHash());
		
		fdi = getLyricFileData(sourceFile);
		fdi.title = fdi.getTitleb();
		myArray.set(arrayPosb, fdi);
		myArrayIndex.set(arrayPosb, fdi.getHash());
		// The file lost its second title: drop that entry (sortAllRecords rebuilds the index)
		if(!fdi.hasTitleb()) myArray.remove(arrayPosb);
		
		sortAllRecords();
	}
	
	private void addFileDoesNotExist(File sourceFile)
	{
		LyricFileDataItem fdi = getLyricFileData(sourceFile);
		myArray.add(fdi);
		myArrayIndex.add(fdi.getHash());
		
		sortAllRecords();
	}
	
	private void sortAllRecords()
	{
		// Case-sensitive String.compareTo, so upper-case titles sort before lower-case ones, e.g.
		// "Zebra" before "apple".
		Collections.sort(myArray, new Comparator<LyricFileDataItem>()
		{
			public int compare(LyricFileDataItem o1, LyricFileDataItem o2)
			{
				return o1.getTitle().compareTo(o2.getTitle());
			}
		});
		
		// Rebuilt from scratch because the sort moves entries but not their keys.
		myArrayIndex.clear();
		for(int i = 0; i < myArray.size(); i++)
		{
			long key = myArray.get(i).getHash();
			myArrayIndex.add(key);
		}
	}
	
	private int findItemArrayPosition(File rFile)
	{
		Adler32 fadler = new Adler32();
		fadler.update(rFile.getAbsolutePath().getBytes());
		
		long rKey = fadler.getValue();
		// Returns -1 when no entry has the key; otherwise the first of up to two positions.
		return myArrayIndex.indexOf(rKey);
	}
	
	private ArrayList<Integer> findItemArrayPositionlist(File rFile)
	{
		Adler32 fadler = new Adler32();
		fadler.update(rFile.getAbsolutePath().getBytes());
		
		long rKey = fadler.getValue();
		
		ArrayList<Integer> keyArray = new ArrayList<Integer>();
		
		// Collects every position with the key in ascending order, so updateFile's first position
		// is the earlier one in title order.
		for(int i = 0; i < myArrayIndex.size(); i++)
		{
			if(myArrayIndex.get(i) == rKey)
			{
				keyArray.add(i);
			}
		}
		return keyArray;
	}
	
	private LyricFileDataItem getLyricFileData(File sourceFile)
	{
		// The same myLD serves every file, and its buffer is cleared before this file's reads.
		myLD.clearBuffer();

		String title, titleb, artist, custom, genre;
		int duration;
		boolean fileScan;
		
		title = myLD.getTitle(sourceFile);
		titleb = myLD.getTitleb(sourceFile);
		artist = myLD.getArtist(sourceFile);
		duration = myLD.getDuration(sourceFile);
		custom = myLD.getCustom(sourceFile);
		genre = myLD.getGenre(sourceFile);
		fileScan = myLD.hasFileScanned(sourceFile);
		
		return new LyricFileDataItem(title, titleb, artist, duration, custom, sourceFile, genre, fileScan);
	}
}
