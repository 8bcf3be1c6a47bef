/*
 * Shows the songs of the current set list, taken from the shared LyricPadMain.mSetListData, and
 * hands the user's choice back through an activity result. onCreate reads display options from
 * intent extras, picks the theme and layout, and fills mSetListData with indexes into the shared
 * list, which the adapter turns into rows. A row click looks for the song's lyric file, updates
 * its played state and, when the file exists, finishes with RESULT_OPEN_SETLYRIC. The open button
 * finishes with RESULT_OPEN_LYRIC, and the close button and Back finish with RESULT_QUIT. Played
 * state is written into the shared list, so it outlives this activity.
 */
package com.valtavo.lyricpad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valtavo.lyricpad2.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Lyric Pad setlist activity.
 *
 */

public class LyricPadSetList extends ListActivity {
	/**
	 * Result codes passed to setResult; each path that leaves the activity sets one of them before
	 * finish.
	 */
	public static final int RESULT_QUIT = 10;
	public static final int RESULT_OPEN_LYRIC = 20;
	public static final int RESULT_OPEN_SETLYRIC = 30;
	/**
	 * Indexes into LyricPadMain.mSetListData rather than the items themselves; list row n shows
	 * the shared item at mSetListData.get(n).
	 */
	protected ArrayList<Integer> mSetListData;
	
	// paths
	private File mCurrentSetList;
	// preferences
	@SuppressLint("SdCardPath")
	private String prefLP2LyricPath = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/LyricPad/Lyrics/";	
	private Integer prefLP2LyricPageButtonsSize = 50;
	protected int mFontSize = 22;
	protected boolean prefLP2KeepAlive = true;
	protected boolean prefLP2SetListSongTitle = true;
	/**
	 * Static, so a value from an earlier launch stays in force when a later intent carries no
	 * prefLP2Theme extra; the adapter reads it through the class name.
	 */
	private static Integer prefLP2Theme = 0;
	/**
	 * With 1, a click on a played song clears its mark instead of opening it, and played rows are
	 * coloured. With 2, opening always marks a song played, and played songs are left out when the
	 * list is built. With 0, a click on a song whose file is missing does nothing.
	 */
	protected int prefLP2SetListAction = 0;
	/**
	 * 1 selects the setlistx2 layout; any other value selects the plain setlist layout.
	 */
	protected int prefLP2SetListType = 0;
	
