/*
 * Lets the user edit one lyric text file whose path arrives as the "currentSong" intent extra, and
 * returns that path to the caller with a result code when it finishes. The text lives in a single
 * EditText, and a repeating handler task re-colours chords once typing has paused. Dialogs
 * transpose chords, edit the "@!" header tags, insert script tags and fetch a song duration on a
 * background thread. originalLyricData holds the text as last loaded or saved, and every
 * unsaved-changes check compares the editor against it. Saving writes the editor text back to the
 * same file and resets that baseline.
 */
package com.valtavo.lyricpad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.valtavo.lyricpad2.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint({ "DefaultLocale", "SdCardPath" })
public class SongEditor extends Activity {


	// Request code used when openPreviewer starts the preview activity.
	public static final int LYRIC_PREVIEW_REQUEST_CODE = 500;
	// The file being edited; it stays null when the extra is missing, which makes onCreate close
	// the editor at once.
	File mCurrentFile = null;
	// Period in ms at which highlightChords re-posts itself, so the pause check runs about every 3
	// seconds.
	private static final int chordScanDelay=3000;
	private static final int chordScanLEDelay=1000*5;  //This is the time between last edit and actual scan of text
	// Baseline for lyricDataChanged: the text as read by loadLyricData or as written by
	// saveLyricData.
	private String originalLyricData="";
	// Set by the text watcher and cleared after a chord rescan; it only gates highlighting, never
	// the unsaved-changes prompts.
	private boolean dataChanged=false;
	// Time of the latest edit in ms; it is 0 before any edit, so the first scan from loadLyricData
	// passes the pause check.
	private long lastEditTime=0;
	// Editor font choices, read from the default shared preferences in onCreate and written back
	// by the menu buttons.
	private boolean mPrefMonoFont = false;
	private int mPrefFontSize = 22;

	private static final int MENU_ITEM_CUT = Menu.FIRST;
	private static final int MENU_ITEM_COPY = Menu.FIRST + 1;
	private static final int MENU_ITEM_PASTE = Menu.FIRST + 2;
	private static final int MENU_ITEM_FONT = Menu.FIRST + 3;
	private static final int MENU_ITEM_FSIZE = Menu.FIRST + 4;
	private static final int MENU_ITEM_SAVE = Menu.FIRST + 5;
	private static final int MENU_ITEM_CLOSE = Menu.FIRST + 6;
	
	// Spinner shown during the duration lookup; the lookup's handler dismisses it and nulls the
	// field.
	private ProgressDialog progressDialog;

	// Main-thread handler that drives the repeating chord scan; onDestroy removes the pending
	// runnable.
	private Handler handler = new Handler();
	
