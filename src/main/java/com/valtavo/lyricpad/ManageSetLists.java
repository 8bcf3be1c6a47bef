/*
 * Runs the screen for managing set list text files in a configurable folder: creating,
 * duplicating, renaming, editing and deleting them. onCreate loads the folder paths, font size and
 * song-title flag from default shared preferences, and the button handlers use those fields. Every
 * action except create first counts the visible files in the folder, then launches SetListSelect
 * for a result under its own request code. onActivityResult reads the chosen path from the
 * SelectedFile extra and, keyed on that code, shows a confirm or name dialog and acts on the file.
 * Create, duplicate and edit end by opening EditorSetList on the resulting file.
 */
package com.valtavo.lyricpad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavo.lyricpad2.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;

public class ManageSetLists extends Activity
{	
	
	/**
	 * Request codes let onActivityResult tell which action a returning activity belongs to, so
	 * every value must stay distinct. The four PICK codes each follow a SetListSelect launch, and
	 * SETLIST_EDIT_RETURN marks a return from EditorSetList.
	 */
	private static final int PICK_SETLIST_FOR_DELETE_REQUEST_CODE = 20;
	private static final int PICK_SETLIST_FOR_RENAME_REQUEST_CODE = 30;
	private static final int PICK_SETLIST_FOR_EDIT_REQUEST_CODE = 40;
	private static final int SETLIST_EDIT_RETURN_REQUEST_CODE = 50;
	private static final int PICK_SETLIST_FOR_COPY_REQUEST_CODE = 60;
	
	
	/**
	 * Defaults used until onCreate reads preferences. Both end with a slash and are used as
	 * folders: the set list one for every file operation here, the lyric one only passed on to the
	 * editor.
	 */
	private String prefLP2SetListPath =
			Environment.getExternalStorageDirectory().getAbsolutePath() + "/LyricPad/SetLists/";
	private String prefLP2LyricPath =
			Environment.getExternalStorageDirectory().getAbsolutePath() + "/LyricPad/Lyrics/";
	
