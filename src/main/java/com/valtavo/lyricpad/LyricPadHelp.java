/*
 * Shows the help screen: the window title is chosen by installed package, bundled help pages load
 * in a WebView, and buttons close the screen, open the website, toggle debug logging, reset
 * settings and handle licensing. Registration runs in a LicenceRegisterThread so the check is kept
 * off the UI thread. The thread reports back through a Handler it creates, sending -100 for
 * success or the LicenceCheck error code otherwise. The shared ProgressDialog pd is shown before
 * the thread starts and dismissed by that handler before the success or failure dialog appears.
 */
package com.valtavo.lyricpad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.valtavo.lyricpad2.R;

@SuppressLint("HandlerLeak")
public class LyricPadHelp extends Activity
{
	/**
	 * Set by startProgressDisplay and dismissed by the registration handler; it is null until a
	 * registration is started.
	 */
	private ProgressDialog pd;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Any failure while building the screen is logged as a warning, and the activity stays
		// open with whatever was already set up.
		try
		{
			setContentView(R.layout.lyricpadhelp);
			updateDebugButtonState();
			
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String strVersion = pInfo.versionName;
			String packageName = pInfo.packageName;
			
			// Any package other than the full and free ones also shows the extra layout and a reg
			// or unreg marker taken from LyricPadMain.isLicenced.
			if (packageName.contentEquals("com.valtavo.lyricpad2.full"))
			{
				setTitle("Lyric Pad Full - " + strVersion);
			}
			else if (packageName.contentEquals("com.valtavo.lyricpad2.free"))
			{
				setTitle("Lyric Pad FREE - " + strVersion);
			}
			else
			{
				((LinearLayout) findViewById(R.id.linearLayout21)).setVisibility(View.VISIBLE);
				String reg = "unreg";
				if (LyricPadMain.isLicenced())
				{
					reg = "reg";
				}
				setTitle("Lyric Pad Website(" + reg + ") - " + strVersion);
			}
	
	        WebView myWebView = (WebView) findViewById(R.id.webview1);
			
	        myWebView.setWebViewClient(new WebViewClient()
	        {
	            // Loading the URL in the same view and returning true keeps links inside this
	            // WebView instead of handing them to another app.
	            public boolean shouldOverrideUrlLoading(WebView view, String url)
	            {
	            	view.loadUrl(url);
	            	return true;
	            }
	        });
	        
	        myWebView.getSettings().setJavaScriptEnabled(true);
	        myWebView.getSettings().setSupportZoom(true);
	        myWebView.getSettings().setBuiltInZoomControls(true);
			myWebView.loadUrl("file:///android_asset/help/index.html");
		}
		catch (Exception e)
		{
			LyricPadMain.MainLog.addLogEntry("LyricPadHelp: onCreate Error", LyricPadLog.LOG_ENTRY_WARNING);
		}
	}
	
	/**
	 * Mirrors LyricPadMain.prefLP2DebugSystem onto the toggle so it shows the current logging
	 * state when the screen opens.
	 */
	private void updateDebugButtonState()
	{
		try
		{
			ToggleButton debug = (ToggleButton) findViewById(R.id.debug_button);
			debug.setChecked(LyricPadMain.prefLP2DebugSystem);
		}
		catch (Exception e)
		{
			LyricPadMain.MainLog.addLogEntry("LyricPadHelp: updateDebugButtonState Error", LyricPadLog.LOG_ENTRY_WARNING);
		}
	}
	
	public void backButton(View view)
	{
		finish();
	}
	
	public void websiteButton(View view)
	{
		// Hands the web address to whatever app handles viewing it.
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse("http://www.songnotes.example/"));
		startActivity(i);
	}
	
	public void resetPrefButton(View view)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Nothing changes until Yes is pressed; setCancelable(false) means the dialog can only be
		// left through its buttons.
		builder.setMessage("Are you sure you wish to reset Lyric Pad?\n\nResetting Lyric Pad will remove all option settings and return Lyric Pad to its original installed state but will not effect any Lyric or Set List Files.")
				   .setCancelable(false)
				   .setPositiveButton("Yes", new DialogInterface.OnClickListener()
				   {
					   public void onClick(DialogInterface dialog, int id)
					   {
						   try
						   {
						       SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
						       SharedPreferences.Editor editor = prefs.edit();
						       // Clears every key in the default preferences, including the stored
						       // licence code; commit writes synchronously before the toast
						       // appears.
						       editor.clear();
						       editor.commit();
						       
						       Toast.makeText(getBaseContext(), "Lyric Pad has been reset.", Toast.LENGTH_LONG).show();
						   }
						   catch (Exception e)
						   {
							   Toast.makeText(getBaseContext(), "An error occurred resetting Lyric Pad", Toast.LENGTH_LONG).show();   
						   }
					   }
				   })
				   .setNegativeButton("No", new DialogInterface.OnClickListener()
				   {
					   public void onClick(DialogInterface dialog, int id)
					   {
						   dialog.cancel();
					   }
				   });
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Reads the toggle's state after the click and switches logging on LyricPadMain to match;
	 * errors are ignored.
	 */
	public void debugButton(View view)
	{
		try
		{
			ToggleButton debug = (ToggleButton) findViewById(R.id.debug_button);
			if(debug.isChecked())
			{
				LyricPadMain.enableLog();
			}
			else
			{
				LyricPadMain.disableLog();
			}
		}
		catch(Exception e){}
	}
	
	public void registerButton(View view)
	{
		if(LyricPadMain.isLicenced())
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			
			long tid = 0;
			try
			{
				// The code is stored as a string, so a missing or non-numeric value leaves tid at
				// 0 and the dialog shows 0.
				tid = Long.parseLong(prefs.getString("LP2Licence", ""));
			}
			catch(Exception e){}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Lyric Pad\n\nStatus: Licenced\n\nLicence Code: " + tid)
					   .setPositiveButton("ok", new DialogInterface.OnClickListener()
					   {
						   public void onClick(DialogInterface dialog, int id)
						   {
							   dialog.cancel();
						   }
					   });
			AlertDialog alert = builder.create();
			alert.show();
		}
		else
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle("Lyric Pad - Licencing");
			alert.setMessage("Please enter your Lyric Pad licence code");

			// Set an EditText view to get user input
			final EditText input = new EditText(this);
			alert.setView(input);

			alert.setPositiveButton("Ok", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					try
					{
						// Parsing happens before the progress dialog and thread start, so
						// non-numeric input only shows the error toast and no registration is
						// attempted.
						long tLongCode = Long.parseLong(input.getText().toString());
						
						startProgressDisplay("Registering");
						LicenceRegisterThread t = new LicenceRegisterThread(tLongCode);
						t.start();
					}
					catch(Exception e)
					{
						Toast.makeText(getBaseContext(), "An error occurred attempting to register your Lyric Pad licence.  Please try again.", Toast.LENGTH_LONG).show();
					}
					// The input dialog is closed in both outcomes.
					dialog.cancel();
				}
			});

			alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					dialog.cancel();
				}
			});

			alert.show();
		}
	}
	
	private void startProgressDisplay(String message)
	{
		pd = ProgressDialog.show(this, "", message);
	}
	
	private void registerSuccess(long licenceCode)
	{
	    // Runs on the UI thread through the handler; the code is written under LP2Licence before
	    // LyricPadMain.setLicenced is called, and only then is the user told.
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString("LP2Licence", "" + licenceCode);
	    editor.commit();
		
	    LyricPadMain.setLicenced(getBaseContext());
	    
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Registration Successful");
		builder.setMessage("Lyric Pad has been successfully licenced and is now fully functional.\n\nThank you for purchasing Lyric Pad.")
			   .setPositiveButton("ok", new DialogInterface.OnClickListener()
			   {
				   public void onClick(DialogInterface dialog, int id)
				   {
					   dialog.cancel();
				   }
			   });
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void registerFailed(int error)
	{
		String errorFeedback = "";
		// Maps LicenceCheck error codes to messages: 3 is an invalid code, 2 is a licence used on
		// another device, and 10 is no internet connection; any other code gets the generic
		// network message.
		switch(error)
		{
			case 3: errorFeedback = "The Lyric Pad licence you have entered is not valid.\n\nPlease check your have entered the correct licence code and try again."; break;
			case 2: errorFeedback = "This Lyric Pad licence has already been installed on another device.\n\nShould you believe this to be in error please contact Lyric Pad Support."; break;
			case 10: errorFeedback = "Registration of Lyric Pad requires an active internet connection.\n\nPlease enable your internet connection and try again."; break;
			default: errorFeedback = "A network error has occurred.  Please try again in a few minutes.\n\nShould this error appear again please contact Lyric Pad Support."; break;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Licence Registration Failed");
		builder.setMessage(errorFeedback)
			   .setPositiveButton("ok", new DialogInterface.OnClickListener()
			   {
				   public void onClick(DialogInterface dialog, int id)
				   {
					   dialog.cancel();
				   }
			   });
		AlertDialog alert = builder.create();
		alert.show();
	}

	private class LicenceRegisterThread extends Thread
	{
		/**
		 * Carries the entered code to the background check and to registerSuccess.
		 */
		long mLicenceCode = 0;
		public LicenceRegisterThread(long licenceCode)
		{
			super();
			mLicenceCode = licenceCode;
		}
		
		@Override
		public void run()
		{
			// LicenceCheck is given this device's code and the entered licence before
			// registerLicence runs on this worker thread.
			LicenceCheck lc = new LicenceCheck(getBaseContext());
			lc.setUniqueID(lc.getUniqueDeviceCode());
			lc.setLicenceCode(mLicenceCode);
			
			if(!lc.registerLicence())
			{
				handler.sendEmptyMessage(lc.getErrorCode());
				return;
			}
			
			// -100 is the success value, kept apart from the error codes registerFailed handles.
			handler.sendEmptyMessage(-100);
		}
		
		/**
		 * Field initializers run while the thread object is built, which happens in the dialog's
		 * click handler on the UI thread, so this Handler is bound to the main looper and
		 * handleMessage runs there although run sends from the worker thread.
		 */
		private Handler handler = new Handler()
	    {
	        @Override
	        public void handleMessage(Message msg)
	        {
	        	if(msg.what == -100)
	        	{
					// pd is dismissed before either result dialog is shown so the progress spinner
					// does not stay over it.
					pd.dismiss();
					registerSuccess(mLicenceCode);
	        	}
	        	else
	        	{
					pd.dismiss();
					registerFailed(msg.what);
	        	}
	        }
	    };
	}
}
