/*
 * Lets the user browse folders, starting at the path passed in the launching intent or at the
 * file-system root, and returns the folder being shown when back is pressed. onCreate copies the
 * intent extras into fields. onResume and each click on a folder call refreshFilesList, which
 * rebuilds the shared mFiles list that FilePickerListAdapter draws. Entries are filtered by
 * ExtensionFilenameFilter and ordered by FileComparator. Row 0 always holds the parent folder, or
 * null at the root.
 */
package com.valtavo.lyricpad;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import java.util.List;

public class DirPickerActivity extends ListActivity {
	
	/**
	 * Intent key used twice: the starting path on input, and the path of the folder being shown in
	 * the result.
	 */
	public static final String EXTRA_FILE_PATH = "file_path";
	public static final String EXTRA_SHOW_HIDDEN_FILES = "show_hidden_files";
	public static final String EXTRA_ACCEPTED_FILE_EXTENSIONS = "accepted_file_extensions";
	public static final String EXTRA_HIGHLIGHT_WRITABLE = "highlight_writable";
	
	private static final String DEFAULT_INITIAL_DIRECTORY = "/";
	
	protected File mDirectory;
	protected ArrayList<File> mFiles;
	protected FilePickerListAdapter mAdapter;
	protected boolean mShowHiddenFiles = false;
	protected boolean mHighlightWritable = false;
	/**
	 * Suffixes a file name must end with to be listed; they are matched case-sensitively with
	 * endsWith. An empty array lists every file, and folders are listed either way.
	 */
	protected String[] acceptedFileExtensions;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View emptyView = inflater.inflate(R.layout.file_picker_empty_view, null);
		((ViewGroup)getListView().getParent()).addView(emptyView);
		getListView().setEmptyView(emptyView);
		
		mDirectory = new File(DEFAULT_INITIAL_DIRECTORY);
		mFiles = new ArrayList<File>();
		mAdapter = new FilePickerListAdapter(this, mFiles);
		setListAdapter(mAdapter);
		
		acceptedFileExtensions = new String[0];
		
		if (getIntent().hasExtra(EXTRA_FILE_PATH))
			mDirectory = new File(getIntent().getStringExtra(EXTRA_FILE_PATH));
		
		if (getIntent().hasExtra(EXTRA_SHOW_HIDDEN_FILES))
			mShowHiddenFiles = getIntent().getBooleanExtra(EXTRA_SHOW_HIDDEN_FILES, false);
		
		if (getIntent().hasExtra(EXTRA_ACCEPTED_FILE_EXTENSIONS)) {
			ArrayList<String> collection = getIntent().getStringArrayListExtra(EXTRA_ACCEPTED_FILE_EXTENSIONS);
			acceptedFileExtensions = collection.toArray(new String[collection.size()]);
		}
		