	// Each run calls highlightChords, which posts this runnable again, so the scan repeats until
	// the callbacks are removed.
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			
			highlightChords();
				
		}

	};
	
	// Semitone offset chosen in the key-change dialog, kept within -11..11 by changePitchDisplay
	// and reset to 0 each time the dialog opens.
	private int pitchchange=0;
	// Whether transposed accidentals are written as flats; it is set from the dialog checkbox just
	// before changePitch runs.
	private boolean pitchflat=false;
	// The open details dialog, which the duration handler uses to reach its duration field; null
	// once that dialog is closed.
	private Dialog mDetailDialog=null;

	// Result codes passed to closeEditor; 1 follows a successful save from the menu, -1 a failed
	// save or a missing file.
	public static final int RESULT_CANCEL = 0;
	public static final int RESULT_SAVED = 1;
	public static final int RESULT_ERROR = -1;
	// Visibility of the menu bar; a long Back press sets it and every menu button clears it before
	// acting.
	private boolean menuStateVisible=false;
	// Title and artist copied from the details dialog for the background lookup, plus the
	// formatted duration it returns; shared between the UI thread and MusicbrainzThread.
	private String mTitle="";
	private String mArtist="";
	private String mDuration="";
	
	// Resolves the file, applies the stored font settings and loads the text, and only then
	// attaches the text watcher, so the initial setText in loadLyricData is not counted as an
	// edit.
	@Override
	public void onCreate(Bundle savedInstanceState) {


		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Any failure reading the extra leaves mCurrentFile null, which is handled just below.
		try {
			if (getIntent().hasExtra("currentSong")) {
				String tmpStr = getIntent().getStringExtra("currentSong");
				mCurrentFile = new File(tmpStr);
			}
		} catch (Exception e) {
		}
		if (mCurrentFile==null){
			// Returning here skips setContentView, so none of the view lookups below run without a
			// layout.
			closeEditor(RESULT_ERROR);
			return;
		}

		setContentView(R.layout.editor_lyric);

		// Preferences must be read before loadLyricData, which applies them to the editor.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		mPrefMonoFont = preferences.getBoolean("prefEditorMonoFont", false);
		mPrefFontSize = preferences.getInt("prefEditorFontSize", 22);
		loadLyricData();

		EditText txteditor = (EditText) findViewById(R.id.songedit);
		txteditor.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable arg0) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Every keystroke, paste or programmatic setText lands here, pushing back the next
				// chord scan by resetting lastEditTime and enabling Save.
				lastEditTime=System.currentTimeMillis();
				dataChanged=true;
				ImageButton buttonSave = (ImageButton) findViewById(R.id.save_button);
				buttonSave.setEnabled(true);
			}
		});
	}


	
	@Override
	public void onDestroy() {
		// Stops the repeating chord scan so the runnable does not run against a destroyed
		// activity.
		try{ handler.removeCallbacks(runnable); } catch (Exception e){}
		super.onDestroy();
	}

	// Reads the file line by line and appends '\n' after each line, so "\r\n" endings become "\n"
	// and a last line without a break gains one. On an IOException it returns before touching the
	// editor, so the editor stays empty and no chord scan is posted.
	private void loadLyricData() {
		String tmpStr = mCurrentFile.getName();
		// The window title shows the file name without its last four characters.
		setTitle("Lyric Pad Editor - "+tmpStr.substring(0, tmpStr.length()-4));

		StringBuilder songText = new StringBuilder();
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(mCurrentFile));
			String line;
			while ((line = br.readLine()) != null) {
				songText.append(line);
				songText.append('\n');
			}
			br.close();
		} catch (IOException e) {
			try { if (br != null) br.close(); } catch (IOException e2) {}
			return;
		}

		EditText tmpEdit= (EditText)findViewById(R.id.songedit);
		if(mPrefMonoFont){
			tmpEdit.setTypeface(Typeface.MONOSPACE);
		} else {
			tmpEdit.setTypeface(Typeface.SANS_SERIF);
		}
		tmpEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP,mPrefFontSize);
		tmpEdit.setText(songText, TextView.BufferType.EDITABLE);
		// The baseline is taken from the same string put in the editor, so right after loading
		// lyricDataChanged reports no change.
		originalLyricData=songText.toString();
		ImageButton buttonSave = (ImageButton) findViewById(R.id.save_button);
		// Save starts disabled; the text watcher re-enables it on the first edit.
		buttonSave.setEnabled(false);
		// Forces the first highlightChords call to scan; with lastEditTime still 0 the pause check
		// passes immediately, so chords are coloured on open.
		dataChanged=true;
		highlightChords();
	}

	//Executed after a delay after the last edit has been made.  Uses a handler to check if there have been anymore edits since the delay was put into place.
	private void highlightChords(){
	    // Posting first keeps the 3-second cycle alive even when this call returns early. A rescan
	    // runs only once 5 s have passed since the last edit and the text has new changes.
	    // Example: an edit at t=10000 ms makes a poll at 13000 skip, and the first poll after
	    // 15000 rescans.
	    handler.postDelayed(runnable, chordScanDelay);
	    if (System.currentTimeMillis() > (lastEditTime + chordScanLEDelay) ){
	    	if (dataChanged==false) { return; }
	    	EditText txteditor = (EditText) findViewById(R.id.songedit);
	    	// The cursor position is saved because replacing the whole text with setText moves the
	    	// selection.
	    	int cursorPos=txteditor.getSelectionStart();
	    	CharSequence tmpStr=txteditor.getText().toString();
			// LyricString.filterChordString produces the replacement text, which is set as
			// SPANNABLE so any spans it carries are kept.
			LyricString lyrics=new LyricString(tmpStr.toString());
			tmpStr=lyrics.filterChordString();
			// This setText fires the text watcher, which refreshes lastEditTime and enables Save;
			// clearing dataChanged after it stops the next poll from rescanning its own output.
			txteditor.setText(tmpStr,TextView.BufferType.SPANNABLE);
			txteditor.setSelection(cursorPos, cursorPos);
	    	dataChanged=false;
	    }
	}


	// Opens the key-change dialog. The zoom buttons step pitchchange through changePitchDisplay,
	// and OK with a nonzero offset reads the flat checkbox into pitchflat and transposes the whole
	// text via changePitch. OK with offset 0 does nothing and leaves the dialog open.
	public void pitchClick(View v) {
		final Dialog dialog = new Dialog(this);
		// Reset on every opening so the shown offset and the stored one both start at 0.
		pitchchange=0;
		dialog.setContentView(R.layout.editor_lyricpitch);
		dialog.setCancelable(true);
		dialog.setTitle("Key Change Lyric File");
		ZoomControls zc=(ZoomControls)dialog.findViewById(R.id.zoomControls);
		zc.setOnZoomInClickListener(new View.OnClickListener() {
		    public void onClick(final View v) {
		        changePitchDisplay(dialog,1);
		    }
		});
		zc.setOnZoomOutClickListener(new View.OnClickListener() {
		    public void onClick(final View v) {
		        changePitchDisplay(dialog,-1);
		    }
		});
		Button ok = (Button) dialog.findViewById(R.id.ok_button);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (pitchchange==0) return;

				CheckBox cb=(CheckBox)dialog.findViewById(R.id.flatbox);
	        	if(cb.isChecked()){
	        		pitchflat=true;
	        	} else {
	        		pitchflat=false;
	        	}

	        	changePitch();

				if (dialog != null) {
					try {
						dialog.dismiss();
					} catch (Exception e) {
					}
				}
				
			}
		});

		Button cancel = (Button) dialog.findViewById(R.id.cancel_button);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (dialog != null) {
					try {
						dialog.dismiss();
					} catch (Exception e) {
					}
				}
			}
		});
		dialog.show();

	}

	// Applies one step to pitchchange only if the result stays inside -11..11, then shows it with
	// an explicit sign. Example: at 11, +1 would give 12 and is ignored; at -3 the label reads
	// "-3", and at 0 it reads "0".
	private void changePitchDisplay(Dialog dialog, int change) {
		TextView tv=(TextView)dialog.findViewById(R.id.textChange);

		if(pitchchange+change>-12 && pitchchange+change<12)
		{
			pitchchange+=change;
		}
		else{return;}
  
		// tmp holds the absolute value, so the sign comes only from prefix.
		int tmp=pitchchange;
		String prefix="";
		if(pitchchange>0){prefix+="+";}
		if(pitchchange<0){tmp=pitchchange*-1; prefix+="-";}
		tv.setText(prefix+tmp);
	}


	// Transposes every chord token in the editor by pitchchange semitones and writes the text
	// back, copying the text between matches unchanged. A token is a root note, an optional
	// quality, digits and an optional slash bass, and it must be followed by whitespace, so a
	// chord at the very end of the text with nothing after it is left as is.
	private void changePitch() {

		if(pitchchange==0) return;

    	TextView tmpEdit=(TextView)findViewById(R.id.songedit);
    	String allText=tmpEdit.getText().toString();

    	// The leading \b and the required trailing \s keep chord-like letters inside words out:
    	// "Am" in "Amazing" is skipped because the 'a' after it is not whitespace.
    	Pattern p=Pattern.compile("\\b(A#|Ab|A|Bb|B|C#|C|Db|D#|D|Eb|E|F#|F|Gb|G#|G)(maj|sus|min|aug|dim|m|add|nat|M|\\+|\\-)?[1-9]?(b)?[1-9]?(\\/)?(A#|Ab|A|Bb|B|C#|C|Db|D#|D|Eb|E|F#|F|Gb|G#|G)?\\s");
    	Matcher m=p.matcher(allText);

    	// cleanIdxEnd marks the start of the next stretch of original text not yet copied.
    	int cleanIdxEnd=0;
    	StringBuilder changedText = new StringBuilder();

    	while (m.find()){

    		String match=m.group().trim().toString();
			int chordStartIdx = m.start();
			int chordEndIdx = m.end();
			//-1 here to force the catching of the space at the end of the loop.
			
			changedText.append(allText.substring(cleanIdxEnd,chordStartIdx));
			// Backing up one character leaves the whitespace the pattern consumed to be copied
			// with the next stretch. Example: "G C\n" with +2 turns "G " into "A" and resumes
			// copying at the space; "C\n" becomes "D", and the final append restores "\n", giving
			// "A D\n".
			cleanIdxEnd=chordEndIdx-1;
			
			// The trimmed match is parsed into treble and bass parts; toString then applies the
			// flat or sharp spelling chosen by pitchflat.
			Chord mychord=new Chord(match,pitchflat);
			mychord.changepitch(pitchchange);

			changedText.append(mychord.toString());
    	}
    	
    	changedText.append(allText.substring(cleanIdxEnd,allText.length()));
    	// setText fires the text watcher, so Save is enabled and the transposed text is marked for
    	// re-highlighting.
    	tmpEdit.setText(changedText.toString());
	}


	// Shows the details dialog filled from the "@!" tags currently in the editor text. OK
	// validates the duration, then hands the nine fields, in the index order used by
	// scanLyricFileDetails, to editLyricFileDetails, which rewrites the tag lines. The duration
	// button starts a background lookup whose result is written into this dialog through
	// mDetailDialog.
	public void detailsPressed(View v) {
		final Dialog dialog = new Dialog(this);
		mDetailDialog=dialog;
		dialog.setContentView(R.layout.editor_lyricdetails);
		dialog.setCancelable(true);
		dialog.setTitle("Lyric File Details");
		EditText etTitle=(EditText)dialog.findViewById(R.id.titleText);
		EditText etAltTitle=(EditText)dialog.findViewById(R.id.alttitleText);
		EditText etArtist=(EditText)dialog.findViewById(R.id.artistText);
		EditText etGenre=(EditText)dialog.findViewById(R.id.genreText);
		EditText etCustom=(EditText)dialog.findViewById(R.id.customText);
		EditText etDuration=(EditText)dialog.findViewById(R.id.durationText);
		EditText etBPM=(EditText)dialog.findViewById(R.id.BPMText);
		EditText etBPB=(EditText)dialog.findViewById(R.id.BPBText);
		EditText etMP3=(EditText)dialog.findViewById(R.id.MP3Text);
		
		// Slot order: 0 title, 1 artist, 2 genre, 3 custom, 4 duration, 5 alternate title, 6 BPM,
		// 7 beats, 8 MP3; editLyricFileDetails expects the same order.
		ArrayList<String> fileDetails=scanLyricFileDetails();
		etTitle.setText(fileDetails.get(0));
		etArtist.setText(fileDetails.get(1));
		etGenre.setText(fileDetails.get(2));
		etCustom.setText(fileDetails.get(3));
		etDuration.setText(fileDetails.get(4));
		etAltTitle.setText(fileDetails.get(5));
		etBPM.setText(fileDetails.get(6));
		etBPB.setText(fileDetails.get(7));
		etMP3.setText(fileDetails.get(8));
		

        Button ok = (Button) dialog.findViewById(R.id.ok_button);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	EditText etTitle=(EditText)dialog.findViewById(R.id.titleText);
        		EditText etArtist=(EditText)dialog.findViewById(R.id.artistText);
        		EditText etGenre=(EditText)dialog.findViewById(R.id.genreText);
        		EditText etCustom=(EditText)dialog.findViewById(R.id.customText);
        		EditText etDuration=(EditText)dialog.findViewById(R.id.durationText);
        		EditText etAltTitle=(EditText)dialog.findViewById(R.id.alttitleText);
        		EditText etBPM=(EditText)dialog.findViewById(R.id.BPMText);
        		EditText etBPB=(EditText)dialog.findViewById(R.id.BPBText);
        		EditText etMP3=(EditText)dialog.findViewById(R.id.MP3Text);
        		
        		String Title = etTitle.getText().toString().trim();
        		String AltTitle = etAltTitle.getText().toString().trim();
        		String Artist = etArtist.getText().toString().trim();
        		String Genre = etGenre.getText().toString().trim();
        		String Custom = etCustom.getText().toString().trim();
        		String Duration = etDuration.getText().toString().trim();
        		// An empty duration is accepted and later removes the duration tag; otherwise it
        		// must be m:ss or mm:ss, with seconds from 00 to 59 and minutes up to 59.
        		if (Duration.matches("^[0-5]?[0-9]:[0-5][0-9]$")==false && Duration.contentEquals("")==false){
        			Toast.makeText(getBaseContext(), "Duration must be entered in the format mm:ss.  Please correct and try again", Toast.LENGTH_LONG).show();
        			return;
        		}
        		// Example: "3:45" is stored as "03:45", while "12:05" passes unchanged.
        		if(Duration.matches("^[0-9]:[0-5][0-9]$")){
        			Duration="0"+Duration; //Add a '0' in front of single digit minutes.
        		}
        		String BPM = etBPM.getText().toString().trim();
        		String BPB = etBPB.getText().toString().trim();
        		String MP3 = etMP3.getText().toString().trim();

        		ArrayList<String> details = new ArrayList<String>();
        		details.add(Title);
        		details.add(Artist);
        		details.add(Genre);
        		details.add(Custom);
        		details.add(Duration);
        		details.add(AltTitle);
        		details.add(BPM);
        		details.add(BPB);
        		details.add(MP3);
        		
        		editLyricFileDetails(details);

                if (dialog != null)
                    try {
            			// Clearing mDetailDialog means a late duration result has no dialog to
            			// write into, and the handler's catch absorbs that case.
            			mDetailDialog=null;
                        dialog.dismiss();
                    } catch (Exception e) {
                    }
            }
        });

        Button cancel = (Button) dialog.findViewById(R.id.cancel_button);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (dialog != null)
                    try {
            			mDetailDialog=null;
                        dialog.dismiss();
                    } catch (Exception e) {
                    }
            }
        });

		Button durationrequest=(Button)dialog.findViewById(R.id.getduration);
		durationrequest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
        		EditText etTitle=(EditText)dialog.findViewById(R.id.titleText);
        		EditText etArtist=(EditText)dialog.findViewById(R.id.artistText);

        		// Kept in fields because the worker thread reads them after this click handler has
        		// returned.
        		mTitle=etTitle.getText().toString().trim();
        		mArtist=etArtist.getText().toString().trim();
        		
        		if(mTitle.length()>0 && mArtist.length()>0){
                	// The spinner is not cancelable, so it stays until the lookup's handler
                	// dismisses it.
                	startProgressDisplay("Fetching Duration Data");
        			Thread thread = new MusicbrainzThread();
        			thread.start();
        		} else {
        			Toast.makeText(getBaseContext(), "LyricPad requires both title and artist details to be able to search for song duration.  Please correct and try again.", Toast.LENGTH_LONG).show();
        		}
				
			}
		});
		dialog.show();
	}
	
	
	// Fetches a track duration for mTitle and mArtist off the UI thread and reports back through
	// its handler: message 1 for a failed lookup, 0 after storing the formatted time in mDuration.
	private class MusicbrainzThread extends Thread {
        // Need handler for callbacks to the UI thread
    	@SuppressLint("HandlerLeak")
		private Handler handler = new Handler() {
            // The handler is created in a field initializer, which runs when the UI thread
            // constructs this thread, so it is bound to the UI thread's looper and may touch views
            // here.
            @Override
            public void handleMessage(Message msg) {
            	  try { 	
              	  	// The spinner is dismissed first so it closes on success and failure alike.
              	  	if (progressDialog != null){
    					try { progressDialog.dismiss(); } catch (Exception e){}
    	            	progressDialog=null;
                	}
           	
              	  	if (msg.what==1){
              	  		Toast.makeText(getBaseContext(), "Search failed to locate duration data foir this song title and artist data.", Toast.LENGTH_LONG).show();
              	  	} else {
                        // Throws into the catch when the details dialog was already closed, so the
                        // duration is then dropped.
                        EditText etDuration=(EditText)mDetailDialog.findViewById(R.id.durationText);
                		etDuration.setText(mDuration);
              	  	}
               	  } catch (Exception e) {}
            }
        };

         public MusicbrainzThread() {
        }
        @Override
        public void run() {
        	LyricPadMain.MainLog.addLogEntry("++ MusicbrainzThread: Attempting to download duraton data ", LyricPadLog.LOG_ENTRY_INFO);
        	try {
		  		musicbrainz dlduration=new musicbrainz(getBaseContext());
		  		
		  		dlduration.setTrackName(mTitle);
		  		dlduration.setArtist(mArtist);
		  		int duration=dlduration.getTrackDuration();

		  		// Any error code other than SUCCESS_DATA is reported as a failure, and the
		  		// returned duration is not used.
		  		if (dlduration.getErrorCode()!=musicbrainz.SUCCESS_DATA){
		  			// For UI thread updating
	            	handler.sendEmptyMessage(1);
	            	return;
		  		}
		  		
		  		String durationstr=getTimeStr(duration);
		  		// mDuration is written before the message is sent, so the handler reads the new
		  		// value.
		  		mDuration=durationstr;
		  		
            	// For UI thread updating
            	handler.sendEmptyMessage(0);
            	
        	} catch (Exception e) {}
        }
	}

	
    // Formats milliseconds as zero-padded mm:ss. Example: 245000 ms gives 4 whole minutes and
    // 245000 - 240000 = 5000 ms, so "04:05".
    private String getTimeStr(int msecs){
    	double minutes=Math.floor(msecs/60000.0);
    	double seconds=(msecs - (60*minutes*1000))/1000;
    	
    	minutes=Math.floor(minutes);
    	seconds=Math.floor(seconds);

        String tempStr=(""+(int)minutes);
        // Prefixing "00" and cutting at the value's own length keeps the last two characters,
        // which pads one-digit values: "4" gives "004".substring(1) = "04".
        tempStr = ("00"+tempStr).substring(tempStr.length());
    	String timeStr=tempStr;
    	
        tempStr=(""+(int)seconds);
        tempStr = ("00"+tempStr).substring(tempStr.length());
    	timeStr=timeStr+":"+tempStr;
    	
    	return timeStr;
    }

    // Modal spinner stored in progressDialog so the lookup handler can dismiss it.
    private void startProgressDisplay(String messageStr){
    	progressDialog = ProgressDialog.show(this, "", messageStr);
    	progressDialog.setCancelable(false);
    }

	// Reads the "@!" detail tags from the start of the editor text into a nine-slot list, with ""
	// for each tag not found. Tags match only in all-lower, capitalised or all-upper case, and the
	// value starts after the tag plus one separator character; the bpm, beats and mp3 values start
	// right after the tag and are trimmed. Example: "@!title My Song" puts "My Song" in slot 0.
	private ArrayList<String> scanLyricFileDetails() {
		EditText txteditor = (EditText) findViewById(R.id.songedit);
		String all = txteditor.getText().toString();
		
   		// With a limit of 15, at most 14 lines are inspected one by one; the 15th element holds
   		// the rest of the text and is checked only at its start.
   		String[] lines = all.split("(\\r\\n|\\n)",15);
    	ArrayList<String> details=new ArrayList<String>();
    	
    	for(int f=0; f<9; f++) details.add("");

    	//Inspects the first several lines looking for '@!type details'
    	//'@!title', '@!artist', '@!genre', '@!custom', '@!duration'
    	for(int f=0; f<lines.length; f++){
    		// When a tag appears on two lines, the later line overwrites the earlier value.
    		String tmp=lines[f];
    		try {
    			// A tag line too short for its fixed offset, such as a bare "@!artist", throws in
    			// substring and is skipped by the catch, leaving the slot empty.
    			if(tmp.startsWith("@!artist") || tmp.startsWith("@!Artist") || tmp.startsWith("@!ARTIST")){
        			details.set(1,tmp.substring(9));
        		} else if(tmp.startsWith("@!genre") || tmp.startsWith("@!Genre") || tmp.startsWith("@!GENRE")){
        			details.set(2,tmp.substring(8));
        		} else if(tmp.startsWith("@!titleb") || tmp.startsWith("@!TitleB") || tmp.startsWith("@!TITLEB")){
        			details.set(5,tmp.substring(9));
        		} else if(tmp.startsWith("@!title") || tmp.startsWith("@!Title") || tmp.startsWith("@!TITLE")){
        			details.set(0,tmp.substring(8));
        		} else if(tmp.startsWith("@!custom") || tmp.startsWith("@!Custom") || tmp.startsWith("@!CUSTOM")){
        			details.set(3,tmp.substring(9));
        		} else if(tmp.startsWith("@!duration") || tmp.startsWith("@!Duration") || tmp.startsWith("@!DURATION")){
        			details.set(4,tmp.substring(11));
        		} else if(tmp.startsWith("@!bpm") || tmp.startsWith("@!BPM") ){
        			details.set(6,tmp.substring(5).trim());
        		} else if(tmp.startsWith("@!beats") || tmp.startsWith("@!Beats") || tmp.startsWith("@!BEATS")){
        			details.set(7,tmp.substring(7).trim());
        		} else if(tmp.startsWith("@!mp3") || tmp.startsWith("@!MP3")){
        			details.set(8,tmp.substring(5).trim());
        		} 
    		} catch (Exception e) {}
    	}
		return details;
	}
	// For each of the nine slots, removes the first line that starts with that slot's tag,
	// ignoring case. The non-empty values then go at the top of the text as tag lines in slot
	// order, followed by the remaining lines. Every line is rejoined with "\r\n", so the text
	// always ends with a line break.
	@SuppressLint("DefaultLocale")
	private void editLyricFileDetails(ArrayList<String> details) {
		try {

			EditText etText = (EditText)findViewById(R.id.songedit);
			// Browse the lines of the songEditor and remove existing details tags.
			String[] tmpLines = etText.getText().toString().split("(\\r\\n|\\n)");
			ArrayList<String> lines=new ArrayList<String>();
			for(int i=0; i<tmpLines.length;i++){
				lines.add(tmpLines[i]);
			}
			
			ArrayList<String> detailsList=new ArrayList<String>();
			String identifier="";

			for(int i=0; i<details.size();i++){
				identifier="";

				switch (i) {
				case 0:
					// The trailing space keeps "@!title " from matching "@!titleb" lines once
					// lowercased, and it writes the separator that scanLyricFileDetails skips.
					identifier="@!title ";
					break;
				case 1:
					identifier="@!artist ";
					break;
				case 2:
					identifier="@!genre ";
					break;
				case 3:
					identifier="@!custom ";
					break;
				case 4:
					identifier="@!duration ";
					break;
				case 5:
					identifier="@!titleb ";
					break;
				case 6:
					// The bpm and beats tags carry no space, so a value is written as "@!bpm120";
					// the scanner trims whatever follows the tag, so both spellings read back.
					identifier="@!bpm";
					break;
				case 7:
					identifier="@!beats";
					break;
				case 8:
					identifier="@!mp3 ";
					break;
				}
				// Only the first matching line is removed for each tag, so a second copy of a tag
				// stays below the new header.
				for (int file=0; file<lines.size(); file++){
					try { 
						String tmp = lines.get(file).toLowerCase(); 
						if(tmp.startsWith(identifier)){
							lines.remove(file);
							break;
						}
					}catch (NumberFormatException e) {}
				}
				// An empty value drops the tag entirely, because its old line was removed above.
				if (details.get(i).contentEquals("")==false){
					detailsList.add(identifier+details.get(i));
				}
			}
	
			StringBuilder allText=new StringBuilder();
			for(int i=0; i<detailsList.size(); i++){
				allText.append(detailsList.get(i)+"\r\n");
			}
			for(int i=0; i<lines.size(); i++){
				allText.append(lines.get(i)+"\r\n");
			}
			// setText fires the text watcher, so the rewritten header enables Save.
			etText.setText(allText.toString());

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	// Offers the tag names from resources; the chosen row's numeric id comes from a parallel value
	// array at the same position and picks the prompt that builds the tag. Ids not handled by the
	// switch just close the list.
	public void insertButtonClick(View v) {
    	String[] scriptTagNames;
    	scriptTagNames=getResources().getStringArray(R.array.list_editScriptTagNames);    	
        AlertDialog.Builder builder = new AlertDialog.Builder(SongEditor.this);
        builder.setTitle("Insert Tag:");
        builder.setItems(scriptTagNames, new DialogInterface.OnClickListener(){
        	public void onClick(DialogInterface dialog, int which){
            	CharSequence[] scriptTagID=getResources().getStringArray(R.array.list_editScriptTagValues);
                switch (Integer.parseInt((String)scriptTagID[which])) {
				case 5:
			    	String[] specialwords;
			    	specialwords=getResources().getStringArray(R.array.list_editSpecialNames);
			    	// Special words use an empty tag prefix, and the true flag chains a number
			    	// prompt after a word is picked.
			    	alertDialogListQuestion("Select Word","",specialwords,specialwords,true);
					break;
				case 9:
					alertDialogQuestion("Adding Pause Tag","Pause scrolling at location for how many seconds?","@!pause",InputType.TYPE_CLASS_NUMBER);
					break;
				case 10:
					alertDialogQuestion("Adding Script Tag","Commence scrolling to cursor location after how many seconds?","@!",InputType.TYPE_CLASS_NUMBER);
					break;
				case 11:
					alertDialogQuestion("Adding Scroll Speed Tag","Change the scroll rate to how many pixels per seconds?","@!speed",InputType.TYPE_CLASS_NUMBER);
					break;
				case 20:
			    	String[] fontnames=getResources().getStringArray(R.array.list_editFontNames);
			    	String[] fontvalues=getResources().getStringArray(R.array.list_editFontValues);
			    	alertDialogListQuestion("Select Font","@!font ",fontnames,fontvalues);
					break;
				case 21:
					alertDialogQuestion("Adding Change Font Size Tag","What font size do you want to change the font to?","@!lfont",InputType.TYPE_CLASS_NUMBER);
					break;
				case 30:
					Toast.makeText(getBaseContext(), "Side column @!sidebar tag added at end of file.  Everything below it will be in the side column", Toast.LENGTH_SHORT).show();
					// When the text is shorter than 99999 characters, insertText clamps the
					// position to the end, so the sidebar tag lands after all the text.
					insertText("@!sidebar ",99999);
					break;
				case 31:
					alertDialogQuestion("Adding Change Font Size Tag","What font size do you want to change the font to int he side column?","@!sfont",InputType.TYPE_CLASS_NUMBER);
					break;
				}
                dialog.dismiss();
        	}
        });
        builder.create();
        builder.show();

	}

	// Prompts for a value and inserts tagStr+value+" " as a new line at the start of the cursor's
	// line. A negative typeInput falls back to plain text input, and an empty answer is ignored
	// unless isOptional is true. Example: tag "@!pause" with the answer 5 inserts "@!pause5 ".
	private void alertDialogQuestion(String prompt, String question, final String tagStr, int typeInput, boolean isOptional){
        AlertDialog.Builder builder = new AlertDialog.Builder(SongEditor.this);
        int tmpType=typeInput;
        if(tmpType<0) tmpType=InputType.TYPE_CLASS_TEXT;
        
        builder.setTitle(prompt);
        builder.setMessage(question);

        // Set up an EditText view to get user input 
        final EditText input = new EditText(SongEditor.this); 
        input.setInputType(tmpType);
        builder.setView(input);
        final boolean opt=isOptional;
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) { 
          try {
            String value = input.getText().toString();
            if (value.contentEquals("") && opt==false) return;
            insertText(tagStr+value+" ");
          } catch (Exception e) {}
        } });  
        builder.show();
	}
	// Non-optional form, so an empty answer inserts nothing.
	private void alertDialogQuestion(String prompt, String question, String tagStr, int typeInput){
		alertDialogQuestion(prompt, question, tagStr, typeInput, false);
	}

	// Shows a pick list and appends the entry at the same position in the values array to tagStr.
	// Without poststring the result is inserted at once with a trailing space; with it, a
	// follow-up number prompt that allows an empty answer adds the number. Example: the font list
	// with tag "@!font " inserts "@!font " plus the chosen value and a space.
	private void alertDialogListQuestion(String prompt, String tagStr, String[] list, String[] values, boolean poststring){
		final String tagStr2=tagStr;
		final CharSequence[] values2=values;
        AlertDialog.Builder builder = new AlertDialog.Builder(SongEditor.this);
        builder.setTitle(prompt);
        final boolean poststring2=poststring;
        builder.setItems(list, new DialogInterface.OnClickListener(){
        	public void onClick(DialogInterface dialog, int which){
            	String value = (String)values2[which];
            	String tmpStr=tagStr2+value;
            	if(poststring2==false) {
            		insertText(tmpStr+" ");
            	} else {
            	    alertDialogQuestion("Special Word Number","Enter a number of the "+tmpStr+" or leave blank.",tmpStr+" ",InputType.TYPE_CLASS_NUMBER,true);
            	    dialog.dismiss();
            	}
        	}
        });
        builder.create();
        builder.show();
	}
	// Plain list form that inserts the tag as soon as a row is picked.
	private void alertDialogListQuestion(String prompt, String tagStr, String[] list, String[] values){
		alertDialogListQuestion(prompt, tagStr, list, values, false);
	}


	// Inserts scripttag and "\r\n" as a new line at the start of the line holding pos, or the
	// cursor when pos is -1, then puts the cursor at that line start. A pos past the end is
	// clamped to the text length. Example: in "ab\ncd" with the cursor at 4, before 'd', the
	// newline at 2 gives loc 3 and the result "ab\n" + tag + "\r\ncd".
	private void insertText(String scripttag,int pos){
		EditText etText = (EditText)findViewById(R.id.songedit);
		int loc;
		if (pos==-1) loc=etText.getSelectionStart();
		else loc=pos;

		String allText=etText.getText().toString();

		if (pos>allText.length()) {
			loc=allText.length();
		}

		// Moves loc back to just after the previous "\n"; on the first line lastIndexOf returns
		// -1, so loc becomes 0.
		if (loc>0){
			loc = 1+allText.substring(0, loc).lastIndexOf("\n");
		}
		
		String newText="";
		if (loc>0) {
			newText+=allText.substring(0, loc);
		}
		newText+=scripttag;
		newText+="\r\n";
		if (loc<allText.length()) {
			newText+=allText.substring(loc,allText.length());
		}
		etText.setText(newText);
		etText.setSelection(loc, loc);
	}
	// Cursor form, inserting above the line the cursor is on.
	private void insertText(String scripttag){
		insertText(scripttag, -1);
	}

	// The previewer reads the file from disk, so unsaved edits must be saved first; on
	// confirmation the text is saved and the preview opens, and Cancel opens nothing.
	public void testButtonClick(View v) {
		if (lyricDataChanged()){
	        AlertDialog.Builder builder = new AlertDialog.Builder(SongEditor.this);
	        builder.setMessage("The Lyric File must be saved prior to previewing. \nSave file and preview now?" )
	               .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                        saveLyricData();
	                        openPreviewer();
	                   }
	               })
	               .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                        // Do nothing
	                   }
	               });
	        builder.show();
	        return;
		}
			
		openPreviewer();
			
	}



    // Starts the preview activity with the file path and the viewer preferences copied into
    // extras. Integer settings are stored as strings and parsed here; all reads come before any
    // put, so if one read or parse throws, no preference extras are added, but the preview still
    // starts with the four fixed extras.
    private void openPreviewer() {
		Intent intent = new Intent(getBaseContext(), LyricDisplay.class); 
		
		intent.putExtra("lyricFile", mCurrentFile.getAbsolutePath());
		intent.putExtra("preview", true);
		intent.putExtra("fromSetList", false);
		intent.putExtra("isFreeVersion", LyricPadMain.isFree());
		
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	    
	    try {
			boolean prefLP2SideView = prefs.getBoolean("prefLP2SideView", true);
			boolean prefLP2Header = prefs.getBoolean("prefLP2Header", true);
			boolean prefLP2Script = prefs.getBoolean("prefLP2Script", true);
			boolean prefLP2NonScript = prefs.getBoolean("prefLP2NonScript", true);
			boolean prefLP2IntelNonScript = prefs.getBoolean("prefLP2IntelNonScript", true);
			boolean prefLP2UseMainPageButtons = prefs.getBoolean("prefLP2UseMainPageButtons", true);
			boolean prefLP2Highlight = prefs.getBoolean("prefLP2Highlight", true);
			boolean prefLP2Monospace = prefs.getBoolean("prefLP2Monospace", false);
			boolean prefLP2MonoSidebar = prefs.getBoolean("prefLP2MonoSidebar", false);
			boolean prefLP2WordHighlight = prefs.getBoolean("prefLP2WordHighlight", true);
			boolean prefLP2ChordHighlight = prefs.getBoolean("prefLP2ChordHighlight", true);
			boolean prefLP2DisableFileScanning = prefs.getBoolean("prefLP2DisableFileScanning", false);
			boolean prefLP2Mp3ControlBar = prefs.getBoolean("prefLP2Mp3ControlBar", true);
			boolean prefLP2Metronome = prefs.getBoolean("prefLP2Metronome", true);
			String prefLP2BackingTrackPath = prefs.getString("prefLP2BackingTrackPath", "/sdcard/LyricPad/Backing/");
			String prefLP2ColourCurly = prefs.getString("prefLP2ColourCurly", "yellow");
			String prefLP2ColourSquare = prefs.getString("prefLP2ColourSquare", "red");
			String prefLP2ColourWord = prefs.getString("prefLP2ColourWord", "yellow");
			String prefLP2ColourChord = prefs.getString("prefLP2ColourChord", "red");
			int prefLP2ScriptDelay = Integer.parseInt(prefs.getString("prefLP2ScriptDelay", "90"));
			int prefLP2LyricFontSize = Integer.parseInt(prefs.getString("prefLP2LyricFontSize","22"));
			int prefLP2SongViewFontSize = Integer.parseInt(prefs.getString("prefLP2SongViewFontSize", "22"));
			int prefLP2ScriptSpeed = Integer.parseInt(prefs.getString("prefLP2ScriptSpeed", "4"));
			int prefLP2SideViewColSize = Integer.parseInt(prefs.getString("prefLP2SideViewColSize", "100"));
			int prefLP2LyricPageButtonsSize = Integer.parseInt(prefs.getString("prefLP2LyricPageButtonsSize", "50"));
			int prefLP2BackingStartDelay = Integer.parseInt(prefs.getString("prefLP2BackingStartDelay", "5"));
			int prefLP2Theme = Integer.parseInt(prefs.getString("prefLP2Theme", "0"));

			intent.putExtra("prefLP2SideView", prefLP2SideView);
			intent.putExtra("prefLP2SideViewColSize", prefLP2SideViewColSize);
			intent.putExtra("prefLP2UseMainPageButtons", prefLP2UseMainPageButtons);
			intent.putExtra("prefLP2LyricFontSize", prefLP2LyricFontSize);
			intent.putExtra("prefLP2SongViewFontSize", prefLP2SongViewFontSize);
			intent.putExtra("prefLP2Script", prefLP2Script);
			intent.putExtra("prefLP2NonScript", prefLP2NonScript);
			// The script delay setting travels under the key "prefLP2NonScriptDelay".
			intent.putExtra("prefLP2NonScriptDelay", prefLP2ScriptDelay);
			intent.putExtra("prefLP2ScriptSpeed", prefLP2ScriptSpeed);
			intent.putExtra("prefLP2Theme", prefLP2Theme);

			intent.putExtra("prefLP2Monospace", prefLP2Monospace);
			intent.putExtra("prefLP2MonoSidebar", prefLP2MonoSidebar);
			intent.putExtra("prefLP2Highlight", prefLP2Highlight);
			intent.putExtra("prefLP2WordHighlight", prefLP2WordHighlight);
			intent.putExtra("prefLP2ChordHighlight", prefLP2ChordHighlight);
			intent.putExtra("prefLP2ColourCurly", prefLP2ColourCurly);
			intent.putExtra("prefLP2ColourSquare", prefLP2ColourSquare);
			intent.putExtra("prefLP2ColourWord", prefLP2ColourWord);
			intent.putExtra("prefLP2ColourChord", prefLP2ColourChord);
			intent.putExtra("prefLP2Header", prefLP2Header);
			intent.putExtra("prefLP2IntelNonScript", prefLP2IntelNonScript);
			intent.putExtra("prefLP2LyricPageButtonsSize", prefLP2LyricPageButtonsSize);
			intent.putExtra("prefLP2DisableFileScanning", prefLP2DisableFileScanning);
			intent.putExtra("prefLP2BackingTrackPath", prefLP2BackingTrackPath);
			intent.putExtra("prefLP2BackingStartDelay", prefLP2BackingStartDelay);
			intent.putExtra("prefLP2Mp3ControlBar", prefLP2Mp3ControlBar);
			intent.putExtra("prefLP2Metronome", prefLP2Metronome);
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		startActivityForResult(intent, LYRIC_PREVIEW_REQUEST_CODE);
    }

	
	
	// Saves without closing; the save result is not checked here.
	public void saveButton(View v) {
		saveLyricData();
	}

	// Closes at once when the text matches the last loaded or saved copy; otherwise it asks first,
	// and "No" leaves the editor open.
	public void closeButton(View v) {
		if (lyricDataChanged()==false) {
			closeEditor(0);
			return;
		}

        AlertDialog.Builder builder = new AlertDialog.Builder(SongEditor.this);
        builder.setMessage("Changes have been made since last save. \nAre you sure you wish to close without saving?" )
               .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                        closeEditor(0);
                   }
               })
               .setNegativeButton("No", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                        // Do nothing
                   }
               });
        builder.show();

	}

	// Sets a result carrying the file path under "currentSong" with the given code, then finishes.
	// With a null file no result is set, so the caller receives the activity's default result.
	private void closeEditor(int result) {
		if(mCurrentFile!=null){
			Intent data = new Intent();
			Bundle extras = new Bundle();
			extras.putString("currentSong", mCurrentFile.getAbsolutePath());
			data.putExtras(extras);
			setResult(result, data);
		}
		finish();
		
	}

	// Tracking the first Back press is what lets Android deliver onKeyLongPress and lets onKeyUp
	// see isTracking; repeated down events fall through to the default handling.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // don't swallow other keys, defer to super impl
	    if ( keyCode != KeyEvent.KEYCODE_BACK) {
	        return super.onKeyDown(keyCode, event);
	    }
	    if (event.getRepeatCount() == 0) {
	        event.startTracking();
	        return true;
	    } 

	    return super.onKeyDown(keyCode, event);
	}

	
	// A short Back press acts like the close button. Once a long press has been handled, the up
	// event arrives canceled, so the close prompt is skipped and only the menu bar appears.
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
	    // don't swallow other keys, defer to super impl
	    if ( keyCode != KeyEvent.KEYCODE_BACK) {
	        return super.onKeyUp(keyCode, event);
	    }
	    if (event.isTracking() && !event.isCanceled()) {
	        
	        if (lyricDataChanged()==false) {
	        	closeEditor(0);
	        	return true;
	        }

	        AlertDialog.Builder builder = new AlertDialog.Builder(SongEditor.this);
	        builder.setMessage("Changes have been made since last save. \nAre you sure you wish to close without saving?" )
	               .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                        closeEditor(0);
	                   }
	               })
	               .setNegativeButton("No", new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                        // Do nothing
	                   }
	               });
	        builder.show();

	        return true;
	    }

	    return super.onKeyUp(keyCode, event);
	}

	// A long press on Back shows the editor menu bar.
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // A long Back press only reveals the menu bar; each menu button hides it again.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
			menuStateVisible=true;
    		updateMenu();
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }


	// Writes the editor text over mCurrentFile and returns 1, or 0 if the view lookup or any write
	// fails. On success it resets the unsaved-changes baseline, tells LyricPadMain the file
	// changed and disables Save. On failure the baseline stays, so the text still counts as
	// changed.
	private int saveLyricData() {

		//Save edits.
		TextView etText;
		CharSequence data;

		try {
			etText = (TextView)findViewById(R.id.songedit);
			data = etText.getText();
		} catch (Exception e){
			return 0;
		}

		FileWriter writer = null;
		try {
			// FileWriter truncates the file first, so the saved content is exactly the editor
			// text, line endings included.
			writer = new FileWriter(mCurrentFile);
			writer.append(data);
			writer.flush();
			writer.close();
		} catch (IOException e){
			try { if (writer != null) writer.close(); } catch (IOException e2) {}
			return 0;
		}

		originalLyricData=data.toString();
		LyricPadMain.updateLyricFileListData(mCurrentFile);
		
		ImageButton buttonSave = (ImageButton) findViewById(R.id.save_button);
		buttonSave.setEnabled(false);
		
		return 1;
	}


	// Compares the current text to the baseline, so undoing an edit by hand counts as no change
	// even while dataChanged is still true.
	private boolean lyricDataChanged() {
		EditText txteditor = (EditText) findViewById(R.id.songedit);
		return !originalLyricData.contentEquals(txteditor.getText().toString());
	}

	



	// Shows or hides the menu bar according to menuStateVisible; GONE also frees the space it took
	// in the layout.
	private void updateMenu() {
		LinearLayout llMenubar = (LinearLayout)findViewById(R.id.menuBar);
		if (menuStateVisible) {
			llMenubar.setVisibility(View.VISIBLE);
		} else {
			llMenubar.setVisibility(View.GONE);
		}
	}


	// Each menu handler hides the bar before acting, so the bar never stays up after a choice.
	public void CutMenuButtonClick(View v) {
		menuStateVisible=false;
		updateMenu();
		cuttext();
	}

	public void CopyMenuButtonClick(View v) {
		menuStateVisible=false;
		updateMenu();
		copytext();
	}

	public void PasteMenuButtonClick(View v) {
		menuStateVisible=false;
		updateMenu();
		pastetext();		
	}

	// Toggles between monospace and sans-serif under the same key onCreate reads, so the choice
	// carries over to later sessions of the editor.
	public void FontMenuButtonClick(View v) {
		menuStateVisible=false;
		updateMenu();

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// The toggled choice is stored, then set on the text being edited, unsaved changes and
		// all.
		mPrefMonoFont = !mPrefMonoFont;
		SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("prefEditorMonoFont", mPrefMonoFont);
        editor.commit();
		((EditText)findViewById(R.id.songedit)).setTypeface(mPrefMonoFont ? Typeface.MONOSPACE : Typeface.SANS_SERIF);
	}

	// Asks for a new editor size in sp. An empty answer keeps the old size.
	public void FSizeMenuButtonClick(View v) {
		menuStateVisible=false;
		updateMenu();

        AlertDialog.Builder builder = new AlertDialog.Builder(SongEditor.this);
        builder.setTitle("Editor Font Size");
        builder.setMessage("Please enter the Font Size for the Editor");

        // Set up an EditText view to get user input 
        final EditText input = new EditText(SongEditor.this); 
    	int typeInput=InputType.TYPE_CLASS_NUMBER;
        input.setInputType(typeInput);
        builder.setView(input);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) { 
          try {
            String value = input.getText().toString();
            if (value.contentEquals("")) return;
            // Non-numeric input throws here and is absorbed by the catch before anything is
            // stored, so a bad value never reaches the preferences.
            mPrefFontSize = Integer.parseInt(value);
    		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    		SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("prefEditorFontSize", mPrefFontSize);
    		editor.commit();
    		((EditText)findViewById(R.id.songedit)).setTextSize(TypedValue.COMPLEX_UNIT_SP,mPrefFontSize);
          } catch (Exception e) {}
        } });  
        builder.show();
	}

	// Result 1 reaches the caller only when saveLyricData reported success; otherwise the editor
	// closes with -1 and does not retry.
	public void SaveBackMenuButtonClick(View v) {
		menuStateVisible=false;
		updateMenu();
		if (saveLyricData()==1){
			closeEditor(1);
		} else {
			closeEditor(-1);
		}
	}

	// Closes without saving and without the unsaved-changes prompt.
	public void BackMenuButtonClick(View v) {
		menuStateVisible=false;
		updateMenu();
		closeEditor(0);
	}

	// Copies the selection to the clipboard, rebuilds the text without it and puts the cursor
	// where the selection began; an empty selection only shows a toast. Example: "Hello world"
	// with 5..11 selected leaves "Hello" and puts " world" on the clipboard.
	private void cuttext(){
		EditText etText = (EditText)findViewById(R.id.songedit);
		String tmpTxt;
		int selStart=etText.getSelectionStart();
		int selEnd=etText.getSelectionEnd();
		
		int selSize=selEnd-selStart;

		try {
			if (selSize>0){
    		   android.text.ClipboardManager ClipMan =(android.text.ClipboardManager)getBaseContext().getSystemService(getBaseContext().CLIPBOARD_SERVICE);
    		   ClipMan.setText(etText.getText().subSequence(selStart, selEnd).toString()); 
    		   
    		   String allText=etText.getText().toString();
    		   tmpTxt=allText.substring(0, selStart)+allText.substring(selEnd,allText.length());
    		   etText.setText(tmpTxt);
    		   etText.setSelection(selStart, selStart);
    		   
    		   Toast.makeText(getBaseContext(), "Cut to clipboard", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getBaseContext(), "You need to select text to cut", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e){

		}

	}
 
	// Copies the selection only; the text is left unchanged.
	private void copytext(){
		EditText etText = (EditText)findViewById(R.id.songedit);
		int selStart=etText.getSelectionStart();
		int selEnd=etText.getSelectionEnd();
		
		int selSize=selEnd-selStart;

		try {
			if (selSize>0){
				android.text.ClipboardManager ClipMan =(android.text.ClipboardManager)
	        		   getBaseContext().getSystemService(getBaseContext().CLIPBOARD_SERVICE); 
	           	ClipMan.setText(etText.getText().subSequence(selStart, selEnd).toString());
	           	Toast.makeText(getBaseContext(), "Copied to clipboard", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getBaseContext(), "You need to select text to copy", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e){

		}
	}
	// Replaces the selection, or inserts at the cursor when nothing is selected, with the
	// clipboard text, then puts the cursor at the start of the inserted text. Example: "ac" with
	// the cursor at 1 and "b" on the clipboard gives "abc" with the cursor before 'b'.
	private void pastetext(){
		try{
		   EditText etText = (EditText)findViewById(R.id.songedit);
		   android.text.ClipboardManager ClipMan =
				   (android.text.ClipboardManager)getBaseContext().getSystemService(getBaseContext().CLIPBOARD_SERVICE);

		   String tmpTxt;
		   int selStart=etText.getSelectionStart();
		   int selEnd=etText.getSelectionEnd();
		
		   String allText=etText.getText().toString();
		   tmpTxt="";
		   // The selStart>0 and selEnd<length guards skip empty ends; with an empty editor both
		   // are skipped and only the clipboard text remains.
		   if(selStart>0) tmpTxt+=allText.substring(0, selStart);
		   // An empty clipboard pastes nothing
		   if(ClipMan.hasText()) tmpTxt+=ClipMan.getText();
		   if(selEnd<allText.length()) tmpTxt+=allText.substring(selEnd, allText.length());
		   etText.setText(tmpTxt);
		   etText.setSelection(selStart, selStart);
		} catch (Exception e){}
	}


	// Holds one chord split at "/" into treble and bass, transposes both by semitones and spells
	// the result with flats or sharps on output. The two twelve-name tables list the same pitches
	// upward from A, with sharp and flat spellings at matching positions, so an index in one names
	// the same pitch in the other.
	private class Chord {
		private String trebleChord="";
		private String bassChord="";
		private ArrayList<String> chordNames=null;
		private ArrayList<String> altChordNames=null;
		/**
		 * When true, toString rewrites sharps as flats; when false, it rewrites flats as sharps.
		 */
		private boolean prefFlat=false;
		
		/**
		 * Single-argument form, which leaves prefFlat false and so prefers sharps.
		 */
		public Chord(String chordtext) {
			Chords(chordtext);
		}
		public Chord(String chordtext, boolean flat) {
			prefFlat=flat;
			Chords(chordtext);
		}
		
		
		/**
		 * Fills both name tables and splits the text; without "/" the whole trimmed text is the
		 * treble and the bass stays empty. Example: "C/G" gives treble "C" and bass "G".
		 */
		private void Chords(String Chordtext) {
        	
        	chordNames=new ArrayList<String>();
			chordNames.add("A");
			chordNames.add("A#");
			chordNames.add("B");
			chordNames.add("C");
			chordNames.add("C#");
			chordNames.add("D");
			chordNames.add("D#");
			chordNames.add("E");
			chordNames.add("F");
			chordNames.add("F#");
			chordNames.add("G");
			chordNames.add("G#");
        	
        	altChordNames=new ArrayList<String>();
			altChordNames.add("A");
			altChordNames.add("Bb");
			altChordNames.add("B");
			altChordNames.add("C");
			altChordNames.add("Db");
			altChordNames.add("D");
			altChordNames.add("Eb");
			altChordNames.add("E");
			altChordNames.add("F");
			altChordNames.add("Gb");
			altChordNames.add("G");
			altChordNames.add("Ab");

			
        	if (Chordtext.contains("/")){
        		try {
        		String[] str = (Chordtext.trim()).split("/");
        		trebleChord=str[0].trim();
        		if(str.length>0){
        			bassChord=str[1].trim();
        		}
        		} catch (Exception e) {
        		}
        	} else {
        		trebleChord=Chordtext.trim();
        	}
        }
		
		/**
		 * Offsets outside -11..11 are ignored, and an empty bass stays empty.
		 */
		public void changepitch(int pitchchange){
			if(pitchchange<12 && pitchchange >-12){
				trebleChord=changepitchchord(trebleChord,pitchchange);
				bassChord=changepitchchord(bassChord,pitchchange);
			}
		}
		
		/**
		 * Tries the first two characters as a note name, then the first one, shifts the first hit
		 * by pitchchange with wrap-around and keeps the rest of the text. Examples: "C#m" +2 finds
		 * "C#" at 4, and 6 gives "D#m"; "Bb7" +1 finds "Bb" only in the flat table, and 1 to 2
		 * gives "B7"; "Am" -1 fails on "Am", then "A" at 0 wraps to 11, giving "G#m".
		 */
		private String changepitchchord(String intext, int pitchchange){
			if(intext.contentEquals("")) return "";
			
			String max2chords="";
			String remainder2bits="";
			String modchordtext="";
			String tmp="";
			
			boolean modified;
			
			outerloop:
			for (int f=2;f>0;f--){
				modchordtext="";
				remainder2bits="";
				modified=false;

				try{
					
					if(intext.length()>=f){
						max2chords=intext.substring(0,f);
							
						try{
							if(intext.length()>f){
								remainder2bits=intext.substring(f);
							} else {
								remainder2bits="";
							}
							
							if(chordNames.contains(max2chords)){
								// lastIndexOf finds the single entry, since each name appears once
								// in a table.
								int i=chordNames.lastIndexOf(max2chords)+pitchchange;
								// One adjustment suffices: the index is 0..11 and the offset
								// -11..11, so the sum lies in -11..22.
								if(i>=12) i=i-12;
								if(i<0)   i=i+12;
								
								modified=true;
								tmp=chordNames.get(i);
								modchordtext=tmp;
							} else {
								modchordtext=max2chords;
							}
							
							// Flat names are tried only after the sharp table misses, and the
							// shifted name comes from the flat table, so it stays flat until
							// forceFlatSharp.
							if(modified==false && altChordNames.contains(modchordtext)){
								int i=altChordNames.lastIndexOf(modchordtext)+pitchchange;
								if(i>=12) i=i-12;
								if(i<0)   i=i+12;
								
								modified=true;
								tmp=altChordNames.get(i);
								modchordtext=tmp;
							}


						} catch (Exception e){
							e.printStackTrace();
						}
						
						modchordtext=modchordtext+remainder2bits;

						if (modified) break outerloop;
					}
					
				} catch (Exception e){};
					
			}
				
			// If neither length matched, this is the one-character pass's text, which equals the
			// input unchanged.
			return modchordtext.toString();
		}

		/**
		 * Looks only at the second character: a '#' becomes its flat name when flats are
		 * preferred, a 'b' becomes its sharp name otherwise, and the suffix is kept. Example: with
		 * flats preferred "D#m" becomes "Ebm"; without, "Bb7" becomes "A#7".
		 */
		private String forceFlatSharp(String trebleChord2) {
			String retText=trebleChord2;
			String modifier="";
			int i=0;
			boolean flat=false;
			boolean sharp=false;
			flat=trebleChord2.startsWith("b",1);
			sharp=trebleChord2.startsWith("#",1);
			if (sharp==false && flat==false) return retText;
			if (prefFlat==true && sharp==false) return retText;
			if (prefFlat==false && sharp==true) return retText;
			
			int len=2;
			retText=trebleChord2.substring(0,len);
			if(trebleChord2.length()>=3){
				modifier=trebleChord2.substring(2);
			}
			
			if (prefFlat==true){
				i=chordNames.indexOf(retText);
				retText=altChordNames.get(i);
				retText=retText+modifier;
			} else {
				i=altChordNames.indexOf(retText);
				retText=chordNames.get(i);
				retText=retText+modifier;
			}
			
			return retText;
		}
	    
		/**
		 * Applies the flat or sharp spelling to both parts and joins them with "/" when there is a
		 * bass. It rewrites the stored fields, so the spelling persists after the first call.
		 */
		@Override
        public String toString() {
				if (bassChord.contentEquals("")==false){
					bassChord=forceFlatSharp(bassChord);
				}
				trebleChord=forceFlatSharp(trebleChord);

        		if(bassChord.contentEquals("")){
        			return trebleChord;
        		} else {
        			return trebleChord+"/"+bassChord;
        		}
		}
	}

}
