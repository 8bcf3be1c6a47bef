package com.valtavo.lyricpad;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

import com.valtavo.lyricpad2.R;

import java.util.ArrayList;

/**
 * Two-level song picker. It first shows an index of "0-9" and A to Z with file counts, then the
 * songs of one range under a "Back" row. Results match the flat list: "LyricFileID" with
 * RESULT_OK, "SongMenuType" with -100, or RESULT_CANCELED.
 */
public class SongListViewA extends ListActivity
{
	private ArrayList<SongListViewArrayItem> SongListViewArray;
	/**
	 * Picking style 5 in the dialog leaves this screen open.
	 */
	private static int SongListStyleID = 5;
	private ArrayList<String> menuString;
	private ArrayList<String> mainMenuString;
	private ArrayList<Integer> mainMenuCount;
	/**
	 * Index in SongListViewArray of each song in the open range: submenu row p maps to entry p - 1.
	 */
	private ArrayList<Integer> subMenuIndex = new ArrayList<Integer>();
	private static Integer prefLP2Theme = 0;
	private static Boolean prefLP2ListLastSong = true;
	private boolean mainMenuCurrent = true;
	private boolean fileScanDisabled = false;
	private int prefLP2LyricPageButtonsSize = 50;
	private int mCurrentLyricFileID = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (getIntent().hasExtra("prefLP2Theme"))
			prefLP2Theme = getIntent().getIntExtra("prefLP2Theme", 0);
		if (getIntent().hasExtra("prefLP2ListLastSong"))
			prefLP2ListLastSong = getIntent().getBooleanExtra("prefLP2ListLastSong", true);

		if (prefLP2Theme==1)
			setTheme(R.style.Theme_LyricPad_BlackTextOnWhite);
		else
			setTheme(R.style.Theme_LyricPad_WhiteTextOnBlack);
		
		setContentView(R.layout.songlist);

		// Keep Screen On
		if (LyricPadMain.getPrefKeepAlive())
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		if (LyricPadMain.getFileScanDisabled())
			fileScanDisabled=true;
		
		// Get all LyricFileInfoData records
        SongListViewArray = new ArrayList<SongListViewArrayItem>();
        String lyricTitle;
		for (int i=0; i<LyricPadMain.LyricFileInfoData.size(); i++) {
			lyricTitle = LyricPadMain.LyricFileInfoData.getTitle(i);
			SongListViewArray.add(new SongListViewArrayItem(lyricTitle, i));
		}
		
		// Create the AB index
        menuString = new ArrayList<String>();
        mainMenuString = new ArrayList<String>();
		mainMenuString.add("0-9");
		mainMenuString.add("A");
		mainMenuString.add("B");
		mainMenuString.add("C");
		mainMenuString.add("D");
		mainMenuString.add("E");
		mainMenuString.add("F");
		mainMenuString.add("G");
		mainMenuString.add("H");
		mainMenuString.add("I");
		mainMenuString.add("J");
		mainMenuString.add("K");
		mainMenuString.add("L");
		mainMenuString.add("M");
		mainMenuString.add("N");
		mainMenuString.add("O");
		mainMenuString.add("P");
		mainMenuString.add("Q");
		mainMenuString.add("R");
		mainMenuString.add("S");
		mainMenuString.add("T");
		mainMenuString.add("U");
		mainMenuString.add("V");
		mainMenuString.add("W");
		mainMenuString.add("X");
		mainMenuString.add("Y");
		mainMenuString.add("Z");
		
