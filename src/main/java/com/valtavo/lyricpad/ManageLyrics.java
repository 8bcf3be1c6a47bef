/*
 * Runs the lyric management screen. Button handlers either create a lyric file in the configured
 * folder directly, or open a song list activity whose result returns through onActivityResult,
 * where the request code picks the follow-up step: delete, rename, duplicate or edit. A web search
 * runs in two stages on worker threads. SearchThread fills mLyricSearchResults and posts to its
 * Handler, which opens a result picker; the chosen URL comes back, and DownloadWebLyricThread
 * scrapes it into mLyrics, mArtist and mTitle before the preview activity starts. Both workers
 * share the progress dialog pd and the query fields with the activity, and report only through
 * Handlers built on the UI thread. The last ten queries are stored in default shared preferences
 * under numbered keys.
 */
package com.valtavo.lyricpad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.valtavo.lyricpad2.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

/**
 * Activity for creating, editing, renaming, duplicating, deleting and web searching lyric files.
 */
public class ManageLyrics extends Activity{

	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them, so each must
	 * stay distinct. The four pick codes are passed again when a song list asks to switch views,
	 * so the new list keeps the same purpose.
	 */
	private static final int PICK_SONG_FOR_DELETE_REQUEST_CODE = 20;
	private static final int PICK_SONG_FOR_RENAME_REQUEST_CODE = 30;
	private static final int PICK_SONG_FOR_COPY_REQUEST_CODE = 90;
	private static final int PICK_SONG_FOR_EDIT_REQUEST_CODE = 40;
	private static final int REQUEST_RETURN_LYRIC_EDITOR = 50;
	private static final int LYRIC_WEB_SEARCH_REQUEST_CODE = 70;
	private static final int REQUEST_RETURN_LYRIC_PREVIEW = 80;

	/**
	 * Default folder, used until onCreate reads the stored preference, which falls back to this
	 * same path.
	 */
	@SuppressLint("SdCardPath")
	private String prefLP2LyricPath= Environment.getExternalStorageDirectory() + "/LyricPad/Lyrics/";
	/**
	 * Empty means no search key was entered; searchBingButton then refuses to open the search
	 * dialog, and SearchThread reports a missing key.
	 */
	private String prefLP2BingSearchKey = "";
	
	/**
	 * Progress dialog shared by both worker stages. startProgressDisplay creates it and the
	 * handlers dismiss and null it, so null means no dialog is tracked.
	 */
	private ProgressDialog pd;
	private boolean DEBUGMODE = false;
	/**
	 * Rows from the last search. Each array holds a title at index 0, a description at 1 and a URL
	 * at 2, as openSearchResultsList reads them.
	 */
	private ArrayList<String[]> mLyricSearchResults = new ArrayList<String[]>();	
	/**
	 * Kind of the last search; it decides whether a previous result list can be reused and which
	 * scraper the download stage uses.
	 */
	private boolean lastSearchChords = false;
	/**
	 * Query text copied from the dialog; SearchThread copies it into mLastTitle and mLastArtist
	 * when it starts, so a later identical query can be answered from the stored list.
	 */
	private String mArtistSearch="";
	private String mTitleSearch = "";
	private String mSelectedURL="";
	private String mLastTitle="";
	private String mLastArtist="";

	private int BINGErrorCode = -1;
	private int GoogleErrorCode = -1;
	private int LyrdbErrorCode = -1;
	
	/**
	 * Reset to -1 by SearchThread and set to 0 or 2 on success; openSearchResultsList only opens
	 * the picker for 0, 1 or 2.
	 */
	private int succesSearchType = -1;
	/**
	 * Error code of the last search, read by searchForLyricsResults to choose its alert text.
	 */
	private int myErrorCode = -1;
	/**
	 * Static so killThread can reach the running worker; each is replaced when a new stage starts
	 * and nulled on cancel, and the search handler also clears sThread on every message.
	 */
	private static SearchThread sThread = null;
	private static DownloadWebLyricThread dThread = null;

	/**
	 * Output of the last download, written by DownloadWebLyricThread and handed to the preview
	 * activity.
	 */
	private String mLyrics = "";
	private String mArtist = "";
	private String mTitle = "";
	
