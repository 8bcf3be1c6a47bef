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
 * Song picker with three-letter buckets ("A-C" through "X-Z") plus "0-9". It returns the chosen
 * file ID with RESULT_OK, a new list style with result code -100, or RESULT_CANCELED.
 */
public class SongListViewAC extends ListActivity {
	
	// Preferences
	private static Integer prefLP2Theme = 0; // Color Theme (0=Default, 1=Inverted)
	/**
	 * Static like prefLP2Theme, so a missing extra keeps the value from an earlier launch.
	 */
	private static Boolean prefLP2ListLastSong = true;
	
	/**
	 * This list's style ID. The style dialog only finishes when a different ID is picked.
	 */
	private static int SongListStyleID = 1;
	private ArrayList<SongListViewArrayItem> SongListViewArray;
	/**
	 * Index in SongListViewArray of each song in the open sub-menu: list position p maps to entry
	 * p - 1.
	 */
	private ArrayList<Integer> subMenuIndex = new ArrayList<Integer>();
	private boolean mainMenuCurrent = true;
	private boolean fileScanDisabled = false;
	private int prefLP2LyricPageButtonsSize = 50;
	private int mCurrentLyricFileID = -1;
	
	private ArrayList<String> menuString;
	private ArrayList<String> mainMenuString;
	private ArrayList<Integer> mainMenuCount;
		
    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
        
		if (getIntent().hasExtra("prefLP2Theme")) prefLP2Theme = getIntent().getIntExtra("prefLP2Theme", 0);
        if (getIntent().hasExtra("prefLP2ListLastSong")) prefLP2ListLastSong = getIntent().getBooleanExtra("prefLP2ListLastSong", true);

        // The theme is set before setContentView so the inflated layout uses it.
        if (prefLP2Theme == 1) {
   			this.setTheme(R.style.Theme_LyricPad_BlackTextOnWhite);
   		} else {
   			this.setTheme(R.style.Theme_LyricPad_WhiteTextOnBlack);
   		} 
   	    setContentView(R.layout.songlist);
       
   		if ( LyricPadMain.getPrefKeepAlive() ) {
    		// Keep Screen On (as defined by prefKeepAlive)
    		getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
		}
		if ( LyricPadMain.getFileScanDisabled() ) {
        	// File Scan Disabled (as defined by prefFileScanDisabled)
        	fileScanDisabled = true;
        }
                
        // Build the SongListViewArray of songs and their file ID's
        SongListViewArray = new ArrayList<SongListViewArrayItem>();
        // Each item's position is its index in LyricFileInfoData, so get(fileID) on this list
        // returns the same song.
        for (int i=0; i<LyricPadMain.LyricFileInfoData.size(); i++ ) {
        	String pS = LyricPadMain.LyricFileInfoData.getTitle(i);
        	SongListViewArray.add(new SongListViewArrayItem(pS,i));
        }
	        
        // Build initial Menu Structure (A-B-C sub-menus)
		menuString = new ArrayList<String>();
		mainMenuString = new ArrayList<String>();
		mainMenuString.add("0-9");
		mainMenuString.add("A-C");
		mainMenuString.add("D-F");
		mainMenuString.add("G-I");
		mainMenuString.add("J-L");
		mainMenuString.add("M-O");
		mainMenuString.add("P-R");
		mainMenuString.add("S-T");
		mainMenuString.add("U-W");
		mainMenuString.add("X-Z");
		
		// Attempt to Count Files in A-Z sub-menus 
		mainMenuCount = new ArrayList<Integer>();
		// Every title is tested against each bucket, as titles need not sort in bucket order: a
		// title starting with "_" belongs to "0-9" but sorts after the Z titles.
		for (int i=0; i<mainMenuString.size(); i++) {
			String mS = mainMenuString.get(i);
			char lowV = mS.charAt(0);
			char highV = lowV;
			if (mS.length() >= 2) highV = mS.charAt(2);
			int mCount = 0;
			for (int j=0; j<SongListViewArray.size(); j++) {
				if (stringWithinLimits(SongListViewArray.get(j).getSongName(),lowV,highV)) {
					mCount++;
				}
			}
			mainMenuCount.add(mCount);
		}