	/** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // preferences
	    try {
		    if (getIntent().hasExtra("fontSetList")) {
		    	mFontSize = getIntent().getIntExtra("fontSetList",22);
		    }
		    if (getIntent().hasExtra("currentsetList")) {
		    	String filename = getIntent().getStringExtra("currentsetList");
		    	mCurrentSetList = new File(filename);
		    }
		    if (getIntent().hasExtra("LyricPath")) {
		    	prefLP2LyricPath = getIntent().getStringExtra("LyricPath");
		    }			    
		    if (getIntent().hasExtra("prefLP2KeepAlive")) {
		    	prefLP2KeepAlive = getIntent().getBooleanExtra("prefLP2KeepAlive",true);
		    }			    
		    if (getIntent().hasExtra("prefLP2LyricPageButtonsSize")) {
		    	prefLP2LyricPageButtonsSize = getIntent().getIntExtra("prefLP2LyricPageButtonsSize",50);
		    }			    
		    if (getIntent().hasExtra("prefLP2SetListSongTitle")) {
		    	prefLP2SetListSongTitle = getIntent().getBooleanExtra("prefLP2SetListSongTitle",true);
		    }
		    if (getIntent().hasExtra("prefLP2SetListAction")) {
		    	prefLP2SetListAction = getIntent().getIntExtra("prefLP2SetListAction",0);
		    }
		    if (getIntent().hasExtra("prefLP2SetListType")) {
		    	prefLP2SetListType = getIntent().getIntExtra("prefLP2SetListType",0);
		    }
	    } catch (Exception e) {}
	    if (getIntent().hasExtra("prefLP2Theme")) {
	    	prefLP2Theme = getIntent().getIntExtra("prefLP2Theme",0);
	    }
		// The theme is set before setContentView so the inflated views pick it up.
		if (prefLP2Theme == 1) {
			setTheme(R.style.Theme_LyricPad_BlackTextOnWhite);
		} else {
			setTheme(R.style.Theme_LyricPad_WhiteTextOnBlack);
		}
		if (prefLP2SetListType != 1) {
		    setContentView(R.layout.setlist);
		} else {
		    setContentView(R.layout.setlistx2);
		}
		if (prefLP2KeepAlive) {
		    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		// get the data
		mSetListData = new ArrayList<Integer>();
		// Leaves the list empty when no readable set list file was passed in, even if the shared
		// list holds items.
		getSetListData();
	    ArrayList<String> setlistnames = new ArrayList<String>();
	    for (int i = 0; i < mSetListData.size(); i++) {
	    	int setListIndex = mSetListData.get(i);
	    	// These names only set the adapter's count; getView builds each row's text itself from
	    	// the shared list.
	    	setlistnames.add(LyricPadMain.mSetListData.get(setListIndex).getFileName());
	    }        
	    setListAdapter(new MyEditorArrayAdapter(this, setlistnames, mFontSize));
	    try {
		    if (getIntent().hasExtra("setlist_position")) {
		    	int setlistpos = getIntent().getIntExtra("setlist_position",0);
		    	// Scrolls so the given row sits at the top; this is the same kind of value
		    	// getSetListPosition puts in the result.
		    	getListView().setSelectionFromTop(setlistpos, 0);
		    }
	    } catch (Exception e) {}
	    try {
			ImageButton btn = (ImageButton) findViewById(R.id.open_song_button);
		    btn.setMinimumWidth(prefLP2LyricPageButtonsSize);
		    btn.setMinimumHeight(prefLP2LyricPageButtonsSize);    
			btn = (ImageButton) findViewById(R.id.close_button);
		    btn.setMinimumWidth(prefLP2LyricPageButtonsSize);
		    btn.setMinimumHeight(prefLP2LyricPageButtonsSize);    	    
		} catch (Exception e) {}
	}
    
	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
    	// position is the visible row, so it is mapped through mSetListData to the item in the
    	// shared list.
    	int setListIndex = mSetListData.get(position);
    	String fname = LyricPadMain.mSetListData.get(setListIndex).getFileName();
    	File lyricfile = null;
    	try {
	    	// Lower-case .txt is tried before .TXT, matching the lookup in getView.
	    	String lyricfn1 = prefLP2LyricPath + "/" + fname+".txt";
	    	String lyricfn2 = prefLP2LyricPath + "/" + fname+".TXT";
	    	File tmpfile1 = new File(lyricfn1);
	    	File tmpfile2 = new File(lyricfn2);
	    	if (tmpfile1.isFile()) {
	    		lyricfile = tmpfile1;
	    	} else if (tmpfile2.isFile()) {
	    		lyricfile = tmpfile2;
	    	}
	    } catch (Exception e) {}
	   	// With no lyric file there is nothing to open, so the click only toggles the played mark
	   	// (unless the action is 0) and recolours this row in place.
	   	if (lyricfile == null || !lyricfile.isFile()) {
	   		// if the action isn't "do nothing" then toggle the played state of the item
	   		if(prefLP2SetListAction != 0) {
	   			LyricPadMain.mSetListData.get(setListIndex).setViewed(!LyricPadMain.mSetListData.get(setListIndex).isViewed());
				Resources resources = getResources();
				int color = resources.getColor(android.R.color.white); 
	    		if (prefLP2Theme == 1) {
	    			// black theme
	    			color = resources.getColor(android.R.color.black);
	    			if (LyricPadMain.mSetListData.get(setListIndex).isViewed()) {
	    				color = resources.getColor(R.color.setlist_played_dark);
	    			}
	    		} else if (LyricPadMain.mSetListData.get(setListIndex).isViewed()) {
	    			color = resources.getColor(R.color.setlist_played);
	    		}
				// now change the color
	    		TextView mTextView = (TextView) view.findViewById(R.id.label);
	    		mTextView.setTextColor(color);
	   		}
	    	return;
	    }
	    // With action 1, clicking a played song clears its mark and colour and stays in the list;
	    // the next click opens it.
	    if (prefLP2SetListAction == 1 && LyricPadMain.mSetListData.get(setListIndex).isViewed()) {
	    	LyricPadMain.mSetListData.get(setListIndex).setViewed(false);
		    // change the color of the text
			Resources resources = getResources();
			int color = resources.getColor(android.R.color.white); 
    		if (prefLP2Theme == 1) {
    			// black theme
    			color = resources.getColor(android.R.color.black);
    		}
    		// remove the view trigger along with the highlighting so people
    		// can reopen the file and get back
    		TextView mTextView = (TextView) view.findViewById(R.id.label);
    		mTextView.setTextColor(color);
	    	return;
	    }
	    // Action 2 always marks the song played. Other actions flip the mark, so under action 0 a
	    // played song turns unplayed as it opens.
	    if (prefLP2SetListAction == 2) {
	    	LyricPadMain.mSetListData.get(setListIndex).setViewed(true);	    	
	    } else {
	    	LyricPadMain.mSetListData.get(setListIndex).setViewed(!LyricPadMain.mSetListData.get(setListIndex).isViewed());
	    }
	    if (lyricfile != null && lyricfile.isFile()) {
		    Intent intent = new Intent();
		    // The result carries the scroll position, the file path and the shared-list index of
		    // the chosen song.
		    intent.putExtra("setlist_position",  getSetListPosition());
		    intent.putExtra("lyric_file",  lyricfile.getAbsolutePath());
		    intent.putExtra("current_set_position", setListIndex);
		    setResult (RESULT_OPEN_SETLYRIC, intent);
		    finish();
	    }
	}
	
	private void getSetListData() {
		// Both guards return before the clear, so the list keeps whatever it held; in onCreate the
		// list is new, so it stays empty.
		if (mCurrentSetList == null) return;
	    if (!mCurrentSetList.isFile() || !mCurrentSetList.canRead()) return;
	    try {
	    	// clear the data and re-add it back in
	    	mSetListData.clear();
	    	for (int i = 0; i < LyricPadMain.mSetListData.size(); i++) {
	    		// Example: shared items 0..3 with item 1 played and action 2 give [0, 2, 3]; any
	    		// other action gives [0, 1, 2, 3].
	    		if (prefLP2SetListAction == 2) {
	    			if (LyricPadMain.mSetListData.get(i).isViewed() == false) {
	    				mSetListData.add(i);	    				
	    			}
	    		} else {
	    			mSetListData.add(i);
	    		}
	    	}
	    } catch (Exception e) {}
	}
	public	void openSongButton (View view) {
		openLyricFile();
	}	
	public	void closeButton (View view) {
		closeSetListDisplay();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    switch (keyCode) {
	    case KeyEvent.KEYCODE_BACK:        	
	    	closeSetListDisplay();
	        return true;
	    default:
	        return super.onKeyDown(keyCode, event);
	    }
	}
	
	private void closeSetListDisplay() {
        // No data intent is sent; the caller gets only RESULT_QUIT.
        setResult (RESULT_QUIT, null);
		finish();  	    		
	}
	
	private void openLyricFile() {
	    Intent intent = new Intent();
	    // Only the scroll position is returned; no file is chosen here.
	    intent.putExtra("setlist_position",  getSetListPosition());
	    setResult (RESULT_OPEN_LYRIC,intent);
		finish();		
	}
	
	private class MyEditorArrayAdapter extends ArrayAdapter<String> {
	    private final Activity context;
	    private int mFontSize = 22;
	    public MyEditorArrayAdapter(Activity editorList, ArrayList<String> setlistNames, int fontSize) {
	        super(editorList, R.layout.setlist_list_item, setlistNames);
	        context = editorList;
	        this.mFontSize = fontSize;
	    }
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	      LayoutInflater inflater = context.getLayoutInflater();
	      View rowView= inflater.inflate(R.layout.setlist_list_item, null, true);
	      TextView txtTitle = (TextView) rowView.findViewById(R.id.label);
	      TextView txtCustom = (TextView) rowView.findViewById(R.id.custom);
	      ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);

	      int setListItemIndex = mSetListData.get(position);
	    	String setListItemFileName = "";
	    	// The row number is the shared-list index plus one, so it can skip after filtering.
	    	// For example, with items 0 and 1 played under action 2, the first row reads "3 -
	    	// name". A blank file name leaves the row title empty.
	    	int setListItemNumber = setListItemIndex;
	    	
	      if (LyricPadMain.mSetListData.get(setListItemIndex).getFileName().trim().length() > 0) {
	    	  	setListItemFileName = LyricPadMain.mSetListData.get(setListItemIndex).getFileName();
	    		setListItemNumber = setListItemIndex + 1;
	    		setListItemFileName = setListItemNumber + " - " + setListItemFileName;
	      }
	      
	      txtTitle.setText(setListItemFileName);
	      txtCustom.setText("");
	      txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, mFontSize);
	      txtCustom.setTextSize(TypedValue.COMPLEX_UNIT_SP, mFontSize);
	      Resources resources = getResources();
	      int color = resources.getColor(android.R.color.white); 
	      if (LyricPadSetList.prefLP2Theme == 1) {
	    	  // black theme
	    	  color = resources.getColor(android.R.color.black);
	      }
	      txtTitle.setTextColor(color);
	      txtCustom.setTextColor(color);
	      // Only action 1 shows played songs in the played colour; under action 2 they are not
	      // listed at all.
	      if (prefLP2SetListAction == 1 && LyricPadMain.mSetListData.get(setListItemIndex).isViewed()) {
	    	  int colorViewed = resources.getColor(R.color.setlist_played);
	    	  txtTitle.setTextColor(LyricPadSetList.prefLP2Theme==1 ? resources.getColor(R.color.setlist_played_dark) : colorViewed);
	      }

	      try {
			  	File lyricfile,tmpfile1, tmpfile2;
				// check for lower case .txt first, then upper case .TXT
				String lyricfn1 = prefLP2LyricPath + "/" + LyricPadMain.mSetListData.get(setListItemIndex).getFileName()+".txt";
				String lyricfn2 = prefLP2LyricPath + "/" + LyricPadMain.mSetListData.get(setListItemIndex).getFileName()+".TXT";
				lyricfile = null;
				tmpfile1 = new File(lyricfn1);
				tmpfile2 = new File(lyricfn2);
				if (tmpfile1.isFile()) {
					lyricfile = tmpfile1;
			    } else if (tmpfile2.isFile()) {
			    	lyricfile = tmpfile2;
			    }
			    // When neither file exists, lyricfile is null and the catch below ends the lookup,
			    // so the row gets no file icon and no custom text.
			    if (lyricfile.isFile()) {
			    	imageView.setImageResource(R.drawable.file);	
			    	// With the song-title option, the stored title replaces the file name but
			    	// keeps the same number; a blank title falls back to the file name.
			    	if (prefLP2SetListSongTitle) {
			    		// get the title
			    		String title = LyricPadMain.LyricFileInfoData.getTitle(lyricfile);
			    		if (title.contentEquals("")) {
			    			// no title so just use the filename
			    			title = LyricPadMain.mSetListData.get(setListItemIndex).getFileName();
			    		}
			    		txtTitle.setText(setListItemNumber + " - " + title);
			    	}
			    	txtCustom.setText(LyricPadMain.LyricFileInfoData.getCustom(lyricfile));
			    }
		  } catch (Exception e) {}
	      
	      return rowView;
	    }
	}
	
	private int getSetListPosition() {
		// Returns the first visible row, which goes out in the setlist_position extra that
		// onCreate uses to restore the scroll.
		return getListView().getFirstVisiblePosition();
	}	
}