	/**
	 * Editor display settings, forwarded as extras when an existing or duplicated set list is
	 * opened.
	 */
	private int prefLP2SetListFontSize = 22;
	private boolean prefLP2SetListSongTitle = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.managesetlists);
		
		 try
		    {
			 	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		    	// Values stored under these keys replace the defaults. From here on they feed file
		    	// paths, Toast messages and editor extras.
		    	prefLP2SetListPath = prefs.getString("prefLP2SetListPath", Environment.getExternalStorageDirectory() + "/LyricPad/SetLists/");
		    	prefLP2LyricPath = prefs.getString("prefLP2LyricPath", Environment.getExternalStorageDirectory() + "/LyricPad/Lyrics/");
		    	
		    	// Font size is stored as a string. If it is not a whole number, parseInt throws
		    	// before the song-title flag and the path label are set, so font size stays 22,
		    	// the flag stays true, the label keeps its layout text, and a warning is logged
		    	// instead.
		    	prefLP2SetListFontSize = Integer.parseInt(prefs.getString("prefLP2SetListFontSize", "22"));
		    	prefLP2SetListSongTitle = prefs.getBoolean("prefLP2SetListSongTitle", true);     	
		    	    	
	        	
	    		((TextView) this.findViewById(R.id.setlistfilepath)).setText("Set List File Path: " + prefLP2SetListPath);
	    	
		    }
		    catch(Exception e)
		    {
	    		
		    	LyricPadMain.MainLog.addLogEntry("ManageSetLists: Error attempting to set set list path display information", LyricPadLog.LOG_ENTRY_WARNING);
		    }

	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Runs on every return to this screen, including after SetListSelect or EditorSetList
		// finishes.
		LyricPadMain.checkLyricSearchUpdate(this.getBaseContext());
	}
	
	/**
	 * Counts the non-hidden entries in the set list folder, whatever their type or extension, so
	 * subfolders count too. It returns 0 when the path is missing or not a folder, when listFiles
	 * gives null, or when the folder is empty.
	 */
	private int getSetListCount()
	{
		  int result = 0;
		 
		  try
		  {
			  File setlistsd = new File(prefLP2SetListPath); 
			  
			  if(!setlistsd.isDirectory())
				  return(0);
			  
			  File[] fList = setlistsd.listFiles();
			  
			  if(fList != null)
			  {
				  if(fList.length > 0)
				  {
				      // count as it goes, so a failure keeps the files counted so far
				      for (File f : fList)
				      {
				          // On Android, isHidden is true for names that start with a dot, so a
				          // folder that holds only .nomedia counts as 0.
				          if(!(f.isHidden()))
				          {
				        	  result++;
				          }
				          
				      }
				  }
			  }
			  
		  } 
		  catch (Exception e)
		  {
		    // ignore
		  }
		  
		  return(result);
	}
	
	/**
	 * The count guard means the picker never opens on an empty folder. The copy itself happens in
	 * onActivityResult once a file has been picked.
	 */
	public void duplicateSetListButton(View v)
	{	
		int count = getSetListCount();
		
		if(count <=0)
		{
			Toast.makeText(this.getBaseContext(), "No set list files could be found in your specified path " + prefLP2SetListPath + " to duplicate.", Toast.LENGTH_LONG).show();
			return;	
				
		}

		
		Intent FileSelectActivity = new Intent(this.getBaseContext(), SetListSelect.class); 
		startActivityForResult(FileSelectActivity, PICK_SETLIST_FOR_COPY_REQUEST_CODE); 
	}
	
	
	
	
	/**
	 * Same guard as duplicate. The rename dialog opens from onActivityResult after the pick.
	 */
	public void renameSetListButton(View v)
	{	
		int count = getSetListCount();
		
		if(count <=0)
		{
			Toast.makeText(this.getBaseContext(), "No set list files could be found in your specified path " + prefLP2SetListPath + " to rename.", Toast.LENGTH_LONG).show();
			return;	
				
		}

		
		Intent FileSelectActivity = new Intent(this.getBaseContext(), SetListSelect.class); 
		startActivityForResult(FileSelectActivity, PICK_SETLIST_FOR_RENAME_REQUEST_CODE); 
	}
	
	


	
	/**
	 * Picks a file to open in EditorSetList. The editor launch, with the font and title settings,
	 * happens in onActivityResult.
	 */
	public void editSetListButton(View v)
	{	
		int count = getSetListCount();
		
		if(count <=0)
		{
			Toast.makeText(this.getBaseContext(), "No set list files could be found in your specified path " + prefLP2SetListPath + " to edit.", Toast.LENGTH_LONG).show();
			return;	
				
		}

		Intent FileSelectActivity = new Intent(this.getBaseContext(), SetListSelect.class);
		startActivityForResult(FileSelectActivity, PICK_SETLIST_FOR_EDIT_REQUEST_CODE); 
	
	}
	
	/**
	 * Asks for a name and creates an empty set list without the picker, so it works even when the
	 * folder holds no files.
	 */
	public void newSetListButton(View v)
	{		

	    	AlertDialog.Builder alert = new AlertDialog.Builder(this);

	    	alert.setTitle("Create Set List File");
	    	alert.setMessage("Please enter the name of the set list:");

	    	// Set an EditText view
	    	final EditText input = new EditText(this);
	    	alert.setView(input);
	    	
	    	

	    	alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
	    	{
	    		public void onClick(DialogInterface dialog, int whichButton) 
	    		{
	    			try
	    			{
	    				
	    				// get the new file name from the dialog
	    				String NewName = input.getText().toString();
	    				// The extension is appended here, so typing "Gig" creates Gig.txt in the
	    				// set list folder, while typing "Gig.txt" gives Gig.txt.txt.
	    				String FileName =  NewName  + ".txt";
	    				
	    				File SLD = new File(prefLP2SetListPath);
	    				File SLF = new File(SLD, FileName);
	    				// An empty name closes the dialog silently. An existing file is refused
	    				// rather than overwritten.
	    				if (NewName.contentEquals(""))
	    				{
	    					return;
	    				}
	    				else if(SLF.exists())
	    				{
	    					   Toast.makeText(getBaseContext(), "A Set List File of that name already exists.  Please try again using a different name." , Toast.LENGTH_LONG).show();
	    				}
	    					
	    				else
	    				{
	    					 // Opening and closing the writer with nothing written creates a
	    					 // zero-byte file, which EditorSetList then receives by absolute path.
	    					 // The folder must already exist; otherwise the stream constructor
	    					 // throws and the error toast is shown.
	    					 FileOutputStream fOut = new FileOutputStream(SLF);
	    					 OutputStreamWriter myOutWriter =new OutputStreamWriter(fOut);
		    			
		    				 myOutWriter.flush();
		    				 myOutWriter.close();
		    				 
		    				 LyricPadMain.generateSetListFileListData();
		    					
		    				 Intent SetListEditor = new Intent(getBaseContext(), EditorSetList.class);
		    				 SetListEditor.putExtra("currentsetList", SLF.getAbsolutePath());  
		    				 SetListEditor.putExtra("LyricPath", prefLP2LyricPath); 
		    				 startActivityForResult(SetListEditor, SETLIST_EDIT_RETURN_REQUEST_CODE);
	    				}
	    					
	    			}
	    			catch(Exception e)
	    			{
        				Toast.makeText(getBaseContext(),"An error occurred creating Set List File", Toast.LENGTH_LONG).show();        				
	    			}
	    			
	    		}
	    	});

	    	alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
	    	{
	    		public void onClick(DialogInterface dialog, int whichButton) 
	    		{
	    			// Canceled.
	    		}
	    	});

	    	alert.show();
		
	}
	
	/**
	 * Opens the picker for the file to delete. Deletion waits for Yes in the confirm dialog that
	 * onActivityResult builds.
	 */
	public void deleteSetListButton(View v)
	{			
			
		   int count = getSetListCount();
		   
		   if(count <=0)
		   {
			   Toast.makeText(this.getBaseContext(), "No set list files could be found in your specified path " + prefLP2SetListPath + " to delete.", Toast.LENGTH_LONG).show();
			   
			   return;
		   }
		   
		   	// Launch file selection activity to choose the set list to delete
		   
		   Intent FileSelectActivity = new Intent(this.getBaseContext(), SetListSelect.class); 
		   startActivityForResult(FileSelectActivity, PICK_SETLIST_FOR_DELETE_REQUEST_CODE);
		   
		   return;		
	}
	
	public void backButton(View v)
	{
		finish();
	}
	

	/**
	 * Dispatches on requestCode, and every branch returns, so at most one runs. Results other than
	 * RESULT_OK are ignored. Each branch swallows its exceptions, so a failure before its dialog
	 * appears leaves the screen unchanged and shows no message.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
		if(requestCode == PICK_SETLIST_FOR_DELETE_REQUEST_CODE)
		{
			try
			{
				if (resultCode == RESULT_OK) 
				{					
					
			        File sd = null;
			        String selectedPath = "";
			        
			        // If the extra is missing, the path in the confirm message stays empty and
			        // toDelete is null, so pressing Yes fails inside its try and shows the delete
			        // error toast.
			        if(data.hasExtra("SelectedFile"))
			        {
			        	try
			        {
			        selectedPath = data.getStringExtra("SelectedFile");
			          	sd = new File(selectedPath);
			        }
			        catch(Exception e2)
			        {
			        
			        
			        }
			        }
					
					
					
					final File toDelete = sd;
					
					AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
					// Because of setCancelable(false), the back key or a tap outside cannot
					// dismiss this dialog; only Yes or No close it.
					builder2.setMessage("Are you sure you want to delete the Set List? \n" + selectedPath  + "\nThis file will be permanently deleted.")
					       .setCancelable(false)
					       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id)
					           {
					        	   try
					        	   {
					        		   	// delete the file
				    			
					        		   	

					        		   		if(toDelete.delete())
					        		   		{
					        				
					        		   			// delete reports a failure by returning false
					        		   			// instead of throwing, so both outcomes get their
					        		   			// own toast.
					        		   			Toast.makeText(getBaseContext(),"File Deleted."  , Toast.LENGTH_LONG).show();
					        		   		}
					        		   		else
					        		   			Toast.makeText(getBaseContext(),"An error occurred deleting Set List File", Toast.LENGTH_LONG).show();
				    			   
					        	   }
					        	   catch(Exception e)
					        	   { 
					        		   Toast.makeText(getBaseContext(),"An error occurred deleting Set List File", Toast.LENGTH_LONG).show();
					        	   }
	
		        			
					           }
					       })
					       .setNegativeButton("No", new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					                dialog.cancel();
					           }
					       });
					
					AlertDialog alert2 = builder2.create();
					alert2.show();
				} 
				else 
				{
					// if the user cancels the file open activity
				}
			}
			catch(Exception e1)
			{
				
			}
			return;
		}
		
		if(requestCode == PICK_SETLIST_FOR_RENAME_REQUEST_CODE)
		{
			try
			{
				if (resultCode == RESULT_OK) 
				{					
					
			        File sd = null;
			        
			        if(data.hasExtra("SelectedFile"))
			        {
			        	try
			        {
			        	String selectedPath = data.getStringExtra("SelectedFile");
			          	sd = new File(selectedPath);
			        }
			        catch(Exception e2)
			        {
			        
			        
			        }
			        }
					
					
					
					final File toRename = sd;
					
					AlertDialog.Builder alert = new AlertDialog.Builder(this);
					
					// If no file was picked, sd is null and this line throws, so the outer catch
					// drops the rename without a message.
					File LF = new File(sd.getAbsolutePath());
					
					

			    	
			    	
			    	
			    	String SetListName = LF.getName();
			    	// Strips the last four characters as the extension for the prompt; for
			    	// example, Sunday.txt shows as Sunday. A name shorter than four characters
			    	// makes substring throw, and the dialog is never shown.
			    	SetListName = SetListName.substring(0, SetListName.length() - 4);

			    	alert.setTitle("Rename Set List File");
			    	alert.setMessage("Please enter the new name for setlist \"" +  SetListName + "\":");

			    	// Set an EditText view
			    	final EditText input = new EditText(this);
			    	alert.setView(input);

			    	
			    	

			    	alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
			    	{
			    		public void onClick(DialogInterface dialog, int whichButton) 
			    		{
			    			try
			    			{
			    				
			    				// get the new file name from the dialog
			    				String NewName = input.getText().toString();
			    				// The target is built in the configured folder from the typed name
			    				// plus .txt, not from the picked file's parent folder. renameTo
			    				// returns false rather than throwing when it cannot move the file.
			    				String FileName =  NewName  + ".txt";
			    				
			    				// Empty input leaves the file untouched.
			    				if (NewName.contentEquals(""))
			    					return;
			    				File SLF = new File(prefLP2SetListPath);
			    				File T = new File(SLF, FileName);
			    				if(T.exists())
			    				{
			    					   Toast.makeText(getBaseContext(), "A Set List File of that name already exists.  Please try again using a different name." , Toast.LENGTH_LONG).show();				    					
			    				}
			    					
			    				else
			    				{
			    					if (!toRename.renameTo(T))
			    						Toast.makeText(getBaseContext(),"An error occurred renaming Set List File", Toast.LENGTH_LONG).show();
			    					
			    				}
			    					
			    			}
			    			catch(Exception e)
			    			{
		        				Toast.makeText(getBaseContext(),"An error occurred renaming Set List File", Toast.LENGTH_LONG).show();        				
			    			}
			    			
			    		}
			    	});

			    	alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
			    	{
			    		public void onClick(DialogInterface dialog, int whichButton) 
			    		{
			    			// Canceled.
			    		}
			    	});

			    	alert.show();

			

				} 
			}
			catch(Exception e1)
			{
				
				
			}
			return;
		}

		if(requestCode == PICK_SETLIST_FOR_EDIT_REQUEST_CODE)
		{
			try
			{
				if (resultCode == RESULT_OK) 
				{					
					
			        File sd = null;
			        
			        if(data.hasExtra("SelectedFile"))
			        {
			        	try
			        {
			        	String selectedPath = data.getStringExtra("SelectedFile");
			          	sd = new File(selectedPath);
			        }
			        catch(Exception e2)
			        {
			        
			        
			        }
			        }
					
			        // Passes the absolute path, the lyric folder and the display settings read in
			        // onCreate. A null sd throws here, so no editor opens.
			        Intent SetListEditor = new Intent(this.getBaseContext(), EditorSetList.class);
					SetListEditor.putExtra("currentsetList", sd.getAbsolutePath());  
		    		SetListEditor.putExtra("LyricPath", prefLP2LyricPath); 
		    		SetListEditor.putExtra("fontSetList", prefLP2SetListFontSize);
		    		SetListEditor.putExtra("prefLP2SetListSongTitle", prefLP2SetListSongTitle);
		    	
		    		
		    		startActivityForResult(SetListEditor, SETLIST_EDIT_RETURN_REQUEST_CODE);
				
				}
			}
			catch(Exception e1)
			{
				
				
			}
			return;
		}
		
		// Returns from EditorSetList need no handling; this branch only stops the checks below
		// from running.
		if(requestCode == SETLIST_EDIT_RETURN_REQUEST_CODE)
		{
			
			return;
		}

		if(requestCode == PICK_SETLIST_FOR_COPY_REQUEST_CODE)
		{
			try
			{
				if (resultCode == RESULT_OK) 
				{					
					
			        File sd = null;
			        
			        if(data.hasExtra("SelectedFile"))
			        {
			        	try
			        {
			        	String selectedPath = data.getStringExtra("SelectedFile");
			          	sd = new File(selectedPath);
			        }
			        catch(Exception e2)
			        {
			        
			        
			        }
			        }
					
			    	
			    	// Captured as final so the dialog listener can read it after this method has
			    	// returned.
			    	final File SourceFile = sd;
			    	
			    	

					AlertDialog.Builder alert = new AlertDialog.Builder(this);
					
					File LF = new File(sd.getAbsolutePath());
					
					

			    	
			    	
			    	
			    	String SetListName = LF.getName();
			    	// Same four-character extension strip as in rename, with the same failure on
			    	// short names.
			    	SetListName = SetListName.substring(0, SetListName.length() - 4);

			    	alert.setTitle("Duplicate Set List File");
			    	alert.setMessage("Please enter the new name for set list \"" +  SetListName + "\":");

			    	
			    	// Set an EditText view
			    	final EditText input = new EditText(this);
			    	alert.setView(input);
			    	
			    	

			    	alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
			    	{
			    		public void onClick(DialogInterface dialog, int whichButton) 
			    		{
			    			BufferedReader br = null;
			    			try
			    			{
			    				
			    				// get the new file name from the dialog
			    				String NewName = input.getText().toString();
			    				String FileName =  NewName  + ".txt";
			    				
			    				File SLD = new File(prefLP2SetListPath);
			    				File SLF = new File(SLD, FileName);
			    				if (NewName.contentEquals(""))
			    				{
			    					return;
			    				}
			    				else if(SLF.exists())
			    				{
			    					   Toast.makeText(getBaseContext(), "A Set List File of that name already exists.  Please try again using a different name." , Toast.LENGTH_LONG).show();
			    				}
			    					
			    				else
			    				{
			    					// Reads the source line by line and appends \n after each
			    					// line, so Windows line endings become \n and a last line
			    					// without a newline gains one. FileReader and
			    					// OutputStreamWriter both use the platform default charset.
			    					StringBuilder text = new StringBuilder();
			    					br = new BufferedReader(new FileReader(SourceFile));
			    					String line;

			    					while ((line = br.readLine()) != null) 
			    					{
			    						text.append(line);
			    						text.append('\n');
			    					}
			    					// Closed before the write, so the catch below only has to
			    					// close it when reading fails.
			    					br.close();
			    					
			    					

			    					// The existence check above means an existing file is never
			    					// overwritten by a duplicate.
			    					FileOutputStream fOut = new FileOutputStream(SLF);
			    					OutputStreamWriter myOutWriter =new OutputStreamWriter(fOut);

				    			
				    				myOutWriter.append(text);
				    				
				    				 myOutWriter.flush();
				    				 myOutWriter.close();
				    				 
				    				 // The copy opens in the editor at once, and the success Toast
				    				 // is raised right after that launch.
				    				 Intent SetListEditor = new Intent(getBaseContext(), EditorSetList.class);
				    				 SetListEditor.putExtra("currentsetList", SLF.getAbsolutePath());  
				    				 SetListEditor.putExtra("LyricPath", prefLP2LyricPath); 
				    				 SetListEditor.putExtra("fontSetList", prefLP2SetListFontSize);
				    				 SetListEditor.putExtra("prefLP2SetListSongTitle", prefLP2SetListSongTitle);
				    				 startActivityForResult(SetListEditor, SETLIST_EDIT_RETURN_REQUEST_CODE);
		    				
			    	    			 
			    	    			 Toast.makeText(getBaseContext(),"Set List File Duplicated successfully.\nNew file is opened in editor.", Toast.LENGTH_LONG).show();        				

				    				 
			    				}
			    					
			    			}
			    			catch(Exception e)
			    			{
			    				// br is still null if the failure came before the reader opened,
			    				// hence the check. A failure while closing is ignored so the error
			    				// Toast still shows.
			    				try { if (br != null) br.close(); } catch (Exception e2) {}
		        				Toast.makeText(getBaseContext(),"An error occurred duplicating Set List File", Toast.LENGTH_LONG).show();        				
			    			}
			    			
			    		}
			    	});

			    	alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
			    	{
			    		public void onClick(DialogInterface dialog, int whichButton) 
			    		{
			    			// Canceled.
			    		}
			    	});

			    	alert.show();


		
				} 
			}
			catch(Exception e1)
			{
				
				
			}
			return;
		}
	 }
}