		if (getIntent().hasExtra(EXTRA_HIGHLIGHT_WRITABLE))
			mHighlightWritable = getIntent().getBooleanExtra(EXTRA_HIGHLIGHT_WRITABLE, false);
	}
	
    @Override
    protected void onResume() {
    	// Rebuilding on every resume means the listing reflects the disk each time the activity
    	// returns to the front.
    	refreshFilesList();
        super.onResume();
    }
	
    /**
     * Rebuilds mFiles for mDirectory: filtered children, hidden entries dropped unless allowed,
     * sorted, then the parent (or null) put at index 0. The adapter is then notified so the list
     * redraws.
     */
    protected void refreshFilesList() {
    	
        // Clear the files ArrayList
    	mFiles.clear();
    	
        // Set the extension file filter
        ExtensionFilenameFilter filter = new ExtensionFilenameFilter(acceptedFileExtensions);
    	
    	// Get the files in the directory
        File[] files;
        // When the path given is a file, its folder is shown, and returned, instead.
        if (mDirectory.isFile())
        	mDirectory = mDirectory.getParentFile();
        // listFiles gives null when the folder cannot be read, and the check below then leaves
        // only row 0.
        files = mDirectory.listFiles(filter);
        
    	if (files != null && files.length > 0) {
    		for (File file : files) {
    			if (!file.isHidden() || mShowHiddenFiles)
    				mFiles.add(file);
    		}
    		
    		// Sorting runs before row 0 is inserted, so the parent entry stays on top.
    		Collections.sort(mFiles, new FileComparator());
    	}
    	
    	// Add the ".." entry (except for the top directory)
        if (mDirectory.getParentFile() != null) {
        	File parent = mDirectory.getParentFile();
            mFiles.add(0, parent);
        } else {
        	// null marks the root; the adapter shows it as "/", and onListItemClick ignores it.
        	mFiles.add(0, null);
        }
    	
    	mAdapter.notifyDataSetChanged();
    }
    
    @Override
    public void onBackPressed() {
    	Intent resultIntent = new Intent();
    	// The result is the folder being shown, not a chosen file; a file path passed in was
    	// already replaced by its folder in refreshFilesList.
    	resultIntent.putExtra(EXTRA_FILE_PATH, mDirectory.getPath());
        setResult(RESULT_OK, resultIntent);
        finish();
    }
    
	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		File file = (File) listView.getItemAtPosition(position);
		
		// Only directories can be entered
		if (file != null && !file.isFile()) {
	        // Row 0's parent File is a folder too, so tapping it moves one level up.
	        mDirectory = file;
	        refreshFilesList();
		}
        
		super.onListItemClick(listView, view, position, id);
	}
	
	/**
	 * Orders folders before files, and otherwise compares names ignoring case, so "b.txt" comes
	 * after "A.txt".
	 */
	private class FileComparator implements Comparator<File> {
		@Override
		public int compare(File lhs, File rhs) {
			if (lhs==rhs)
				return 0;
			else if (lhs.isDirectory() && rhs.isFile())
				return -1;
			else if (lhs.isFile() && rhs.isDirectory())
				return 1;
			else return lhs.getName().compareToIgnoreCase(rhs.getName());
		}
	}

	private class ExtensionFilenameFilter implements FilenameFilter {
		private String[] mExtensions;        
		public ExtensionFilenameFilter(String[] extensions) {
			super();
			mExtensions = extensions;
		}        
		@Override
		public boolean accept(File dir, String filename) {
			// accept only receives the bare name, so the full path is rebuilt to test whether the
			// entry is a folder.
			if (new File(dir, filename).isDirectory()) {
				// Accept all directory names
				return true;
			}
			if (mExtensions != null && mExtensions.length > 0) {
				for (int i = 0; i < mExtensions.length; i++) {
					if (filename.endsWith(mExtensions[i])) {
						return true;
					}
				}
				return false;
			}
			return true;
		}
	}

	private class FilePickerListAdapter extends ArrayAdapter<File> {
        private List<File> mObjects;
	  
        public FilePickerListAdapter(Context context, List<File> objects) {
            super(context, R.layout.file_picker_list_item, android.R.id.text1, objects);
            mObjects = objects;
        }
	  
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Create a new view if one is not provided
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.file_picker_list_item, parent, false);
            }
            
            // Retrieve the data item
            File file = mObjects.get(position);
            
            ImageView image = (ImageView) convertView.findViewById(R.id.file_picker_image);
            TextView text = (TextView) convertView.findViewById(R.id.file_picker_text);
            text.setSingleLine(true);
            
            if (file == null) {
                text.setText("/");
                image.setImageResource(R.drawable.folder);
                return convertView;
            }
            
            // Row 0 is the parent entry and is shown with its full path, for example "..
            // (/sdcard)", instead of its bare name.
            if (position == 0) {
            	text.setText(".. (" + file.getAbsolutePath() + ")");
            } else {
            	text.setText(file.getName());
            }
            
            if (file.isFile()) {
                image.setImageResource(R.drawable.file);
            } else {
            	// With highlighting on, folders the app can write to are drawn green and all other
            	// folders red.
            	if (!mHighlightWritable) {
            		image.setImageResource(R.drawable.folder);
            	} else {
	            	if (file.canWrite())
	            		image.setImageResource(R.drawable.folder_green);
	            	else
	            		image.setImageResource(R.drawable.folder_red);
            	}
            }
            
            return convertView;
        }
	}
	
}
