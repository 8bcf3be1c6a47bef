/*
 * Shows one row for each record in LyricPadMain.LyricFileInfoData and returns the tapped record's
 * index to the caller. onCreate reads the theme, list-position, button-size and current-song
 * extras, applies them and fills the adapter. The page buttons move the list selection.
 * listTypeButton opens a dialog whose choice finishes the activity with -100 and the new style
 * value.
 */
package com.valtavo.lyricpad;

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
 * Flat list of every song title. It finishes with RESULT_OK and "LyricFileID" when a song is
 * picked, with -100 and "SongMenuType" when another list style is chosen, or with
 * RESULT_CANCELED on Back or Menu.
 */
public class SongListView extends ListActivity
{
	/**
	 * Holds one item per record, in record order, each tagged with its record index i, so list row
	 * p is always record p.
	 */
	private ArrayList<SongListViewArrayItem> SongListViewArray;
	private static int SongListStyleID;
	/**
	 * Always 0, so a tapped row position is used directly as the index into SongListViewArray.
	 */
	private Integer songNameListZero = 0;
	/**
	 * Static, so a value from an earlier launch stays in force when a later intent omits this
	 * extra.
	 */
	private static Integer prefLP2Theme = 0;
	private static Boolean prefLP2ListLastSong = true;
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

		// The theme is set before setContentView so that the layout inflates with it.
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
		// An empty LyricFileInfoData gives an empty list and no rows.
		for (int i=0; i<LyricPadMain.LyricFileInfoData.size(); i++) {
			lyricTitle = LyricPadMain.LyricFileInfoData.getTitle(i);
			SongListViewArray.add(new SongListViewArrayItem(lyricTitle, i));
		}

        ArrayList<String> myList = new ArrayList<String>();
        // If an item throws a NullPointerException, the copy stops there and only the titles
        // before it are shown.
        try {
	        for (SongListViewArrayItem item : SongListViewArray) {
	            myList.add(item.getSongName());
	        }
        } catch(NullPointerException e) { }
		
	    // Get the LP UI toolbar screen preferences
		if (getIntent().hasExtra("prefLP2LyricPageButtonsSize")) 
			prefLP2LyricPageButtonsSize = getIntent().getIntExtra("prefLP2LyricPageButtonsSize", 50);
		
		// The default of -1 means no current song, and the list is not positioned.
		if (getIntent().hasExtra("currentSongID"))
			mCurrentLyricFileID = getIntent().getIntExtra("currentSongID", -1);
		
		// Resize Song List Page Buttons to user defined settings
		try {
			// If any button is missing, the exception skips resizing of that button and every
			// button after it.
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
		
		// Add song list to adapter
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, myList));

        final ListView lv = getListView();
        lv.setItemsCanFocus(false);
	    lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	    
	    // Position List at the current song?
	    if (prefLP2ListLastSong==false)
			return;
	    try {
		    // A record index can be used as a row position because rows and records match one to
		    // one.
		    if (mCurrentLyricFileID >= 0)
			    lv.setSelection(mCurrentLyricFileID);
	    } catch (Exception e) { }
	    
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		// Exit & Return the selected Song
		Integer ItemPosition = songNameListZero + position;
		Intent intent = new Intent();
        // getPosition gives the record index stored when the item was built.
        intent.putExtra("LyricFileID", SongListViewArray.get(ItemPosition).getPosition());
        setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	       
	    switch (keyCode)
	    {       
	    case KeyEvent.KEYCODE_MENU:
	    	
	    	// Returning true stops the default key handling from also running.
	    	setResult(RESULT_CANCELED, null);
	    	finish();
		    return true;
	        
	    case KeyEvent.KEYCODE_BACK:
	    	
	    	setResult(RESULT_CANCELED, null);
	    	finish();
	        return true;
	    }
	    
	    // Returning false lets keys other than Menu and Back go to the default handling.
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
		// Worked example: with rows 10 to 19 visible, LastVisibleItem is 18 and PageSize is 8. The
		// new first row is 2. If the first visible row is 5, the result -3 is raised to 0.
		int LastVisibleItem = v.getLastVisiblePosition()-(1);
		int PageSize = (LastVisibleItem-FirstVisibleItem);
		
		int NewPageUpFirstItem = FirstVisibleItem-PageSize;
		if (NewPageUpFirstItem <= 0)
			NewPageUpFirstItem = 0;
		v.setSelection(NewPageUpFirstItem);
	}
	
	public void pageDownButton(View view) {

		final ListView v = getListView();
		// Despite its name, this holds one less than the last visible row. Adding 1 below selects
		// the last visible row itself, so with rows 10 to 19 visible the selection moves to 19.
		// The result is capped at the row count.
		int FirstVisibleItem = v.getLastVisiblePosition()-(1);
		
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
		        // Parses the value at the same index as the tapped row of the dialog.
		        int SongListStyleMenuID =  Integer.parseInt(listStringValues[item]);

		        // If we selected the current SongListStyle, ignore it
		        if (SongListStyleMenuID == SongListStyleID)
		        	return;
		        
				// Exit & Return the selected song list style
				Intent intent = new Intent();
		        intent.putExtra("SongMenuType", SongListStyleMenuID);
		        setResult(-100, intent);
				finish();
		    }
		});

        AlertDialog alert = builder.create();
        alert.show();
	}
	
}
