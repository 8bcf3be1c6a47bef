/*
 * Edits a set list stored as a text file with one entry per line, usually a song name matching a
 * lyric file. onCreate reads the font size, file path, lyric folder and title option from the
 * intent, loads the lines into mSetListData and shows them through MyEditorArrayAdapter. Moves,
 * inserts and deletes change mSetListData in place around selectedPosition and then call
 * onDataChange, which marks the list unsaved, updates the buttons and redraws. Songs are picked in
 * one of several song list activities and added in onActivityResult. saveButton writes the lines
 * back, and closing with unsaved changes asks the user first.
 */
package com.valtavo.lyricpad;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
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

public class EditorSetList extends ListActivity {

	private static final int PICK_SONG_TO_ADD_REQUEST_CODE = 30;

	// Results
	public static final int RESULT_QUIT = 10; 
	public static final int RESULT_OPEN_LYRIC = 20; 
	public static final int RESULT_OPEN_SETLYRIC = 30; 

	private MyEditorArrayAdapter myAdapter; 
	/**
	 * Default lyric folder, replaced by the "LyricPath" extra; the adapter looks for "<entry>.txt"
	 * or "<entry>.TXT" inside it.
	 */
	private String prefLP2LyricPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/LyricPad/Lyrics/";
	private File mCurrentSetList;
	/**
	 * Set to false by onDataChange after any edit and back to true after a successful save;
	 * closeSetListDisplay checks it before leaving.
	 */
	private boolean dataSaved = true;
	/**
	 * Index of the highlighted row; inserts, moves and the cyan background all work from it.
	 */
	protected int selectedPosition = 0;

	private int mFontSize = 22;
	protected ArrayList<String> mSetListData;

