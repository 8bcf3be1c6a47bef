/*
 * Main menu screen of a lyric and set list app. On start it asks for external storage write
 * access, then runs startup checks: the edition from the package name, version changes, first-run
 * folder and sample setup, folder existence and write access. It then loads stored settings into
 * static fields, scans the lyric and set list folders, and starts a background update check. Every
 * button opens another screen for a result, passing settings as intent extras, and
 * onActivityResult routes each return by request code. Static fields hold the settings, lyric
 * cache, loaded set list and current set position for the static helpers and other screens; two
 * worker threads report licence and update results through Handlers.
 */
package com.valtavo.lyricpad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.method.ScrollingMovementMethod;
import android.util.Xml;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavo.lyricpad2.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;

import org.xmlpull.v1.XmlSerializer;

/**
 * The lint suppressions cover the toLowerCase calls made without a locale and the anonymous
 * Handler subclasses built inside the two worker thread classes.
 */
@SuppressLint({ "DefaultLocale", "HandlerLeak" })
public class LyricPadMain extends Activity {
	// Request code for the storage permission prompt; onRequestPermissionsResult acts only on this
	// value.
	final int MY_PERMISSIONS_REQUEST_STORAGE = 10;

	// Request codes for startActivityForResult; each value is distinct so onActivityResult can
	// tell which screen returned and route its result.
	private static final int PICK_SONG_REQUEST_CODE = 20;
	private static final int LYRIC_BUTTON_REQUEST_CODE = 30;
	private static final int MANAGE_LYRICS_REQUEST_CODE = 40;
	private static final int REQUEST_PICK_SETLIST = 50;
	private static final int REQUEST_RETURN_SETLIST = 60;
	private static final int MANAGE_SETLISTS_REQUEST_CODE = 70;
	private static final int REQUEST_RETURN_LYRIC_EDITOR = 80;
	private static final int REQUEST_RETURN_HELP = 90;

	// Used as the request code when the preferences screen is launched, so onActivityResult
	// matches it against requestCode rather than resultCode.
	static final int RESULT_PREFERENCES_CHANGED = 10;

	// Single log shared with other screens through this static field and getLog; it is enabled or
	// disabled from the stored debug flag.
	public static final LyricPadLog MainLog = new LyricPadLog();
	// Severity codes stored alongside each queued startup message.
	private final static int MESSAGE_ENTRY_NORMAL = 0;
	private final static int MESSAGE_ENTRY_WARNING = 1;
	// Parallel lists filled by addSystemMessage during startup checks: entry i of the code list
	// belongs to entry i of the text list, and updateMessageDisplay shows the text and empties
	// both.
	private ArrayList<Integer> mSystemMessageCode = new ArrayList<Integer>();
	private ArrayList<String> mSystemMessageLine = new ArrayList<String>();

	// Application Menu Item ID values
	private final static int MENU_ITEM_PREFS = 1;
	private final static int MENU_ITEM_HELP = 2;
	private final static int MENU_ITEM_QUIT = 3;

	// Version code read from the package manager in initialiseSystemChecks; it stays 0 if that
	// lookup fails, and it is compared with the stored last-run code and sent to the update check.
	private static int CurrentVersionCode;

	// Lists for SetList support
	public static SetListDataHandler mSetListData = new SetListDataHandler();

	// Flags requesting a rescan of the lyric and set list files
	private boolean rescanLyric = false;
	// These flags are raised by the preference listener or by onPreferencesChange's own
	// comparison, and reset to false once onPreferencesChange has rebuilt the affected lists.
	private boolean rescanSetlist = false;

	// Licencing variables
	private static boolean isFreeVersion;
	// isFreeVersion and isLicencedVersion are first set from the package name in
	// initialiseSystemChecks; hasLicence is set by the licence thread, setLicenced or
	// unlicencedMessage. They are static so the static helpers and the version check thread read
	// the same values.
	private static boolean isLicencedVersion;
	private static boolean hasLicence;

	// Saved Preferences variables. One for each user selection on the
	// preferences
	private static int prefLP2LastVersionCode = 0;
	// Starts true so logging is on until loadPreferences reads the stored flag, whose default
	// there is false; onDestroy writes the current value back.
	public static boolean prefLP2DebugSystem = true;
	private static String prefLP2LastSet = "";
	// Becomes true once the version 61 notice has been shown, so that notice appears only on the
	// first start of that version.
	private static Boolean prefLP2Version61Info = false;

	// Default folder paths under external storage; initialiseSystemChecks and loadPreferences
	// replace them with stored values, and firstTimeRun with the folders it managed to create.
	private static String prefLP2LyricPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/LyricPad/Lyrics/";
	private static String prefLP2SetListPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/LyricPad/SetLists/";
	private static String prefLP2BackingTrackPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/LyricPad/Backing/";
	// Mirrors of stored settings, filled by loadPreferences; the initial values apply only until
	// then. Many are forwarded as intent extras to the lyric display, song list and set list
	// screens.
	private static Boolean prefLP2KeepAlive = true;
	private static Boolean prefLP2DisableFileScanning = false;
	private static Boolean prefLP2SideView = true;
	private static Integer prefLP2SideViewColSize = 100;
	private static Boolean prefLP2UseMainPageButtons = true;
	private static Integer prefLP2LyricFontSize = 22;
	private static Integer prefLP2SongViewFontSize = 22;
	private static Integer prefLP2SetListFontSize = 22;
	private static Boolean prefLP2Header = true;
	private static Boolean prefLP2SetListSongTitle = true;
	private static Boolean prefLP2Script = true;
	private static Boolean prefLP2NonScript = true;
	private static Boolean prefLP2IntelNonScript = true;
	private static Integer prefLP2NonScriptDelay = 90;
	private static Integer prefLP2ScriptSpeed = 4;
	// Song list view selector: values 1 to 5 each pick a specific list activity in openLyricList,
	// and any other value picks the default list. Package-private so related classes can read it.
	static Integer prefLP2SongListType = 0;
	private static Integer prefLP2Theme = 0;
	private static Boolean prefLP2Monospace = false;
	private static Boolean prefLP2MonoSidebar = false;
	private static Boolean prefLP2Highlight = true;
	private static Boolean prefLP2WordHighlight = true;
	private static Boolean prefLP2ChordHighlight = true;
	private static String prefLP2ColourCurly = "yellow";
	private static String prefLP2ColourSquare = "red";
	private static String prefLP2ColourChevron = "green";
	private static String prefLP2ColourWord = "yellow";
	private static String prefLP2ColourChord = "red";
	private static Integer prefLP2LyricPageButtonsSize = 50;
	private static Integer prefLP2BackingStartDelay = 5;
	// For next-song navigation, 0 takes the next position in the set, and any other value skips
	// entries already marked viewed.
	private static Integer prefLP2SetListAction = 0;
	private static Integer prefLP2SetListType = 0;

	private static Boolean prefLP2ListLastSong = true;
	private static Boolean prefLP2Mp3ControlBar = true;
	private static Boolean prefLP2Metronome = true;
	private static Boolean prefLP2BackingPaused = false;

	// Defaults taken from LyricDisplay's action constants; loadPreferences then parses a stored
	// string for each key, and openLyric passes the results to the display.
	private static Integer prefLP2KeyActionPageUp = LyricDisplay.ACTION_PAGE_UP;
	private static Integer prefLP2KeyActionPageDown = LyricDisplay.ACTION_PAGE_DOWN;
	private static Integer prefLP2KeyActionLeft = LyricDisplay.ACTION_RELOAD_LYRIC;
	private static Integer prefLP2KeyActionRight = LyricDisplay.ACTION_NEXT_SET_SONG;
	private static Integer prefLP2KeyActionUp = LyricDisplay.ACTION_HALF_PAGE_UP;
	private static Integer prefLP2KeyActionDown = LyricDisplay.ACTION_HALF_PAGE_DOWN;
	private static Integer prefLP2KeyActionSpace = LyricDisplay.ACTION_RELOAD_LYRIC;
	private static Integer prefLP2KeyActionEnter = LyricDisplay.ACTION_TOGGLE_SCROLL;

	// Objects that hold information on lyric files
	public static LyricFileData LyricFileInfoData = new LyricFileData(prefLP2LyricPath, isFreeVersion);
	// LyricFileInfoData is built during class initialisation from the default lyric path and
	// isFreeVersion, which is still false then because edition detection runs later;
	// generateLyricFileListData rescans it from the loaded path. SetListFileListData holds the
	// sorted set list files found by generateSetListFileListData.
	public static ArrayList<File> SetListFileListData = new ArrayList<File>();

	// Lyric Display state variables
	private int mCurrentLyricFileID = -1;
	// -1 means no song is selected; the value is passed as currentSongID to the song list screens.
	private File mCurrentLyricFile = null;
	// Static because the static next-song helpers read the active set list file and song position.
	// A null set list file means no set list is active, so those helpers return false, -1 or null.
	private static File mCurrentSetListFile = null;
	// Position inside the set list screen, handed back to it as setlist_position when it is
	// reopened.
	private int mCurrentSetListPosition = 0;
	private static int mCurrentSetListSongPosition = 0;

	// Licence check thread
	private static LicenceCheckThread myLicenceThread = null;
	// Application Update check thread
	private static VersionCheckThread myVersionThread = null;

