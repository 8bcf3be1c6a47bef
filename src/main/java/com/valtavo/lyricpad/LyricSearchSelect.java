/*
 * Lists song search results by title and artist and returns the one the user picks to the calling
 * activity. The three intent lists run in parallel: row n shows entry n of TitleArray and
 * ArtistArray, and a tap returns entry n of CodeArray as lyrdbcode, along with the row position.
 * An optional setlist_position scrolls the list when it opens, and Back ends with RESULT_CANCELED.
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

public class LyricSearchSelect extends ListActivity 
{
    /**
     * Codes matched to rows by index; a list stays null when its extra is absent.
     */
    private ArrayList<String> CodeArray = null;
    private ArrayList<String> TitleArray = null;
    private ArrayList<String> ArtistArray = null;
	
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        try {
	       if (getIntent().hasExtra("CodeArray"))
	    	   CodeArray = getIntent().getStringArrayListExtra("CodeArray");
	       if (getIntent().hasExtra("TitleArray"))
	    	   TitleArray = getIntent().getStringArrayListExtra("TitleArray");   
	       if (getIntent().hasExtra("ArtistArray"))
	    	   ArtistArray = getIntent().getStringArrayListExtra("ArtistArray");   
        } catch (Exception ex) {	       }

        // The adapter is backed by the title list, so that list's size sets the row count.
        setListAdapter(new MySongListArrayAdapter(this,TitleArray,ArtistArray));
        
        try {
        	if (getIntent().hasExtra("setlist_position"))
        	{
        		int pos = getIntent().getIntExtra("setlist_position",0);
        		// Scrolls so that row pos sits at the top edge of the list.
        		getListView().setSelectionFromTop(pos, 0);
        	}
        } catch (Exception ex) {	       }
	    
    }
      
    protected void onListItemClick(ListView l, View vw, int pos, long id) {
      
   	     // Stays "0" when the code list is missing or has no entry at this row index.
   	     String code = "0";
   	     
         try {
        	 code = CodeArray.get(pos);   //There could be an out of range exception
         } catch (Exception ex) {	       }


         Intent i = new Intent();
         i.putExtra("lyrdbcode", code);
         i.putExtra("listposition", pos);
         // The calling activity gets the chosen code and the row position as extras in the result
         // intent.
         setResult(RESULT_OK, i);
         finish();
  }
          
    @Override
  	public boolean onKeyDown(int keyCode, KeyEvent event)  {
  	    if (keyCode == KeyEvent.KEYCODE_BACK) {
  	    	closeSetListDisplay();
  		      return true;
  	    }
  	    return super.onKeyDown(keyCode, event);
     }

    
    private void closeSetListDisplay(){
    	
    	//No need to save anything
    	setResult(RESULT_CANCELED, null);
    	finish();
    }
         
     /**
      * Draws each row from the parallel title and artist lists at mFontSize sp, which is 22 unless
      * the four-argument constructor sets it.
      */
     private class MySongListArrayAdapter extends ArrayAdapter<String> {
            private final Activity context;
            private final ArrayList<String> title;
            private final ArrayList<String> artist;
            private int mFontSize = 22;
 
            public MySongListArrayAdapter(Activity context, ArrayList<String> titleArray, ArrayList<String> artistArray) {
                    super(context,R.layout.setlist_list_item,titleArray);
                    this.context = context;
                    this.artist = artistArray;
                    this.title = titleArray;
            }
            public MySongListArrayAdapter(Activity context, ArrayList<String> titleArray, ArrayList<String> artistArray, int fontSize) {
                    super(context,R.layout.setlist_list_item,titleArray);
                    this.context = context;
                    this.title = titleArray;
                    mFontSize = fontSize;
                    this.artist = artistArray;
            }
 
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                    // Inflates lyricsearch_list_item for the row; the artist list needs an entry
                    // at every title position, or get throws.
                    LayoutInflater inflater = context.getLayoutInflater();
                    View rowView = inflater.inflate(R.layout.lyricsearch_list_item, null, true);
                    TextView titleTV = (TextView) rowView.findViewById(R.id.title);
                    TextView artistTV = (TextView) rowView.findViewById(R.id.artist);

                    String title = this.title.get(position);
                    String artist = this.artist.get(position);
                    	
                    titleTV.setText(title);
                    titleTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, mFontSize);  
                    artistTV.setText(artist);
                    artistTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, mFontSize);
                    
                    return rowView;
            }
    }  
}
