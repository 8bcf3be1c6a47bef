/*
 * Shows web search results as a list of title and description rows and returns the chosen URL to
 * whoever launched it. onCreate reads three parallel string lists from the launching intent, gives
 * the titles and descriptions to the adapter, and scrolls to a starting row if one was passed.
 * Tapping a row returns RESULT_OK with the URL at that index and the index itself, while Back
 * returns RESULT_CANCELED with no data.
 */
package com.valtavo.lyricpad;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valtavo.lyricpad2.R;

import java.util.ArrayList;

public class LyricWebSearchSelect extends ListActivity {
	private ArrayList<String> PlaylistTitleArray;
	private ArrayList<String> PlaylistDescArray;
	private ArrayList<String> PlaylistURLArray;	
	
	@Override
	public void onCreate (Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState); 
		
        // Each list extra is read only when present, so a missing one stays null; any exception
        // while reading is ignored.
        try {
        	if (getIntent().hasExtra("TitleArray"))
        	{
        		PlaylistTitleArray = getIntent().getStringArrayListExtra("TitleArray");
        	}
        	if (getIntent().hasExtra("DescArray"))
        	{
        		PlaylistDescArray = getIntent().getStringArrayListExtra("DescArray");
        	}
        	if (getIntent().hasExtra("URLArray"))
        	{
        		PlaylistURLArray = getIntent().getStringArrayListExtra("URLArray");
        	}
		} catch (Exception e) {			
		}
		
		// The title list sets the row count, so the description list must hold at least as many
		// entries, since getView reads it by the same position.
		setListAdapter(new MySongListArrayAdapter(this,PlaylistTitleArray,PlaylistDescArray));	
		
        try {
        	if (getIntent().hasExtra("setlist_position"))
        	{
        		int selectpos = getIntent().getIntExtra("setlist_position", 0);
        		// An offset of 0 places the requested row flush with the top of the list.
        		getListView().setSelectionFromTop(selectpos, 0);
        	}
		} catch (Exception e) {			
		}
	}
	
	@Override
	  protected void onListItemClick(ListView l, View v, int position, long id) {    
        
        String webURL = "";
        
              
        // If the URL list is missing or too short for this position, webURL stays empty and the
        // empty string is still returned with RESULT_OK.
        try{
        	webURL = PlaylistURLArray.get(position);
        }
        catch(Exception ex)
        {
        }
        
        Intent intent = new Intent();
        
        intent.putExtra("weburl", webURL);
        intent.putExtra("listposition", position);
        
        setResult (RESULT_OK, intent); 
        finish();
    }
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
        // Back is consumed here, so the caller gets RESULT_CANCELED instead of the default Back
        // handling.
        case KeyEvent.KEYCODE_BACK:
        	closeSetListDisplay();        	
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
	
    private void closeSetListDisplay()
    {
    	setResult (RESULT_CANCELED, null);
    	finish();
    }
    
	// Adapter showing a title and description for each search result
	private class MySongListArrayAdapter extends ArrayAdapter<String> {
		  private final Activity context;
		  private final ArrayList<String> artist;
		  private final ArrayList<String> title;
		  private int mFontSize = 22;
		  

		  /**
		   * The list passed as artist is the description list from onCreate.
		   */
		  public MySongListArrayAdapter(Activity context, ArrayList<String> title, ArrayList<String> artist) {
		    super(context, R.layout.setlist_list_item, title);
		    this.context = context;
		    this.artist = artist;
		    this.title = title;
		    
		  }
		  
		  public MySongListArrayAdapter(Activity context, ArrayList<String> title, ArrayList<String> artist, int fs) {
			    super(context, R.layout.setlist_list_item, title);
			    this.context = context;
			    this.title = title;
			    this.mFontSize = fs;
			    this.artist = artist;
			  }		  

		  @Override
		  public View getView(int position, View view, ViewGroup parent) {
		    LayoutInflater inflater = context.getLayoutInflater();
		    // Rows use lyricsearch_list_item rather than the layout given to super, and a new row
		    // is inflated on every call.
		    View rowView= inflater.inflate(R.layout.lyricsearch_list_item, null, true);
		    
		    TextView txtTitle = (TextView) rowView.findViewById(R.id.title);
		    TextView txtArtist = (TextView) rowView.findViewById(R.id.artist);
		    
		    String tempTitle = title.get(position);
		    String tempArtist = artist.get(position);
		    
		    txtTitle.setText(tempTitle);
		    // Both texts use mFontSize in scaled pixels, which is 22 unless the four-argument
		    // constructor sets it.
		    txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, mFontSize);
		    txtArtist.setText(tempArtist);
		    txtArtist.setTextSize(TypedValue.COMPLEX_UNIT_SP, mFontSize);
		    
		    return rowView;
		  }
		} 	
	
}