		if (getIntent().hasExtra("prefLP2LyricPageButtonsSize")) prefLP2LyricPageButtonsSize = getIntent().getIntExtra("prefLP2LyricPageButtonsSize", 50);
        if (getIntent().hasExtra("currentSongID")) mCurrentLyricFileID = getIntent().getIntExtra("currentSongID", -1);
        // Resize Buttons for Size 
        try {
        	// A missing view or a failed cast throws here, and the catch then skips every
        	// remaining button.
        	View BElement;
	        BElement = (ImageButton) findViewById(R.id.songlist_page_end);
	        BElement.setMinimumWidth(prefLP2LyricPageButtonsSize);
	        BElement.setMinimumHeight(prefLP2LyricPageButtonsSize);
	        BElement = (ImageButton) findViewById(R.id.songlist_page_down);
	        BElement.setMinimumWidth(prefLP2LyricPageButtonsSize);
	        BElement.setMinimumHeight(prefLP2LyricPageButtonsSize);
	        BElement = (ImageButton) findViewById(R.id.songlist_page_home);
	        BElement.setMinimumWidth(prefLP2LyricPageButtonsSize);
	        BElement.setMinimumHeight(prefLP2LyricPageButtonsSize);
	        BElement = (ImageButton) findViewById(R.id.songlist_page_up);
	        BElement.setMinimumWidth(prefLP2LyricPageButtonsSize);
	        BElement.setMinimumHeight(prefLP2LyricPageButtonsSize);
	        BElement = (ImageButton) findViewById(R.id.songlist_menu_type);
	        BElement.setMinimumWidth(prefLP2LyricPageButtonsSize);
	        BElement.setMinimumHeight(prefLP2LyricPageButtonsSize);
        } catch (Exception e) {
        	// Do nothing
        }
        
