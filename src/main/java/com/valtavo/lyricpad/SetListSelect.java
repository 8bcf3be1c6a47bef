package com.valtavo.lyricpad;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valtavo.lyricpad2.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Lists .txt/.TXT set list files and directories from the configured folder, with the last used
 * set pinned at the top when given. A chosen file's absolute path is returned as "SelectedFile".
 */
public class SetListSelect extends ListActivity {

	// theme setting
	private static Integer prefLP2Theme = 0;

	protected FilePickerListAdapter mAdapter;
	/**
	 * Empty means no last set; refreshFilesList pins mLastSetFile only when this is non-empty.
	 */
	private String mLastSetListString = "";
	private File mLastSetFile;

	/** The file extensions array. */
	protected String[] acceptedFileExtensions;

	/** This {@code ArrayList} is for this class' internal use. */
	protected ArrayList<File> mFiles;

	protected File mDirectory;	
	
	protected boolean mShowHiddenFiles = false;

	
	/**
	 * The theme is applied before getListView first creates the content view. Because prefLP2Theme
	 * is static, an intent without "prefLP2Theme" reuses the previous choice.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		///////////////////////////////////////////////////////////////////////////////
		////////////// Get the Theme of the System ////////////////////////////////////             
		///////////////////////////////////////////////////////////////////////////////
		
		// get this information from the intent
		if (getIntent().hasExtra("prefLP2Theme") == true)
			prefLP2Theme = getIntent().getIntExtra("prefLP2Theme", 0);

		// set the theme
		if (prefLP2Theme == 1) this.setTheme(R.style.Theme_LyricPad_BlackTextOnWhite); 
		else this.setTheme(R.style.Theme_LyricPad_WhiteTextOnBlack);
		
		///////////////////////////////////////////////////////////////////////////////
		////////////// Get the Last Set List Information //////////////////////////////
		///////////////////////////////////////////////////////////////////////////////

        try {

    		// make sure that the last set was passed in 
            boolean bPrefPassed = getIntent().hasExtra("lastSet");

            // Any exception while reading the extra is swallowed, leaving no last set.
            if (bPrefPassed == true)
            {
                mLastSetListString = getIntent().getExtras().getString("lastSet");
                mLastSetFile = new File(mLastSetListString);
            }
        } catch (Exception e) {
        }
		
		///////////////////////////////////////////////////////////////////////////////
		////////////// Create the no list view pop up //////////////////////////////
		///////////////////////////////////////////////////////////////////////////////
        
		// create an inflater to inflate the xml file
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attached to the list's parent so it shows in place of the list while mFiles is empty.
		View emptyView = inflater.inflate(R.layout.file_picker_empty_view, null);
		((ViewGroup) getListView().getParent()).addView(emptyView);
		getListView().setEmptyView(emptyView);

		///////////////////////////////////////////////////////////////////////////////
		////////////// Set the Path //////////////////////////////
		///////////////////////////////////////////////////////////////////////////////

		String pSetListPath = Environment.getExternalStorageDirectory() + "/LyricPad/SetLists/";
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());        
		// A stored preference overrides the default path.
		pSetListPath = SP.getString("prefLP2SetListPath", pSetListPath);
		
		mDirectory = new File(pSetListPath);
		mFiles = new ArrayList<File>();
		// The adapter wraps mFiles itself, so refreshFilesList changes that list in place and only
		// needs to notify.
		mAdapter = new FilePickerListAdapter(this, mFiles);
		setListAdapter(mAdapter);

		/** Show only supported file extensions. */
	        acceptedFileExtensions = new String[0];