	protected boolean prefLP2SetListSongTitle = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editor_setlist);

		// ---------------------------- 
		// Bring in values from parent
		// ---------------------------- 
		try {
			// Any exception while reading extras is swallowed and defaults stay; if
			// "currentsetList" is absent, mCurrentSetList stays null.
			if (getIntent().hasExtra("fontSetList")) {
				mFontSize = getIntent().getIntExtra("fontSetList", 22);
			}
			if (getIntent().hasExtra("currentsetList")){
				String setListFileName = getIntent().getStringExtra("currentsetList");
				mCurrentSetList = new File(setListFileName);
			}
			if (getIntent().hasExtra("LyricPath")) {
				prefLP2LyricPath = getIntent().getStringExtra ("LyricPath");
			} 
			if (getIntent().hasExtra("prefLP2SetListSongTitle")){
				prefLP2SetListSongTitle = getIntent().getBooleanExtra("prefLP2SetListSongTitle", true);
			}
		} catch(Exception e2) {} 

		// Set tab title to current set name
		String menuTitleName = mCurrentSetList.getName();
		// Drops the last four characters, so "Gig.txt" is titled "Gig".
		setTitle(menuTitleName.substring(0,menuTitleName.length()-4));
		
		// Fill the SetList datalist
		mSetListData = new ArrayList<String>();
		getSetListData();

		// Load data into the typical listview
		myAdapter = new MyEditorArrayAdapter(this, mSetListData,mFontSize);
		setListAdapter(myAdapter);
		
		// Setup the floating buttons
		ImageButton quitButton = (ImageButton) findViewById(R.id.save_button); 
		// Starts disabled because nothing has been edited yet.
		quitButton.setEnabled(false);
		ImageButton upButton = (ImageButton) findViewById(R.id.editor_button_move_up);
		ImageButton downButton = (ImageButton) findViewById(R.id.editor_button_move_down);
		// Up is enabled only when a row exists above the selection, and down only when one exists
		// below; with three rows and selection 0, up is off and down is on.
		if (selectedPosition>0 && mSetListData.size()>0)
			upButton.setEnabled(true);
		else
			upButton.setEnabled(false);
		if (selectedPosition<mSetListData.size()-1 && mSetListData.size()>0)
			downButton.setEnabled(true);
		else
			downButton.setEnabled(false);
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		LyricPadMain.checkLyricSearchUpdate(getBaseContext());
	}
	
	/**
	 * Replaces the list with the file's lines. A missing or unreadable file leaves the list
	 * unchanged, and a read error keeps the lines read so far.
	 */
	private void getSetListData() {
		if (mCurrentSetList==null) return;

		if (mCurrentSetList.isFile() && mCurrentSetList.canRead()) {
			BufferedReader br = null;
			try {
				mSetListData.clear();
				br = new BufferedReader(new FileReader(mCurrentSetList));
				String line;
				while ((line = br.readLine()) != null) {
					mSetListData.add(line);
				}
				br.close();
			} catch (Exception e2) {
				try { if (br != null) br.close(); } catch (Exception e3) {}
			} 
		}
	}
	
	private void refreshDisplay() {
		myAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Shared follow-up for every edit: enables save, recomputes the move buttons for the new
	 * selection and redraws.
	 */
	private void onDataChange() {
		dataSaved = false;
		
		// Setup the floating buttons
		ImageButton saveButton = (ImageButton) findViewById(R.id.save_button); 
		saveButton.setEnabled(true);
		ImageButton upButton = (ImageButton) findViewById(R.id.editor_button_move_up);
		ImageButton downButton = (ImageButton) findViewById(R.id.editor_button_move_down);
		if (selectedPosition>0 && mSetListData.size()>0)
			upButton.setEnabled(true);
		else
			upButton.setEnabled(false);
		if (selectedPosition<mSetListData.size()-1 && mSetListData.size()>0)
			downButton.setEnabled(true);
		else
			downButton.setEnabled(false);

		refreshDisplay();
	}
	
	/**
	 * When checked, inserts go at selectedPosition (above the selection); otherwise at
	 * selectedPosition+1 (below it).
	 */
	private boolean isInsertAboveMode() {
		ToggleButton button = (ToggleButton) findViewById(R.id.editor_button_insert_above);
		return button.isChecked();
	}
	
	public void moveUpButton(View view) {
		// Swaps the entry with the one above and moves the selection along, so selecting "C" in
		// [A,B,C] gives [A,C,B] with selection 1.
		if (selectedPosition<=0) return;
		
		String topEntry = mSetListData.get(selectedPosition-1);
		String bottomEntry = mSetListData.get(selectedPosition);
		mSetListData.set(selectedPosition-1,bottomEntry);
		mSetListData.set(selectedPosition,topEntry);
		selectedPosition--;
		
		onDataChange();
	}

	public void moveDownButton(View view) {
		// Nothing happens on the last row; on an empty list, size-1 is -1, so the guard also
		// returns.
		if (selectedPosition>=mSetListData.size()-1) return;
		
		String topEntry = mSetListData.get(selectedPosition+1);
		String bottomEntry = mSetListData.get(selectedPosition);
		mSetListData.set(selectedPosition+1,bottomEntry);
		mSetListData.set(selectedPosition,topEntry);
		selectedPosition++;
		
		onDataChange();
	}
	
	public void insertSongButton(View view) {
		// A song can only be picked when the song index is not empty; otherwise a toast shows the
		// lyric folder being searched.
		if (LyricPadMain.LyricFileInfoData.size()>0) {
			openSongSelectMenu(LyricPadMain.prefLP2SongListType);
		} else {
			Toast.makeText(getBaseContext(), getString(R.string.app_edit_insert_dialog) + " ("+prefLP2LyricPath+")", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * menuType chooses which song list activity opens; each gets currentSongID -1 and answers
	 * under PICK_SONG_TO_ADD_REQUEST_CODE. Values other than 0 to 5 open nothing.
	 */
	private void openSongSelectMenu(int menuType) {
		switch (menuType) {
		case 0:
			Intent i = new Intent(getBaseContext(), SongListView.class);
			i.putExtra("currentSongID", -1);
			startActivityForResult(i, PICK_SONG_TO_ADD_REQUEST_CODE);
			break;
		case 1:
			i = new Intent(getBaseContext(), SongListViewAC.class);
			i.putExtra("currentSongID", -1);
			startActivityForResult(i, PICK_SONG_TO_ADD_REQUEST_CODE);
			break;
		case 2:
			i = new Intent(getBaseContext(), SongListViewAB.class);
			i.putExtra("currentSongID", -1);
			startActivityForResult(i, PICK_SONG_TO_ADD_REQUEST_CODE);
			break;
		case 3:
			i = new Intent(getBaseContext(), SongListViewGenre.class);
			i.putExtra("currentSongID", -1);
			startActivityForResult(i, PICK_SONG_TO_ADD_REQUEST_CODE);
			break;
		case 4:
			i = new Intent(getBaseContext(), SongListViewArtist.class);
			i.putExtra("currentSongID", -1);
			startActivityForResult(i, PICK_SONG_TO_ADD_REQUEST_CODE);
			break;
		case 5:
			i = new Intent(getBaseContext(), SongListViewA.class);
			i.putExtra("currentSongID", -1);
			startActivityForResult(i, PICK_SONG_TO_ADD_REQUEST_CODE);
			break;
		}		
	}
	
	public void insertTextButton(View view) {
		int position = selectedPosition;
		if (!isInsertAboveMode()) position++;
		if (position<0) position=0;
		// Clamping keeps the index valid for add(); on an empty list with selection 0, inserting
		// below gives 1, which is clamped to 0.
		if (position>mSetListData.size()) position=mSetListData.size();
		
		// Setup dialog input
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Add Text to Set List");
		alert.setMessage("Please enter the text to add.");
        // Set an EditText view to get user input 
		final EditText input = new EditText(this);
		alert.setView(input);
		// Locals used inside the anonymous listener must be final, hence this copy.
		final int finalPosition = position;
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			  try {
				  String newText = input.getText().toString();
				  // Errors while adding are ignored, and onDataChange still runs afterwards.
				  mSetListData.add(finalPosition, newText);
			  } catch (Exception e) {}
		      selectedPosition = finalPosition;
		      onDataChange();
		  }
		});
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
		    // Canceled.
		  }
		});
		alert.show();
	}
	
	public void saveButton(View view) {
		FileOutputStream fOut = null;
		try {
			StringBuilder allSongNames = new StringBuilder();
			// Every entry is followed by CRLF, so getSetListData reads the same lines back with
			// readLine.
			for(int i=0; i<mSetListData.size(); i++) {
				allSongNames.append(mSetListData.get(i)+"\r\n");
			}
		  // Opening the stream replaces the existing file contents.
		  fOut = new FileOutputStream(mCurrentSetList);
		  OutputStreamWriter osw = new OutputStreamWriter(fOut);
		  osw.write(allSongNames.toString());	
		  osw.flush();
		  osw.close();
		  LyricPadMain.MainLog.addLogEntry("EditorSetList: saveButton: Saved file "+mCurrentSetList.getAbsolutePath()+" ok",LyricPadLog.LOG_ENTRY_INFO);
		  dataSaved = true;
			ImageButton saveButton = (ImageButton) findViewById(R.id.save_button); 
			saveButton.setEnabled(false);
		} catch (Exception e) {
			// On failure dataSaved stays false and the save button stays enabled.
			try { if (fOut != null) fOut.close(); } catch (Exception e2) {}
			LyricPadMain.MainLog.addLogEntry("EditorSetList: saveButton: Error attempting to save "+mCurrentSetList.getAbsolutePath(),LyricPadLog.LOG_ENTRY_WARNING);
		}
	}
	
	public void closeButton(View view) {
		closeSetListDisplay();
	}
	
	private void onDeleteRow(int position) {
		mSetListData.remove(position);
		// Keeps the selection inside the list: deleting the last of three rows while it is
		// selected moves the selection from 2 to 1. Removing the only row leaves -1, which
		// disables both move buttons.
		selectedPosition = Math.min(selectedPosition, mSetListData.size()-1);
		onDataChange();
	}
	
	/**
	 * Reached from the click listener the adapter attaches to each row view, and does the same
	 * selection update as onListItemClick.
	 */
	private void onHighlightRow(int position) {
		this.selectedPosition = position;
		ImageButton upButton = (ImageButton) findViewById(R.id.editor_button_move_up);
		ImageButton downButton = (ImageButton) findViewById(R.id.editor_button_move_down);
		if (selectedPosition>0 && mSetListData.size()>0)
			upButton.setEnabled(true);
		else
			upButton.setEnabled(false);
		if (selectedPosition<mSetListData.size()-1 && mSetListData.size()>0)
			downButton.setEnabled(true);
		else
			downButton.setEnabled(false);
		refreshDisplay();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		this.selectedPosition = position;
		refreshDisplay();

		ImageButton upButton = (ImageButton) findViewById(R.id.editor_button_move_up);
		ImageButton downButton = (ImageButton) findViewById(R.id.editor_button_move_down);
		if (this.selectedPosition>0 && mSetListData.size()>0)
			upButton.setEnabled(true);
		else
			upButton.setEnabled(false);
		if (this.selectedPosition<mSetListData.size()-1 && mSetListData.size()>0)
			downButton.setEnabled(true);
		else
			downButton.setEnabled(false);

		super.onListItemClick(l, v, position, id);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCodeInt, Intent data) {
		switch (requestCode) {
		case PICK_SONG_TO_ADD_REQUEST_CODE:
			if (resultCodeInt==RESULT_OK) {
				// The picker returns a lyric ID. The file name minus its last four characters
				// becomes the entry, so "Song.txt" adds "Song", the name the adapter later looks
				// up.
				int lyricID = data.getIntExtra("LyricFileID",0);
				// Add the title of this lyric to setlist
				File mLyricFile = LyricPadMain.getLyricFile(lyricID);
				String lineText = mLyricFile.getName();			
				lineText = lineText.substring(0,lineText.length()-4);
				int position = selectedPosition;
				if (!isInsertAboveMode()) position++;
				if (position<0) position=0;
				if (position>mSetListData.size()) position=mSetListData.size();
				
				mSetListData.add(position, lineText);
			    selectedPosition = position;
				onDataChange();
			} else {
				// The song list asked to switch to another menu type
				if (resultCodeInt==-100) {
					openSongSelectMenu(data.getIntExtra("SongMenuType",0));
				}
			}
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back goes through closeSetListDisplay so unsaved edits prompt before exit.
		case KeyEvent.KEYCODE_BACK: 
			closeSetListDisplay();
			return true;
		default:
			break;
		}			
		return super.onKeyDown(keyCode, event);
	}

	// -----------------------
	// Adapter for SetListPicker ListView
	// -----------------------
	private class MyEditorArrayAdapter extends ArrayAdapter<String> {
		private final Activity context;
		private final ArrayList<String> names;
		private int mFontSize = 22;

		public MyEditorArrayAdapter(Activity context, ArrayList<String> names) {
			super(context, R.layout.editor_setlist_picker, names);
			this.context = context;
			this.names = names;
		}
		public MyEditorArrayAdapter(Activity context, ArrayList<String> names, int fontSize) {
			super(context, R.layout.setlist_list_item, names);
			this.context = context;
			this.names = names;
			mFontSize = fontSize;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = context.getLayoutInflater();
			// A fresh row is inflated on every call rather than reusing convertView, so the tags
			// and listeners below always match this position.
			View rowView= inflater.inflate(R.layout.editor_setlist_picker, null, true);
			TextView txtTitle = (TextView) rowView.findViewById(R.id.label);
			ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
			String itemname = names.get(position);
			txtTitle.setText(itemname);
		    txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, mFontSize);
		    
		    // Set row tags and callbacks
		    rowView.setTag(position);
		    rowView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						onHighlightRow((int)view.getTag());
					}			    	
		    });
			ImageButton delButton = (ImageButton) rowView.findViewById(R.id.edit_setlist_close_button);
			delButton.setTag(position);
			delButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						onDeleteRow((int)view.getTag());
					}
			});
		    rowView.setBackgroundColor(Color.TRANSPARENT);
		    if (position==selectedPosition) {
			    rowView.setBackgroundColor(Color.CYAN);
		    }
		    
		    // Get lyric file
			try {
				String songName = itemname;
				// The entry is tried as a lyric file name under the lyric folder, ".txt" first,
				// then ".TXT". When either exists, the file icon shows and, if
				// prefLP2SetListSongTitle is set, the title from the song index replaces the raw
				// text. Entries with no matching file keep their text and get a hidden icon.
				File file1 = new File(prefLP2LyricPath +"/"+songName+".txt");
				File file2 = new File(prefLP2LyricPath +"/"+songName+".TXT");
				File file = file1;
				if (file1.isFile())
					file = file1;
				else if (file2.isFile())
					file = file2;
				
				if (file1.isFile() || file2.isFile()) {
					imageView.setImageResource(R.drawable.file);
					imageView.setVisibility(View.VISIBLE);
					if (prefLP2SetListSongTitle) {
						txtTitle.setText(LyricPadMain.LyricFileInfoData.getTitle(file));
					}
				} else {
					imageView.setImageResource(android.R.drawable.picture_frame);
					imageView.setVisibility(View.INVISIBLE);
				}
			} catch (Exception e) {}
			return rowView;
		};
	}

	private void closeSetListDisplay() {
		// With no unsaved edits it closes at once; otherwise a dialog that cannot be dismissed by
		// tapping outside it asks first, and "No" keeps the editor open.
		if (dataSaved) {
			setResult(RESULT_QUIT, null);
			finish();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.app_edit_onclose))
			    .setCancelable(false)
			    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int id) {
						setResult(RESULT_QUIT, null);
						finish();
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

	}

}