        // Build the counters for each AB range
        mainMenuCount = new ArrayList<Integer>();
        // Each range counts every song in it, as titles need not come in range order: a title
        // starting with "_" belongs to "0-9" but sorts after the Z titles.
		for (int j=0; j<mainMenuString.size(); j++) 
		{
			int mainMenuCountTemp=0;
			String mainMenuStringTemp = mainMenuString.get(j);
			
			// Range min and max
			char mainMenuMin = mainMenuStringTemp.charAt(0);
			char mainMenuMax = mainMenuMin;
			// Only "0-9" is a range, with min '0' and max '9'. A single letter uses the same char
			// for min and max.
			if (mainMenuStringTemp.length()>=2)
				mainMenuMax = mainMenuStringTemp.charAt(2);
			
			// Walk through all the songs
			for (int i=0; i<SongListViewArray.size(); i++) 
			{
				if (stringWithinLimits(SongListViewArray.get(i).getSongName(), mainMenuMin, mainMenuMax))
					mainMenuCountTemp++;
			}
			mainMenuCount.add(mainMenuCountTemp);
		}
			
	    // Get the LP UI toolbar screen preferences
		if (getIntent().hasExtra("prefLP2LyricPageButtonsSize")) 
			prefLP2LyricPageButtonsSize = getIntent().getIntExtra("prefLP2LyricPageButtonsSize", 50);
		
		if (getIntent().hasExtra("currentSongID"))
			mCurrentLyricFileID = getIntent().getIntExtra("currentSongID", -1);
		
		// Resize Song List Page Buttons to user defined settings
		try {
			ImageButton SongListEndPageButton = (ImageButton)findViewById(R.id.songlist_page_end);
			SongListEndPageButton.setMinimumWidth(prefLP2LyricPageButtonsSize);
			SongListEndPageButton.setMinimumHeight(prefLP2LyricPageButtonsSize);
			ImageButton SongListDownPageButton = (ImageButton)findViewById(R.id.songlist_page_down);
			SongListDownPageButton.setMinimumWidth(prefLP2LyricPageButtonsSize);
			SongListDownPageButton.setMinimumHeight(prefLP2LyricPageButtonsSize);
			ImageButton SongListHomePageButton = (ImageButton)findViewById(R.id.songlist_page_home);
			SongListHomePageButton.setMinimumWidth(prefLP2LyricPageButtonsSize);
			SongListHomePageButton.setMinimumHeight(prefLP2LyricPageButtonsSize);
			ImageButton SongListUpPageButton = (ImageButton)findViewById(R.id.songlist_page_up);
			SongListUpPageButton.setMinimumWidth(prefLP2LyricPageButtonsSize);
			SongListUpPageButton.setMinimumHeight(prefLP2LyricPageButtonsSize);
			ImageButton SongListListTypeButton = (ImageButton)findViewById(R.id.songlist_menu_type);
			SongListListTypeButton.setMinimumWidth(prefLP2LyricPageButtonsSize);
			SongListListTypeButton.setMinimumHeight(prefLP2LyricPageButtonsSize);
		} catch (Exception e) { }
		
		// Show the main menu if we're not auto selecting the current song's submenu
		if (prefLP2ListLastSong==false) {
			renderABMainMenu();	
			return;
		}
		