        // Render Menu
        if (!prefLP2ListLastSong) {
        	renderACMainMenu();
        	return;
        } 
        // prefLP2ListLastSong IS true
        //  Else, get current Song Position and display its sub-menu
        if (mCurrentLyricFileID >= 0) {
	        String lPosMenu = "";
			for (int i=0; i<mainMenuString.size(); i++) {
				String mS = mainMenuString.get(i);
				char lowV = mS.charAt(0);
				char highV = lowV;
				if (mS.length() >= 2) highV = mS.charAt(2);
			    // The file ID is used directly as an index, so it must be below the song count.
			    if (stringWithinLimits(SongListViewArray.get(mCurrentLyricFileID).getSongName(),lowV,highV)) { 	
			    	lPosMenu = mS;
			    	break;
			    }
		    }
		    // A title in no bucket, such as an empty one, shows the full menu instead
		    if (lPosMenu.length() > 0) {
		    	renderSongSubMenu(lPosMenu);
		    	return;
		    }
        }
        // Display Full Menu
        renderACMainMenu();            
    }   
    
    /**
     * Only non-empty buckets are listed, so a list position need not match its mainMenuString
     * index. The label text, e.g. "A-C  -  12 Files", carries the range instead.
     */
    private void renderACMainMenu() {
    	
    	mainMenuCurrent = true;
        menuString.clear();
        for (int i=0; i<mainMenuString.size(); i++) {
        	if (mainMenuCount.get(i) > 0) {
	            String pS = mainMenuString.get(i) + "  -  " + mainMenuCount.get(i) + " Files";
	            menuString.add(pS);
            }
        }
        
   		ArrayAdapter<String> menuList = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, menuString);               
        setListAdapter(menuList);
        ListView lv;
        lv = getListView();
        lv.setItemsCanFocus(false);
 		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);        
    }
    
    private void renderSongSubMenu(String subMenu) {

    	// This is a subsection of the Manager List
    	mainMenuCurrent = false;
    	char lowV = subMenu.charAt(0);
    	// Every bucket label here has the form "X-Y", so index 2 is always the high letter, even
    	// in a full label like "D-F  -  5 Files".
    	char highV = subMenu.charAt(2);
    	    	
    	// Build Song Array for Display
    	ArrayList<String> subMenuString = new ArrayList<String>();
    	// "Back" takes position 0, so every song's list position is one past its place among the
    	// matches.
    	subMenuString.add("Back");
    	subMenuIndex.clear();
    	for (SongListViewArrayItem item : SongListViewArray) {
    		String pS = item.getSongName();
    		if ( stringWithinLimits(pS,lowV,highV) ) {
    			subMenuString.add(pS);
    			subMenuIndex.add(item.getPosition());
    		}
    	}

    	// Render Array List
   		ArrayAdapter<String> subMenuList = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, subMenuString);               
        setListAdapter(subMenuList);
        
        ListView lv;
        lv = getListView();
        lv.setItemsCanFocus(false);
 		lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        
 		// If last activity was from this list (mCurrentLyricFileID >= 0)
 		//    get file name out of SongListViewArray and make it current selection 
 		if (mCurrentLyricFileID >= 0) {
	 		// The search includes "Back", so i ends as the list position. With duplicate titles,
	 		// the first one is selected.
	 		String fileNamePull = SongListViewArray.get(mCurrentLyricFileID).getSongName();
	 		if (stringWithinLimits(fileNamePull,lowV,highV)) {
	 			try {
				    int i = 0;
				    for (String plS : subMenuString) {
				    	if (plS.contentEquals(fileNamePull)) break;
				    	i++;
				    }
				    lv.setSelection(i);
	 			} catch (Exception e) {
	 				
	 			}
	 		}
 		}
    } 
    
	@SuppressLint("DefaultLocale")
	private boolean stringWithinLimits(String tstring, char lowV, char highV) {
    	// An empty or null title throws inside the try, so it falls in no bucket.
    	try {
	    	// Check for Digits menu (String starts with "0")
	    	boolean isDigitsMenu = ( lowV == "0".charAt(0) );
	    	// Check if current string starts with DIGIT
	    	// Get First Character in the Strings
	    	String pT = tstring.toUpperCase();
	    	char c = pT.charAt(0);
	    	// getNumericValue gives 0-9 for digits, 10-35 for A-Z, and -1 for characters with no
	    	// value. So "D-F" spans 13 to 15.
	    	int cNo = Character.getNumericValue(c);
	    	// Convert Low and High Values to Decimal
	    	int lowVal = Character.getNumericValue(lowV);
	    	int highVal = Character.getNumericValue(highV);
	    	if (isDigitsMenu) {
	    		// cNo < 10 also takes -1 and -2, so titles starting with punctuation land in
	    		// "0-9".
	    		if (cNo < 10 || cNo > 36) return true;
	    	} else if ( cNo >= lowVal && cNo <= highVal ) {
	    		return true;
	    	}
    	} catch (Exception e) {
   			// Do nothing return false
   		}
    	return false;
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	
    	if (mainMenuCurrent) {
    		String choosenSubMenu = menuString.get(position);
    		renderSongSubMenu(choosenSubMenu);
    	} else {
    		if (position == 0) {  // Back option
    			renderACMainMenu();
    		} else {
	    		// The songs of a sub-menu need not sit together in SongListViewArray, so each
	    		// position looks up its own index.
	    		Integer pS = subMenuIndex.get(position - 1);
				Intent intent=new Intent();
				intent.putExtra("LyricFileID", SongListViewArray.get(pS).getPosition());
				setResult(RESULT_OK,intent);
				finish();
    		}	
    	}
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	   // Keys other than Menu and Back return false and stay unhandled here.
	   boolean detectedKey = false;
	   switch(keyCode)
	   {
	      case KeyEvent.KEYCODE_MENU:
		      setResult(RESULT_CANCELED, null);
		      finish();
		      detectedKey = true;
	         break;
	      // Back in a sub-menu returns to the bucket list instead of closing.
	      case KeyEvent.KEYCODE_BACK:
	    	  if (mainMenuCurrent) {
		    	  setResult(RESULT_CANCELED, null);
		    	  finish();
		      }
	    	  else {
	    		  renderACMainMenu();
	    	  }
	    	  detectedKey = true;
	         break;
	   }   
	   return detectedKey;
	}
    
    public void pageEndButton(View view) {
       	ListView lv = getListView();
   		lv.setSelection(lv.getCount());
    }
    public void pageHomeButton(View view) {
       	ListView lv = getListView();
   		lv.setSelection(0);
    }
    public void pageUpButton(View view) {
       	ListView lv = getListView();
       	int topI = lv.getFirstVisiblePosition();
       	int bottomI = lv.getLastVisiblePosition() - 1;
       	// Moves up by one screen less one row. Example: rows 10-19 visible gives bottomI 18 and a
       	// new top of 2.
       	int newTopI = topI - (bottomI-topI);
       	if (newTopI <= 0 ) {
       		newTopI = 0;
   		}
       	lv.setSelection(newTopI);
    }
    public void pageDownButton(View view) {
       	ListView lv = getListView();
       	// The last visible row becomes the new top row. Example: rows 10-19 visible gives a new
       	// top of 19.
       	int bottomI = lv.getLastVisiblePosition() - 1;
       	int newTopI = bottomI + 1;
       	if (newTopI >= lv.getCount() ) {
       		newTopI = lv.getCount();
   		}
       	lv.setSelection(newTopI);
    }
    
    public void listTypeButton(View view) {

    	String[] songTypes = getResources().getStringArray(R.array.list_songTypes);
        if (fileScanDisabled) songTypes = getResources().getStringArray(R.array.list_songTypes_short);
    	
    	// The theme is switched before the builder is created so the dialog picks it up.
    	setTheme(R.style.Theme_LyricPad_Dialog);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Change Song List Style To:");
        
        builder.setItems(songTypes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
            	// Get ListID from Item Chosen
            	String[] songValues = getResources().getStringArray(R.array.list_songValues);
            	// item indexes list_songValues even when the short names are shown, so the short
            	// list must match the first values in order.
            	int pS = Integer.parseInt(songValues[item]);
            	
            	// get Current List ID and if selection different then current Lists
            	if ( pS != SongListStyleID ) {
        			Intent intent=new Intent();
        			intent.putExtra("SongMenuType", pS );
        			// -100 is the result code the caller reads as a style change.
        			setResult(-100,intent);	// Send Back List Style Chosen
        			finish();
            	} else {
            		// pS equals SongListStyleID, do nothing (keep Song List Style running)
            	}
             }
        });
        
        builder.create().show();
    }
}