	// Initialisation waits for storage write access: with permission already held it runs at once,
	// otherwise the prompt's answer arrives in onRequestPermissionsResult, which either runs
	// initialise or closes the activity.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lyricpadmain);
		try {
			//Check permissions for storage access
			if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, MY_PERMISSIONS_REQUEST_STORAGE);
			} else
				// permissions passed ok so do initialise
				initialise();
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	//handle the result of user permission check
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// An empty grantResults array counts as a denial, so the activity shows the failure toast
		// and finishes.
		switch (requestCode) {
		case MY_PERMISSIONS_REQUEST_STORAGE: {
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				// permissions granted ok so initialise
				initialise();
			else {
				Toast.makeText(getBaseContext(), R.string.app_permission_fail, Toast.LENGTH_LONG).show();
				finish();
			}
			break;
		}
		}
	}

	// Order matters: initialiseSystemChecks may run firstTimeRun, which stores the folder paths
	// that loadPreferences then reads. The scans need the loaded paths, and updateMessageDisplay
	// shows the messages the checks queued.
	private void initialise() {

		// Perform system environment checks
		initialiseSystemChecks();

		// Load preferences
		loadPreferences();

		initPrefListener();

		if (prefLP2KeepAlive) {
			// set screen to stay on by force
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		// Load up file list data
		generateLyricFileListData(getBaseContext());
		generateSetListFileListData();

		updateMessageDisplay();

		// Application Update check, off the UI thread
		myVersionThread = new VersionCheckThread();
		// VersionCheckThread's constructor runs here on the UI thread and creates the Handler that
		// receives the result, so the button change happens on the UI thread.
		myVersionThread.start();
	}

	// Only the debug flag is written back, because enableLog and disableLog can change it after
	// loadPreferences read it. Any failure is ignored so super.onDestroy still runs.
	@Override
	public void onDestroy() {
		/* attempt to write prefenences regardless */
		try {
			SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			SharedPreferences.Editor prefsEditor = myPrefs.edit();

			prefsEditor.putBoolean("prefLP2DebugSystem", prefLP2DebugSystem);

			// Commit the edits!
			prefsEditor.commit();

		} catch (Exception e) {
		}

		super.onDestroy();
	}

	// Runs on every return to this screen, so a lyric rebuild requested by the refresh flag, or
	// caused by a changed file count, happens without restarting the app.
	@Override
	public void onResume() {
		super.onResume();

		// check if update to lyric search database is required
		checkLyricSearchUpdate(getApplicationContext());
	}

	// Function to set up defaults that are used by the whole system
	private void initialiseSystemChecks() {
		// Each check sits in its own try block, so one failure is only logged and the later checks
		// still run. Warnings go through addSystemMessage and are shown later by
		// updateMessageDisplay.
		SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		MainLog.addLogEntry("System Startup");
		MainLog.enableLog();

		MainLog.addLogEntry("Installation Type: " + this.getPackageName());

		// A package name containing free gives the free edition. One containing website also sets
		// isLicencedVersion, which leads to the licence check below. A name with neither leaves
		// both flags false, the full edition.
		if (this.getPackageName().toLowerCase().contains("free")) {
			isFreeVersion = true;
		}
		if (this.getPackageName().toLowerCase().contains("website")) {
			isFreeVersion = true;
			isLicencedVersion = true;
			hasLicence = false;
		}

		// Initialise and perform an app version upgrade check
		try {
			// A stored last version code of 0, the default, means these checks have not finished
			// before, and leads to firstTimeRun below.
			prefLP2LastVersionCode = myPrefs.getInt("prefLP2LastVersionCode", 0);
			prefLP2Version61Info = myPrefs.getBoolean("prefLP2Version61Info", false);
		} catch (Exception e) {
			MainLog.addLogEntry("initialiseSystemChecks: Error attempting to get prefLastVersionCode", LyricPadLog.LOG_ENTRY_ERROR);
		}
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			CurrentVersionCode = pinfo.versionCode;
			MainLog.addLogEntry("Version: " + CurrentVersionCode);

			if (prefLP2LastVersionCode == 0) {
				MainLog.addLogEntry("initialiseSystemChecks: VersionCode = 0, app has never been run before", LyricPadLog.LOG_ENTRY_INFO);
				// app not used before
				firstTimeRun();
			} else {
				// Either branch queues exactly one startup line: a version change notice or the
				// normal opening message.
				if (prefLP2LastVersionCode != CurrentVersionCode) {
					MainLog.addLogEntry("initialiseSystemChecks: VersionCode = " + pinfo.versionCode + " and last version = " + prefLP2LastVersionCode + ". New app version!");
					addSystemMessage(getString(R.string.app_main_detectedversionchange), MESSAGE_ENTRY_NORMAL);
				} else {
					addSystemMessage(getString(R.string.app_main_initmessage), MESSAGE_ENTRY_NORMAL);
					MainLog.addLogEntry("initialiseSystemChecks: App version check complete.  Same version as last runtime.", LyricPadLog.LOG_ENTRY_INFO);
				}
			}
		} catch (Exception e) {
			MainLog.addLogEntry("initialiseSystemChecks: Error attempting to access versionCode information", LyricPadLog.LOG_ENTRY_WARNING);
		}

		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			TextView myVersion = (TextView) findViewById(R.id.versiontext);
			myVersion.setText("Version " + pinfo.versionName);
		} catch (Exception e) {
			MainLog.addLogEntry("initialiseSystemChecks: Error attempting to set versionName information", LyricPadLog.LOG_ENTRY_WARNING);
		}

		// Initialise and perform a Directory access check
		try {
			// Each folder path is read from the stored settings and created with mkdir when
			// absent. mkdir makes a single level only, so a path whose parent is missing fails and
			// queues a warning.
			prefLP2LyricPath = myPrefs.getString("prefLP2LyricPath", Environment.getExternalStorageDirectory().getAbsolutePath() + "/LyricPad/Lyrics/");

			File prefLyricPathFile = new File(prefLP2LyricPath);
			if (prefLyricPathFile.isDirectory()) {
				MainLog.addLogEntry("initialiseSystemChecks: prefLyricPath directory exists ok", LyricPadLog.LOG_ENTRY_INFO);
			} else {
				MainLog.addLogEntry("initialiseSystemChecks: prefLyricPath directory does not exist.  Creating!", LyricPadLog.LOG_ENTRY_INFO);
				if (!prefLyricPathFile.mkdir()) {
					addSystemMessage("WARNING: Your selected Lyrics Directory " + prefLP2LyricPath + " does not exist!  Please select a different Lyric Directory in options", MESSAGE_ENTRY_WARNING);
				}
			}

			prefLP2SetListPath = myPrefs.getString("prefLP2SetListPath", Environment.getExternalStorageDirectory().getAbsolutePath() + "/LyricPad/SetLists/");
			File prefSetListPathFile = new File(prefLP2SetListPath);
			if (prefSetListPathFile.isDirectory()) {
				MainLog.addLogEntry("initialiseSystemChecks: prefSetListPath directory exists ok", LyricPadLog.LOG_ENTRY_INFO);
			} else {
				MainLog.addLogEntry("initialiseSystemChecks: prefSetListPath directory does not exist.  Creating!", LyricPadLog.LOG_ENTRY_INFO);
				if (!prefSetListPathFile.mkdir()) {
					addSystemMessage("WARNING: Your selected Set List Directory " + prefLP2SetListPath + " does not exist!  Please select a different Set List Directory in options", MESSAGE_ENTRY_WARNING);
				}
			}

			prefLP2BackingTrackPath = myPrefs.getString("prefLP2BackingTrackPath", Environment.getExternalStorageDirectory().getAbsolutePath() + "/LyricPad/Backing/");
			File prefLP2BackingTrackPathFile = new File(prefLP2BackingTrackPath);
			if (prefLP2BackingTrackPathFile.isDirectory()) {
				MainLog.addLogEntry("initialiseSystemChecks: prefLP2BackingTrackPath directory exists ok", LyricPadLog.LOG_ENTRY_INFO);
			} else {
				MainLog.addLogEntry("initialiseSystemChecks: prefLP2BackingTrackPath directory does not exist.  Creating!", LyricPadLog.LOG_ENTRY_INFO);
				if (!prefLP2BackingTrackPathFile.mkdir()) {
					addSystemMessage("WARNING: Your selected Backing Track Directory " + prefLP2BackingTrackPath + " does not exist!  Please select a different Backing Track Directory in options", MESSAGE_ENTRY_WARNING);
				}
			}
		} catch (Exception e) {
			MainLog.addLogEntry("initialiseSystemChecks: Error attempting to initialise directories", LyricPadLog.LOG_ENTRY_WARNING);
		}

		// The log is pointed at the lyric folder just read, before loadPreferences sets it again.
		MainLog.setLyricPath(prefLP2LyricPath);

		try {
			File file = new File(prefLP2LyricPath);
			// canWrite is also false for a folder that does not exist, so a folder that could not
			// be created gets the read-only warning as well.
			if (file.canWrite()) {
				MainLog.addLogEntry("initialiseSystemChecks: prefLyricPath directory has write access", LyricPadLog.LOG_ENTRY_INFO);
			} else {
				MainLog.addLogEntry("initialiseSystemChecks: prefLyricPath directory does not have write access.", LyricPadLog.LOG_ENTRY_INFO);
				addSystemMessage("WARNING: Your selected Lyrics Directory " + prefLP2LyricPath + " is read only!  Using this directory will mean that all lyric file searching, saving and editing functions in lyric pad will fail.", MESSAGE_ENTRY_WARNING);
			}

			file = new File(prefLP2SetListPath);
			if (file.canWrite()) {
				MainLog.addLogEntry("initialiseSystemChecks: prefSetListPath directory  has write access", LyricPadLog.LOG_ENTRY_INFO);
			} else {
				MainLog.addLogEntry("initialiseSystemChecks: prefSetListPath directory does not have write access", LyricPadLog.LOG_ENTRY_INFO);
				addSystemMessage("WARNING: Your selected Set List Directory " + prefLP2SetListPath + " is read only!  Using this directory will mean all set list creating, editing and saving in lyric pad will fail.", MESSAGE_ENTRY_WARNING);
			}
		} catch (Exception e) {
			MainLog.addLogEntry("initialiseSystemChecks: Error attempting to scan read/write dir access", LyricPadLog.LOG_ENTRY_WARNING);
		}

		// Initialise and perform a licence check
		MainLog.addLogEntry("### Licence Check: is website version = " + isLicencedVersion);
		// Only the website edition reaches the licence check, and initLicenceCheck also requires
		// isFreeVersion, which that edition sets too.
		if (isLicencedVersion) {
			initLicenceCheck();
		}

		// Finished tests. Set the Last Version Code to be the currentVersion
		// code in the prefs
		try {
			// Stored after all checks so the next launch compares against this version. If the
			// version lookup failed, CurrentVersionCode is still 0 and storing it makes the next
			// launch run firstTimeRun again.
			SharedPreferences.Editor prefsEditor = myPrefs.edit();
			prefsEditor.putInt("prefLP2LastVersionCode", CurrentVersionCode);

			// Commit the edits!
			prefsEditor.commit();
			MainLog.addLogEntry("initialiseSystemChecks: Last Version Code Pref saved ok", LyricPadLog.LOG_ENTRY_INFO);
		} catch (Exception e) {
			MainLog.addLogEntry("initialiseSystemChecks: Error attempting to save Last Version Code Preference", LyricPadLog.LOG_ENTRY_WARNING);
		}

		// Finished tests. Show the version 61 message if required
		if ((CurrentVersionCode == 61) && (prefLP2Version61Info == false)) {
			// Shown only for version code 61 when the seen flag is false: the notice dialog opens,
			// then the flag is stored and the stored search key setting is replaced with an empty
			// string.
			MainLog.addLogEntry("Showing version 61 info screen");
			String myMessage = "Lyric Pad has detected that this is your first time using ver 2.39 and some important changes should be noted.\n\n";
			myMessage += "Bing recently announced it will soon depreciate its Bing Web Results Only Search API which Lyric Pad used and that all applications had to change to its new web search subscription system.\n\n";
			myMessage += "Version 2.39 of Lyric Pad has changed to the new system but there is also some changes that you the user needs to make to use the new Bing Web Search Subscription Service.\n\n";

			myMessage += "A summary of changes:\n";
			myMessage += "- Old Bing Search API Keys will not work, the user must get a new key from Bing\n";
			myMessage += "- Old Bing Search API Keys were 43 or 44 characters in length.  New Bing Subscription Keys are 32 characters in length\n";
			myMessage += "- Search facilities are no longer available without your own Bing Web Search Subscription Key\n";
			myMessage += "- Your old Bing Search API Key has automatically been wiped from settings for you to avoid confusion as it will not work anymore anyway\n\n";

			myMessage += "The good news is that Bing has made getting a Bing Web Search Subscription Key a lot easier than it was before\n\n\n";

			myMessage += "INSTRUCTIONS\n\n";
			myMessage += "Note:  This same information can be found in the Help Page under the heading Lyric Search\n\n";
			myMessage += "1) Go to this link https://www.microsoft.com/cognitive-services/en-us/sign-up in your browser.\n";
			myMessage += "      (In the help docs - Lyric Search, there is a clickable link which may be easier)\n";
			myMessage += "2) Click on the orange button \"Lets Go\"\n";
			myMessage += "3) Log into Bing with a Microsoft account.  If you dont have one you can make one at this point.\n";
			myMessage += "4) Agree to the permissions question by pressing the \"Yes\" button\n";
			myMessage += "5) Scroll down and tick \"Bing Search - Free\" check box\n";
			myMessage += "6) Tick the \"I Agree\" privacy statement check box and the contact check box, if you wish\n";
			myMessage += "7) Click the Subscribe button\n";
			myMessage += "8) You should now see a screen that lists two keys.  Press the the \"Show\" button under each to display them.\n";
			myMessage += "9) Choose either of these keys to enter into Lyric Pad.  This is your Bing Web Search Subscription Key.\n";
			myMessage += "10) Press copy to copy/paste it or simply write it down to type it into Lyric Pad\n";
			myMessage += "11) Open Lyric Pad and go to options / Search System / Bing API Search Key and enter your Bing API Key\n";
			myMessage += "12) Press the \"Test Search System\" button.  The test system will advise of any problems and will confirm if your key is working correctly.\n";
			displayMessageDialog(myMessage, "IMPORTANT INFORMATION - DONT SKIP");

			// Dialog.show returns at once, so this save runs while the notice is still on screen.
			try {
				SharedPreferences.Editor prefsEditor = myPrefs.edit();
				prefsEditor.putBoolean("prefLP2Version61Info", true);
				prefsEditor.putString("prefLP2BingSearchKey", "");

				// Commit the edits!
				prefsEditor.commit();
				MainLog.addLogEntry("initialiseSystemChecks: Version 61 Message Pref saved ok", LyricPadLog.LOG_ENTRY_INFO);
			} catch (Exception e) {
				MainLog.addLogEntry("initialiseSystemChecks: Error attempting to save Version 61 Message Pref", LyricPadLog.LOG_ENTRY_WARNING);
			}
		}

		/*
		 * Check if the user has both full and free installed (regardless of
		 * which one they run now, this occurs when a new app is downloaded but
		 * the old one hasnt been uninstalled) This causes confusion for users
		 * and must be stopped
		 */
		try {
			// The running edition counts as installed from its own package name. The other edition
			// is found by asking the package manager for its package, and NameNotFoundException
			// means it is absent.
			boolean installedFull = false;
			boolean installedFree = false;

			// check status of installed packages
			if (getPackageName().toLowerCase().contains("free")) { // running
																	// free
																	// so free
																	// is
																	// installed
				installedFree = true;
			} else { // running full version so check if free installed
				try {
					getPackageManager().getPackageInfo("com.valtavo.LyricPad2.free", 0);
					installedFree = true;
				} catch (PackageManager.NameNotFoundException e1) {
					installedFree = false;
				}
			}
			if (getPackageName().toLowerCase().contains("full")) { // running
																	// full
																	// so full
																	// is
																	// installed
				installedFull = true;
			} else { // running free version so check if full installed
				try {
					getPackageManager().getPackageInfo("com.valtavo.LyricPad2.full", 0);
					installedFull = true;
				} catch (PackageManager.NameNotFoundException e1) {
					installedFull = false;
				}
			}

			// The warning appears only when both editions are present; the wording depends on
			// which one is running.
			if ((installedFull) && (installedFree)) {
				String myMessage = "";

				if (isFreeVersion) {
					myMessage += "WARNING\n\n";
					myMessage += "It has been detected that you have both the full version and the free demo of Lyric Pad installed and you have run the free demo version.\n\n";
					myMessage += "To avoid confusion I highly recommend that you uninstall the free demo version.   No data will be lost by doing this.\n\n";
				} else {
					myMessage += "WARNING\n\n";
					myMessage += "It has been detected that you have both the full version and the free demo of Lyric Pad installed.\n\n";
					myMessage += "To avoid confusion I highly recommend that you uninstall the free demo version.   No data will be lost by doing this.\n\n";
				}

				displayMessageDialog(myMessage, "Duplicate Installation Detected");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		MainLog.addLogEntry("initialiseSystemChecks: Completed initialiseSystemChecks");
	}

	// Handle activity return intent calls
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results are routed by request code, and within each case resultCode picks the action.
		// Several branches read data without a null check, so they rely on the returning screen
		// supplying an Intent.
		MainLog.addLogEntry("onActivityResult: requestCode=" + requestCode + " resultCode=" + resultCode, LyricPadLog.LOG_ENTRY_INFO);

		switch (requestCode) {
		case RESULT_PREFERENCES_CHANGED:
			MainLog.addLogEntry("onActivityResult: RESULT_PREFERENCES_CHANGED", LyricPadLog.LOG_ENTRY_INFO);
			onPreferencesChange();
			break;

		case PICK_SONG_REQUEST_CODE:
			MainLog.addLogEntry("onActivityResult: PICK_SONG_REQUEST_CODE", LyricPadLog.LOG_ENTRY_INFO);
			// The chosen song ID, default 0, is resolved through the lyric cache and opened in the
			// display screen.
			if (resultCode == RESULT_OK) {
				mCurrentLyricFileID = data.getIntExtra("LyricFileID", 0);
				// Get a File object for the current selected song
				mCurrentLyricFile = getLyricFile(mCurrentLyricFileID);
				openLyric(mCurrentLyricFile);
			} else if (resultCode == -100) {
				// A result code of -100 is returned when the user selects a
				// different song view via the options menu. We then must
				// relaunch the song list with the new view and pass the list
				// type back to the song list activity
				int myViewType = data.getIntExtra("SongMenuType", 0);
				openLyricList(myViewType);
			}

			break;

		case LYRIC_BUTTON_REQUEST_CODE:
			MainLog.addLogEntry("onActivityResult: LYRIC_BUTTON_REQUEST_CODE", LyricPadLog.LOG_ENTRY_INFO);

			// Result codes come from LyricDisplay. RESULT_OPEN_SETLIST and RESULT_QUIT clear the
			// current song, so the next song list receives -1 as currentSongID.
			if (resultCode == LyricDisplay.RESULT_OPEN_LYRIC) {
				// User has pushed the previous song button
				openLyricList();
			} else if (resultCode == LyricDisplay.RESULT_OPEN_SETLIST) {
				// User has pushed the Set List button
				openSetList();
				mCurrentLyricFileID = -1;
				mCurrentLyricFile = null;
			} else if (resultCode == LyricDisplay.RESULT_QUIT) {
				// User has pushed Done so clear the current setlist info
				mCurrentLyricFileID = -1;
				mCurrentLyricFile = null;
			} else if (resultCode == LyricDisplay.RESULT_NEXT_SETLIST) {
				// User has pushed the next song button
				if (hasNextSetListFile()) {
					// we have a next song in the set list
					int position = getNextSetListPosition();
					// Position and file are both derived from mCurrentSetListSongPosition before
					// it is updated, so they refer to the same set entry. Updating the position
					// first would make the file lookup search from the new position instead.
					File lyricFile = getNextSetListLyricFile();
					openLyric(lyricFile);
					// Marking the entry viewed lets the skip-viewed mode pass over it later, and
					// the stored position becomes the start of the next RESULT_NEXT_SETLIST
					// search.
					mSetListData.get(position).setViewed(true);
					mCurrentSetListSongPosition = position;
				} else {
					// last in set list so go back to set view
					openSetList();
					mCurrentLyricFileID = -1;
					mCurrentLyricFile = null;
				}
			} else if (resultCode == LyricDisplay.RESULT_EDIT_LYRIC) {
				// user has requested to edit the lyric. Only do so if the
				// current lyric is set
				if (mCurrentLyricFile != null) {
					// The editor is launched only for an existing file; its return under
					// REQUEST_RETURN_LYRIC_EDITOR reopens this song.
					if (mCurrentLyricFile.isFile()) {
						Intent myIntent = new Intent(getBaseContext(), SongEditor.class);
						myIntent.putExtra("currentSong", mCurrentLyricFile.getAbsolutePath());
						startActivityForResult(myIntent, REQUEST_RETURN_LYRIC_EDITOR);
					}
				}
			}
			break;

		case REQUEST_PICK_SETLIST:
			MainLog.addLogEntry("onActivityResult: REQUEST_PICK_SETLIST", LyricPadLog.LOG_ENTRY_INFO);
			if (resultCode == RESULT_OK) {
				// The chosen path becomes the active set list and its lines are loaded into
				// mSetListData before the set list screen opens. Any exception is ignored, and the
				// screen does not open if it happens first.
				if (data.hasExtra("SelectedFile")) {
					try {
						String myLyricFilePath = data.getStringExtra("SelectedFile");
						mCurrentSetListFile = new File(myLyricFilePath);
						mSetListData.LoadSetList(mCurrentSetListFile);
						openSetList();
					} catch (Exception e) {
					}
				}
			}
			break;

		case REQUEST_RETURN_SETLIST:
			MainLog.addLogEntry("onActivityResult: REQUEST_RETURN_SETLIST", LyricPadLog.LOG_ENTRY_INFO);
			// RESULT_QUIT clears the current song, set list file and both positions;
			// RESULT_OPEN_LYRIC keeps the set list active and opens the song list.
			if (resultCode == LyricPadSetList.RESULT_QUIT) {
				// Set List has returned to main menu so clear current setlist
				// info
				clearStateInformation();
			} else if (resultCode == LyricPadSetList.RESULT_OPEN_LYRIC) {
				// Lyric display has returned so update the current setlist
				// information
				mCurrentSetListPosition = data.getIntExtra("setlist_position", 0);
				openLyricList();
			} else if (resultCode == LyricPadSetList.RESULT_OPEN_SETLYRIC) {
				// Set List has chosen a lyric to display
				MainLog.addLogEntry("onActivityResult: REQUEST_RETURN_SETLIST: RESULT_OPEN_SETLYRIC ", LyricPadLog.LOG_ENTRY_INFO);
				// Both the set list screen position and the song's position within the set come
				// from the result, so the next-song action continues from the chosen song.
				mCurrentSetListPosition = data.getIntExtra("setlist_position", 0);
				String selectedLyricFilePath = "";
				try {
					// If lyric_file is missing, building the File throws, the warning is logged,
					// and openLyric below receives whatever mCurrentLyricFile held before.
					selectedLyricFilePath = data.getStringExtra("lyric_file");
					mCurrentLyricFile = new File(selectedLyricFilePath);
					LyricPadMain.mCurrentSetListSongPosition = data.getIntExtra("current_set_position", 0);
				} catch (Exception e) {
					MainLog.addLogEntry("onActivityResult: returned selectedLyricFile is " + selectedLyricFilePath, LyricPadLog.LOG_ENTRY_WARNING);
				}
				openLyric(mCurrentLyricFile);
			}
			break;

		case MANAGE_LYRICS_REQUEST_CODE:
			MainLog.addLogEntry("onActivityResult: MANAGE_LYRICS_REQUEST_CODE", LyricPadLog.LOG_ENTRY_INFO);
			break;

		case MANAGE_SETLISTS_REQUEST_CODE:
			break;

		case REQUEST_RETURN_LYRIC_EDITOR:
			MainLog.addLogEntry("onActivityResult: REQUEST_RETURN_LYRIC_EDITOR", LyricPadLog.LOG_ENTRY_INFO);
			// The returned currentSong path refreshes that file's cached entry before the display
			// reopens, so the display shows the edited details.
			if (mCurrentLyricFile != null) {
				// Open up songs again to pick up any updates made
				String mSong = data.getStringExtra("currentSong");
				updateLyricFileListData(new File(mSong));
				openLyric(mCurrentLyricFile);
			}
			break;

		case REQUEST_RETURN_HELP:
			break;
		}
	}

	// Function to launch the lyric display Activity
	private void openLyric(File aLyricFile) {
		// mCurrentLyricFile is set to the file being shown, so the edit and editor-return branches
		// act on it. Every display setting travels as an intent extra, so settings changed later
		// reach the display only on the next openLyric.
		Intent myIntent = new Intent(getBaseContext(), LyricDisplay.class);

		MainLog.addLogEntry("### openLyric: Opening lyric file " + aLyricFile.getAbsoluteFile());
		MainLog.addLogEntry("### openLyric: Sending isFreeVersion " + isFreeVersion);

		mCurrentLyricFile = aLyricFile;
		myIntent.putExtra("lyricFile", mCurrentLyricFile.getAbsolutePath());

		// fromSetList is true only when a set list is active and its file still exists on disk.
		if (mCurrentSetListFile == null) {
			myIntent.putExtra("fromSetList", false);
		} else {
			myIntent.putExtra("fromSetList", mCurrentSetListFile.isFile());
		}
		myIntent.putExtra("isFreeVersion", isFreeVersion);
		myIntent.putExtra("prefLP2KeepAlive", prefLP2KeepAlive);
		myIntent.putExtra("prefLP2SideView", prefLP2SideView);
		myIntent.putExtra("prefLP2SideViewColSize", prefLP2SideViewColSize);
		myIntent.putExtra("prefLP2UseMainPageButtons", prefLP2UseMainPageButtons);
		myIntent.putExtra("prefLP2LyricFontSize", prefLP2LyricFontSize);
		myIntent.putExtra("prefLP2SongViewFontSize", prefLP2SongViewFontSize);
		myIntent.putExtra("prefLP2Script", prefLP2Script);
		myIntent.putExtra("prefLP2NonScript", prefLP2NonScript);
		myIntent.putExtra("prefLP2NonScriptDelay", prefLP2NonScriptDelay);
		myIntent.putExtra("prefLP2ScriptSpeed", prefLP2ScriptSpeed);
		myIntent.putExtra("prefLP2Theme", prefLP2Theme);
		myIntent.putExtra("prefLP2Monospace", prefLP2Monospace);
		myIntent.putExtra("prefLP2MonoSidebar", prefLP2MonoSidebar);
		myIntent.putExtra("prefLP2Highlight", prefLP2Highlight);
		myIntent.putExtra("prefLP2WordHighlight", prefLP2WordHighlight);
		myIntent.putExtra("prefLP2ChordHighlight", prefLP2ChordHighlight);
		myIntent.putExtra("prefLP2ColourCurly", prefLP2ColourCurly);
		myIntent.putExtra("prefLP2ColourSquare", prefLP2ColourSquare);
		myIntent.putExtra("prefLP2ColourChevron", prefLP2ColourChevron);
		myIntent.putExtra("prefLP2ColourWord", prefLP2ColourWord);
		myIntent.putExtra("prefLP2ColourChord", prefLP2ColourChord);
		myIntent.putExtra("prefLP2Header", prefLP2Header);
		myIntent.putExtra("prefLP2IntelNonScript", prefLP2IntelNonScript);
		myIntent.putExtra("prefLP2LyricPageButtonsSize", prefLP2LyricPageButtonsSize);
		myIntent.putExtra("prefLP2DisableFileScanning", prefLP2DisableFileScanning);
		myIntent.putExtra("prefLP2BackingTrackPath", prefLP2BackingTrackPath);
		myIntent.putExtra("prefLP2BackingStartDelay", prefLP2BackingStartDelay);
		myIntent.putExtra("prefLP2ListLastSong", prefLP2ListLastSong);
		myIntent.putExtra("prefLP2Mp3ControlBar", prefLP2Mp3ControlBar);
		myIntent.putExtra("prefLP2Metronome", prefLP2Metronome);
		myIntent.putExtra("prefLP2BackingPaused", prefLP2BackingPaused);

		myIntent.putExtra("prefLP2KeyActionPageUp", prefLP2KeyActionPageUp);
		myIntent.putExtra("prefLP2KeyActionPageDown", prefLP2KeyActionPageDown);
		myIntent.putExtra("prefLP2KeyActionLeft", prefLP2KeyActionLeft);
		myIntent.putExtra("prefLP2KeyActionRight", prefLP2KeyActionRight);
		myIntent.putExtra("prefLP2KeyActionUp", prefLP2KeyActionUp);
		myIntent.putExtra("prefLP2KeyActionDown", prefLP2KeyActionDown);
		myIntent.putExtra("prefLP2KeyActionSpace", prefLP2KeyActionSpace);
		myIntent.putExtra("prefLP2KeyActionEnter", prefLP2KeyActionEnter);

		// The display returns under LYRIC_BUTTON_REQUEST_CODE, where its buttons become next-song,
		// set list, edit or song list actions.
		startActivityForResult(myIntent, LYRIC_BUTTON_REQUEST_CODE);
	}

	// Runs when no last version code is stored. Folder creation falls back step by step: if the
	// root cannot be made, the external storage root is used instead, and if a subfolder cannot be
	// made, the root path stands in for it. Example: when only Lyrics fails, lyric files go
	// straight into the LyricPad root and createdLyricDirectory is 0.
	private void firstTimeRun() {
		getLog().addLogEntry("FirstTimeRun -- Start", LyricPadLog.LOG_ENTRY_INFO);

		int createdLyricDirectory = 1;
		int createdSetListDirectory = 1;
		int createdBackingDirectory = 1;
		String myLyricDirPath = "";
		String mySetListDirPath = "";
		String myBackingDirPath = "";
		String myLyricRootDirPath = "";

		try {

			myLyricRootDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/LyricPad/";
			// Create the root LyricPad directory if it doesn't exist
			File LRootPathFile = new File(myLyricRootDirPath);
			// isDirectory is checked first, so an existing root is kept without calling mkdir.
			if (!LRootPathFile.isDirectory() && !LRootPathFile.mkdir()) {
				MainLog.addLogEntry("FirstTimeRun: base LyricPad Directory " + myLyricRootDirPath + " creation failed!", LyricPadLog.LOG_ENTRY_ERROR);
				// on failure default to the main external storage path
				myLyricRootDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
			}
			myLyricDirPath = myLyricRootDirPath + "Lyrics/";
			// Now create the Lyrics directory
			File prefLyricPathFile = new File(myLyricDirPath);
			if (prefLyricPathFile.isDirectory()) {
				MainLog.addLogEntry("FirstTimeRun: prefLyricPath directory exists ok", LyricPadLog.LOG_ENTRY_INFO);
				createdLyricDirectory = 1;
			} else {
				MainLog.addLogEntry("FirstTimeRun: prefLyricPath directory does not exist.  Creating!", LyricPadLog.LOG_ENTRY_INFO);
				if (prefLyricPathFile.mkdir()) {
					createdLyricDirectory = 1;
				} else {
					MainLog.addLogEntry("FirstTimeRun: prefLyricPath " + myLyricDirPath + " creation failed!", LyricPadLog.LOG_ENTRY_ERROR);
					myLyricDirPath = myLyricRootDirPath;
					createdLyricDirectory = 0;
				}

			}
			// Now create the set List directory
			mySetListDirPath = myLyricRootDirPath + "SetLists/";
			File prefSetListPathFile = new File(mySetListDirPath);
			if (prefSetListPathFile.isDirectory()) {
				MainLog.addLogEntry("FirstTimeRun: prefSetListPath directory exists ok", LyricPadLog.LOG_ENTRY_INFO);
				createdSetListDirectory = 1;
			} else {
				MainLog.addLogEntry("FirstTimeRun: prefSetListPath directory does not exist.  Creating!", LyricPadLog.LOG_ENTRY_INFO);
				if (prefSetListPathFile.mkdir()) {
					createdSetListDirectory = 1;
				} else {
					MainLog.addLogEntry("FirstTimeRun: prefSetListPath " + mySetListDirPath + " creation failed!", LyricPadLog.LOG_ENTRY_ERROR);
					mySetListDirPath = myLyricRootDirPath;
					createdSetListDirectory = 0;
				}
			}

			// Now create the backing directory
			myBackingDirPath = myLyricRootDirPath + "Backing/";
			File prefBackingPathFile = new File(myBackingDirPath);
			if (prefBackingPathFile.isDirectory()) {
				MainLog.addLogEntry("FirstTimeRun: prefBackingTrackPath directory exists ok", LyricPadLog.LOG_ENTRY_INFO);
				createdBackingDirectory = 1;
			} else {
				MainLog.addLogEntry("FirstTimeRun: prefBackingTrackPath directory does not exist.  Creating!", LyricPadLog.LOG_ENTRY_INFO);
				if (prefBackingPathFile.mkdir()) {
					createdBackingDirectory = 1;
				} else {
					MainLog.addLogEntry("FirstTimeRun: prefBackingTrackPath " + myBackingDirPath + " creation failed!", LyricPadLog.LOG_ENTRY_ERROR);
					myBackingDirPath = myLyricRootDirPath;
					createdBackingDirectory = 0;
				}
			}
		} catch (Exception e) {
			MainLog.addLogEntry("FirstTimeRun: Error attempting to initialise directories", LyricPadLog.LOG_ENTRY_WARNING);
		}

		// The sample lyrics are copied into whichever lyric folder was settled on above; a failed
		// copy is only printed.
		createFileFromRaw(myLyricDirPath, R.raw.sample_lyrictags, "Sample Lyric File.txt");
		createFileFromRaw(myLyricDirPath, R.raw.sample_silentnight, "Silent Night.txt");
		createFileFromRaw(myLyricDirPath, R.raw.sample_twinkle, "Twinkle Twinkle Little Star.txt");

		// The short line goes to the main screen's message area, while the longer text built below
		// is shown in a dialog.
		addSystemMessage("Welcome to Lyric Pad\n\nAll first time users should take the time to review the help documentation.", MESSAGE_ENTRY_NORMAL);
		String myMessage = "Lyric Pad has detected that this is your first time using Lyric Pad on this device.\n\n";
		myMessage += "To help you get started Lyric Pad has ";
		if (createdLyricDirectory == 1)
			myMessage += " created a directory for your lyric files at " + myLyricDirPath;
		else
			myMessage += " set a default directory for your lyric files at " + myLyricDirPath;

		myMessage += ", your set list files at " + mySetListDirPath;
		if (createdBackingDirectory == 1)
			myMessage += " and your backing track files at " + myBackingDirPath + ".\n\n ";
		else
			myMessage += " and your backing track files at " + myBackingDirPath + ".\n\n ";

		// Any folder that fell back to the root adds advice to create the folders by hand.
		if ((createdSetListDirectory == 0) || (createdLyricDirectory == 0) || (createdBackingDirectory == 0)) {
			myMessage += "For best operation you should use a file manager application to create your own directories for Lyric Pad.\n\n ";
		}
		myMessage += "Lyric Pad has also created some sample Lyric Files in your lyrics directory.\n\n  Please review the help documentation by pressing the 'Help' button on the main screen.";
		myMessage += "\n\nIf you have any questions please visit our forums at www.songforums.example or on our facebook page. \n\nWe hope you enjoy using Lyric Pad\n\n(ps. This message will not be shown again)";
		displayMessageDialog(myMessage, "Welcome To Lyric Pad");

		try {
			// store in variables used by all other activities
			prefLP2LyricPath = myLyricDirPath;
			// The static fields are updated as well as the stored values, so code running before
			// the next loadPreferences sees the new paths.
			prefLP2SetListPath = mySetListDirPath;
			prefLP2BackingTrackPath = myBackingDirPath;

			SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			SharedPreferences.Editor prefsEditor = myPrefs.edit();
			prefsEditor.putString("prefLP2LyricPath", prefLP2LyricPath);
			prefsEditor.putString("prefLP2SetListPath", prefLP2SetListPath);
			prefsEditor.putString("prefLP2BackingTrackPath", prefLP2BackingTrackPath);

			// Commit the edits!
			prefsEditor.commit();
			MainLog.addLogEntry("FirstTimeRun: Directory Pref saved ok", LyricPadLog.LOG_ENTRY_INFO);

			// recomit prefs to file for upgrade preservation
			writePrefsXML();
		} catch (Exception e) {
			MainLog.addLogEntry("FirstTimeRun: Error attempting to save directory preferences", LyricPadLog.LOG_ENTRY_WARNING);
		}

		getLog().addLogEntry("FirstTimeRun -- End", LyricPadLog.LOG_ENTRY_INFO);
	}

	// Copies a raw resource line by line into aWriteDir/aDestFilename and ends each line with CR
	// LF, whatever the source used. Reader and writer both use the platform default charset. An
	// existing file with that name is overwritten. Returns true only when the whole copy and the
	// flush completed.
	private boolean createFileFromRaw(String aWriteDir, int aResID, String aDestFilename) {
		boolean myOK = false;
		InputStream is = null;
		InputStreamReader reader = null;
		BufferedReader br = null;
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;

		try {
			is = getResources().openRawResource(aResID);
			reader = new InputStreamReader(is);
			br = new BufferedReader(reader);

			/* create output file here */
			File root = new File(aWriteDir);
			File myDestFile = new File(root, aDestFilename);
			fos = new FileOutputStream(myDestFile);
			osw = new OutputStreamWriter(fos);
			
			String line;
			// readLine strips each line terminator, so a last line without one still gets CR LF
			// added.
			while ((line = br.readLine()) != null) {
				osw.write(line + "\r\n");
			}
			osw.flush();
			osw.close();
			myOK = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The resource is closed in every case, and the output too when writing failed
		try { if (br != null) br.close(); if (osw != null) osw.close(); } catch (Exception e) {}

		return myOK;
	}

	// Copies the three folder paths into the LyricPad2Prefs store, which is separate from the
	// default preferences that loadPreferences reads, then refreshes the XML copy. Committing to
	// that store can notify the listener set up in initPrefListener.
	private void recommitPrefs() {
		try {
			SharedPreferences myPrefs = getApplicationContext().getSharedPreferences("LyricPad2Prefs", MODE_PRIVATE);

			SharedPreferences.Editor prefsEditor = myPrefs.edit();
			prefsEditor.putString("prefLP2LyricPath", prefLP2LyricPath);
			prefsEditor.putString("prefLP2SetListPath", prefLP2SetListPath);
			prefsEditor.putString("prefLP2BackingTrackPath", prefLP2BackingTrackPath);

			// Commit the edits!
			prefsEditor.commit();
			MainLog.addLogEntry("recommitPrefs: Directory Pref saved ok", LyricPadLog.LOG_ENTRY_INFO);

			// recomit prefs to file for upgrade preservation
			writePrefsXML();
		} catch (Exception e) {
			MainLog.addLogEntry("recommitPrefs: Error attempting to save directory preferences", LyricPadLog.LOG_ENTRY_WARNING);
		}

	}

	// Writes LP2SharedPrefs.xml in the fixed LyricPad root folder, holding one element with the
	// lyric path from the LyricPad2Prefs store. The document is built in a StringWriter and
	// written in one go; any failure is printed.
	private void writePrefsXML() {
		try {
			String myLyricRootDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/LyricPad/";

			String myLyricPath = myLyricRootDirPath + "Lyrics/";
			SharedPreferences myPrefs2 = getApplicationContext().getSharedPreferences("LyricPad2Prefs", MODE_PRIVATE);
			// Falls back to the standard Lyrics folder when that store has no lyric path yet.
			myLyricPath = myPrefs2.getString("prefLP2LyricPath", myLyricPath);
			File myLyricDirFile = new File(myLyricPath);

			File fileMyPrefs = new File(myLyricRootDirPath + "LP2SharedPrefs.xml");
			
			FileOutputStream fOut = new FileOutputStream(fileMyPrefs);

			// build up xml document saved by app so data is preserved on
			// upgrades to new versions
			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag(null, "prefLP2LyricPath");
			// getAbsolutePath normalises the path, so a trailing slash in the stored value is not
			// written.
			serializer.text(myLyricDirFile.getAbsolutePath());
			serializer.endTag(null, "prefLP2LyricPath");
			serializer.endDocument();
			serializer.flush();

			fOut.write(writer.toString().getBytes());
			fOut.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Instance access to the shared static log.
	public LyricPadLog getLog() {
		return MainLog;
	}

	// Static so other screens can switch logging; the flag changed here is the one onDestroy
	// saves.
	public static void enableLog() {
		prefLP2DebugSystem = true;
		MainLog.enableLog();
	}

	public static void disableLog() {
		prefLP2DebugSystem = false;
		MainLog.disableLog();
	}

	// Shows aMessage in a scrollable custom dialog whose single button dismisses it. The call
	// returns at once, so several calls during one startup put several dialogs on screen.
	private void displayMessageDialog(String aMessage, String aTitle) {
		try {
			final Dialog myDialog = new Dialog(this);
			myDialog.setContentView(R.layout.lyricpaddialog);

			myDialog.setTitle(aTitle);
			myDialog.setCancelable(true);

			TextView myTextView = (TextView) myDialog.findViewById(R.id.dialog_text);
			myTextView.setText(aMessage);
			// Make it scrollable
			myTextView.setMovementMethod(new ScrollingMovementMethod());

			Button myOkButton = (Button) myDialog.findViewById(R.id.dialog_button);
			myOkButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					myDialog.dismiss();
				}
			});
			myDialog.show();
			MainLog.addLogEntry("displayMessageDialog: Message Dialog created ok", LyricPadLog.LOG_ENTRY_INFO);
		} catch (Exception e) {
			MainLog.addLogEntry("FirstTimeRun: Error attempting to create Message Dialog", LyricPadLog.LOG_ENTRY_WARNING);
		}

	}

	// Both lists are appended together so they stay the same length; a failure is only logged.
	private void addSystemMessage(String aMessage, int aCode) {
		try {
			mSystemMessageCode.add(aCode);
			mSystemMessageLine.add(aMessage);
		} catch (Exception e) {
			MainLog.addLogEntry("addSystemMessage: Error attempting add message data '" + aMessage + "'", LyricPadLog.LOG_ENTRY_WARNING);
		}
	}

	// Joins every queued line, each followed by a newline, into the messagetext view, then empties
	// both lists so each message is shown once. With nothing queued, the view gets empty text.
	private void updateMessageDisplay() {
		try {
			StringBuilder myMsgBuilder = new StringBuilder();
			for (int myCount = 0; myCount < mSystemMessageLine.size(); myCount++) {
				myMsgBuilder.append(mSystemMessageLine.get(myCount) + "\n");
			}
			TextView myTv = (TextView) findViewById(R.id.messagetext);
			myTv.setText(myMsgBuilder);

			mSystemMessageLine.clear();
			mSystemMessageCode.clear();
		} catch (Exception e) {
			MainLog.addLogEntry("updateMessageDisplay: Error attempting update message display", LyricPadLog.LOG_ENTRY_WARNING);
		}
	}

	// Adds the three fixed items, then any activities that offer the alternative category for this
	// activity's intent data.
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_ITEM_PREFS, 0, R.string.app_menu_prefs).setShortcut('1', 'p').setIcon(R.drawable.ic_menu_preferences);
		menu.add(0, MENU_ITEM_HELP, 0, R.string.app_menu_help).setShortcut('2', 'h').setIcon(R.drawable.ic_menu_help);
		menu.add(0, MENU_ITEM_QUIT, 0, R.string.app_menu_quit).setShortcut('3', 'q').setIcon(R.drawable.ic_menu_close_clear_cancel);
		Intent intent = new Intent(null, getIntent().getData());
		intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
		menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0, new ComponentName(this, LyricPadMain.class), null, intent, 0, null);
		return true;
	}

	// Other IDs, including the alternative entries, go to the superclass.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ITEM_PREFS:
			openPreferences();
			return true;
		case MENU_ITEM_HELP:
			openHelp();
			return true;
		case MENU_ITEM_QUIT:
			quitApp();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// Because of this request code, onActivityResult calls onPreferencesChange whatever result the
	// preferences screen returns.
	private void openPreferences() {
		Intent myIntent = new Intent(getBaseContext(), Preferences.class);
		startActivityForResult(myIntent, RESULT_PREFERENCES_CHANGED);
	}

	// Update all settings etc. once the user returns from preferences
	private void onPreferencesChange() {
		// The old path and scanning values are copied before loadPreferences overwrites the static
		// fields, so changes can be detected. Example: a lyric path changed from /a/ to /b/ makes
		// contentEquals false, sets rescanLyric and rebuilds the lyric cache; a set list path
		// change rebuilds only the set list files.
		String myLyricPath = prefLP2LyricPath;
		String mySetListPath = prefLP2SetListPath;
		boolean myDisableFileScanning = prefLP2DisableFileScanning;

		loadPreferences();
		// Any song or set list in progress is dropped after a settings change.
		clearStateInformation();

		if (!myLyricPath.contentEquals(prefLP2LyricPath)) {
			rescanLyric = true;
		}
		if (!mySetListPath.contentEquals(prefLP2SetListPath)) {
			rescanSetlist = true;
		}
		if (prefLP2DisableFileScanning != myDisableFileScanning) {
			rescanLyric = true;
		}

		if (rescanLyric) {
			generateLyricFileListData(getBaseContext());
		}
		if (rescanSetlist) {
			generateSetListFileListData();
		}

		// Both flags are cleared here, including any the listener raised, so the next settings
		// change starts from false.
		rescanLyric = false;
		rescanSetlist = false;
	}

	private void initPrefListener() {
		// Get access to the shared preferences file
		SharedPreferences myPrefs = getApplicationContext().getSharedPreferences("LyricPad2Prefs", MODE_PRIVATE);
		// Listens on the LyricPad2Prefs store, not the default preferences. A change to the lyric
		// path or the scanning switch raises rescanLyric, and a set list path change raises
		// rescanSetlist; onPreferencesChange acts on both.
		myPrefs.registerOnSharedPreferenceChangeListener(new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences myPrefs, String key) {
				// Flag a rescan when a path or the file scanning setting changes
				if ((key.contentEquals("prefLP2DisableFileScanning")) || (key.contentEquals("prefLP2LyricPath"))) {
					rescanLyric = true;
				} else if (key.contentEquals("prefLP2SetListPath")) {
					rescanSetlist = true;
				}
				MainLog.addLogEntry("onSharedPreferenceChanged: rescanLyric = " + rescanLyric, LyricPadLog.LOG_ENTRY_INFO);
			}
		});
	}

	// Reads every setting from the default preferences into the static fields in four groups, each
	// in its own try block. Numbers are stored as strings and parsed, so one parse failure ends
	// its group and later fields keep their old values. Example: a stored script speed of abc
	// leaves the column size, button size, backing delay and every key action unchanged. Ends by
	// copying the paths to the LyricPad2Prefs store and pointing the log at the lyric folder.
	private void loadPreferences() {
		SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		try {
			prefLP2SideView = myPrefs.getBoolean("prefLP2SideView", true);
			prefLP2Header = myPrefs.getBoolean("prefLP2Header", true);
			prefLP2Script = myPrefs.getBoolean("prefLP2Script", true);
			prefLP2NonScript = myPrefs.getBoolean("prefLP2NonScript", true);
			prefLP2IntelNonScript = myPrefs.getBoolean("prefLP2IntelNonScript", true);
			prefLP2KeepAlive = myPrefs.getBoolean("prefLP2KeepAlive", true);
			prefLP2UseMainPageButtons = myPrefs.getBoolean("prefLP2UseMainPageButtons", true);
			prefLP2Highlight = myPrefs.getBoolean("prefLP2Highlight", true);
			prefLP2Monospace = myPrefs.getBoolean("prefLP2Monospace", false);
			prefLP2MonoSidebar = myPrefs.getBoolean("prefLP2MonoSidebar", false);
			// The debug default here is false, unlike the field's initial true, and the value read
			// decides whether logging is enabled just below.
			prefLP2DebugSystem = myPrefs.getBoolean("prefLP2DebugSystem", false);
			prefLP2WordHighlight = myPrefs.getBoolean("prefLP2WordHighlight", true);
			prefLP2ChordHighlight = myPrefs.getBoolean("prefLP2ChordHighlight", true);
			prefLP2DisableFileScanning = myPrefs.getBoolean("prefLP2DisableFileScanning", false);
			prefLP2SetListSongTitle = myPrefs.getBoolean("prefLP2SetListSongTitle", true);

			prefLP2ListLastSong = myPrefs.getBoolean("prefLP2ListLastSong", true);
			prefLP2Mp3ControlBar = myPrefs.getBoolean("prefLP2Mp3ControlBar", true);
			prefLP2Metronome = myPrefs.getBoolean("prefLP2Metronome", true);
			prefLP2BackingPaused = myPrefs.getBoolean("prefLP2BackingPaused", false);

			// Enable logging if in debug mode
			if (prefLP2DebugSystem) {
				MainLog.enableLog();
			} else {
				MainLog.disableLog();
			}

		} catch (Exception e) {
			MainLog.addLogEntry("loadPreferences: Error attempting to load boolean preferences", LyricPadLog.LOG_ENTRY_WARNING);
		}

		try {
			prefLP2LyricPath = myPrefs.getString("prefLP2LyricPath", "/sdcard/LyricPad/Lyrics/");
			prefLP2SetListPath = myPrefs.getString("prefLP2SetListPath", "/sdcard/LyricPad/SetLists/");
			prefLP2BackingTrackPath = myPrefs.getString("prefLP2BackingTrackPath", "/sdcard/LyricPad/Backing/");
			prefLP2LastSet = myPrefs.getString("prefLP2LastSet", "");
			prefLP2ColourCurly = myPrefs.getString("prefLP2ColourCurly", "yellow");
			prefLP2ColourSquare = myPrefs.getString("prefLP2ColourSquare", "red");
			prefLP2ColourChevron = myPrefs.getString("prefLP2ColourChevron", "green");
			prefLP2ColourWord = myPrefs.getString("prefLP2ColourWord", "yellow");
			prefLP2ColourChord = myPrefs.getString("prefLP2ColourChord", "red");

		} catch (Exception e) {
			MainLog.addLogEntry("loadPreferences: Error attempting to load string preferences", LyricPadLog.LOG_ENTRY_WARNING);
		}
		try {
			// The delay is read from the key prefLP2ScriptDelay into prefLP2NonScriptDelay.
			prefLP2NonScriptDelay = Integer.parseInt(myPrefs.getString("prefLP2ScriptDelay", "90"));
			prefLP2LyricFontSize = Integer.parseInt(myPrefs.getString("prefLP2LyricFontSize", "22"));
			prefLP2SetListFontSize = Integer.parseInt(myPrefs.getString("prefLP2SetListFontSize", "22"));
			prefLP2SongViewFontSize = Integer.parseInt(myPrefs.getString("prefLP2SongViewFontSize", "22"));
			prefLP2ScriptSpeed = Integer.parseInt(myPrefs.getString("prefLP2ScriptSpeed", "4"));
			prefLP2SideViewColSize = Integer.parseInt(myPrefs.getString("prefLP2SideViewColSize", "100"));
			prefLP2LyricPageButtonsSize = Integer.parseInt(myPrefs.getString("prefLP2LyricPageButtonsSize", "50"));
			prefLP2BackingStartDelay = Integer.parseInt(myPrefs.getString("prefLP2BackingStartDelay", "5"));

			// Key actions are stored as strings and parsed like the sizes; the parsed numbers are
			// passed to the display unchanged.
			prefLP2KeyActionPageUp = Integer.parseInt(myPrefs.getString("prefLP2KeyActionPageUp", "0"));
			prefLP2KeyActionPageDown = Integer.parseInt(myPrefs.getString("prefLP2KeyActionPageDown", "1"));
			prefLP2KeyActionLeft = Integer.parseInt(myPrefs.getString("prefLP2KeyActionLeft", "4"));
			prefLP2KeyActionRight = Integer.parseInt(myPrefs.getString("prefLP2KeyActionRight", "6"));
			prefLP2KeyActionUp = Integer.parseInt(myPrefs.getString("prefLP2KeyActionUp", "2"));
			prefLP2KeyActionDown = Integer.parseInt(myPrefs.getString("prefLP2KeyActionDown", "3"));
			prefLP2KeyActionSpace = Integer.parseInt(myPrefs.getString("prefLP2KeyActionSpace", "4"));
			prefLP2KeyActionEnter = Integer.parseInt(myPrefs.getString("prefLP2KeyActionEnter", "5"));
		} catch (Exception e) {
			MainLog.addLogEntry("loadPreferences: Error attempting to load int preferences", LyricPadLog.LOG_ENTRY_WARNING);
		}
		try {
			prefLP2Theme = Integer.parseInt(myPrefs.getString("prefLP2Theme", "0"));
			prefLP2SongListType = Integer.parseInt(myPrefs.getString("prefLP2SongListType", "0"));
			prefLP2SetListAction = Integer.parseInt(myPrefs.getString("prefLP2SetListAction", "0"));
			prefLP2SetListType = Integer.parseInt(myPrefs.getString("prefLP2SetListType", "0"));
		} catch (Exception e) {
			MainLog.addLogEntry("loadPreferences: Error attempting to load menu list preferences", LyricPadLog.LOG_ENTRY_WARNING);
		}

		recommitPrefs();

		MainLog.setLyricPath(prefLP2LyricPath);
	}

	private void openHelp() {
		Intent myIntent = new Intent(getBaseContext(), LyricPadHelp.class);
		startActivityForResult(myIntent, REQUEST_RETURN_HELP);
	}

	private void quitApp() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so only Yes or No closes the dialog; Yes finishes this activity.
		builder.setMessage("Are you sure you want to exit?").setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				LyricPadMain.this.finish();
			}
		}).setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	// Static so setLicenced, the licence handler and the search refresh can call it with any
	// Context. Detailed scanning is on unless file scanning is disabled. The number of files found
	// is stored as prefLP2LyricFileCount, which checkLyricSearchUpdate later compares with the
	// folder contents.
	private static void generateLyricFileListData(Context aContext) {
		try {
			boolean myDetailed = !prefLP2DisableFileScanning;

			// scan the lyric files with the detailed option
			LyricFileInfoData.setDetailedMode(myDetailed);
			int myLyricFileCount = LyricFileInfoData.scanFiles(prefLP2LyricPath);

			// save the lyric count to preferences for later checking
			SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(aContext);

			SharedPreferences.Editor prefsEditor = myPrefs.edit();
			prefsEditor.putInt("prefLP2LyricFileCount", myLyricFileCount);
			prefsEditor.commit();

		} catch (Exception e) {
			MainLog.addLogEntry("generateLyricFileListData: Error searching for lyric files", LyricPadLog.LOG_ENTRY_WARNING);
		}
	}

	// Returns -1 when the lookup throws, otherwise whatever getIndex gives for the file.
	static int getLyricFileListDataId(File aFile) {
		int myID = -1;

		try {
			myID = LyricFileInfoData.getIndex(aFile);
		} catch (Exception e) {
			MainLog.addLogEntry("addLyricFileListData: Error searching for lyric file ID", LyricPadLog.LOG_ENTRY_WARNING);
		}
		return myID;
	}

	// Adds the file to the shared cache and returns the index the cache gives it, or -1 on
	// failure.
	static int addLyricFileListData(File aFile) {
		int myID = -1;

		try {
			LyricFileInfoData.addFile(aFile);
			myID = LyricFileInfoData.getIndex(aFile);
		} catch (Exception e) {
			MainLog.addLogEntry("addLyricFileListData: Error searching for lyric files", LyricPadLog.LOG_ENTRY_WARNING);
		}
		return myID;
	}

	// Static wrappers let other screens keep the shared lyric cache in step with file deletions
	// and edits; errors are logged, not thrown.
	static void deleteLyricFileListData(File aFile) {
		try {
			LyricFileInfoData.deleteFile(aFile);
		} catch (Exception e) {
			MainLog.addLogEntry("deleteLyricFileListData: Error searching for lyric files", LyricPadLog.LOG_ENTRY_WARNING);
		}
	}

	static void updateLyricFileListData(File aFile) {
		try {
			LyricFileInfoData.updateFile(aFile);
		} catch (Exception e) {
			MainLog.addLogEntry("updateLyricFileListData: Error searching for lyric files", LyricPadLog.LOG_ENTRY_WARNING);
		}
	}

	// Rebuilds SetListFileListData from scratch: clears it, lists the set list folder, keeps names
	// ending in .txt or .TXT that are not directories, and sorts them in File's natural path
	// order. A missing folder makes listFiles return null and leaves the list empty.
	static void generateSetListFileListData() {
		try {
			SetListFileListData.clear();

			// Create a FilenameFilter that will accept only TXT files
			FilenameFilter textFilter = new FilenameFilter() {
				public boolean accept(File dir, String name) {
					// Only these two exact suffixes match, so a name ending in .Txt is left out.
					return (name.endsWith(".txt") || name.endsWith(".TXT"));
				}
			};

			// Get the set lists from the path
			File SetListPath = new File(prefLP2SetListPath);
			File[] myFileArray = SetListPath.listFiles(textFilter);

			if (myFileArray != null) {
				if (myFileArray.length > 0) {
					int arrayIndex = 0;
					// Directories will also be in the listed array, they must
					// not be added to the ArrayList
					for (File myFile : myFileArray) {
						if (!myFile.isDirectory()) // Check and dont add if a
													// directory
						{
							// arrayIndex always equals the current list size here, so each add
							// appends.
							SetListFileListData.add(arrayIndex, myFile);
							arrayIndex++;
						}
					}
					// Sort list alphabetically
					Collections.sort(SetListFileListData);
				}
			}
		} catch (Exception e) {
			MainLog.addLogEntry("generateSetListFileListData: Error searching for setlist files", LyricPadLog.LOG_ENTRY_WARNING);
		}
	}

	// Reopens the set list screen at the last position it reported.
	private void openSetList() {
		openSetList(mCurrentSetListPosition);
	}

	// Function to launch the set list Activity. It is supplied a position in
	// the set list to work from
	private void openSetList(int aPosition) {
		// Needs mCurrentSetListFile to be set: if it is null, getAbsolutePath throws, the catch
		// logs a warning and no screen opens. The path is stored as prefLP2LastSet first, so the
		// selection screen can offer it next time.
		try {
			prefLP2LastSet = mCurrentSetListFile.getAbsolutePath();
			SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			SharedPreferences.Editor prefsEditor = myPrefs.edit();
			prefsEditor.putString("prefLP2LastSet", prefLP2LastSet);
			prefsEditor.commit();
			
			Intent myIntent = new Intent(getBaseContext(), LyricPadSetList.class);
			myIntent.putExtra("currentsetList", mCurrentSetListFile.getAbsolutePath());
			myIntent.putExtra("fontSetList", prefLP2SetListFontSize);
			myIntent.putExtra("LyricPath", prefLP2LyricPath);
			myIntent.putExtra("prefLP2BackingTrackPath", prefLP2BackingTrackPath);
			// aPosition is passed back so the set list screen can resume where it was.
			myIntent.putExtra("setlist_position", aPosition);
			myIntent.putExtra("prefLP2KeepAlive", prefLP2KeepAlive);
			myIntent.putExtra("prefLP2LyricPageButtonsSize", prefLP2LyricPageButtonsSize);
			myIntent.putExtra("prefLP2DisableFileScanning", prefLP2DisableFileScanning);
			myIntent.putExtra("prefLP2SetListSongTitle", prefLP2SetListSongTitle);
			myIntent.putExtra("prefLP2BackingStartDelay", prefLP2BackingStartDelay);

			myIntent.putExtra("prefLP2SetListAction", prefLP2SetListAction);
			myIntent.putExtra("prefLP2SetListType", prefLP2SetListType);
			myIntent.putExtra("prefLP2Theme", prefLP2Theme);

			myIntent.putExtra("prefLP2ListLastSong", prefLP2ListLastSong);
			myIntent.putExtra("prefLP2Mp3ControlBar", prefLP2Mp3ControlBar);
			myIntent.putExtra("prefLP2Metronome", prefLP2Metronome);
			myIntent.putExtra("prefLP2BackingPaused", prefLP2BackingPaused);

			startActivityForResult(myIntent, REQUEST_RETURN_SETLIST);
		} catch (Exception e) {
			MainLog.addLogEntry("openSetList: Error in openSetList", LyricPadLog.LOG_ENTRY_WARNING);
		}
	}

	// Resets the song and set list selection; a song position of 0 makes the next-song search
	// start at index 1.
	private void clearStateInformation() {
		mCurrentLyricFileID = -1;
		mCurrentLyricFile = null;
		mCurrentSetListFile = null;
		mCurrentSetListPosition = 0;
		mCurrentSetListSongPosition = 0;
	}

	// Returns null when the ID is outside the cache range; other exceptions from getFile are not
	// caught.
	static File getLyricFile(int aSongID) {
		File myLyricFile = null;
		try {
			myLyricFile = LyricFileInfoData.getFile(aSongID);
		} catch (IndexOutOfBoundsException e) {
			MainLog.addLogEntry("getLyricFile: Unable to locate a File for a lyric file id", LyricPadLog.LOG_ENTRY_WARNING);
		}

		return myLyricFile;
	}

	// Returns true if there is another set list file, otherwise false
	static boolean hasNextSetListFile() {
		// With a set list active, a next file exists only if getNextSetListLyricFile finds one,
		// which also needs that file to exist on disk.
		if (mCurrentSetListFile == null) {
			return false;
		} else {
			return (getNextSetListLyricFile() != null);
		}
	}

	// Returns the index after mCurrentSetListSongPosition that next-song navigation would use, or
	// -1 with no set list or no candidate. With action 0 it is current+1 when in range: current 2
	// in a five-entry set gives 3, and current 4 gives -1. With any other action viewed entries
	// are skipped: current 2, entry 3 viewed and entry 4 not gives 4.
	static int getNextSetListPosition() {
		if (mCurrentSetListFile == null) {
			return -1;
		}
		boolean foundNext = false;
		int thisPos = mCurrentSetListSongPosition;
		int nextPos = mCurrentSetListSongPosition;

		for (int pos = nextPos + 1; pos < LyricPadMain.mSetListData.size(); pos++) {
			if (prefLP2SetListAction.intValue() == 0) {
				foundNext = true;
				nextPos = pos;
				break;
			} else {
				// only use a song that has not been viewed
				if (!LyricPadMain.mSetListData.get(pos).isViewed()) {
					foundNext = true;
					nextPos = pos;
					break;
				}
			}
		}

		if (foundNext)
			return nextPos;
		else
			return -1;
	}

	// Returns the next set list lyric file, otherwise null
	static File getNextSetListLyricFile() {
		// Runs the same search as getNextSetListPosition, then maps that entry's text to a file in
		// the lyric folder. Only the first candidate is checked: if neither spelling of its file
		// exists, the result is null even when later entries have files.
		if (mCurrentSetListFile == null) {
			return null;
		}

		File nextSetListFile = null;
		boolean foundNext = false;
		int thisPos = mCurrentSetListSongPosition;
		int nextPos = mCurrentSetListSongPosition;
		String mySong = "";

		for (int pos = nextPos + 1; pos < LyricPadMain.mSetListData.size(); pos++) {
			if (prefLP2SetListAction.intValue() == 0) {
				foundNext = true;
				nextPos = pos;
				break;
			} else {
				// only use a song that has not been viewed
				if (!LyricPadMain.mSetListData.get(pos).isViewed()) {
					foundNext = true;
					nextPos = pos;
					break;
				}
			}
		}

		// note: this procedure could be quicker if we used the lyric file path
		// as a commmon key
		if (foundNext) {
			// The set list line is used as the song's base name without an extension.
			mySong = LyricPadMain.mSetListData.get(nextPos).getFileName();
			try {
				// The lowercase .txt spelling is tried before .TXT; both join the lyric folder
				// path and the name with an added slash.
				String myFilePathTXT = prefLP2LyricPath + "/" + mySong + ".txt";
				String myFilePathtxt = prefLP2LyricPath + "/" + mySong + ".TXT";
				File myTXTFile = new File(myFilePathTXT);
				File mytxtFile = new File(myFilePathtxt);
				if (myTXTFile.isFile()) {
					nextSetListFile = myTXTFile;
				} else if (mytxtFile.isFile()) {
					nextSetListFile = mytxtFile;
				}
			} catch (Exception e) {
			}
		}
		return nextSetListFile;
	}

	// Static accessors so other classes can read the monospace and font size defaults.
	static boolean getMonospaceDefault() {
		return prefLP2Monospace;
	}

	static int getDefaultFontSize() {
		return prefLP2LyricFontSize;
	}

	// Button target named in the layout; opens the song list in the preferred view.
	public void openLyricButton(View view) {
		openLyricList();
	}

	private void openLyricList() {
		openLyricList(prefLP2SongListType);
	}

	private void openLyricList(int aViewType) {
		// Only launch song list view if we can find some lyric files
		// rather than returning a big empty list with nothing in it
		if (LyricFileInfoData.size() > 0) {

			// Each view type launches a different song list activity with the same extras, and the
			// choice returns under PICK_SONG_REQUEST_CODE. currentSongID is -1 when nothing is
			// selected.
			if (aViewType == 1) {
				Intent myIntent = new Intent(getBaseContext(), SongListViewAC.class);
				myIntent.putExtra("currentSongID", mCurrentLyricFileID);
				myIntent.putExtra("prefLP2DisableFileScanning", prefLP2DisableFileScanning);
				myIntent.putExtra("prefLP2LyricPageButtonsSize", prefLP2LyricPageButtonsSize);
				myIntent.putExtra("prefLP2Theme", prefLP2Theme);
				myIntent.putExtra("prefLP2ListLastSong", prefLP2ListLastSong);
				startActivityForResult(myIntent, PICK_SONG_REQUEST_CODE);
			} else if (aViewType == 2) {
				Intent myIntent = new Intent(getBaseContext(), SongListViewAB.class);
				myIntent.putExtra("currentSongID", mCurrentLyricFileID);
				myIntent.putExtra("prefLP2DisableFileScanning", prefLP2DisableFileScanning);
				myIntent.putExtra("prefLP2LyricPageButtonsSize", prefLP2LyricPageButtonsSize);
				myIntent.putExtra("prefLP2Theme", prefLP2Theme);
				myIntent.putExtra("prefLP2ListLastSong", prefLP2ListLastSong);
				startActivityForResult(myIntent, PICK_SONG_REQUEST_CODE);
			} else if (aViewType == 3) {
				Intent myIntent = new Intent(getBaseContext(), SongListViewGenre.class);
				myIntent.putExtra("currentSongID", mCurrentLyricFileID);
				myIntent.putExtra("prefLP2DisableFileScanning", prefLP2DisableFileScanning);
				myIntent.putExtra("prefLP2LyricPageButtonsSize", prefLP2LyricPageButtonsSize);
				myIntent.putExtra("prefLP2Theme", prefLP2Theme);
				myIntent.putExtra("prefLP2ListLastSong", prefLP2ListLastSong);
				startActivityForResult(myIntent, PICK_SONG_REQUEST_CODE);
			} else if (aViewType == 4) {
				Intent myIntent = new Intent(getBaseContext(), SongListViewArtist.class);
				myIntent.putExtra("currentSongID", mCurrentLyricFileID);
				myIntent.putExtra("prefLP2DisableFileScanning", prefLP2DisableFileScanning);
				myIntent.putExtra("prefLP2LyricPageButtonsSize", prefLP2LyricPageButtonsSize);
				myIntent.putExtra("prefLP2Theme", prefLP2Theme);
				myIntent.putExtra("prefLP2ListLastSong", prefLP2ListLastSong);
				startActivityForResult(myIntent, PICK_SONG_REQUEST_CODE);
			} else if (aViewType == 5) {
				Intent myIntent = new Intent(getBaseContext(), SongListViewA.class);
				myIntent.putExtra("currentSongID", mCurrentLyricFileID);
				myIntent.putExtra("prefLP2DisableFileScanning", prefLP2DisableFileScanning);
				myIntent.putExtra("prefLP2LyricPageButtonsSize", prefLP2LyricPageButtonsSize);
				myIntent.putExtra("prefLP2Theme", prefLP2Theme);
				myIntent.putExtra("prefLP2ListLastSong", prefLP2ListLastSong);
				startActivityForResult(myIntent, PICK_SONG_REQUEST_CODE);
			}

			// Default to the common view if all else fails
			else {
				Intent myIntent = new Intent(getBaseContext(), SongListView.class);
				myIntent.putExtra("currentSongID", mCurrentLyricFileID);
				myIntent.putExtra("prefLP2DisableFileScanning", prefLP2DisableFileScanning);
				myIntent.putExtra("prefLP2LyricPageButtonsSize", prefLP2LyricPageButtonsSize);
				myIntent.putExtra("prefLP2Theme", prefLP2Theme);
				myIntent.putExtra("prefLP2ListLastSong", prefLP2ListLastSong);
				startActivityForResult(myIntent, PICK_SONG_REQUEST_CODE);
			}
		} else {
			Toast.makeText(getBaseContext(), "No lyric files could be found in your specified path " + prefLP2LyricPath + ".\n\n" + "Please add lyric files to this path or specify an alternate path in preferences.", Toast.LENGTH_LONG).show();
		}
	}

	// Opens lyric management; its return case in onActivityResult only logs and triggers no
	// rescan.
	public void manageLyricButton(View view) {
		Intent myIntent = new Intent(getBaseContext(), ManageLyrics.class);
		startActivityForResult(myIntent, MANAGE_LYRICS_REQUEST_CODE);
	}

	public void optionsButton(View view) {
		openPreferences();
	}

	// The free edition gets a toast instead. Otherwise the selection screen receives the last
	// opened set path, and its choice returns under REQUEST_PICK_SETLIST.
	public void openSetListButton(View view) {
		if (isFreeVersion) {
			Toast.makeText(getBaseContext(), "All Set List features are disabled in Lyric Pad FREE.\nPlease purchase the full version of Lyric Pad to enable Set List support.", Toast.LENGTH_LONG).show();
		} else {
			Intent myIntent = new Intent(getBaseContext(), SetListSelect.class);
			myIntent.putExtra("prefLP2Theme", prefLP2Theme);
			myIntent.putExtra("lastSet", prefLP2LastSet);
			startActivityForResult(myIntent, REQUEST_PICK_SETLIST);
		}
	}

	// Same free-edition gate as the set list button; the return case does nothing.
	public void manageSetListButton(View view) {
		if (isFreeVersion) {
			Toast.makeText(getBaseContext(), "All Set List features are disabled in Lyric Pad FREE.\nPlease purchase the full version of Lyric Pad to enable Set List support.", Toast.LENGTH_LONG).show();
		} else {
			Intent myIntent = new Intent(getBaseContext(), ManageSetLists.class);
			startActivityForResult(myIntent, MANAGE_SETLISTS_REQUEST_CODE);
		}
	}

	public void helpButton(View view) {
		openHelp();
	}

	public void quitButton(View view) {
		quitApp();
	}

	// Public methods to allow shared preferences / objects
	public static boolean getPrefKeepAlive() {
		// Public static accessors for other screens.
		return prefLP2KeepAlive;
	}

	public static boolean getFileScanDisabled() {
		return prefLP2DisableFileScanning;
	}

	/*
	 * ****************************************************************************
	 * LICENCE TEST FUNCTIONS
	 * ****************************************************************************
	 */
	public static int getVersion() {
		return CurrentVersionCode;
	}

	// Return true if running as the free version
	public static boolean isFree() {
		return isFreeVersion;
	}

	// Return true if a licenced version
	public static boolean isLicenced() {
		return hasLicence;
	}

	// Set into licenced version
	public static void setLicenced(Context aContext) {
		// Switches all three edition flags to the licensed full state and rebuilds the lyric cache
		// with the given Context.
		hasLicence = true;
		isFreeVersion = false;
		isLicencedVersion = true;
		generateLyricFileListData(aContext);
	}

	// Initiation routine for the Licence check
	private void initLicenceCheck() {
		// Only need to check for a licence if running as freeversion. The full
		// version doesn't need to be licenced at this stage
		if (isFreeVersion) {
			// A stored LP2LicVer of true applies the licensed state at once from the previous
			// result; the background thread then checks again and can reverse it through
			// unlicencedMessage.
			SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

			try {
				boolean myLicVer = myPrefs.getBoolean("LP2LicVer", false);
				if (myLicVer) {
					setLicenced(getBaseContext());
				}
			} catch (Exception e) {
				MainLog.addLogEntry("loadPreferences: Error attempting to load licence code", 1);
			}

			// now do asynchronous check
			myLicenceThread = new LicenceCheckThread();
			myLicenceThread.start();
		}

	}

	// Message to be displayed once thread has finished
	private void unlicencedMessage(int mode) {
		// Codes 2, 3 and 4 pick specific texts, and any other code gets the general unlicensed
		// text. Whatever the code, the stored licence code becomes 0, the verified flag false and
		// hasLicence false before the dialog shows.
		String myMessage;

		switch (mode) {
		case 2:
			myMessage = "Lyric Pad has detected that you are using a licence that has been registered to a different device and will now be limited to Lyric Pad FREE capabilities.\n\n  Please contact Lyric Pad Support through the links in the help section of Lyric Pad to resolve this issue.";
			break;

		case 3:
			myMessage = "Lyric Pad has detected that the licence you have registered is invalid and will now be limited to Lyric Pad FREE capabilities.\n\n  Please contact Lyric Pad Support through the links in the help section of Lyric Pad to resolve this issue.";
			break;

		case 4:
			myMessage = "Lyric Pad has detected that the licence you have registered with has been disabled and will now be limited to Lyric Pad FREE capabilities.\n\n  Please contact Lyric Pad Support through the links in the help section of Lyric Pad if you believe this to be in error.";
			break;

		default:
			myMessage = "Lyric Pad has detected that you are using an unlicenced version of Lyric Pad and has limited the features to the demo version Lyric Pad FREE.\n  Please visit our website from the help page to purchase a full version of Lyric Pad.\n\n If you have purchased a licence please press the \"Register\" button on the Help Page.";
		}

		SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		// Update LyricPad preferences to store that the user is not licenced
		SharedPreferences.Editor prefsEditor = myPrefs.edit();
		prefsEditor.putString("LP2Licence", "0");
		prefsEditor.putBoolean("LP2LicVer", false);

		// Commit the edits!
		prefsEditor.commit();

		hasLicence = false;

		final AlertDialog.Builder myBuilder = new AlertDialog.Builder(this);
		myBuilder.setTitle("Unlicenced Version");
		myBuilder.setMessage(myMessage).setPositiveButton("ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		final AlertDialog myAlert = myBuilder.create();
		myAlert.show();
	}

	// LOCAL CLASS - Thread object used during license check to avoid
	// Application Not Responding
	private class LicenceCheckThread extends Thread {
		/**
		 * Created in the constructor, so it binds to the looper of the thread that builds this
		 * object; initLicenceCheck does that on the UI thread, so handleMessage runs there and can
		 * show dialogs.
		 */
		private Handler handler;

		public LicenceCheckThread() {
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// 1000 means the check passed; any other what value is the error code from
					// LicenceCheck and goes to unlicencedMessage.
					if (msg.what == 1000) {
						// Valid key so move to licenced version and update
						// android prefs corrently
						MainLog.addLogEntry("### LicenceCheckThread: Message completed - Licenced Version");
						LyricPadMain.isFreeVersion = false;
						generateLyricFileListData(getBaseContext());
						SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
						SharedPreferences.Editor prefsEditor = myPrefs.edit();
						prefsEditor.putBoolean("LP2LicVer", true);
						prefsEditor.commit();
					} else {
						// Licence failed to validate correctly. Display the
						// message and move to free version
						MainLog.addLogEntry("### LicenceCheckThread: Message completed - Unlicenced Version");
						// The lyric cache is rebuilt after either outcome so it matches the
						// edition just chosen.
						LyricPadMain.isFreeVersion = true;
						generateLyricFileListData(getBaseContext());
						unlicencedMessage(msg.what);
					}
				}
			};
		}

		@Override
		public void run() {
			MainLog.addLogEntry("### LicenceCheckThread: starting thread");
			int licenceMessage;
			// Runs on the worker thread: reads the stored licence code, treating an empty or
			// unparsable value as 0, gets the device code and runs the check synchronously.
			// hasLicence is assigned here, off the UI thread, before the result message is sent.
			SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			long load_licencecode;
			try {
				load_licencecode = Long.parseLong(myPrefs.getString("LP2Licence", ""));
			} catch (Exception e) {
				MainLog.addLogEntry("loadPreferences: Error attempting to load licence code", 1);
				load_licencecode = 0;
			}
			LicenceCheck myLicCheck = new LicenceCheck(getBaseContext());
			String myUniqueDeviceCode = myLicCheck.getUniqueDeviceCode();
			MainLog.addLogEntry("### LicenceCheckThread: Unique device code = " + myUniqueDeviceCode);
			// Only whether a code exists is logged, not the code itself.
			MainLog.addLogEntry("### LicenceCheckThread: Licence code " + (load_licencecode != 0 ? "present" : "not present"));

			myLicCheck.setUniqueID(myUniqueDeviceCode);
			myLicCheck.setLicenceCode(load_licencecode);

			// synchronous check of licence
			hasLicence = myLicCheck.checkLicence();
			MainLog.addLogEntry("### LicenceCheckThread: Check licence result = " + hasLicence);
			if (hasLicence == true) {
				// licenced version so send message to advise result
				handler.sendEmptyMessage(1000);
			} else {
				// unlicenced so send error code to be displayed
				licenceMessage = myLicCheck.getErrorCode();
				handler.sendEmptyMessage(licenceMessage);
			}
		}
	}

	// LOCAL CLASS - Thread object used during update check to avoid
	// Application Not Responding
	private class VersionCheckThread extends Thread {
		private Handler handler;

		/**
		 * As with the licence thread, the Handler binds to the constructing thread's looper;
		 * initialise builds this object on the UI thread.
		 */
		public VersionCheckThread() {
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// what 1 hides the update button, and 0 leaves the screen unchanged.
					if (msg.what == 1) {
						// Hide the update button
						Button myUpdateButton = (Button) findViewById(R.id.UpdateButtonID);
						myUpdateButton.setVisibility(View.INVISIBLE);
					} else {
						// Check complete, no action required
					}
				}
			};
		}

		@Override
		public void run() {
			// Edition string for the check: website when isLicencedVersion is set, else free when
			// isFreeVersion is set, else full. Example: the website package sets both flags, and
			// website wins because it is tested first.
			String version_type = "full";

			if (LyricPadMain.isLicencedVersion) {
				version_type = "website";
			} else if (LyricPadMain.isFreeVersion) {
				version_type = "free";
			}
			VersionCheck myVersionCheck = new VersionCheck(getBaseContext());

			// Only an outdated result whose error code is SUCCESS_NEWVERSION sends 1; a current
			// version or any other failure sends 0.
			if (myVersionCheck.versionCurrent(LyricPadMain.CurrentVersionCode, version_type)) {
				// send positive message
				handler.sendEmptyMessage(0);
			} else {
				// version not current...
				if (myVersionCheck.getErrorCode() == VersionCheck.SUCCESS_NEWVERSION) {
					// send negative message
					handler.sendEmptyMessage(1);
				} else {
					// send positive message
					handler.sendEmptyMessage(0);
				}
			}
		}
	}

	// ***********************************************************************************
	// Lyric Search Section
	// ***********************************************************************************
	
	public static void checkLyricSearchUpdate(Context context) {
		//Check if a refresh was requested	
		SharedPreferences myStatePrefs = context.getSharedPreferences("LyricPad2Prefs", Context.MODE_PRIVATE);
		// The refresh flag in the LyricPad2Prefs store defaults to true, so the first call on a
		// new install rebuilds the lyric cache. Otherwise the count of .txt and .TXT entries in
		// the lyric folder is compared with the count saved by the last scan; example: 12 saved
		// and 13 found triggers a rebuild.
		boolean bRefresh = myStatePrefs.getBoolean("prefLP2RefreshDatabase", true);	
		if (bRefresh == true) {
			doLyricSearchUpdate(context);
		} else {
			//No refresh requested but maybe the number of lyric files has changed?
			try {
				SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(context);
				int myLastLyricFileCount = myPrefs.getInt("prefLP2LyricFileCount", 0);	
				
				// Create a FilenameFilter that will accept only TXT files
				FilenameFilter textFilter = new FilenameFilter() {
					public boolean accept(File dir, String name) {
						return (name.endsWith(".txt") || name.endsWith(".TXT"));
					}
				};
				
				// Get the lyrics from the path
				File mPath = new File(prefLP2LyricPath);
				File[] myFileArray = mPath.listFiles(textFilter);
				// A missing folder makes listFiles return null, so reading its length throws, the
				// exception is printed and no rebuild runs.
				if (myFileArray.length != myLastLyricFileCount)
				{
					doLyricSearchUpdate(context);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	// Clears the refresh flag before rebuilding, so later resumes rebuild only when the file count
	// differs.
	private static void doLyricSearchUpdate(Context context) {
		try {
			SharedPreferences myStatePrefs = context.getSharedPreferences("LyricPad2Prefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor states_editor = myStatePrefs.edit();
			states_editor.putBoolean("prefLP2RefreshDatabase", false);
			states_editor.commit();
			
			// Rebuild the lyric file list
			generateLyricFileListData(context);
			
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	public void updateVersionButton(View view) {
	}
	
	// Launches the companion search app when its package is installed. Otherwise it shows a toast
	// when a context is given and opens the app's store listing through a market: URI;
	// FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an Activity.
	public static void openLyricSearch(Context context) {
		if (appInstalledOrNot(context,"com.valtavo.lyricsearch"))
		{
        	openApp(context,"com.valtavo.lyricsearch");
		} else {
			//Lyric Search not installed. advise user and call market
			if (context != null) {
				Toast.makeText(context, "The Lyric Search app is not installed on your device.\nPlease download and install Lyric Search from the Google Play Store.", Toast.LENGTH_LONG).show();
			}
			
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				//open google play market
				intent.setData(Uri.parse("market://details?id=com.valtavo.lyricsearch"));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
    // Returns false when the package has no launch intent or starting it throws, and true once
    // startActivity has been called.
    public static boolean openApp(Context context, String packageName) {
        PackageManager manager = context.getPackageManager();
        try {
            Intent i = manager.getLaunchIntentForPackage(packageName);
            if (i == null) {
                return false;
            }
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            context.startActivity(i);
            return true;
        } catch (Exception e) {
        	e.printStackTrace();
            return false;
        }
    }
	
	// GET_ACTIVITIES only affects what the returned info holds. Any result means installed and
	// NameNotFoundException means not; other exceptions are not caught here.
	private static boolean appInstalledOrNot(Context context, String uri) {
	    PackageManager pm = context.getPackageManager();
	    try {
	        pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
	        return true;
	    } catch (PackageManager.NameNotFoundException e) {
	    }

	    return false;
	}
	
	// ***********************************************************************************
	// LOCAL CLASS - Class to hold Set List file data
	// ***********************************************************************************
	public static class SetListDataHandler {
		// Inner Class to hold local information about each set list file

		protected class SetListDataArrayItem {
			/**
			 * lyricfile holds one raw set list line, used as the song's base name, and viewed
			 * stays false until next-song navigation marks the entry.
			 */
			private String lyricfile = "";
			private boolean viewed = false;

			public SetListDataArrayItem(String aLyricFile) {
				lyricfile = aLyricFile;
			}

			public String getFileName() {
				return lyricfile;
			}

			public boolean isViewed() {
				return viewed;
			}

			public void setViewed(boolean aState) {
				viewed = aState;
			}
		}

		// Main list handler for the SetListDataHandler
		private ArrayList<SetListDataArrayItem> SetListFileListData = new ArrayList<SetListDataArrayItem>();

		/**
		 * Starts empty; LoadSetList fills it.
		 */
		public SetListDataHandler() {
		}

		/**
		 * Replaces the entries with one unviewed entry per line of aFile, blank lines included. A
		 * null, non-file or unreadable argument returns before the clear and keeps the previous
		 * entries, and a read error partway leaves the lines read so far. This list belongs to the
		 * handler and is separate from LyricPadMain.SetListFileListData, which holds File objects.
		 */
		public void LoadSetList(File aFile) {
			if (aFile == null) {
				return;
			}
			if (!aFile.isFile()) {
				return;
			}
			if (!aFile.canRead()) {
				return;
			}

			BufferedReader br = null;
			try {
				SetListFileListData.clear();
				String myLine = "";

				br = new BufferedReader(new FileReader(aFile));
				while ((myLine = br.readLine()) != null) {
					SetListDataArrayItem myItem = new SetListDataArrayItem(myLine);
					SetListFileListData.add(myItem);
				}
				br.close();
			} catch (Exception e) {
				try { if (br != null) br.close(); } catch (Exception e2) {}
			}
		}

		// Functions to access the ArrayList
		SetListDataArrayItem get(int index) {
			// Throws IndexOutOfBoundsException for an index outside 0 to size()-1; callers pass
			// positions found by the next-song search loops.
			return SetListFileListData.get(index);
		}

		/**
		 * Returns the first index whose text matches aFileName exactly, or size() when none
		 * matches, one past the last valid index. Example: three entries and no match gives 3.
		 */
		int getPosition(String aFileName) {
			for (int count = 0; count < SetListFileListData.size(); count++) {
				if (SetListFileListData.get(count).getFileName().contentEquals(aFileName)) {
					return count;
				}
			}
			return SetListFileListData.size();
		}

		int size() {
			return SetListFileListData.size();
		}
	}
}