		// Position the preview to the current playing song
		if (mCurrentLyricFileID >= 0) {
			String mainMenuStringTemp="";
			
				for (int j=0; j<mainMenuString.size(); j++) 
				{
					String mainMenuRange = mainMenuString.get(j);

					// Range min and max
					char mainMenuMin = mainMenuRange.charAt(0);
					char mainMenuMax = mainMenuMin;
					if (mainMenuRange.length()>=2)
						mainMenuMax = mainMenuRange.charAt(2);

					// The current ID indexes SongListViewArray directly, because item i was built
					// from LyricFileInfoData record i.
					if (stringWithinLimits(SongListViewArray.get(mCurrentLyricFileID).getSongName(), mainMenuMin, mainMenuMax)) 
					{
						mainMenuStringTemp = mainMenuRange;
						break;
					}
				}
				// A title in no range, such as an empty one, shows the main menu instead
				if (mainMenuStringTemp.length()>0)
					renderSongSubMenu(mainMenuStringTemp);
				else
					renderABMainMenu();
		}
		else {
			renderABMainMenu();	
		}		
	}


	private void renderABMainMenu()
	{
		mainMenuCurrent = true;
        menuString.clear();
		for (int i=0; i<mainMenuString.size(); i++) 
		{
			// Empty ranges are left out, so a row position no longer matches a mainMenuString
			// index. A click passes the row text instead.
			if (mainMenuCount.get(i)>0)
			{
				// Example: "A  -  12 Files". renderSongSubMenu reads only the leading chars of
				// this text.
				String stringItem2 = mainMenuString.get(i) + "  -  " + String.valueOf(mainMenuCount.get(i)) + " Files";
				menuString.add(stringItem2);
			}
		}
		
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, menuString));

		final ListView lv = getListView();
		lv.setItemsCanFocus(false);
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}

	private void renderSongSubMenu(String SongMenuString)
	{
		mainMenuCurrent = false;
			 
		// If the filter just has one char eg: A, Z, etc...
		char mainMenuMin = SongMenuString.charAt(0);
		char mainMenuMax = mainMenuMin;
			 
		// If the filter has a range eg: A-B, K-Z, etc...
		if (SongMenuString.length()>1) 
		{	 
			// A second char of "-" marks a range, as in "0-9  -  3 Files". In "A  -  12 Files" the
			// second char is a space, so the max stays 'A'.
			String testA = SongMenuString.substring(1, 2);
			if (testA.contentEquals("-")) 
				mainMenuMax = SongMenuString.charAt(2);
		}
			 
        // Add song list to adapter
        ArrayList<String> myList = new ArrayList<String>();
		// Add back button
	    myList.add("Back");
        
	    subMenuIndex.clear();

	    // Add Song Files that fit the filter range
        for (SongListViewArrayItem item : SongListViewArray) 
        { 
        	String songName = item.getSongName();

    		// Skip song names whose first char is outside the selected range
			if (!stringWithinLimits(songName, mainMenuMin, mainMenuMax))
				continue;

	    	myList.add(songName);
	    	subMenuIndex.add(item.getPosition());
        }
        
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, myList));

		final ListView lv = getListView();
		lv.setItemsCanFocus(false);
	    lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	    
	    // Position the preview to the current playing song
	    if (mCurrentLyricFileID >= 0)
	    {
	    	String mCurrentLyricFileSongName = SongListViewArray.get(mCurrentLyricFileID).getSongName();

	    	if (stringWithinLimits(mCurrentLyricFileSongName, mainMenuMin, mainMenuMax))
	    	{
			    try {
			    	int i=0;
			    	// i counts rows from the Back row at 0, so it stops on the row of the first
			    	// equal title. With duplicate titles it lands on the first copy.
			    	for(String songTitle: myList) {
			    		if (songTitle.contentEquals(mCurrentLyricFileSongName))
			    			break;
			    		i++;
			    	}
			    	lv.setSelection(i);
			    } catch (Exception e) { }
	    	}
	    }
	}


	@SuppressLint("DefaultLocale")
	private boolean stringWithinLimits(String songName, char mainMenuMin, char mainMenuMax)
	{
	    try {
	    	boolean checkForNumbersFlag = false;

    		// Check for 0-9
    		if (mainMenuMin == "0".charAt(0))
    			checkForNumbersFlag=true;
    		
    		// Convert Songname string to an Int
    		int songNameCharToInt=Character.getNumericValue(songName.toUpperCase().charAt(0));
    		
    		// Convert filter range strings to Int
    		int mainMenuMinInt = Character.getNumericValue(mainMenuMin);
    		int mainMenuMaxInt = Character.getNumericValue(mainMenuMax);

    		// Add song name if 1st char is a number
    		if (checkForNumbersFlag) {
    			// The "0-9" bucket takes digits, negative values such as punctuation, and anything
    			// over 36.
    			if (songNameCharToInt < 10 || songNameCharToInt > 36)
    				return true;
    			else
    				return false;
    		}
    		
    		// Add song name if 1st char is within AB range
			if (songNameCharToInt >= mainMenuMinInt && songNameCharToInt <= mainMenuMaxInt)
				return true;
			
	    } catch (Exception e) {
	    	 // An empty or null name throws on charAt and falls in no range.
	    	 return false;
	    }
	    return false;
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		// Selected a song - Exit & Return the current Song
		if (mainMenuCurrent==false)
		{
			// Go back to the main menu if back button is pressed
			if (position==0)
			{
				renderABMainMenu();
				return;
			}
			
			// Subtract 1 for the Back row; the songs of a range need not sit together.
			Integer ItemPosition = subMenuIndex.get(position - 1);
			Intent intent = new Intent();
	        intent.putExtra("LyricFileID", SongListViewArray.get(ItemPosition).getPosition());
			setResult(RESULT_OK, intent);
			finish();
		}
		
		else
		{
			renderSongSubMenu(menuString.get(position));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	       
	    switch (keyCode)
	    {       
	    case KeyEvent.KEYCODE_MENU:
	    	
	    	setResult(RESULT_CANCELED, null);
	    	finish();
		    return true;
	        
	    case KeyEvent.KEYCODE_BACK:
	    	
	    	// Back from a submenu returns to the index. Only from the index does it close with
	    	// RESULT_CANCELED.
	    	if (mainMenuCurrent)
	    	{
	    		setResult(RESULT_CANCELED, null);
	    		finish();
	    	}
	    	else
	    	{
	    		renderABMainMenu();
	    	}
	        return true;
	    }
	    
	    return false;
	}
	
	public void pageEndButton(View view) {

		final ListView v = getListView();
		v.setSelection(v.getCount());
	}
	
	public void pageHomeButton(View view) {

		final ListView v = getListView();
		v.setSelection(0);
	}
	
	public void pageUpButton(View view) {

		final ListView v = getListView();
		int FirstVisibleItem = v.getFirstVisiblePosition();
		int LastVisibleItem = v.getLastVisiblePosition()-(1);
		int PageSize = (LastVisibleItem-FirstVisibleItem);
		
		// Example: rows 10 to 20 visible gives PageSize 9 and a new top row of 1. Results at or
		// below 0 go to the top.
		int NewPageUpFirstItem = FirstVisibleItem-PageSize;
		if (NewPageUpFirstItem <= 0)
			NewPageUpFirstItem = 0;
		v.setSelection(NewPageUpFirstItem);
	}
	
	public void pageDownButton(View view) {

		final ListView v = getListView();
		int FirstVisibleItem = v.getLastVisiblePosition()-(1);
		
		// Moves to the last visible row, capped at the row count.
		int NewPageDownFirstItem = FirstVisibleItem+1;
		if (NewPageDownFirstItem >= v.getCount())
			NewPageDownFirstItem = v.getCount();
		v.setSelection(NewPageDownFirstItem);
	}

	public void listTypeButton(View view) {
	
		// Local array of menu items
		String[] listStringTypes =  getResources().getStringArray(R.array.list_songTypes);
		if (fileScanDisabled)
			listStringTypes =  getResources().getStringArray(R.array.list_songTypes_short);

        // Switch to the dialog Theme
		setTheme(R.style.Theme_LyricPad_Dialog);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Change Song List Style To:");
        builder.setItems(listStringTypes, new DialogInterface.OnClickListener() {
			
		    @Override
		    public void onClick(DialogInterface dialog, int item) {
		    	
				// Local array of menu values
		    	String[] listStringValues =  getResources().getStringArray(R.array.list_songValues);
		        // item is the row of the shown array, so the short list must follow the order of
		        // the first list_songValues entries.
		        int SongListStyleMenuID =  Integer.parseInt(listStringValues[item]);

		        // If we selected the current SongListStyle, ignore it
		        if (SongListStyleMenuID == SongListStyleID)
		        	return;
		        
				// Exit & Return the selected song list style
				Intent intent = new Intent();
		        intent.putExtra("SongMenuType", SongListStyleMenuID);
		        // -100 tells the caller a style change happened, not a song pick.
		        setResult(-100, intent);
				finish();
		    }
		});

        AlertDialog alert = builder.create();
        alert.show();
	}
	
}
