/*
 * Lets the user pick a lyric file by genre, using one ListActivity for two levels: the genre names
 * with file counts, and the title-sorted songs of one genre headed by a "Back" row. Which level is
 * showing lives in mainMenuCurrent, which click and key handling consult, and SongListViewArray
 * holds the open genre's songs so a clicked row maps back to a file ID. A picked song ends the
 * activity with RESULT_OK and "LyricFileID", a new list style ends it with result code -100 and
 * "SongMenuType", and leaving ends it with RESULT_CANCELED. onCreate reads the intent extras first
 * and can open straight on the current song's first genre.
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
import java.util.Collections;
import java.util.Comparator;

public class SongListViewGenre extends ListActivity {

	/**
	 * Sorted genre names, with the empty genre renamed "Unknown"; its order matches the rows
	 * renderMainMenu builds.
	 */
	private ArrayList<String> mainMenuString;
	/**
	 * The open genre's songs sorted by title, offset by one from the list rows since row 0 is
	 * "Back".
	 */
	private ArrayList<SongListViewArrayItem> SongListViewArray;
	/**
	 * Set by each render method; onListItemClick and onKeyDown use it to tell the genre level from
	 * the song level.
	 */
	private boolean mainMenuCurrent = true;
	private int prefLP2LyricPageButtonsSize = 50;
	/**
	 * ID from the "currentSongID" extra, -1 if absent; it chooses the opening genre and the row to
	 * scroll to.
	 */
	private int mCurrentLyricFileID = -1;

	/**
	 * Static fields keep the last value received, so a launch without these extras reuses the
	 * earlier one.
	 */
	private static Integer prefLP2Theme = 0;
	private static Boolean prefLP2ListLastSong = true;
	/**
	 * Style number for this genre view, compared against the user's choice in listTypeButton.
	 */
	private static int SongListStyleID = 3;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);
    	
		if(getIntent().hasExtra("prefLP2Theme")){
			prefLP2Theme = getIntent().getIntExtra("prefLP2Theme", 0);
		}
		
		if(getIntent().hasExtra("prefLP2ListLastSong")){
			prefLP2ListLastSong = getIntent().getBooleanExtra("prefLP2ListLastSong", true);
		}

		// Setting the theme ahead of setContentView lets the layout inflate with it.
		if(prefLP2Theme == 1)
			setTheme(R.style.Theme_LyricPad_BlackTextOnWhite);
		else
			setTheme(R.style.Theme_LyricPad_WhiteTextOnBlack);
        setContentView(R.layout.songlist);
    	if(LyricPadMain.getPrefKeepAlive()){
    		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	}
   
        mainMenuString = LyricPadMain.LyricFileInfoData.getGenreList();
        SongListViewArray = new ArrayList<SongListViewArrayItem>();
        
        // The empty genre is relabelled "Unknown" before sorting, so it sorts among the named
        // genres.
        int nullArt = mainMenuString.indexOf("");
    	mainMenuString.set(nullArt, "Unknown");
        Collections.sort(mainMenuString);
        
		if(getIntent().hasExtra("prefLP2LyricPageButtonsSize")){
			prefLP2LyricPageButtonsSize = getIntent().getIntExtra("prefLP2LyricPageButtonsSize", 50);
		}
		
		if(getIntent().hasExtra("currentSongID")){
			mCurrentLyricFileID = getIntent().getIntExtra("currentSongID", -1);
		}
		
		// Button sizing is wrapped so that any exception leaves the buttons at their layout size
		// and onCreate continues.
		try{
			ImageButton curButton;
			
			curButton = (ImageButton) findViewById(R.id.songlist_page_end);
			curButton.setMinimumWidth(prefLP2LyricPageButtonsSize);
			curButton.setMinimumHeight(prefLP2LyricPageButtonsSize);
			
			curButton = (ImageButton) findViewById(R.id.songlist_page_down);
			curButton.setMinimumWidth(prefLP2LyricPageButtonsSize);
			curButton.setMinimumHeight(prefLP2LyricPageButtonsSize);
			
			curButton = (ImageButton) findViewById(R.id.songlist_page_home);
			curButton.setMinimumWidth(prefLP2LyricPageButtonsSize);
			curButton.setMinimumHeight(prefLP2LyricPageButtonsSize);
			
			curButton = (ImageButton) findViewById(R.id.songlist_page_up);
			curButton.setMinimumWidth(prefLP2LyricPageButtonsSize);
			curButton.setMinimumHeight(prefLP2LyricPageButtonsSize);
			
			curButton = (ImageButton) findViewById(R.id.songlist_menu_type);
			curButton.setMinimumWidth(prefLP2LyricPageButtonsSize);
			curButton.setMinimumHeight(prefLP2LyricPageButtonsSize);
		}catch (Exception e){
		}
		
		if(prefLP2ListLastSong == false){
			renderMainMenu();
		}else{		
			if(mCurrentLyricFileID >= 0){
				String currentPri;
				// A song can carry several genres; only the first one picks the opening list, and
				// a song with none opens "Unknown".
				if(LyricPadMain.LyricFileInfoData.getGenre(mCurrentLyricFileID).size() > 0){
					currentPri = LyricPadMain.LyricFileInfoData.getGenre(mCurrentLyricFileID).get(0);
				}else{
					currentPri = "Unknown";
				}
	
				// An empty first genre also maps to "Unknown", the label under which
				// renderSongSubMenu reads the null-genre list.
				if(currentPri.contentEquals(""))
					currentPri = "Unknown";
				
				renderSongSubMenu(currentPri);
			}else{
				renderMainMenu();
			}
		}
	}
	
	/**
	 * Builds one row per entry of mainMenuString in the same order, in single-choice mode.
	 */
	private void renderMainMenu(){
		mainMenuCurrent = true;
		
		ArrayList<String> modSelect = new ArrayList<String>();
		for (int i = 0; i < mainMenuString.size(); i++){
			
			ArrayList<Integer> MListInt; 
			
			String curSelect = mainMenuString.get(i);
			// The "Unknown" entry takes its count from the null-genre song list.
			if(curSelect.contentEquals("Unknown"))
				MListInt = LyricPadMain.LyricFileInfoData.getNullGenreSongList();
			else
				MListInt = LyricPadMain.LyricFileInfoData.getGenreSongList(curSelect);
				
			// For example, a genre with 12 files shows as "Rock  -  12 Files".
			modSelect.add((mainMenuString.get(i)).toString() + "  -  " + MListInt.size() + " Files");
		}
		
       setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, modSelect));

       ListView lv = getListView();
       lv.setItemsCanFocus(false);
       lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}
	
	/**
	 * Collects (title, file ID) items for the genre, sorts them by title and shows the titles
	 * below "Back"; it then scrolls toward the current song.
	 */
	private void renderSongSubMenu(String curMenu){
		mainMenuCurrent = false;		
		
		ArrayList<Integer> MListInt; 
		int currentLyricFileID = 0;
		
		if(curMenu.contentEquals("Unknown"))
			MListInt = LyricPadMain.LyricFileInfoData.getNullGenreSongList();
		else
			MListInt = LyricPadMain.LyricFileInfoData.getGenreSongList(curMenu);
		
		// Emptied first so the previous genre's songs are not kept.
		SongListViewArray.clear();
						
		for (int i = 0; i < MListInt.size(); i++){
			
			currentLyricFileID = MListInt.get(i).intValue();
						
			String curSelect = LyricPadMain.LyricFileInfoData.getTitle(currentLyricFileID);
			SongListViewArray.add(new SongListViewArrayItem(curSelect, currentLyricFileID));
		}
		
		
		// Titles compare by character code, so case matters: "B" sorts before "a".
		Collections.sort(SongListViewArray, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				SongListViewArrayItem p1 = (SongListViewArrayItem) o1;
				SongListViewArrayItem p2 = (SongListViewArrayItem) o2;
				return p1.getSongName().compareTo(p2.getSongName());
			}
		});
		
		ArrayList<String> modSelect = new ArrayList<String>();
		modSelect.add("Back");
		for (int i = 0; i < SongListViewArray.size(); i++){
			modSelect.add(SongListViewArray.get(i).getSongName());
		}
		
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, modSelect));
		
		ListView lv = getListView();
		lv.setItemsCanFocus(false);
		lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		
        // If the title is not found, the list stays at its top.
        if(mCurrentLyricFileID >= 0){
        	try{
		        String musTitle = LyricPadMain.LyricFileInfoData.getTitle(mCurrentLyricFileID);
		        int musPosition = 0;
		        // Search example: with rows "Back", "X", "Y" and current title "Y", the loop stops
		        // at 2 and the next step selects 1. When titles repeat, the first equal title is
		        // used.
		        for (String item : modSelect) {
		            if (item.contentEquals(musTitle)) {
		            	break;
		            }
		            musPosition++;
		        }
		        if(musPosition == modSelect.size())
		        	musPosition = 0;
		        // show one entry above the current song when possible
		        if(musPosition - 1 >= 0)
		        	musPosition--;
		        lv.setSelection(musPosition);
        	} catch (Exception e)
        	{
        		//invalid index
        	}
        }

	}
	
	@Override
	public void onListItemClick(ListView list, View view, int position, long id){
		// Genre-level positions line up with mainMenuString because the rows were built from it in
		// order.
		if(mainMenuCurrent == true){
			renderSongSubMenu(mainMenuString.get(position).toString());
		}else{
			if(position == 0){
				renderMainMenu();
			}else{
				// Subtract one for the "Back" row to reach the song in SongListViewArray.
				Integer listPos = position - 1;
     
				Intent scanIntent = new Intent();
				scanIntent.putExtra("LyricFileID", SongListViewArray.get(listPos).getPosition());
				setResult(RESULT_OK, scanIntent);
				
				finish();
			}
		}
	}
			
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Here back always cancels, while menu cancels at the genre level and returns to the genre
	    // list from a song list; both handled keys return true.
	    switch(keyCode) {
	    case KeyEvent.KEYCODE_MENU:
	    	if(this.mainMenuCurrent){
	    		setResult(RESULT_CANCELED, null);
	    		finish();
	    	}
	    	else
	    		renderMainMenu();
	    	return true;
	    case KeyEvent.KEYCODE_BACK:
    		setResult(RESULT_CANCELED, null);
    		finish();
	        return true;
	    }
	    return false;
	}
	
	public void pageEndButton(View v)
	{
        ListView lv = getListView();
		lv.setSelection(lv.getCount());
	}
	
	public void pageHomeButton(View v)
	{
        ListView lv = getListView();
		lv.setSelection(0);
	}
	
	/**
	 * Example: first visible 4 and last visible 14 give a step of 13 - 4 = 9 and a new position of
	 * -5, which is clamped to 0.
	 */
	public void pageUpButton(View v)
	{
		ListView lv = getListView();
		
		int curPage  = lv.getFirstVisiblePosition();
		int topPage = lv.getLastVisiblePosition() -1 ;
		int newPage = (curPage - (topPage - curPage));
		
		if(newPage <= 0)
			newPage = 0;
		
		lv.setSelection(newPage);
	}

	/**
	 * With row 14 last visible, the selection goes to 13 + 1 = 14, so that row moves to the top; a
	 * value that reaches the row count is replaced by the count.
	 */
	public void pageDownButton(View v)
	{
		ListView lv = getListView();
		
		int newPage = lv.getLastVisiblePosition() -1;
		
		if(newPage + 1 >= lv.getCount())
			newPage = lv.getCount();
		else
			newPage += 1;
		
		lv.setSelection(newPage);
	}
	
	/**
	 * Shows the labels of list_songTypes; the tapped index is looked up in list_songValues and
	 * parsed as a number. Picking style 3 again leaves this screen open, while any other value
	 * finishes with result code -100 and "SongMenuType".
	 */
	public void listTypeButton(View v)
	{
		final String[] songTypes = getResources().getStringArray(R.array.list_songTypes);
		
		setTheme(R.style.Theme_LyricPad_Dialog);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Change Song List Style To:");
        builder.setItems(songTypes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	String[] songValues = getResources().getStringArray(R.array.list_songValues);
            	int newListStyle = Integer.parseInt(songValues[which]);
            	
            	if(newListStyle != SongListViewGenre.SongListStyleID){
    				Intent scanIntent = new Intent();
    				scanIntent.putExtra("SongMenuType", newListStyle);
    				setResult(-100, scanIntent);
    				
    				finish();
            	}
            }
        });
        AlertDialog alert = builder.create();
        alert.show();    
	}
}