	        /** Multiple file types can be set using an {@code ArrayList<String>}. */
	        ArrayList<String> aFileExt = new ArrayList<String>();
	        // endsWith is case-sensitive, so both spellings are listed; mixed case such as ".Txt"
	        // is not matched.
	        aFileExt.add(".txt");
	        aFileExt.add(".TXT");
	        acceptedFileExtensions = aFileExt.toArray(new String[aFileExt.size()]);
	}

    @Override
    protected void onResume() {
            // Runs on every return to the foreground so files added meanwhile appear.
            refreshFilesList();
            super.onResume();
    }
    
    /**
     * Scan the member directory.
     */
    protected void refreshFilesList() {
            // Cleared first so repeated refreshes do not duplicate entries.
            mFiles.clear();

            // Set filters for either or both extensions and directories.
            FilenameFilter filter = null;
            String[] accepted = acceptedFileExtensions;
            filter = new ExtensionFilenameFilter(accepted);

            // Get files and directories from the member directory.
            File currentDir = mDirectory;
            // When the configured path names a file, its folder is listed instead.
            if (currentDir.isFile()) {
                    currentDir = currentDir.getParentFile();
            }
            // listFiles returns null if the folder is missing or unreadable, which the next check
            // handles.
            File[] files = currentDir.listFiles(filter);

            // Sort and show only non-hidden files if applicable.
            if (files != null && files.length > 0) {
                    for (File f : files) {
                            if (!f.isHidden() || mShowHiddenFiles) {
                                    mFiles.add(f);
                            }
                    }
                    // Sorting happens before the last set is inserted, so the pinned entry stays
                    // at index 0.
                    Collections.sort(mFiles, new FileComparator());
            }
            
            // add the last set to the top of the file list if necessary
            if (mLastSetListString.contentEquals("") == false)
            {
            	// Added whether or not the same file is also in the listing. getView counts
            	// duplicate names to decide whether to label row 0.
            	mFiles.add(0,mLastSetFile);
            }

            // Let the adapter know that the underlying data model has change.
            mAdapter.notifyDataSetChanged();
    }

    /**
     * A {@code Comparator} implementation that sorts and separates a {@code
     * List} of {@code File} objects into directories and files, giving
     * precedence to the former.
     *
     */
    private class FileComparator implements Comparator<File> {
            /**
             * Sorts {@code File} objects by type (directory or file) then by
             * name.
             */
            @Override
            public int compare(File f1, File f2) {
                    if (f1 == f2) {
                            return 0;
                    }
                    // Directories sort above files; two entries of the same kind sort by name,
                    // ignoring case.
                    if (f1.isDirectory() && f2.isFile()) {
                            // Show directories above files
                            return -1;
                    }
                    if (f1.isFile() && f2.isDirectory()) {
                            // Show files below directories
                            return 1;
                    }
                    // Sort by name alphabetically
                    return f1.getName().compareToIgnoreCase(f2.getName());
            }
    }

    /**
     * A {@code FilenameFilter} that filters files based on their extension and
     * if they are directories.
     *
     */
    private class ExtensionFilenameFilter implements FilenameFilter {
            private String[] mExtensions;

            /**
             * @param extensions
             *            the extensions array of valid file extensions. If
             *            null or empty it will be ignored.
             */
            public ExtensionFilenameFilter(String[] extensions) {
                    super();
                    mExtensions = extensions;
            }

            /**
             * This is required by {@link FilenameFilter}. Note: Directories are
             * also included without extension restrictions.
             */
            @Override
            public boolean accept(File dir, String filename) {
                    // Directories pass regardless of extension.
                    if (new File(dir, filename).isDirectory()) {
                            // Accept all directory names.
                            return true;
                    }
                    if (mExtensions != null && mExtensions.length > 0) {
                            for (int i = 0; i < mExtensions.length; i++) {
                                    if (filename.endsWith(mExtensions[i])) {
                                            // The filename ends with the extension.
                                            return true;
                                    }
                            }
                            // The filename did not match any of the extensions.
                            return false;
                    }
                    // No extensions has been set. Accept all file extensions.
                    return true;
            }
    }

    /**
     * An {@link ArrayAdapter} that displays a {@link File} entry in the file
     * picker. Each entry is displayed as an icon and a label.
     *
     */
    private class FilePickerListAdapter extends ArrayAdapter<File> {
            /**
             * The same list instance as mFiles.
             */
            private List<File> mObjects;

            public FilePickerListAdapter(Context context, List<File> objects) {
                    super(context, R.layout.setlist_picker_list_item,
                                    android.R.id.text1, objects);
                    mObjects = objects;
            }
            
            // count the entries that have the same name as the given file
            private int getObjectCount(File mFile)
            {
        		// Matches by name only, so same-named files in different folders also count. If an
        		// exception occurs, the count reached so far is returned.
        		int mCount = 0;
        		
        		try {
        			// get the file name
        			String sName = mFile.getName();
        			
        			// go through all of the objects
                    Iterator<File> i = mObjects.iterator();
                	File mIntFile;

        			// count the entries
                	while(i.hasNext())
                	{
                		mIntFile = i.next();
                		
                		if (sName.contentEquals(mIntFile.getName())) mCount++;
                	}}
        		catch(Exception e){;}

        		return mCount;
            }
            
            /*
             * (non-Javadoc)
             * @see android.widget.ArrayAdapter#getView(int, android.view.View,
             * android.view.ViewGroup)
             */
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                    View view;

                    if (convertView == null) {
                            LayoutInflater inflater = (LayoutInflater) getContext()
                                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            view = inflater.inflate(R.layout.setlist_picker_list_item,
                                            parent, false);
                    } else {
                            view = convertView;
                    }

                    File file = mObjects.get(position);


                    ImageView imageView = (ImageView) view
                                    .findViewById(R.id.file_picker_image);
                    TextView textView = (TextView) view
                                    .findViewById(R.id.file_picker_text);

                    textView.setSingleLine(true);
                    
                    try{

                    
                    String sName = file.getName();

                    // Row 0 is labelled "Last Set" only when another entry shares its name,
                    // meaning the pinned file also appears in the listing. Otherwise it is drawn
                    // like any other row.
                    if (position == 0)
                    {
                    	// make sure that this is the last set
                    	if (getObjectCount(file) > 1)
                    	{
                    		// add the file icon
		                    imageView.setImageResource(R.drawable.file);

                    		// update the text view
		                    String sTempName = file.getName();
		                    // Drops the last four characters, the extension: "Opening.txt" is
		                    // shown as "Last Set (Opening)".
		                    textView.setText("Last Set" + " (" + sTempName.substring(0, sTempName.length() - 4) + ")");                    		
		                    
		                    // return the view
		                    return view;
                    	}
                    }

                    // Only a file name loses its last four characters, the extension.
                    textView.setText(file.isFile() ? sName.substring(0, sName.length() - 4) : sName);

                    if (file.isFile()) {
                    		imageView.setImageResource(R.drawable.file);
                    } else {
                    		imageView.setImageResource(R.drawable.folder);
                    }}
                    catch(Exception e){;}
                    
                    return view;
            }
    }


    /**
     * RESULT_CANCELED with an empty intent tells the caller no file was chosen.
     */
    @Override
    public void onBackPressed() {

		// set this activities results to this set - this is just for reference
		setResult(RESULT_CANCELED, new Intent());
		
        // end this activity and return to the activity that shoed this activity
		finish();
    }
    
    @Override
    protected void onListItemClick(ListView listView, View v,
                    int position, long id) {
            final File file = (File)listView.getItemAtPosition(position);

            // Only a file ends the activity with a result; a directory row is passed on to the
            // default handling alone.
            if (file != null && file.isFile()) {
            		Intent intent = new Intent();
            		intent.putExtra("SelectedFile", file.getAbsolutePath());
                    setResult(RESULT_OK, intent);
                    finish();
            }
            // Let ListActivity handle the click event and update the views.
            super.onListItemClick(listView, v, position, id);
    }
}
