/*
 * Shows a lyric search result for preview and saves it as a new lyric text file. Intent extras
 * fill the title, artist, lyrics and chord flag, and loadInitLyricData fills the fields before
 * loadLyricData applies the font and the lyric text. Saving reads back the edited title and artist
 * and, if asked, runs MusicbrainzThread to fetch a track duration. Its handler then calls
 * SaveLyricFile on the UI thread, which builds the file text and asks for a filename. The activity
 * ends with RESULT_SAVED and the new file's list ID, or with RESULT_CANCEL from Close or Back.
 */
package com.valtavo.lyricpad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavo.lyricpad2.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

public class LyricSearchPreview extends Activity{
	/**
	 * Result codes passed to setResult; RESULT_SAVED goes with a LyricFileID extra through
	 * closeEditor(int, int).
	 */
	public static final int RESULT_ERROR = -1; 
	public static final int RESULT_CANCEL = 0;
	public static final int RESULT_SAVED = 1;
	
	File mCurrentFile=null;	
    private ProgressDialog pd = null;
    /**
     * Lyric text shown in the preview and appended after the header lines in the saved file.
     */
    private String mLyrics = "";
    private String mArtist = "";
    private String mTitle = "";
    /**
     * Set by MusicbrainzThread as mm:ss; "00:00" means no duration and is left out of the file.
     */
    private String mDuration = "00:00";
    private String prefLP2LyricPath="";
    private boolean mChords = false;
    /**
     * Built by SaveLyricFile and kept in a field so the dialog listeners, which run later, can
     * write it.
     */
    private String saveLyrics = "";
    


    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        if (getIntent().hasExtra("mLyrics")) {
        	mLyrics = getIntent().getStringExtra("mLyrics"); }  
        if (getIntent().hasExtra("mArtist")) {
        	mArtist = getIntent().getStringExtra("mArtist"); }  
        if (getIntent().hasExtra("mTitle")) {
        	mTitle = getIntent().getStringExtra("mTitle"); }  
        if (getIntent().hasExtra("mChords")) {
        	mChords = getIntent().getBooleanExtra("mChords",false); }        
    	// Parent folder for the .txt file created in SaveLyricFile.
    	prefLP2LyricPath = getIntent().getStringExtra("prefLP2LyricPath");
        