	/**
	 * Checked by PreviewLyricResults and cleared when the preview activity returns.
	 */
	private boolean mPreviewActive = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.managelyrics);
		
		// The folder and key are read once per creation; any failure keeps the defaults and only
		// logs a warning.
		try {
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

	        prefLP2LyricPath = sharedPref.getString("prefLP2LyricPath", Environment.getExternalStorageDirectory() + "/LyricPad/Lyrics/");
	        prefLP2BingSearchKey = sharedPref.getString("prefLP2BingSearchKey", "");

			((TextView)findViewById(R.id.lyricfilepath)).setText("Lyric File Path: " + prefLP2LyricPath);
		}
    	catch (Exception e) {
    		LyricPadMain.MainLog.addLogEntry("ManageLyrics: Error attempting to set lyric path display information",LyricPadLog.LOG_ENTRY_WARNING);	    		
    	}

	}
	
	@Override
	public void onResume(){
        super.onResume();

        // Runs each time the screen comes to the front, including after any child activity
        // returns.
        LyricPadMain.checkLyricSearchUpdate(getBaseContext());
	}
	

	/**
	 * Free builds show a notice and stop; otherwise the search is handed to
	 * LyricPadMain.openLyricSearch.
	 */
	public void searchLyricButton(View view) {
		
		if (LyricPadMain.isFree())
		{
			Toast.makeText(getBaseContext(),"Lyric Search Features are disabled in Lyric Pad FREE.\nPlease purchase the full version of Lyric Pad to enable Lyric Search.",Toast.LENGTH_LONG).show();
			return;
		}		
		LyricPadMain.openLyricSearch(getBaseContext());
		
	}
	
	public void searchBingButton(View view) {
		
		if (LyricPadMain.isFree())
		{
			Toast.makeText(getBaseContext(),"Chord Search Features are disabled in Lyric Pad FREE.\nPlease purchase the full version of Lyric Pad to enable Chord Search.",Toast.LENGTH_LONG).show();
			return;
		}		
		
		// The key is checked before the dialog is built, so without a key no query or history
		// state changes.
		if (prefLP2BingSearchKey.contentEquals("")){
			Toast.makeText(getBaseContext(),"Chord Search Features require a valid Bing Web Search Subscription Key to be created and input by the user.\nPlease refer to the help docs section Lyric Search for details.",Toast.LENGTH_LONG).show();
			return;
		}		
		
		// The dialog's ok button starts a search, prev fills the fields from stored history, and
		// cancel closes it.
		final Dialog myDialog = new Dialog(this);

		myDialog.setContentView(R.layout.lyricsearch);
		
        myDialog.setCancelable(true);
        myDialog.setTitle("Bing Search and Create Lyric File");
        
        Button ok_button = (Button)myDialog.findViewById(R.id.ok_button);
        ok_button.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
          		    			         		    			
    			ToggleButton mChordSwitch = (ToggleButton)myDialog.findViewById(R.id.listLyricChord);
    			
    			boolean chord = mChordSwitch.isChecked();
    			
    			boolean validtitle = false;
    			boolean validartist = false;
    			
    			EditText mTitleEditor = (EditText) myDialog.findViewById(R.id.editSongTitle);
    			EditText mArtistEditor = (EditText) myDialog.findViewById(R.id.editArtist);
    			
    			// Either field may be empty, but not both.
    			if (mTitleEditor.getText().length() >0) validtitle = true;
    			if (mArtistEditor.getText().length() >0) validartist = true;
    			
    			if (!(validtitle || validartist)){
    				Toast.makeText(getBaseContext(),"No search information entered.  Please try again.",Toast.LENGTH_LONG).show();
    				return;
    			}        			    
    			 
            	//close dialog

            	try {   				
    			    // The fields are copied to the shared query fields before the dialog closes.
    			    // For title "Hello" and an empty artist, SearchThread later sends "Lyrics
    			    // Hello " with a trailing space.
    			    mArtistSearch = mArtistEditor.getText().toString();		
    			    mTitleSearch = mTitleEditor.getText().toString();	
    			    if (myDialog != null){
    			    	try{
    			    		myDialog.dismiss();	
    			    	}
    			    	catch (Exception e){}
    			    }
    			    
    			    //add search record to recent searches
    			    searchLyrics_addNewRecord(mTitleSearch, mArtistSearch);
    			    // The query is recorded before searching, so it enters history even if the
    			    // search fails; the toggle then picks a chord or lyric search.
    			    if (chord)
    			    	searchForChords();
    			    else
    			    	searchForLyrics();
  
            	}
	         	catch (Exception e) {}    	
    		}
    	});   
        
        Button prev_button = (Button)myDialog.findViewById(R.id.prev_button);
        // The activity is captured here because inside the listener, this refers to the listener.
        final Context myContext = this;
        prev_button.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
          		    			         		    			
    			// Ten labels are always built, with unused slots showing as "T: A:", so picking
    			// one of those clears both fields.
    			CharSequence[] songlist = searchLyrics_getItemList();
    	        
    			AlertDialog.Builder builder = new AlertDialog.Builder(myContext);				
    			builder.setTitle("Make your selection"); 
    			builder.setItems(songlist, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int item) {						
    			       		
    					// The list is reloaded from preferences in the same order the labels were
    					// built from, so the item index selects the matching slot.
    					ArrayList<SearchLyricRecordData> thelist = searchLyrics_getPrevSearchList();
    				   	EditText mTitleEditor = (EditText) myDialog.findViewById(R.id.editSongTitle);
    	    			EditText mArtistEditor = (EditText) myDialog.findViewById(R.id.editArtist);
    	    			
    	    			mTitleEditor.setText(thelist.get(item).title);
    	    			mArtistEditor.setText(thelist.get(item).artist);
    	    			
    			       	dialog.dismiss();			     
    			    }
    			});			
    			AlertDialog alert = builder.create();
    			alert.show();	
    		}
    	});     
        
        Button cancel_button = (Button)myDialog.findViewById(R.id.cancel_button);
        cancel_button.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View view) {
	  	    	if (myDialog != null){
	  		    	try{
	  		    		myDialog.dismiss();	
	  		    	}
	  		    	catch (Exception e){}
	  		    }
    		}
    	});   
	     
		myDialog.show();
	        	        	
	}
	
	/**
	 * songxcase selects one of six list activities, 0 to 5; any other value starts nothing. Each
	 * list gets -1 as currentSongID, and openfor is the request code that comes back to
	 * onActivityResult.
	 */
	private void openLyricList(int songxcase, int openfor){

		switch(songxcase){
			case 0:
				
				Intent Intent0 = new Intent(getBaseContext(), SongListView.class);	
				Intent0.putExtra("currentSongID", -1);
				startActivityForResult(Intent0, openfor);
				break;
				
			case 1:
				
				Intent Intent1 = new Intent(getBaseContext(), SongListViewAC.class);	
				Intent1.putExtra("currentSongID", -1);
				startActivityForResult(Intent1, openfor);
				break;
			case 2:
				
				Intent Intent2 = new Intent(getBaseContext(), SongListViewAB.class);	
				Intent2.putExtra("currentSongID", -1);
				startActivityForResult(Intent2, openfor);
				break;
			case 3:
				
				Intent Intent3 = new Intent(getBaseContext(), SongListViewGenre.class);	
				Intent3.putExtra("currentSongID", -1);
				startActivityForResult(Intent3, openfor);
				break;				
			case 4:
				
				Intent Intent4 = new Intent(getBaseContext(), SongListViewArtist.class);	
				Intent4.putExtra("currentSongID", -1);
				startActivityForResult(Intent4, openfor);
				break;
			case 5:
				
				Intent Intent5 = new Intent(getBaseContext(), SongListViewA.class);	
				Intent5.putExtra("currentSongID", -1);
				startActivityForResult(Intent5, openfor);
				break;
				
		}
	}
	
	/**
	 * Opens the picker only when LyricPadMain already holds at least one file entry, using the
	 * list type from LyricPadMain.prefLP2SongListType.
	 */
	public void editLyricButton(View view) {
		if (LyricPadMain.LyricFileInfoData.size()>0){
			
			openLyricList(LyricPadMain.prefLP2SongListType, PICK_SONG_FOR_EDIT_REQUEST_CODE);
			
		}
		else 
		{
			Toast.makeText(getBaseContext(),"No lyric files could be found in your specified path " + prefLP2LyricPath + " to edit.",Toast.LENGTH_LONG).show();
			return;
		}	
	}

	/**
	 * The new file is created empty, added to the shared file list and opened in SongEditor; when
	 * the editor returns, the entry is refreshed through REQUEST_RETURN_LYRIC_EDITOR.
	 */
	public void newLyricButton(View view) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Create Lyric File");
		alert.setMessage("Please enter the title of the song:");

		// Set an EditText view to get user input 
		final EditText input = new EditText(this);
		alert.setView(input);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		  try {
			String filename = input.getText().toString();
			// ".txt" is always appended, so "Song" becomes "Song.txt" in the lyric folder, and
			// "Song.txt" becomes "Song.txt.txt".
			String filenamefull = filename + ".txt";
			
  		    File thefile[];
		    File folder = new File(prefLP2LyricPath);
			thefile = new File[2];
			thefile[0] = new File(folder, filenamefull);	
			
			// An empty name closes the dialog with no effect, and an existing file is never
			// overwritten.
			if (filename.contentEquals("")){
				return;			
			}
			else if (thefile[0].exists()){				
				Toast.makeText(getBaseContext(),"A Lyric File of that name already exists.  Please try again using a different name.",Toast.LENGTH_LONG).show();
				return;
			}			
			else {

				// The writer is opened and closed with nothing written, which leaves a zero-length
				// file on disk.
				FileOutputStream fOut = new FileOutputStream(thefile[0]);
				OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
	        
				myOutWriter.flush();
				myOutWriter.close();
								
				LyricPadMain.addLyricFileListData(thefile[0]);
				
				Intent intent = new Intent(getBaseContext(), SongEditor.class);
				intent.putExtra("currentSong", thefile[0].getAbsolutePath());
				startActivityForResult(intent, REQUEST_RETURN_LYRIC_EDITOR);				
			
			}
							
		  }
		  catch (Exception e) {
			  Toast.makeText(getBaseContext(),"An error occurred creating Lyric File",Toast.LENGTH_LONG).show();				   
		  }
		  
		  }
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		  
		  }
		});
	
		alert.show();
		
	}

	/**
	 * Same guard as the edit button; the delete itself is confirmed in onActivityResult.
	 */
	public void deleteLyricButton(View view) {
		if (LyricPadMain.LyricFileInfoData.size()>0){
			
			openLyricList(LyricPadMain.prefLP2SongListType, PICK_SONG_FOR_DELETE_REQUEST_CODE);
			
		}
		else 
		{
			Toast.makeText(getBaseContext(),"No lyric files could be found in your specified path " + prefLP2LyricPath + " to delete.",Toast.LENGTH_LONG).show();
			return;
		}	
	}

	/**
	 * Same guard; the new name is asked for in onActivityResult after a file is picked.
	 */
	public void renameLyricButton(View view) {
		if (LyricPadMain.LyricFileInfoData.size()>0){
			
			openLyricList(LyricPadMain.prefLP2SongListType, PICK_SONG_FOR_RENAME_REQUEST_CODE);
			
		}
		else 
		{
			Toast.makeText(getBaseContext(),"No lyric files could be found in your specified path " + prefLP2LyricPath + " to rename.",Toast.LENGTH_LONG).show();
			return;
		}		
	}


	/**
	 * Same guard; the chosen file is copied under a new name in onActivityResult.
	 */
	public void copyLyricButton(View view) {
		if (LyricPadMain.LyricFileInfoData.size()>0){
			
			openLyricList(LyricPadMain.prefLP2SongListType, PICK_SONG_FOR_COPY_REQUEST_CODE);
			
		}
		else 
		{
			Toast.makeText(getBaseContext(),"No lyric files could be found in your specified path " + prefLP2LyricPath + " to rename.",Toast.LENGTH_LONG).show();
			return;
		}		
	}	
	
	public void backButton(View view) {
		finish();
	}	
			
	/**
	 * Dispatches on the request code. For the four pick codes, RESULT_OK carries the picked index
	 * as LyricFileID. A result of -100 carries a list type as SongMenuType, and the list reopens
	 * in that view for the same purpose.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
		Intent data) {
		File thefile=null;
		switch (requestCode) {
		
			case PICK_SONG_FOR_DELETE_REQUEST_CODE: 
			
				if (resultCode == Activity.RESULT_OK) {
					
					try {
				        // LyricFileID defaults to 0, so a missing extra selects the first file;
				        // any failure while resolving it is swallowed, and no dialog appears.
				        int mIndex = data.getIntExtra("LyricFileID", 0);
				        final File thefile2 = LyricPadMain.getLyricFile(mIndex);
				        
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setMessage("Are you sure you want to delete the Lyric File? \n"+thefile2+"\nThis file will be permanently deleted.")
						       .setCancelable(false)
						       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int id) {
						        	try {
						        		// The list entry is removed only when the file is actually
						        		// deleted on disk; a false return shows nothing.
						        		if(thefile2.delete()){
						        			Toast.makeText(getBaseContext(), "File Deleted.",Toast.LENGTH_LONG).show();
						        			
						        			LyricPadMain.deleteLyricFileListData(thefile2);
						           
						        		}  
									}
									catch (Exception e) {
										Toast.makeText(getBaseContext(),"An error occurred deleting Lyric File",Toast.LENGTH_LONG).show();				   
									}
								  }
						       })
						       .setNegativeButton("No", new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int id) {
						                dialog.cancel();
						           }
						       });
						AlertDialog alert = builder.create();
						alert.show();						
						
					}
					catch (Exception e) {
					
					}
				}
				else if(resultCode == -100)
				{
					int menuNum = data.getIntExtra("SongMenuType", 0);
					openLyricList(menuNum, PICK_SONG_FOR_DELETE_REQUEST_CODE);
				}
		        				
				break;		

			case PICK_SONG_FOR_RENAME_REQUEST_CODE: 
				
				if (resultCode == Activity.RESULT_OK) {
					
					try {
				        int mIndex = data.getIntExtra("LyricFileID", 0);
				        final File thefile2 = LyricPadMain.getLyricFile(mIndex);
				        				        
						AlertDialog.Builder alert = new AlertDialog.Builder(this);
						String filenamestripped = thefile2.getName();

						// Drops the last four characters, the ".txt" suffix, so "Song.txt" is
						// shown as "Song"; a shorter name throws and the outer catch swallows it.
						filenamestripped = filenamestripped.substring(0, filenamestripped.length()-4);
						
						alert.setTitle("Rename Lyric File");
						alert.setMessage("Please enter the new name for song \"" + filenamestripped + "\":");

						// Set an EditText view to get user input 
						final EditText input = new EditText(this);
						alert.setView(input);

						alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
								
								String filename = input.getText().toString();
								String filenamefull = filename + ".txt";
								
						  		File thefile3[];
							    File folder = new File(prefLP2LyricPath);
								thefile3 = new File[2];
								// The new name is always placed in the configured lyric folder.
								thefile3[0] = new File(folder, filenamefull);
								
								if (filename.contentEquals("")){
									return;			
								}
								else if (thefile3[0].exists()){				
									Toast.makeText(getBaseContext(),"A Lyric File of that name already exists.  Please try again using a different name.",Toast.LENGTH_LONG).show();
									return;
								}			
								else {				
									
									// After the move, the old entry is removed and the new one
									// added so the shared file list follows the folder. A move that
									// fails leaves both as they were.
									if (!thefile2.renameTo(thefile3[0])){
										Toast.makeText(getBaseContext(),"An error occurred renaming Lyric File",Toast.LENGTH_LONG).show();
										return;
									}
									
									LyricPadMain.deleteLyricFileListData(thefile2);
									LyricPadMain.addLyricFileListData(thefile3[0]);
					
								}
												
							}
							catch (Exception e) {
								Toast.makeText(getBaseContext(),"An error occurred renaming Lyric File",Toast.LENGTH_LONG).show();				   
							}				  	
							
							}
						});
				
						alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						  
						  }
						});			   
		
						alert.show();						
					}
					catch (Exception e) {
						
					}
				}
				else if(resultCode == -100)
				{
					int menuNum = data.getIntExtra("SongMenuType", 0);
					openLyricList(menuNum, PICK_SONG_FOR_RENAME_REQUEST_CODE);
				}
				break;

				
			case PICK_SONG_FOR_COPY_REQUEST_CODE: 
				
				if (resultCode == Activity.RESULT_OK) {
					
					try {
				        int mIndex = data.getIntExtra("LyricFileID", 0);
				        // The original is resolved once here and read only when the user confirms.
				        final File thefileOrig = LyricPadMain.getLyricFile(mIndex);
				        
						AlertDialog.Builder alert = new AlertDialog.Builder(this);
						String filenamestripped = thefileOrig.getName();
						
						// Removes the four-character suffix for display, as in the rename case.
						filenamestripped = filenamestripped.substring(0, filenamestripped.length()-4);
						
						alert.setTitle("Duplicate Lyric File");
						alert.setMessage("Please enter the new name for song \"" + filenamestripped + "\":");

						// Set an EditText view to get user input 
						final EditText input = new EditText(this);
						alert.setView(input);

						alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							BufferedReader br = null;
							FileOutputStream fOut = null;
							try {
								
								String filename = input.getText().toString();
								String filenamefull = filename + ".txt";
								
						  		File thefile[];
							    File folder = new File(prefLP2LyricPath);
								thefile = new File[2];
								thefile[0] = new File(folder, filenamefull);
								
								if (filename.contentEquals("")){
									return;			
								}
								else if (thefile[0].exists()){				
									Toast.makeText(getBaseContext(),"A Lyric File of that name already exists.  Please try again using a different name.",Toast.LENGTH_LONG).show();
									return;
								}			
								else {						
								
									// Reads line by line and appends '\n' after each line, so a
									// copy of a non-empty file always ends in a newline and CRLF
									// endings become LF.
									StringBuilder text = new StringBuilder();
									
						            br = new BufferedReader(new FileReader(thefileOrig));							            
						            String line;
						                
						            while ((line = br.readLine()) != null) {
						                text.append(line);
						                text.append('\n');
						            }
						            br.close();
						            
						            //create the new file
									fOut = new FileOutputStream(thefile[0]);
									OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
						        
									// FileReader and this writer both use the platform default
									// charset, so the text round-trips under the same encoding.
									myOutWriter.append(text);
						        
									myOutWriter.flush();
									myOutWriter.close();
									
									LyricPadMain.addLyricFileListData(thefile[0]);
					
									Intent intent = new Intent(getBaseContext(), SongEditor.class);
									intent.putExtra("currentSong", thefile[0].getAbsolutePath());
									// The duplicate opens in SongEditor at once, and its return
									// refreshes the list entry like any edit.
									startActivityForResult(intent, REQUEST_RETURN_LYRIC_EDITOR);									
									
									Toast.makeText(getBaseContext(),"Lyric File Duplicated successfully.\nDuplicated file is opened in editor.",Toast.LENGTH_LONG).show();							
								}
												
							}
							catch (Exception e) {
								// On any failure, whichever streams were opened are closed, and
								// close errors are ignored.
								try { if (br != null) br.close(); if (fOut != null) fOut.close(); } catch (Exception e2) {}
								Toast.makeText(getBaseContext(),"An error occurred duplicating Lyric File",Toast.LENGTH_LONG).show();				   
							}
					  	
							}
						});
				
						alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						  
						  }
						});			   
		
						alert.show();						
					}
					catch (Exception e) {
						
					}
				}
				else if(resultCode == -100)
				{
					int menuNum = data.getIntExtra("SongMenuType", 0);
					openLyricList(menuNum, PICK_SONG_FOR_COPY_REQUEST_CODE);
				}
				break;
				
			case PICK_SONG_FOR_EDIT_REQUEST_CODE: 
				
				if (resultCode == Activity.RESULT_OK) {
					
					try {
				        int mIndex = data.getIntExtra("LyricFileID", 0);
						// A picked file goes straight to the editor with its absolute path as
						// currentSong.
						thefile = LyricPadMain.getLyricFile(mIndex);
						Intent intent = new Intent(getBaseContext(), SongEditor.class);
						intent.putExtra("currentSong", thefile.getAbsolutePath());
						startActivityForResult(intent, REQUEST_RETURN_LYRIC_EDITOR);	
					}
					catch (Exception e) {
						
					}
				}
				else if(resultCode == -100)
				{
					int menuNum = data.getIntExtra("SongMenuType", 0);
					openLyricList(menuNum, PICK_SONG_FOR_EDIT_REQUEST_CODE);
				}
				break;
				
			case LYRIC_WEB_SEARCH_REQUEST_CODE: 
				if (resultCode == Activity.RESULT_OK) {						
					
					try {			
				        // The picker returns the chosen URL as weburl; it is stored before
				        // DownloadWebLyricThread starts, because the thread reads the field rather
				        // than receiving it.
				        mSelectedURL = data.getStringExtra("weburl");
				        downloadWebLyrics();
					}
					catch (Exception e) {
						
					}
				}
				break;					
					
			case REQUEST_RETURN_LYRIC_PREVIEW: 
				
				try {
					mPreviewActive = false;
					// RESULT_CANCEL goes back to the same results list and reuses
					// mLyricSearchResults. RESULT_SAVED means a file was saved, and its LyricFileID
					// is opened in the editor.
					if (resultCode == LyricSearchPreview.RESULT_CANCEL){ //return from search
						openSearchResultsList();	
					}
					else if (resultCode == LyricSearchPreview.RESULT_SAVED){ //okay to edit needed
						// The saved file's index is resolved and opened in SongEditor, as a picked
						// file would be.
						int mIndex = data.getIntExtra("LyricFileID", 0);
				        final File thefile4 = LyricPadMain.getLyricFile(mIndex);
						Intent intent = new Intent(getBaseContext(), SongEditor.class);
						intent.putExtra("currentSong", thefile4.getAbsolutePath());
						startActivityForResult(intent, REQUEST_RETURN_LYRIC_EDITOR);					
					}			
				}
				catch (Exception e) {
				}
				break;			
			
			// The editor hands back its path as currentSong, which is passed to
			// LyricPadMain.updateLyricFileListData.
			case REQUEST_RETURN_LYRIC_EDITOR: 
						
				        String mIndexString = "";
				        
				        File thefile5=null;
				        // An absent or empty currentSong skips the refresh.
				        if (data.hasExtra("currentSong"))
				        	mIndexString = data.getStringExtra("currentSong");

				        
				        if (!mIndexString.contentEquals(""))
				        {
				        	try{
				        		thefile5 = new File(mIndexString);
				        		LyricPadMain.updateLyricFileListData(thefile5);
				        	}
				        	catch (Exception e){}
				        }
				        	
				break;						
					
		}			
	}
	
	/**
	 * Reuses the last list when it is non-empty, came from a chord search, and the title and
	 * artist equal mLastTitle and mLastArtist exactly. Otherwise a new list replaces it, and
	 * SearchThread starts behind a progress dialog.
	 */
	private void searchForChords(){    
		
		try {				
			if (mLyricSearchResults!= null){
				if (mLyricSearchResults.size() > 0 && lastSearchChords == true){					
					
					if (mTitleSearch.contentEquals(mLastTitle)&& mArtistSearch.contentEquals(mLastArtist)){						
						//same search as before, reuse the previous results
						openSearchResultsList();	
						return;						
					}					
					
				}
			}
			
			// A new empty list is assigned before starting, so a failed search leaves nothing to
			// reuse.
			mLyricSearchResults = new ArrayList<String[]>();		
			mLyricSearchResults.clear();

			lastSearchChords = true;
			
			startProgressDisplay("Searching");
			
			// The kind is passed into the constructor, so the thread keeps the kind it was started
			// with.
			sThread = new SearchThread(lastSearchChords);
           	sThread.start();

		}
		catch (Exception e) {}
	}
	
	/**
	 * Returns the live list reference; SearchThread replaces the reference when it runs.
	 */
	public ArrayList<String[]> getLyricSearchResults(){
		return mLyricSearchResults;
	}
	
	/**
	 * Mirror of searchForChords for lyrics. Reuse needs lastSearchChords to be false, so switching
	 * between chords and lyrics always searches again.
	 */
	private void searchForLyrics(){    
		
		try {				
			if (mLyricSearchResults!= null){
				if (mLyricSearchResults.size() > 0 && lastSearchChords == false){					
				
					if (mTitleSearch.contentEquals(mLastTitle)&& mArtistSearch.contentEquals(mLastArtist)){

						//same search as before, reuse the previous results
						openSearchResultsList();	
						return;	
					}					
				}
			}			
			
			mLyricSearchResults = new ArrayList<String[]>();		
			mLyricSearchResults.clear();
			
			lastSearchChords = false;
			
			startProgressDisplay("Searching");
			
			sThread = new SearchThread(lastSearchChords);
           	sThread.start();

		}
		catch (Exception e) {}
	}	
	
    private void searchForLyricsResults() {
    	
		// Non-empty results open the picker. Otherwise myErrorCode picks the message:
		// ERROR_NO_NETWORK and ERROR_CONNECTION mean a connection error, SUCCESS_NODATA, 2 and 3
		// mean no match, and anything else is shown as a raw code. That includes "ERROR: 0" when a
		// search succeeded with an empty list.
		if (mLyricSearchResults!= null){
			if (mLyricSearchResults.size() > 0){ //search was successful

				LyricPadMain.MainLog.addLogEntry("++ searchForLyricsResults: Recieved list of " + mLyricSearchResults.size() + " possible results",LyricPadLog.LOG_ENTRY_INFO);
			
				//open the search results
				openSearchResultsList();
				return;
			}
		}

		//error occurred.
    	String dmess;
		String mTitle;
		LyricPadMain.MainLog.addLogEntry("++ searchForLyricsResults: Fail Code = "+myErrorCode,LyricPadLog.LOG_ENTRY_INFO);
		
		// Reached only through the search handler's message 0, which is sent only when SearchBing
		// reported SUCCESS_DATA.
		switch (myErrorCode){
			//connection errors
			case SearchBing.ERROR_NO_NETWORK:
			case SearchBing.ERROR_CONNECTION:
				
					mTitle = "Connection Error";
					dmess = "Lyric Pad cannot connect to any search servers. \n\nPlease check your internet connection and try again.";
					break;
					
			case SearchBing.SUCCESS_NODATA:
			case 2:
			case 3:
					mTitle = "Search Failed";
					dmess = "Lyric Pad was unable to find any matches for your search criteria.\n\nChange your search criteria and try again.\n(Sometimes less is more)";
					break;

			default:
					mTitle = "Search Failed";
					dmess = "ERROR: " + myErrorCode + " - An error has occurred accessing remote data.";
			
		}
		
		// The alert offers only ok; the handler dismisses the progress dialog after this method
		// returns.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(mTitle);
	    builder.setMessage(dmess)
	           .setPositiveButton("ok", new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                    dialog.cancel();
	               
	               }
	           });
	    
	    AlertDialog alert = builder.create();
	    alert.show();
	    
    }    
    
	/**
	 * Only result types 0, 1 and 2 open the picker, and -1 does nothing. The three lists keep the
	 * same order, so row i of each belongs to the same result.
	 */
	private void openSearchResultsList(){
			
			switch(succesSearchType){				
				case 0://bing
				case 1:
				case 2://private bing
					
					ArrayList<String[]> bing_list = mLyricSearchResults;			        

			        ArrayList<String> listTitle = new ArrayList<String>();
			        ArrayList<String> listSubTitle = new ArrayList<String>();
			        ArrayList<String> listURL = new ArrayList<String>();		        
		        
			        for (int i = 0; i < bing_list.size(); i++){		
		        
				        String[] bresult = bing_list.get(i);
				        // Index 0 is shown as the title, index 1 as the description, and index 2
				        // is the URL handed back on selection.
				        listTitle.add(bresult[0].toString());
				        listSubTitle.add(bresult[1].toString());
				        listURL.add(bresult[2].toString());
			        }

					Intent intent = new Intent(getBaseContext(), LyricWebSearchSelect.class);
					intent.putStringArrayListExtra("TitleArray", listTitle);
					intent.putStringArrayListExtra("DescArray", listSubTitle);
					intent.putStringArrayListExtra("URLArray", listURL);
					
					startActivityForResult(intent, LYRIC_WEB_SEARCH_REQUEST_CODE);
					
					break;
			}
	}
	
	/**
	 * Second stage: lastSearchChords picks the chord or lyric scraper, so it must still match the
	 * search that produced the chosen URL.
	 */
	private void downloadWebLyrics(){
		
		startProgressDisplay("Downloading");
		
		dThread = new DownloadWebLyricThread(lastSearchChords);
		dThread.start();
	}	
	
	
	/**
	 * Runs one search off the UI thread. It writes the results, the query copy and the error code
	 * into the activity's fields, then posts one message: 0 on success, 2 or 3 for a failed
	 * search, 21 or 31 when SearchBing reports ERROR_FORBIDDEN, and 32 when no key is stored.
	 */
	@SuppressLint("HandlerLeak")
	private class SearchThread extends Thread {
 				
		private boolean mChord = false;
		
		public SearchThread(boolean theChords){
			mChord = theChords;			
		}
       
		@Override
        public void run() {	

			// Reset first, so openSearchResultsList does nothing unless this run succeeds.
			succesSearchType = -1;	   
			 
			// Copied at the start, not on success, so a failed query still counts as the last one;
			// reuse is blocked only because the list stays empty.
			mLastTitle = mTitleSearch;
			mLastArtist = mArtistSearch;
			
			mLyricSearchResults = new ArrayList<String[]>();
						
			LyricPadMain.MainLog.addLogEntry("++ SearchThread: starting lyric search with data title: "+mTitleSearch+"   artist: "+mArtistSearch,LyricPadLog.LOG_ENTRY_INFO);			
			
			// The query is the kind, title and artist joined by spaces; chords for title "Hello"
			// and artist "Band" gives "Chords Hello Band".
			String sType = "Lyrics";
			if (mChord) sType = "Chords";
			
			// DEBUGMODE is false, so the private-key branch below is the one that runs. A
			// SearchBing error code of ERROR_FORBIDDEN means the query limit was reached.
			if (DEBUGMODE){
				
				try {
						
					BINGErrorCode = -1;
					LyricPadMain.MainLog.addLogEntry("++++ SearchLyrdbThread: starting BING search",LyricPadLog.LOG_ENTRY_INFO);
					SearchBing bing = new SearchBing(getBaseContext(),mChord);
					
					mLyricSearchResults = bing.getSearchResults(sType + " " + mTitleSearch + " " + mArtistSearch);
					
					int BingErrorCode = bing.getErrorCode();
					myErrorCode = BingErrorCode;
					
					LyricPadMain.MainLog.addLogEntry("++++ SearchLyrdbThread: BING search returned code " + myErrorCode,LyricPadLog.LOG_ENTRY_INFO);
					BINGErrorCode = BingErrorCode;
				}
				catch (Exception e) {
					e.printStackTrace();
				}
	
				if (mLyricSearchResults!=null){
					if (myErrorCode == SearchBing.SUCCESS_DATA){
						succesSearchType = 0;
						handler.sendEmptyMessage(0);
						return;
					}
				}
					
				if (myErrorCode == SearchBing.ERROR_FORBIDDEN)//query limit reached
				{
					handler.sendEmptyMessage(21);									
				}			
	
				else
					handler.sendEmptyMessage(2);
			}
			else{
	           
				// Set when no key is stored, so the handler can report a missing key instead of a
				// search failure.
				boolean doNothing = false;
   
				try {
						
					LyricPadMain.MainLog.addLogEntry("++++ SearchLyrdbThread: starting Private BING search",LyricPadLog.LOG_ENTRY_INFO);
					
					// Checked again so a keyed SearchBing is never built with an empty key.
					if (!prefLP2BingSearchKey.contentEquals("")){
					
						BINGErrorCode = -1;
						SearchBing bing = new SearchBing(getBaseContext(),mChord,prefLP2BingSearchKey);
						mLyricSearchResults = bing.getSearchResults(sType + " " + mTitleSearch + " " + mArtistSearch);
						
						int BingErrorCode = bing.getErrorCode();
						myErrorCode = BingErrorCode;
						
						LyricPadMain.MainLog.addLogEntry("++++ SearchLyrdbThread: BING search returned code " + myErrorCode,LyricPadLog.LOG_ENTRY_INFO);
						BINGErrorCode = BingErrorCode;
					}
					else{
						doNothing = true;//no private bing search key.
						LyricPadMain.MainLog.addLogEntry("++++ SearchLyrdbThread: No Private BING search key",LyricPadLog.LOG_ENTRY_INFO);
						myErrorCode = -1;
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
	
				// Success needs both a non-null list and SUCCESS_DATA; the list may still be
				// empty, which searchForLyricsResults then reports as an error.
				if (mLyricSearchResults!=null){
					if (myErrorCode == SearchBing.SUCCESS_DATA){
						succesSearchType = 2;
						handler.sendEmptyMessage(0);
						return;
					}
				}
					
				if (doNothing){//no private bing search key.
					handler.sendEmptyMessage(32);	
				}	
				else
				{	
					if (myErrorCode == SearchBing.ERROR_FORBIDDEN)//query limit reached
					{
						handler.sendEmptyMessage(31);									
					}			
		
					else
						handler.sendEmptyMessage(3);
				}	
				
			}
			
		}
		
		/**
		 * Built together with the thread object, which happens on the UI thread, so handleMessage
		 * runs there and may touch views and pd. Only message 0 closes the progress dialog. The
		 * failure codes rewrite its text and leave it open until the user cancels it, which calls
		 * killThread.
		 */
		@SuppressLint("HandlerLeak")
		private final Handler handler = new Handler() {
	        @Override
	        public void handleMessage(Message msg) {

	        	sThread = null;

	        	switch (msg.what){
	        	    //finished searching for lyrics
	        		case 0:	        			
	        			searchForLyricsResults();
	        			try{
	        				pd.dismiss();  
	        				pd = null;
	        			}
	        			catch(Exception e) {
	        				//cannot close it
	    						        				
	        			}
	        			break;
	        	
	        		//failure
	        		case 2://bing failure
	        			try {
	        				pd.setMessage("BING Search Failed.  \nNo Search Results Found.");
	        				
	        			}
	        			catch(Exception e) {}
	        			break; 			
	        		case 3://private bing failure
	        			try {
	        				pd.setMessage("Private BING Search Failed.  \nNo Search Results Found.");
	        			}
	        			catch(Exception e) {}
	        			break;
	        			
	        		case 21://bing quota exceeded
		        		try {
		        			// The advice depends on whether a key is stored; the keyed branch
		        			// sends 31, so this case comes from the other branch.
		        			if (prefLP2BingSearchKey.contentEquals("")){
		        				pd.setMessage("BING Search Failed.  \nMonthly Query Limit Reached.  \nTo continue to search please refer obtain your own private BING Search Key.  \nInstructions and full explanation can be found under the topic 'Lyric Search' in the help documentation.");
		        			}
		        			else{
		        				pd.setMessage("BING Search Failed.  \nMonthly Query Limit Reached.  \nTo continue to search please increase your private BING search key quota.");
		        			}
		        		}
		        		catch(Exception e) {}
		        		break;
		        		case 31://private bing quota exceeded
		        			try {
		        				pd.setMessage("Private BING Search Failed.  \nMonthly Query Limit Reached.");
		        			}
		        			catch(Exception e) {}
		        			break;
		        		case 32://no private bing search key
		        			try {
		        				pd.setMessage("Private BING Search Failed.  \nNo private BING Search key found.");
		        			}
		        			catch(Exception e) {}
		        			break;		        			
	        	}            		
	        }
		};
    }
	
	/**
	 * Downloads the chosen page off the UI thread, using htmlchordscrape for chords or htmlscrape
	 * for lyrics. Scraper events are forwarded as messages 100, 101 and 102. A finished scrape
	 * stores content, artist and title and posts 0, and a failure posts an error number that the
	 * handler's default branch answers by closing the dialog.
	 */
	@SuppressLint("HandlerLeak")
	private class DownloadWebLyricThread extends Thread {
 				
		private boolean mChord = false;
		
		public DownloadWebLyricThread(boolean theChords){
			mChord = theChords;			
		}
       
		@Override
		public void run() {	
           
			// Cleared for this stage; download failures are reported only through handler codes.
			myErrorCode = -1;
			// Cleared so that text from an earlier download never passes the check at the end
			mLyrics = "";
			
			LyricPadMain.MainLog.addLogEntry("++ DownloadWebLyricThread: Attempting to download lyrics ",LyricPadLog.LOG_ENTRY_INFO);
			
			
			try{
				if(mChord){
					try{
						htmlchordscrape scraper = new htmlchordscrape();
						
				        scraper.setOnEventListener(new WebScrapeListener() {
							
							public void onEvent(int dataType, Bundle b) {
			                	 
			                	 // Event types other than the three listed leave what at its
			                	 // default of 0, the same code the handler treats as a finished
			                	 // download.
			                	 Message msg = new Message();
			                	 
			                	 switch (dataType){
			             			case DATA_DEBUG: //currently searching
			             				msg.what = 100;
			             				msg.setData(b);		             			
			             				break;
			             			case DATA_ERROR: //an error has occurred
			             				msg.what = 101;
			             				msg.setData(b);			             				
			             				break;	
			             			case DATA_UPDATE: //update screen
			             				msg.what = 102;
			             				msg.setData(b);			             				
			             				break;
			             			default: //finished search
			             		}
			             		
			                    // Send the message.
			             		handler.sendMessage(msg);
			                    
			                 }
						
						});
						
						// setURL must run before Scrape, since Scrape fetches the page set here.
						int status = scraper.setURL(mSelectedURL);
						// A negative status sends ERROR_URL_INVALID, and a null scrape sends the
						// scraper's own error number. Unless that number is 0, 100, 101 or 102,
						// the handler's default branch just closes the dialog.
						if (status < 0){
							handler.sendEmptyMessage(WebScrape.ERROR_URL_INVALID);
							return;
						}
						
						// Scrape blocks this worker until the page is fetched and parsed; null
						// means failure, and the scraper's own error number is posted instead.
						WebScrape.ScrapeData bdata = scraper.Scrape();
						if (bdata == null){
							int errnum  = scraper.getErrorResult();
							handler.sendEmptyMessage(errnum);
							return;
						}
						
						// Artist and title may come back empty; PreviewLyricResults then fills
						// them from the newest stored search.
						mLyrics = bdata.content;
						mArtist = bdata.artist;
						mTitle = bdata.title;
						
						handler.sendEmptyMessage(0);
					
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				else //lyrics
				{
                    try{
						htmlscrape scraper = new htmlscrape();
						
				        scraper.setOnEventListener(new WebScrapeListener() {
							
							public void onEvent(int dataType, Bundle b) {
			                	 
			                	 Message msg = new Message();
			                	 
			                	 switch (dataType){
			             			case DATA_DEBUG: //currently searching
			             				msg.what = 100;
			             				msg.setData(b);		             			
			             				break;
			             			case DATA_ERROR: //an error has occurred
			             				msg.what = 101;
			             				msg.setData(b);			             				
			             				break;	
			             			case DATA_UPDATE: //update screen
			             				msg.what = 102;
			             				msg.setData(b);			             				
			             				break;
			             			default: //finished search
			             		}
			             		
			                    // Send the message.
			             		handler.sendMessage(msg);
			                    
			                 }
						
						});
						
						// Same flow as the chord branch; only the scraper class differs.
						int status = scraper.setURL(mSelectedURL);
						if (status < 0){
							handler.sendEmptyMessage(WebScrape.ERROR_URL_INVALID);
							return;
						}
						
						WebScrape.ScrapeData bdata = scraper.Scrape();
						if (bdata == null){
							int errnum  = scraper.getErrorResult();
							handler.sendEmptyMessage(errnum);
							return;
						}
						
						mLyrics = bdata.content;
						mArtist = bdata.artist;
						mTitle = bdata.title;
						
						handler.sendEmptyMessage(0);
					
					}
					catch (Exception e) {
						e.printStackTrace();
					}
                    
    				
				}
				
				// Also reached after a successful scrape, since 0 is posted before this check.
				// Empty content then adds message 2, which the handler's default branch answers by
				// closing the dialog if it is still open.
				if (mLyrics.contentEquals("")){
					LyricPadMain.MainLog.addLogEntry("++ DownloadWebLyricThread: Empty lyrics returned from url " + mSelectedURL,LyricPadLog.LOG_ENTRY_INFO);
					handler.sendEmptyMessage(2);
					return;
				}
			
			}
			catch (Exception e){ 
				e.printStackTrace(); 			
			}			
			
		}
		
		/**
		 * Runs on the UI thread. 102 shows the scraper's progress text, 0 closes the dialog and
		 * opens the preview, 101 closes it and shows the scraper's error, 100 is ignored, and any
		 * other code just closes the dialog.
		 */
		@SuppressLint("HandlerLeak")
		private final Handler handler = new Handler() {
	        @Override
	        public void handleMessage(Message msg) {
	        	
	        	try {
	        	switch (msg.what){

	            	case 102: //update UI
	            		
	            		// The progress text arrives in the event bundle under the key msg.
	            		String message = msg.getData().getString("msg");
	            		updateProgressDisplay(message);
	            		
	            		break;
	            		
	        	    //download finished
	        		case 0:	        			
	        			// pd is nulled after dismissing, so updateProgressDisplay ignores any
	        			// later progress events.
	        			if (pd != null){
		        			try{
		        				pd.dismiss();  
		        			}
		        			catch(Exception e) {}
		        			pd = null;
	        			}
	        			
	        			// The worker wrote mLyrics, mTitle and mArtist before posting 0, so the
	        			// preview reads the finished values.
	        			PreviewLyricResults();
	        			break;
	        			

	            	case 101: //an error has occurred
	            		
	            		if (pd != null){
		        			try{
		        				pd.dismiss();  
		        			}
		        			catch(Exception e) {}
		        			pd = null;
	        			}
	            		
	                	message = msg.getData().getString("msg");

	                	// The scraper's error text comes from the same msg key in the event
	                	// bundle.
	                	Toast.makeText(getBaseContext(),"Error: " + message,Toast.LENGTH_LONG).show();	
	                	LyricPadMain.MainLog.addLogEntry("++ DownloadWebLyricThread: ERROR: " + message,LyricPadLog.LOG_ENTRY_ERROR);
	                	
	                	break;
	                	
	        		case 100: //currently searching
	                
	        			break;
	        			
	        		default:
	        			//an error has occurred
	        			if (pd != null){
		        			try{
		        				pd.dismiss();  
		        			}
		        			catch(Exception e) {}
		        			pd = null;
	        			}
	        			
		        	
	        	}
	        	}
	        	catch (Exception e) {
	        		e.printStackTrace();
	        	}
	        	
                             		
	        }
		};
    }	
    
    /**
     * Does nothing while mPreviewActive is set. Otherwise it sends the downloaded text to
     * LyricSearchPreview, whose result returns under REQUEST_RETURN_LYRIC_PREVIEW.
     */
    private void PreviewLyricResults(){
    	
    	if (mPreviewActive) return;
    	
		LyricPadMain.MainLog.addLogEntry("++ PreviewLyricResults: Lyrics downloaded - prior to previewing ",LyricPadLog.LOG_ENTRY_INFO);
		
		try{
			
			// Slot 0 holds the newest query that was not already stored, because
			// searchLyrics_addNewRecord writes new queries there; a failure here only logs, and
			// the preview still opens.
			ArrayList<SearchLyricRecordData> currentSearch = searchLyrics_getPrevSearchList();
			
			if (mTitle.contentEquals("")){  
				mTitle = currentSearch.get(0).title;
			}
			
			if (mArtist.contentEquals("")){
				mArtist = currentSearch.get(0).artist;				
			}
		
		}
		catch (Exception e){
			LyricPadMain.MainLog.addLogEntry("++ PreviewLyricResults: Error retrieving previous search data",LyricPadLog.LOG_ENTRY_INFO);
		}		
		
			// The preview receives the text, names, chord flag and lyric folder as extras.
			Intent intent = new Intent(getBaseContext(), LyricSearchPreview.class);
			intent.putExtra("mLyrics", mLyrics);
			intent.putExtra("mTitle", mTitle);
			intent.putExtra("mArtist", mArtist);
			intent.putExtra("mChords", lastSearchChords);
			
			intent.putExtra("mArtist", mArtist);
			intent.putExtra("prefLP2LyricPath", prefLP2LyricPath);		
			
			startActivityForResult(intent, REQUEST_RETURN_LYRIC_PREVIEW);
		
	}
    

	/**
	 * The dialog is cancelable, and cancelling it interrupts whichever worker is recorded. If
	 * showing it fails, the error is only printed and pd keeps its old value.
	 */
	private void startProgressDisplay(String message){
		try{
			pd = ProgressDialog.show(this, "", message);
			pd.setCancelable(true);
			DialogInterface.OnCancelListener dcaL = new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {

					killThread();
					
				}				
			};
			pd.setOnCancelListener(dcaL);
		}
	    catch (Exception e) {
	        e.printStackTrace(); 
	    }
	}
	
	/**
	 * Does nothing once pd is null, so progress events that arrive after a finish or an error are
	 * dropped.
	 */
	private void updateProgressDisplay(String message){
		try{
	    	if (pd == null) return;
	    	pd.setMessage(message);
	    	pd.show();
		}
	    catch (Exception e) {
	        e.printStackTrace(); 
	    }
	}	
	
	/**
	 * interrupt only asks the thread to stop, so a worker still inside a search or scrape may
	 * finish and post to its handler.
	 */
	private void killThread(){
		if (sThread != null){			
			sThread.interrupt();
			sThread = null;
		}
		
		if (dThread != null){			
			dThread.interrupt();
			dThread = null;
		}		
	}
	
	////////////////
	//Search List
	///////////////
	
	private class SearchLyricRecordData{
		/**
		 * One stored query; unused slots hold empty strings, the preference default.
		 */
		public String title = "";
		public String artist = "";
	}

	/**
	 * Builds ten entries from the keys prefLP2_SearchTitle_0 through _9 and prefLP2_SearchArtist_0
	 * through _9, with missing keys read as empty and index 0 the newest. On a read error it logs
	 * and returns null instead of a partial list.
	 */
	private ArrayList<SearchLyricRecordData> searchLyrics_getPrevSearchList(){
		
		ArrayList<SearchLyricRecordData> thelist = new ArrayList<SearchLyricRecordData>();
		
		final int maxSearchesStored = 10;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		for (int i = 0; i< maxSearchesStored; i++){
		
			try {
								
				String prefLP2_SearchTitle = prefs.getString("prefLP2_SearchTitle_" + i, "");
				String prefLP2_SearchArtist = prefs.getString("prefLP2_SearchArtist_" + i, "");
				
				SearchLyricRecordData myrec = new SearchLyricRecordData();
				
				myrec.title = prefLP2_SearchTitle;
				myrec.artist = prefLP2_SearchArtist;
				
				thelist.add(i,myrec);
				
			}	
        	catch (Exception e) {
        		LyricPadMain.MainLog.addLogEntry("searchLyrics_getPrevSearchList: Error attempting to load string preferences",LyricPadLog.LOG_ENTRY_WARNING);
        		return null;
        	}			
		}
		
		return thelist;
	}

	/**
	 * Shifts each stored entry down one slot, dropping the tenth, and writes the new query to slot
	 * 0. With A at 0 and B at 1, adding C gives C, A, B. An exact title and artist match already
	 * stored leaves the list unchanged and still returns true.
	 */
	private boolean searchLyrics_addNewRecord(String searchTitle, String searchArtist){
		final int maxSearchesStored = 10;
		try {
		
			//get existing list
			ArrayList<SearchLyricRecordData> thelist = searchLyrics_getPrevSearchList();
			
			// The duplicate check reloads preferences separately from thelist.
			if (searchLyrics_searchExist(searchTitle,searchArtist)) return true;
			
			//shift items
			for (int i = maxSearchesStored -2; i>=0; i--){
				// The loop runs from slot 8 down to 0, so each entry is copied before its own slot
				// is overwritten.
				thelist.set(i+1, thelist.get(i));				
			}
			
			//add new item
			SearchLyricRecordData mrec = new SearchLyricRecordData();
			
			mrec.title = searchTitle;
			mrec.artist = searchArtist;
			
			thelist.set(0, mrec);
			
			//save items
			SharedPreferences.Editor prefsPrivateEditor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
			for (int i = 0; i< maxSearchesStored; i++){
				prefsPrivateEditor.putString("prefLP2_SearchTitle_" + i, thelist.get(i).title);
				prefsPrivateEditor.putString("prefLP2_SearchArtist_" + i, thelist.get(i).artist);
			}			
			// commit writes synchronously, and its result is not checked, so true only means no
			// exception occurred.
			prefsPrivateEditor.commit();
			
			return true;
		}
	    catch (Exception e) {
	    	LyricPadMain.MainLog.addLogEntry("searchLyrics_addNewRecord: Error attempting to add record",LyricPadLog.LOG_ENTRY_WARNING);
	    	return false;
	    }		
	}
	
	
	/**
	 * Compares exact title and artist against all ten slots, so an empty title and artist would
	 * match any unused slot.
	 */
	private boolean searchLyrics_searchExist(String searchTitle, String searchArtist){
		final int maxSearchesStored = 10;
		ArrayList<SearchLyricRecordData> thelist = searchLyrics_getPrevSearchList();
		for (int i = 0; i<maxSearchesStored; i++){
			if (thelist.get(i).title.contentEquals(searchTitle) 
					&& thelist.get(i).artist.contentEquals(searchArtist)
					) return true;
		}
		
		return false;
	}
		
	/**
	 * Labels follow slot order, so the index chosen in the dialog is the same slot in
	 * searchLyrics_getPrevSearchList. Title "Hello" with an empty artist shows as "T:Hello A:".
	 */
	private CharSequence[] searchLyrics_getItemList(){
		ArrayList<SearchLyricRecordData> thelist = searchLyrics_getPrevSearchList();
		CharSequence[] nameslist = new CharSequence[10]; 
		for (int i = 0; i<nameslist.length; i++){
				
			nameslist[i] = "T:" + thelist.get(i).title + " A:" + thelist.get(i).artist;
			
		}
		
		return nameslist;
	}
	
}