        setContentView(R.layout.lyricsearch_preview);
    	loadInitLyricData();
    }
    
    public void saveButton(View paramView) {
    	saveLyricData();
    }

    
     public void closeButton(View paramView) {
    	closeEditor(RESULT_CANCEL);
     }
 
    
     /**
      * Wired to the monospace checkbox; it redraws the lyric view so that a checked box switches
      * it to a monospace typeface.
      */
     public void forceMonospace(View paramView) {
     	loadLyricData();
     }

    
     private void closeEditor(int result)
     {
    	 setResult(result);
    	 finish();
     }
     
     /**
      * Returns the ID that LyricPadMain.addLyricFileListData gave the saved file, so the caller
      * can pick it up from the result intent.
      */
     private void closeEditor(int result, int id)
     {
    	 Intent i = new Intent();
    	 i.putExtra("LyricFileID", id);
    	 setResult(result, i);
    	 finish();
     }
    


    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Back behaves like Close: the activity ends with RESULT_CANCEL and nothing is saved.
      if (keyCode == KeyEvent.KEYCODE_BACK) {
    	closeEditor(RESULT_CANCEL); 
      return true;
      }
      return super.onKeyDown(keyCode, event);
    }
    

    
    private void loadInitLyricData(){  
    	setTitle("Lyric Pad - Lyric Preview");
    	
    	// replaceAll removes each occurrence of the word, so a search title like "Song Chords"
    	// becomes "Song" after the trim.
    	mTitle = mTitle.replaceAll("Chords", ""); 
    	mTitle = mTitle.trim(); 

    	TextView titleField = (TextView) findViewById(R.id.title);
    	TextView artistField = (TextView) findViewById(R.id.artist);
    	   	
    	titleField.setHintTextColor(getResources().getColor(android.R.color.black));
    	titleField.setTextColor(getResources().getColor(android.R.color.black));
    	titleField.setText(mTitle);

    	artistField.setHintTextColor(getResources().getColor(android.R.color.black));
    	artistField.setTextColor(getResources().getColor(android.R.color.black));
    	artistField.setText(mArtist);
    	
    	// The checkbox starts from the chord flag but is forced on when the app's monospace
    	// default is set; its state later decides the @!font header.
    	boolean chordState = mChords;
    	if (LyricPadMain.getMonospaceDefault())
    	{
    		chordState = true;
    	}
    	CheckBox checkField = (CheckBox) findViewById(R.id.checkBox2);
    	checkField.setChecked(chordState);    	 
    	
    	loadLyricData();   	
    }
    
    private void loadLyricData(){  
    	TextView lyricView = (TextView) findViewById(R.id.textView1);
    	CheckBox checkField = (CheckBox) findViewById(R.id.checkBox2);

    	// Only a checked box changes the typeface here; the font size and text are set on every
    	// call.
    	if (checkField.isChecked())
    		lyricView.setTypeface(Typeface.MONOSPACE); 
    	
    	// Falls back to 22sp unless the app has a positive default size.
    	int fontSize=22;
    	if (LyricPadMain.getDefaultFontSize() > 0)
    		fontSize = LyricPadMain.getDefaultFontSize();    	
        lyricView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

      	lyricView.setText(mLyrics);   	
    }
    
    private void saveLyricData(){
        LyricPadMain.MainLog.addLogEntry("++ LyricSearchPreview: saveLyricData - get duration data if necessary ",LyricPadLog.LOG_ENTRY_INFO); 

	    TextView titleView = (TextView)this.findViewById(R.id.title);
	    // Title and artist are read back from the fields, so the user's edits are used for both
	    // the duration lookup and the file header.
	    mTitle = titleView.getText().toString().trim();
	    
	    TextView artistView = (TextView)this.findViewById(R.id.artist);
	    mArtist = artistView.getText().toString().trim();

	    // With this box checked, the save waits for the background lookup; the progress dialog
	    // stays until the handler gets a message.
	    if (((CheckBox) findViewById(R.id.flatbox)).isChecked())
	    {
	    	startProgressDisplay("Fetching Duration Data");
	    	MusicbrainzThread lookupthread = new MusicbrainzThread();		
	   	 	lookupthread.start();
	    }
	    else
	    	SaveLyricFile(false);
    }
    
    private void SaveLyricFile(boolean dataFetched){

    	//assemble file text
	    StringBuilder sb = new StringBuilder();
	    // Header lines end in CRLF and are written only when present; for example, title "Song",
	    // an empty artist, no duration and an unchecked monospace box give "@!title Song\r\n",
	    // then "\r\n" and the lyrics.
	    if (!mTitle.trim().contentEquals(""))
	    	sb.append("@!title " + mTitle + "\r\n");
	    if (!mArtist.trim().contentEquals(""))    	
	    	sb.append("@!artist " + mArtist + "\r\n");
	    // The duration header needs both a finished lookup and a result other than "00:00".
	    if (dataFetched && (!mDuration.contentEquals("00:00")))
	    	sb.append("@!duration " + mDuration + "\r\n");
	    
	    if (((CheckBox) findViewById(R.id.checkBox2)).isChecked()) 
	    	sb.append("@!font monospace" + "\r\n");
    	
	    // The leading CRLF leaves a blank line between the header block and the lyric text.
	    saveLyrics = sb.append("\r\n" + mLyrics).toString();    	
	    LyricPadMain.MainLog.addLogEntry("++ LyricSearchPreview: SaveLyricFile - prior to saving ",LyricPadLog.LOG_ENTRY_INFO); 
    	
    	final Activity activity = this;
    	AlertDialog.Builder alert = new AlertDialog.Builder(this);

    	alert.setTitle("Save Lyrics into New File");
    	alert.setMessage("Please enter the filename to save the lyrics into:");

    	// Set an EditText view to get user input 
    	final EditText input = new EditText(this);
    	// The title is offered as the default filename; ".txt" is appended when OK is pressed.
    	input.setText(mTitle);
    	alert.setView(input);

    	alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {  
    			FileOutputStream fos = null;
    			try{
    				String FileName = input.getText().toString();
    				FileName = FileName + ".txt";
    				
    				File LP2RootFolder = new File(prefLP2LyricPath); 
    				final File outfile = new File(LP2RootFolder,FileName); 
		    		// An empty name leaves only ".txt", so nothing is written and the dialog just
		    		// closes.
		    		if (FileName.contentEquals(".txt"))
		    			return;    				
    				// An existing file opens a second dialog; only Yes overwrites it, and No
    				// leaves the preview open.
    				if (outfile.exists())
    				{
    					AlertDialog.Builder alert = new AlertDialog.Builder(activity);

    					alert.setTitle("File Exists");
    					alert.setMessage("Warning:  A file of this name already exists. \nDo you wish to overwrite this existing file?");

    					alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
    						public void onClick(DialogInterface dialog, int whichButton) {  
    							FileOutputStream fos = null;
    							try{
		    		    			fos = new FileOutputStream(outfile);
		    		                OutputStreamWriter streamOut = new OutputStreamWriter(fos);
		    		    			streamOut.write(saveLyrics);
		    		    			streamOut.flush();
		    		    			streamOut.close();
		    		    			
		    		    			// Registers the new file with the main list and takes its ID
		    		    			// for the result intent.
		    		    			int lyricFileID = LyricPadMain.addLyricFileListData(outfile);
		    		    			Toast.makeText(getBaseContext(), "Lyric File Saved Successfully", Toast.LENGTH_LONG).show();   
		    		    			
		    		        		closeEditor(RESULT_SAVED, lyricFileID);
		    		    		}
		    		    		catch (Exception e){
		    		    			// On any failure the stream is closed if it was opened, a
		    		    			// toast is shown, and the activity stays open so the user can
		    		    			// try again.
		    		    			try { if (fos != null) fos.close(); } catch (Exception e2) {}
		    		    			Toast.makeText(getBaseContext(), "An error occurred creating Lyric File", Toast.LENGTH_LONG).show();   }
    						}
    					});

    					alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
    						public void onClick(DialogInterface dialog, int whichButton) { } });
					
    					alert.show();
    				}
    				else
				    {
				    	fos = new FileOutputStream(outfile);
				        OutputStreamWriter streamOut = new OutputStreamWriter(fos,"utf8");
    	    			streamOut.write(saveLyrics);
    	    			streamOut.flush();
    	    			streamOut.close();

	    		        int lyricFileID = LyricPadMain.addLyricFileListData(outfile);
	    		    	Toast.makeText(getBaseContext(), "Lyric File Saved Successfully", Toast.LENGTH_LONG).show();   
						closeEditor(RESULT_SAVED, lyricFileID);
					}
    			}
    			catch (Exception e){
    			 try { if (fos != null) fos.close(); } catch (Exception e2) {}
    			 Toast.makeText(getBaseContext(), "An error occurred creating Lyric File", Toast.LENGTH_LONG).show();   }
    		}
    	});

    	alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) { } });
    	alert.show();
    }
 
    /**
     * Converts milliseconds to zero-padded mm:ss; for example, 125000 gives floor(125000/60000)=2
     * minutes and floor((125000-120000)/1000)=5 seconds, so "02:05".
     */
    private String getTimeStr(int durationMs) 
    {
    	String durationStr = "00:00";
    	
    	double d = durationMs;
    	double mindouble = Math.floor(d / 60000);
    	double secdouble = Math.floor((d - (mindouble * 60) * 1000) / 1000);
    	
    	//zero-pad minutes and seconds to two digits
    	String minString = "" + (int)mindouble;
    	// Prefixing "00" and cutting the number's own length keeps the last two characters, so "2"
    	// becomes "02" and "12" stays "12".
    	minString = ("00" + minString).substring(minString.length());
    	String secString = "" + (int)secdouble;
    	secString = ("00" + secString).substring(secString.length());
    	
    	durationStr = minString + ":" + secString;
    	
    	return durationStr;
    }
    
    
    
    
	private void startProgressDisplay(String msg)
	{
		pd = ProgressDialog.show(this, "", msg);  
		// Not cancelable, so the dialog stays up while the lookup thread runs.
		pd.setCancelable(false);
	}
	
	/**
	 * Runs the duration lookup off the UI thread and reports back through its handler, which is
	 * bound to the thread that constructs this object.
	 */
	private class MusicbrainzThread extends Thread {
		
   	 	public MusicbrainzThread() {  
   	 	}
		
		@Override
		public void run(){
   			LyricPadMain.MainLog.addLogEntry("++ MusicbrainzThread: Attempting to download duraton data ",LyricPadLog.LOG_ENTRY_INFO);
  		  try{
     		musicbrainz mb = new musicbrainz(getBaseContext());
     		    		
     		mb.setTrackName(mTitle);
     		mb.setArtist(mArtist);
     		     		
     		int durationMs = mb.getTrackDuration();
     		
     		int errorcode = mb.getErrorCode();
     		// A non-zero error code sends message 1, so the file is still saved, only without a
     		// duration.
     		if (errorcode != 0) {
     			handler.sendEmptyMessage(1); //Lookup failed, save without duration
     			return; 
     		}

    		String durationStr = getTimeStr(durationMs); 

    		// Written on this worker thread before the success message is sent, so SaveLyricFile
    		// reads it after the handler runs.
    		mDuration = durationStr;
    		handler.sendEmptyMessage(0); //Success    				
     		           
    	 } catch (Exception e) {}
		}

	  //get result message from thread
	  @SuppressLint("HandlerLeak")
	private Handler handler = new Handler()
	  {
	    // Runs on the thread that built the handler, the UI thread in saveLyricData, so it can
	    // dismiss the progress dialog and open SaveLyricFile's dialogs.
	    @Override
	    public void handleMessage(Message msg)
	    {
	     try {	      
	      if(pd!=null)
	      {
	       try {
	        pd.dismiss();
	        } catch (Exception e) {}
	        pd=null;
	       }
	 
	       // Message 1 means the lookup failed; any other value saves with the fetched duration.
	       if(msg.what==1)
	           SaveLyricFile(false);
	       else
	    	   SaveLyricFile(true);
	       }catch(Exception e) {}
	    }
	  };
	}    


}
