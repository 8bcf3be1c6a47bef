/*
 * Shows one lyric file full screen as an Android activity and drives its automatic scrolling and
 * backing track. onCreate copies every setting from the launching intent into static fields.
 * renderView applies the theme, layout and button sizes. openLyric then reads the file line by
 * line, splitting it into lyric text, sidebar text and "@!" directives that set metadata, tempo,
 * scroll speed and timed scroll or pause events. A handler tick once per second (execSongScript)
 * consumes the timed scroll events in time order. Separate handlers start the backing MP3, start
 * the metronome and refresh the progress bar. The navigation methods tear down playback and
 * events, then finish with a RESULT_ code; because the event lists and timer are static, they
 * persist between loads until cleared.
 */
package com.valtavo.lyricpad;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavo.lyricpad2.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

public class LyricDisplay extends Activity
{


	/**
	 * Result codes handed to setResult so the launching activity knows whether to quit, open
	 * another lyric, return to the set list, move to the next set song or open the editor.
	 */
	public static final int RESULT_QUIT = 0;
	public static final int RESULT_OPEN_LYRIC = 1;
	public static final int RESULT_OPEN_SETLIST = 2;
	public static final int RESULT_RESTART_LYRIC = 3;
	public static final int RESULT_NEXT_SETLIST = 4;
	public static final int RESULT_EDIT_LYRIC = 5;
	
	
	/**
	 * Action codes held by the key preferences below; action_select turns each into a scroll,
	 * reload, toggle or playback call, and any value outside 0 to 7 matches no case and does
	 * nothing.
	 */
	public static final int ACTION_PAGE_UP = 0;
	public static final int ACTION_PAGE_DOWN = 1;
	public static final int ACTION_HALF_PAGE_UP = 2;
	public static final int ACTION_HALF_PAGE_DOWN = 3;
	public static final int ACTION_RELOAD_LYRIC = 4;
	public static final int ACTION_TOGGLE_SCROLL = 5;
	public static final int ACTION_NEXT_SET_SONG = 6;
	public static final int ACTION_TOGGLE_BACKING = 7;
	
    /**
     * When true, the preview layout is used and the page buttons, progress-bar seeking, MP3 button
     * updates and progress updates are all skipped.
     */
    private static boolean mIsPreview;
    
	/**
	 * Static, so a new instance started without a lyricFile extra still sees the file stored by an
	 * earlier one.
	 */
	private static File mCurrentLyricFile;
	private static boolean mFromSetList;

	/**
	 * When true, openLyric inserts a two-line bracketed message into the lyric text after every 10
	 * to 19 lyric lines.
	 */
	private static boolean isFreeVersion;


	//
	// DEFINE PREFERENCES
	//
	private static Boolean prefLP2KeepAlive = true;
	
	/**
	 * These initial values only matter until onCreate overwrites them from the intent; several
	 * intent defaults differ, such as false for the MP3 control bar, metronome and word and chord
	 * highlighting.
	 */
	private static Boolean prefLP2SideView = true;
	private static Integer prefLP2SideViewColSize = 150;
	private static Boolean prefLP2UseMainPageButtons = true;
	
	private static Integer prefLP2LyricFontSize = 22; 
	private static Integer prefLP2SongViewFontSize = 22;
	
	
	private static Boolean prefLP2Script = true;
	private static Boolean prefLP2NonScript = true;
	private static Boolean prefLP2IntelNonScript = true;
	/**
	 * Seconds before a lyric with no script events scrolls to the end, counted in execSongScript
	 * ticks of one second each.
	 */
	private static Integer prefLP2NonScriptDelay = 90;
	/**
	 * Default scroll speed; openLyric copies it into mCurrentLyricSpeed before any @!speed
	 * directive can replace it.
	 */
	private static Integer prefLP2ScriptSpeed = 4;
	
	private static Integer prefLP2Theme = 0;
	private static Boolean prefLP2Highlight = true;
	private static Boolean prefLP2Monospace = false;
	private static Boolean prefLP2MonoSidebar = false;

	private static Boolean prefLP2WordHighlight = true;
	private static Boolean prefLP2ChordHighlight = true;
	
	private static String prefLP2ColourCurly = "yellow"; 
	private static String prefLP2ColourSquare = "red"; 
	private static String prefLP2ColourChevron = "green"; 
	private static String prefLP2ColourWord = "yellow"; 
	private static String prefLP2ColourChord = "red"; 
	
	private static Boolean prefLP2Header = true;
	
	private static Integer prefLP2LyricPageButtonsSize = 50;
	/**
	 * Folder searched for "<name>.mp3"; onCreate replaces it with the intent's string extra.
	 */
	private static String prefLP2BackingTrackPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/LyricPad/Backing/";
	/**
	 * Seconds, multiplied by 1000 before being passed to the handlers as milliseconds.
	 */
	private static Integer prefLP2BackingStartDelay = 5;
	private static Boolean prefLP2Mp3ControlBar = true;
	private static Boolean prefLP2Metronome = true;
	private static Boolean prefLP2BackingPaused = false;
	
	/**
	 * Per-key action codes read by onKeyDown; left and space both default to reloading the lyric.
	 */
	private static Integer prefLP2KeyActionPageUp = ACTION_PAGE_UP;
	private static Integer prefLP2KeyActionPageDown = ACTION_PAGE_DOWN;
	private static Integer prefLP2KeyActionLeft = ACTION_RELOAD_LYRIC;
	private static Integer prefLP2KeyActionRight = ACTION_NEXT_SET_SONG;
	private static Integer prefLP2KeyActionUp = ACTION_HALF_PAGE_UP;
	private static Integer prefLP2KeyActionDown = ACTION_HALF_PAGE_DOWN;
	private static Integer prefLP2KeyActionSpace = ACTION_RELOAD_LYRIC;
	private static Integer prefLP2KeyActionEnter = ACTION_TOGGLE_SCROLL;
	
	
	//
	// CONFIGURE SCRIPT PLAYBACK
	//

	private static ArrayList<Float> scriptEventListTime = new ArrayList<Float>();
	/**
	 * Parallel to scriptEventListTime above, so index i of both lists is one event: a time in
	 * seconds after the first tick and a lyric-line index counted over lyric text lines only. A
	 * line of 0 makes execSongScript start auto-scroll, and any larger line, including the 999999
	 * end marker, makes it scroll to that line.
	 */
	private static ArrayList<Integer> scriptEventListLine = new ArrayList<Integer>();
	/**
	 * Pause events use the same parallel layout: seconds of pause and the lyric line it belongs
	 * to. They go to SongScrollView.loadPauseData, and createIntelligentNonScriptEvents subtracts
	 * their sum from the song duration.
	 */
	private static ArrayList<Float> pauseEventListTime = new ArrayList<Float>();
	private static ArrayList<Integer> pauseEventListLine = new ArrayList<Integer>();
	/**
	 * Ticks counted by execSongScript since openLyric posted the first one; event times are
	 * compared against it.
	 */
	private static int mStartTimer = 0;
	
	//
	// CONFIGURE MP3 BACKING TRACK PLAYBACK
	//
	private MediaPlayer mediaPlayer;
	
	/**
	 * Per-lyric values set by directives: @!speed, @!bpm, @!beats (time signature, 4 when zero or
	 * negative) and @!offset (milliseconds added to the metronome start delay).
	 */
	int mCurrentLyricSpeed = 0;
	int mBPM = 0;
	int mTimeSig = 4;
	int mMp3Offset = 0;
	
	
	/**
	 * Set by openLyric before any playback call; playBackingTrack, pauseBackingTrack,
	 * stopBackingTrack and the other playback methods all check exists() on it first.
	 */
	private static File mBackingTrack;
	
    /**
     * Reads all settings from the intent, logs the file and licence state, then renders and opens
     * the lyric. renderView must come first, because openLyric looks up views that exist only
     * after setContentView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // parse Extras from intent
        try
        {
        	// The file is replaced only when the extra is present; otherwise the static value from
        	// a previous instance remains.
        	if (this.getIntent().hasExtra("lyricFile")) 
        	{
        		mCurrentLyricFile = new File(this.getIntent().getStringExtra("lyricFile"));	
        	}
        	// Boolean and int extras fall back to the given default when missing; string extras
        	// have no default and come back null when absent.
        	mFromSetList = this.getIntent().getBooleanExtra("fromSetList",false);
        	mIsPreview = this.getIntent().getBooleanExtra("preview",false);
        	isFreeVersion = this.getIntent().getBooleanExtra("isFreeVersion",false);
        	
        	prefLP2KeepAlive = this.getIntent().getBooleanExtra("prefLP2KeepAlive",true);
        	
        	prefLP2Header = this.getIntent().getBooleanExtra("prefLP2Header",true);
        	prefLP2SideView = this.getIntent().getBooleanExtra("prefLP2SideView",true);        	
        	prefLP2UseMainPageButtons = this.getIntent().getBooleanExtra("prefLP2UseMainPageButtons",true);
        	prefLP2Script = this.getIntent().getBooleanExtra("prefLP2Script",true);
        	prefLP2NonScript = this.getIntent().getBooleanExtra("prefLP2NonScript",true);
        	prefLP2IntelNonScript = this.getIntent().getBooleanExtra("prefLP2IntelNonScript",true);
        	prefLP2Highlight = this.getIntent().getBooleanExtra("prefLP2Highlight",true);
        	prefLP2Monospace = this.getIntent().getBooleanExtra("prefLP2Monospace",false);
        	prefLP2MonoSidebar = this.getIntent().getBooleanExtra("prefLP2MonoSidebar",false);
        	prefLP2Mp3ControlBar = this.getIntent().getBooleanExtra("prefLP2Mp3ControlBar",false);
        	prefLP2Metronome = this.getIntent().getBooleanExtra("prefLP2Metronome",false);
        	prefLP2BackingPaused = this.getIntent().getBooleanExtra("prefLP2BackingPaused",false);
        	
        	prefLP2SideViewColSize = this.getIntent().getIntExtra("prefLP2SideViewColSize",150);        	
        	prefLP2LyricFontSize = this.getIntent().getIntExtra("prefLP2LyricFontSize",22);
        	prefLP2SongViewFontSize = this.getIntent().getIntExtra("prefLP2SongViewFontSize",22);
        	prefLP2NonScriptDelay = this.getIntent().getIntExtra("prefLP2NonScriptDelay",90);
        	prefLP2ScriptSpeed = this.getIntent().getIntExtra("prefLP2ScriptSpeed",4);
        	prefLP2Theme = this.getIntent().getIntExtra("prefLP2Theme",0);

        	prefLP2LyricPageButtonsSize = this.getIntent().getIntExtra("prefLP2LyricPageButtonsSize",50);
        	prefLP2KeyActionPageUp = this.getIntent().getIntExtra("prefLP2KeyActionPageUp",ACTION_PAGE_UP);
        	prefLP2KeyActionPageDown = this.getIntent().getIntExtra("prefLP2KeyActionPageDown",ACTION_PAGE_DOWN);
        	prefLP2KeyActionLeft = this.getIntent().getIntExtra("prefLP2KeyActionLeft",ACTION_RELOAD_LYRIC);
        	prefLP2KeyActionRight = this.getIntent().getIntExtra("prefLP2KeyActionRight",ACTION_NEXT_SET_SONG);
        	prefLP2KeyActionUp = this.getIntent().getIntExtra("prefLP2KeyActionUp",ACTION_HALF_PAGE_UP);
        	prefLP2KeyActionDown = this.getIntent().getIntExtra("prefLP2KeyActionDown",ACTION_HALF_PAGE_DOWN);
        	prefLP2KeyActionSpace = this.getIntent().getIntExtra("prefLP2KeyActionSpace",ACTION_RELOAD_LYRIC);
        	prefLP2KeyActionEnter = this.getIntent().getIntExtra("prefLP2KeyActionEnter",ACTION_TOGGLE_SCROLL);
        	

        	
        	prefLP2WordHighlight = this.getIntent().getBooleanExtra("prefLP2WordHighlight",false);
        	prefLP2ChordHighlight = this.getIntent().getBooleanExtra("prefLP2ChordHighlight",false);
        	
        	prefLP2ColourCurly = this.getIntent().getStringExtra("prefLP2ColourCurly");
        	prefLP2ColourSquare = this.getIntent().getStringExtra("prefLP2ColourSquare");
        	prefLP2ColourChevron = this.getIntent().getStringExtra("prefLP2ColourChevron");
        	prefLP2ColourWord = this.getIntent().getStringExtra("prefLP2ColourWord");
        	prefLP2ColourChord = this.getIntent().getStringExtra("prefLP2ColourChord");

        	prefLP2BackingTrackPath = this.getIntent().getStringExtra("prefLP2BackingTrackPath");
        	prefLP2BackingStartDelay = this.getIntent().getIntExtra("prefLP2BackingStartDelay",5);
        	
        }
        catch (Exception ex)
        {
        	// An exception part-way through leaves every later setting at the value it already
        	// held in its static field.
        	LyricPadMain.MainLog.addLogEntry("LyricDisplay: onCreate: Error loading intent extras",LyricPadLog.LOG_ENTRY_ERROR);
        }
        
        
        LyricPadMain.MainLog.addLogEntry("##### LyricDisplay: Opening lyric file " + mCurrentLyricFile.getAbsoluteFile());
        LyricPadMain.MainLog.addLogEntry("##### LyricDisplay: isFreeVersion returned " + isFreeVersion);
        LyricPadMain.MainLog.addLogEntry("##### LyricDisplay: isFree returned " + LyricPadMain.isFree());
        LyricPadMain.MainLog.addLogEntry("##### LyricDisplay: isLicenced returned " + LyricPadMain.isLicenced());
        
        renderView();
	    openLyric();
        
    }

    @Override
    public void onDestroy()
    {
    	try
    	{
    		// The scheduled callbacks are cancelled before the player is released. The whole
    		// teardown sits in one try, so a failure skips the remaining steps silently but
    		// super.onDestroy still runs.
    		destroyBackingTrack();
    		// the player is done with for good
    		if (mediaPlayer != null) mediaPlayer.release();
    		
    		SongScrollView sv = (SongScrollView)findViewById(R.id.songviewscroll);
    		sv.stopAutoScroll();
        	
        	handlermp3.removeCallbacks(runnablemp3);
        	handlermp3.removeCallbacks(runnablemetro);
        	
        	handlermp3bar.removeCallbacks(runnablemp3bar);
        	
        	handler.removeCallbacks(runnable);
        	
    	}
    	catch (Exception ex)
    	{
    	}
    	super.onDestroy();
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    	LyricPadMain.checkLyricSearchUpdate(this.getBaseContext());
    }
    
    /**
     * Applies the theme, picks the preview or full layout, and sizes the buttons, fonts and
     * sidebar. Everything after setContentView sits in one try, so a missing view ends the setup
     * at that point.
     */
    private void renderView()
    {
    	// Apply app theme
        if (prefLP2Theme == 1)
	    {
        	// setTheme must precede setContentView, because a theme affects only views inflated
        	// after it is set.
        	setTheme(R.style.Theme_LyricPad_BlackTextOnWhite);
	    }
	    else
	    {
	        setTheme(R.style.Theme_LyricPad_WhiteTextOnBlack);
	    }
	    
	    // Set the main content layout
        if (mIsPreview)
        {
            setContentView(R.layout.lyricpreviewsidebar);	
        }
		else
		{
		    setContentView(R.layout.lyricdisplaysidebar);
		}
        
        // apply content stuff
        try
        {
        	// keepalive
        	if (prefLP2KeepAlive)
        	{
        		// The flag is added only; with keep-alive off it is simply never set.
        		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        	}
        	
        	
        	// metronome
        	MetronomeView mv = ((MetronomeView)findViewById(R.id.metronome));
        	// The metronome circle uses the same size setting as the page buttons, so the two stay
        	// in proportion.
        	mv.setDiameter(prefLP2LyricPageButtonsSize);
	    	
            ImageButton ib;
	    	
        	// Page buttons appear only when the preference is on and this is not a preview,
        	// because the preview layout is a different one.
        	if (prefLP2UseMainPageButtons && !mIsPreview)
        	{
        		ib = (ImageButton)findViewById(R.id.open_song_button);
        		ib.setMinimumWidth(prefLP2LyricPageButtonsSize);
        		ib.setMinimumHeight(prefLP2LyricPageButtonsSize);
        		ib.setVisibility(View.VISIBLE);
        		
        		ib = (ImageButton)findViewById(R.id.reload_song_button);
        		ib.setMinimumWidth(prefLP2LyricPageButtonsSize);
        		ib.setMinimumHeight(prefLP2LyricPageButtonsSize);
        		ib.setVisibility(View.VISIBLE);
        		
    	    	ib = (ImageButton)findViewById(R.id.mp3controlbutton);
    	    	ib.setMinimumWidth(prefLP2LyricPageButtonsSize);
    	    	ib.setMinimumHeight(prefLP2LyricPageButtonsSize);
    	    	// On the first render startedPlaying is still false, so the control shows the play
    	    	// icon until playback is scheduled.
    	    	if (!startedPlaying)
    	    	{
    	    		ib.setImageResource(android.R.drawable.ic_media_play);	
    	    	}
    	    	
    	    	((RelativeLayout)findViewById(R.id.mp3bar)).setMinimumHeight(prefLP2LyricPageButtonsSize);
    	    	
    	    	
    	    	// Back and next-song buttons are shown only for songs opened from a set list,
    	    	// because only that caller handles the set-list result codes.
    	    	if (mFromSetList)
        		{
        			ib = (ImageButton)findViewById(R.id.back_button);
            		ib.setMinimumWidth(prefLP2LyricPageButtonsSize);
            		ib.setMinimumHeight(prefLP2LyricPageButtonsSize);
            		ib.setVisibility(View.VISIBLE);

        			ib = (ImageButton)findViewById(R.id.next_set_button);
            		ib.setMinimumWidth(prefLP2LyricPageButtonsSize);
            		ib.setMinimumHeight(prefLP2LyricPageButtonsSize);
        			ib.setVisibility(View.VISIBLE);
        		}
        	}
        	
	    	TextView tvsv = (TextView)findViewById(R.id.songview);
	    	tvsv.setTextSize(TypedValue.COMPLEX_UNIT_SP,prefLP2LyricFontSize);
	    	if (prefLP2Monospace)
	    	{
	    		tvsv.setTypeface(Typeface.MONOSPACE);
	    	}
	    	
	    	TextView tvsb = (TextView)findViewById(R.id.testlog);
	    	if (prefLP2MonoSidebar)
	    	{
	    		tvsb.setTypeface(Typeface.MONOSPACE);
	    	}
        	if (prefLP2SideView)
        	{
        		tvsb.setTextSize(TypedValue.COMPLEX_UNIT_SP,prefLP2SongViewFontSize);
        	}
        	else
        	{
        		// INVISIBLE keeps the sidebar's layout space; openLyric later sets the column
        		// width to zero when there is no sidebar text.
        		tvsb.setVisibility(View.INVISIBLE);
        	}
            
	    	
	    	// Handle mp3 progress bar for seeking
        	if (!mIsPreview)
        	{
        		ProgressBar mp3view = (ProgressBar)findViewById(R.id.mp3progress);
        		
        		// Maps the touch x position to a fraction of the bar width and seeks there. For
        		// example, a touch at x=150 on a 600-pixel bar gives 0.25, which seeks to a
        		// quarter of the track. Down and move events both seek, so dragging scrubs;
        		// returning true consumes the event so move events keep arriving.
        		mp3view.setOnTouchListener(new View.OnTouchListener() 
        		{

                    @Override
                    public boolean onTouch(View v, MotionEvent event) 
                    {
                        // we're only concerned with where the user presses...
                        ProgressBar pb = (ProgressBar)v;
                        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE )
                        {
                        	float pos = event.getX() / pb.getWidth();
                        	if (pos<0)
                        	{
                        		pos = 0;
                        	}
                        	playmp3backingfrom(pos);
                        	
                        	
                        }
                        return true;
                    }
                });
        	}
        	
        }
        catch (Exception ex)
        {
        	LyricPadMain.MainLog.addLogEntry("LyricDisplay: renderView: Error setting up render defaults",LyricPadLog.LOG_ENTRY_WARNING);
        }
        
    }
    
    /**
     * Parses the current lyric file, renders the lyric and sidebar, chooses scripted, fixed or
     * computed scrolling, sets up the backing track or metronome, and posts the first script tick.
     * An IOException while reading returns early, before the views are filled and before any tick
     * is scheduled.
     */
    private void openLyric()
    {
    	LyricPadMain.MainLog.addLogEntry("LyricDisplay: openLyric: Starting openLyric  Filename: " + mCurrentLyricFile.getName(),LyricPadLog.LOG_ENTRY_INFO);
        
        // The default backing-track name is the lyric file name minus its last four characters, so
        // "Song.txt" becomes "Song"; an @!mp3 directive can replace it.
        String audioFile = mCurrentLyricFile.getName().substring(0,mCurrentLyricFile.getName().length() - 4);
        String title = "";
        String artist = "";
        int duration = 0;
        Boolean scanned = false;
        
        try
        {
	        // check for scanned details
	        LyricFileData.LyricFileDataItem tempLfdi =  LyricPadMain.LyricFileInfoData.getFileDetails(mCurrentLyricFile);
	        // Scanned details take priority: when the file has been scanned, the @!title, @!artist
	        // and @!duration directives are ignored.
	        scanned = tempLfdi.hasFileScanned(); 
	        title = tempLfdi.getTitle();
	        artist = tempLfdi.getArtist();
	        duration = tempLfdi.getDuration();
        }
        catch (Exception ex)
        {
        	LyricPadMain.MainLog.addLogEntry("LyricDisplay: openLyric: Error obtaining Lyric Details - mCurrentLyricFile = " + mCurrentLyricFile.getAbsolutePath(),LyricPadLog.LOG_ENTRY_WARNING);
        }

        // a single large string for the main lyric, and a single large string for the
        // side information
    	StringBuilder sbLyric = new StringBuilder();
    	StringBuilder sbSidebar = new StringBuilder();
    	
    	// The speed resets to the preference on every open, so a reload drops any value computed
    	// by createIntelligentNonScriptEvents.
    	mCurrentLyricSpeed = prefLP2ScriptSpeed;
    	
    	MetronomeView mv = ((MetronomeView)findViewById(R.id.metronome));
    	
    	
    	LyricPadMain.MainLog.addLogEntry("LyricDisplay: openLyric: Starting file parsing", LyricPadLog.LOG_ENTRY_INFO);
    	// Only the pause lists are cleared here; the script lists are cleared by
    	// clearAllSongEvents, which reloadCurrentLyric calls before this method.
    	pauseEventListLine.clear();
    	pauseEventListTime.clear();
    	
    	Random myRandom = new Random();
    	// The first free-version message comes after 10 to 19 lyric lines (nextInt(10) gives 0 to
    	// 9, plus 10).
    	int nextFreeMessage = myRandom.nextInt(10) + 10;
    	int fontsize = prefLP2LyricFontSize;
    	
		// Once an @!sidebar line is seen the flag never resets, so every later text line goes to
		// the sidebar.
		boolean sidebarflag = false;
		// Counts lyric text lines only; sidebar lines, directives and inserted messages are not
		// counted, so each event's line index points at the next lyric line.
		int linecounter = 0;
		
		// turn on potential script error flagging to
		// allow us show which lines have scripting errors
		String scripterrors = "";
		boolean errorflag = false;
		
		int sidebarfontsize = 0;
		BufferedReader br = null;
    	
	    // start reading the config file
	    try 
	    {
	    	
            // A leading font directive with the preference size is always written, so LyricString
            // starts with a known size; any @!lfont lines in the file are passed through after it.
            sbLyric.append("@!lfont" + fontsize + " ");
            sbLyric.append('\n');
            
	    	br = new BufferedReader(new FileReader(mCurrentLyricFile));
			String line;
			
			while ((line = br.readLine()) != null) 
			{
				boolean textline = false;
				try
				{
					// Order of the checks matters: "@!titleb" must be tested before "@!title",
					// because startsWith("@!title") also matches it. Only the listed
					// capitalisations are recognised. Any other spelling reaches the final branch,
					// where it fails to parse as a number and is shown as text.
					if (line.startsWith("@!")) 
					{
						// This may be a script line (ignore sidebar, metadata if we have scanned this track)
						if (line.startsWith("@!sidebar") || line.startsWith("@!Sidebar") || line.startsWith("@!SIDEBAR")) 
						{
							sidebarflag = true;
						}
						else if (line.startsWith("@!!"))
						{
							// comment, do nothing
						}
						else if (line.startsWith("@!artist") || line.startsWith("@!Artist") || line.startsWith("@!ARTIST")) 
						{
							if (!scanned)
							{
								// "@!artist" is eight characters, so substring(9) also drops the
								// separator after it: "@!artist Foo" gives "Foo".
								artist = line.substring(9);
							}
						}
						else if (line.startsWith("@!titleb") || line.startsWith("@!TitleB") || line.startsWith("@!TITLEB")	|| 
									line.startsWith("@!genre") || line.startsWith("@!Genre") || line.startsWith("@!GENRE") || 
									line.startsWith("@!custom") || line.startsWith("@!Custom") || line.startsWith("@!CUSTOM")) 
						{
							// DO NOTHING
						}
						else if (line.startsWith("@!title") || line.startsWith("@!Title") || line.startsWith("@!TITLE")) 
						{
							if (!scanned)
							{
								// "@!title" is seven characters, so substring(8) skips it and one
								// separator.
								title = line.substring(8);
							}
							
						}
						else if (line.startsWith("@!duration") || line.startsWith("@!Duration") || line.startsWith("@!DURATION")) 
						{
							if (!scanned)
							{
								// The text after "@!duration " is read as minutes:seconds, so
								// "3:45" gives 3*60+45 = 225 seconds.
								String[] durationarray = line.substring(11).trim().split(":");
								int mins = Integer.parseInt(durationarray[0]);
								int secs = Integer.parseInt(durationarray[1]);
								duration = (60*mins) + secs;
							}
						}
						else if (line.startsWith("@!bpm") || line.startsWith("@!BPM")) 
						{
							// A non-numeric value throws NumberFormatException, which the catch
							// below turns into a flagged text line; the same holds for the other
							// numeric directives.
							mBPM = Integer.parseInt(line.substring(5).trim());
						}
						else if (line.startsWith("@!beats") || line.startsWith("@!Beats") || line.startsWith("@!BEATS")) 
						{
							mTimeSig = Integer.parseInt(line.substring(7).trim());
							if (mTimeSig <= 0)
							{
								mTimeSig = 4;
							}
						}
						else if (line.startsWith("@!offset") || line.startsWith("@!Offset") || line.startsWith("@!OFFSET")) 
						{
							// Milliseconds; startScheduledSongPlayback adds this to the metronome
							// delay and can move it before or after the bar-aligned start.
							mMp3Offset = Integer.parseInt(line.substring(8).trim());
						}
						else if (line.startsWith("@!speed") || line.startsWith("@!Speed") || line.startsWith("@!SPEED")) 
						{
							// set scroll speed from the line
							mCurrentLyricSpeed = Integer.parseInt(line.substring(7).trim());
							if (mCurrentLyricSpeed <= 0)
							{
								mCurrentLyricSpeed = prefLP2ScriptSpeed;
							}
						}
						else if (line.startsWith("@!sfont") || line.startsWith("@!Sfont") || line.startsWith("@!SFont") || line.startsWith("@!SFONT")) 
						{
							// Zero or negative values are replaced by the preference after the
							// file is read.
							sidebarfontsize = Integer.parseInt(line.substring(7).trim());
						}
						else if (line.startsWith("@!lfont") || line.startsWith("@!Lfont") || line.startsWith("@!LFont") || line.startsWith("@!LFONT") ||
									line.startsWith("@!FONT") || line.startsWith("@!Font") || line.startsWith("@!font")) 
						{
							sbLyric.append(line);
				            sbLyric.append('\n');
						}
						else if (line.startsWith("@!mp3") || line.startsWith("@!MP3")) 
						{
							// Takes the whole rest of the line, trimmed, as the base name; ".mp3"
							// is appended when the path is built.
							audioFile = line.substring(5).trim();
						}
						else if (line.startsWith("@!pause")) 
						{
							// Parse pause time - pause event
							String pausetimestring = line.substring(7).trim();
							// Seconds; a zero or negative pause becomes 10. It is tied to the
							// current linecounter, meaning the next lyric line.
							float pausetime = Float.parseFloat(pausetimestring);
							if (pausetime <= 0)
							{
								pausetime = 10;
							}
							pauseEventListTime.add(pausetime);
							pauseEventListLine.add(linecounter);
						}
						else
						{
							if (line.startsWith("@!") && prefLP2Script)
							{
								// Parse scroll speed - script event
								String scrollspeedstring = line.substring(2).trim();
								float scrollspeed = Float.parseFloat(scrollspeedstring);
								scriptEventListTime.add(scrollspeed);
								scriptEventListLine.add(linecounter);
							}
						}
					}
					else
					{
						textline = true;
					}
				}
				catch (NumberFormatException ne)
				{
					// The recorded value is the lyric-line index reached so far, not the position
					// in the file; the toast at the end lists these values.
					errorflag = true;
					scripterrors = scripterrors + " " + linecounter;
					// a script line that fails to parse is still shown as text
					textline = true;
				}

				if (textline)
				{
					if (sidebarflag)
					{
						// Any sidebar text pushes the free-message threshold out of reach. Since
						// the flag never resets, no lyric lines follow anyway.
						nextFreeMessage = 9999999;
						sbSidebar.append(line);
						sbSidebar.append('\n');
					}
					else
					{
						sbLyric.append(line);
			            sbLyric.append('\n');	
			            
			            // check if free version
			            if (isFreeVersion && (linecounter >= nextFreeMessage))
			            {
			            	sbLyric.append('\n');
			            	sbLyric.append("[" + getString(R.string.lyric_display_free_messagea) + "]" + "\n");
			            	sbLyric.append("[" + getString(R.string.lyric_display_free_messageb) + "]" + "\n");
			            	sbLyric.append('\n');
			            	nextFreeMessage = linecounter + 10 + myRandom.nextInt(10);  
			            }
			            linecounter ++;
					}
				}
			}
	    	
			// On success the reader is closed here; on an IOException the catch closes it and the
			// method returns without touching the views.
			br.close();
			sbLyric.append('\n');
			sbLyric.append('\n');
			
			if (sidebarfontsize <= 0)
			{
				sidebarfontsize = prefLP2SongViewFontSize;
			}
		}
	    catch (IOException e) 
	    {
	    	try { if (br != null) br.close(); } catch (IOException e2) {}
	    	LyricPadMain.MainLog.addLogEntry("LyricDisplay: openLyric: Error parsing lyric file",LyricPadLog.LOG_ENTRY_WARNING);
	    	return;
	    }
	    
	    // Set action bar title
	    setTitle("Lyric Pad - " + title); 
	    
	    // refresh the sidebar
	    LyricPadMain.MainLog.addLogEntry("LyricDisplay: openLyric: Rendering sidebar", LyricPadLog.LOG_ENTRY_INFO);
	    
	    // The metronome is shown only when it is enabled and @!bpm gave a positive tempo. mTimeSig
	    // cannot be zero here, because @!beats replaces zero or less with 4.
	    if (prefLP2Metronome && (mBPM>0) && (mTimeSig>0))
	    {
	    	mv.setVisibility(View.VISIBLE);
	    	mv.setBeatsPerBar(mTimeSig);
	    	mv.setBeatsPerMinute(mBPM);
	    }
	    
    	// The sidebar column collapses to zero width when there is no sidebar text or the side
    	// view is off, so the lyric can use the full width.
    	int sidebarcolsize = prefLP2SideViewColSize;
	    TextView tv = (TextView)findViewById(R.id.testlog);
    	if (sbSidebar.length() > 0 && (prefLP2SideView)) 
    	{
    		tv.setText(sbSidebar);
    	}
    	else
    	{
    		tv.setVisibility(View.INVISIBLE);
    		sidebarcolsize = 0;
    	}
    	
    	// Set size of lyric display depending on side view width
		ScrollView sv = (ScrollView)findViewById(R.id.scrollframe);

		// The width is converted from dp to pixels; for example, 150 dp at a density of 2.0 gives
		// 300 px. The column is pinned to the right edge of its parent.
		int pixelwidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sidebarcolsize, getResources().getDisplayMetrics());
		RelativeLayout.LayoutParams mLayoutParams = new RelativeLayout.LayoutParams( pixelwidth, RelativeLayout.LayoutParams.MATCH_PARENT  ); 
		mLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		sv.setLayoutParams(mLayoutParams);
	    
		// set the sidebar font sizes
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,sidebarfontsize);
		
	    // set the main lyric data - first check for potential user lyric file styles
	    LyricPadMain.MainLog.addLogEntry("LyricDisplay: openLyric: Rendering lyric display", LyricPadLog.LOG_ENTRY_INFO);
	    
	    // Each highlight name is resolved against the theme, so theme 1 gets the darker variants
	    // that suit its white background.
	    int highlightWord = getHighlightColour(prefLP2ColourWord, prefLP2Theme);
	    int highlightCurly = getHighlightColour(prefLP2ColourCurly, prefLP2Theme);
	    int highlightSquare = getHighlightColour(prefLP2ColourSquare, prefLP2Theme);
	    int highlightChevron = getHighlightColour(prefLP2ColourChevron, prefLP2Theme);
	    int highlightChord = getHighlightColour(prefLP2ColourChord, prefLP2Theme);
	    
	    LyricString s = new LyricString(sbLyric.toString(),highlightWord, highlightChord, highlightCurly,highlightSquare,highlightChevron);
	    
	    tv = (TextView)findViewById(R.id.songview);
	    // render view
	    if (prefLP2Header)
        {
	    	// This overload receives the title and artist to build the header; the other overload
	    	// omits the header.
	    	tv.setText(s.filterString(prefLP2Highlight, prefLP2WordHighlight, prefLP2ChordHighlight, title, artist ), TextView.BufferType.SPANNABLE);
        }
	    else
	    {
	    	tv.setText(s.filterString(prefLP2Highlight, prefLP2WordHighlight, prefLP2ChordHighlight), TextView.BufferType.SPANNABLE);
	    }
	    
	    SongScrollView ssv = (SongScrollView)findViewById(R.id.songviewscroll);
	    ssv.setScrollSpeed(mCurrentLyricSpeed);
	    
	    if (prefLP2Header )
	    {
		    // header takes 2 lines, or 3 if artist contains data
		    if (artist.length() > 0)
		    {
		    	ssv.setOffsetLines(3);
		    }
		    else
		    {
		    	ssv.setOffsetLines(2);
		    }
	    }
	    
	    LyricPadMain.MainLog.addLogEntry("LyricDisplay: openLyric: Set lyric speed as " + mCurrentLyricSpeed, LyricPadLog.LOG_ENTRY_INFO);
	    
	    // Non-scripted automation runs only when it is enabled and the file produced no script
	    // events. The computed variant also needs a positive duration, from the scan or
	    // @!duration; otherwise one fixed end event is used.
	    if (prefLP2NonScript && (scriptEventListTime.size() == 0))
	    {
	    	if (prefLP2IntelNonScript && duration > 0)
	    	{
	    		LyricPadMain.MainLog.addLogEntry("LyricDisplay: openLyric: Running intelligent non-scripted automation", LyricPadLog.LOG_ENTRY_INFO);
	    		
	    		// Copies into final locals so the anonymous listener below can capture them.
	    		final int d = duration;
	    		final int l = linecounter;
	    		

	    		// wait for songview to actually render to get linecount
	    		final TextView tview = tv; 
		        // Heights are zero until the text has been laid out, so the events are computed in
		        // the first global-layout callback. The listener then removes itself, so the
		        // events are created only once.
		        ViewTreeObserver vto = tv.getViewTreeObserver();
		        
		        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		        {
		            @Override
		            public void onGlobalLayout()
		            {
		            	createIntelligentNonScriptEvents(d,l);
		            	tview.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		            }
		        });
	    	}
	    	else
	    	{
	    		// non-scripted automation (scroll to end in x seconds)
	    		LyricPadMain.MainLog.addLogEntry("LyricDisplay: openLyric: Running non-scripted automation", LyricPadLog.LOG_ENTRY_INFO);
	    		
		    	// For example, a delay of 90 adds the event (90.0, 999999), so on the 90th tick
		    	// execSongScript scrolls to the end.
		    	float scroll_time = prefLP2NonScriptDelay;
		    	
		    	scriptEventListTime.add(scroll_time);
		    	scriptEventListLine.add(999999);
		    	
		    	// log final script
		    	for (int i=0;i<scriptEventListTime.size(); i++)
		    	{
		    		Float scripttime = scriptEventListTime.get(i); 
		    		Integer scriptline = scriptEventListLine.get(i);
		    		LyricPadMain.MainLog.addLogEntry("                  - Script " + i + " - Time " + scripttime + " Line " + scriptline , LyricPadLog.LOG_ENTRY_INFO);
		    	}
		    	
		    	// log final script
		    	for (int i=0;i<pauseEventListTime.size(); i++)
		    	{
		    		Float scripttime = pauseEventListTime.get(i); 
		    		Integer scriptline = pauseEventListLine.get(i);
		    		LyricPadMain.MainLog.addLogEntry("                  - Script Pause " + i + " - Time " + scripttime + " Line " + scriptline , LyricPadLog.LOG_ENTRY_INFO);
		    	}
	    		
	    	}
	    }
	    else
	    {
	    	// scripted automation: load the scripted scroll speeds / lines into an array
	    	LyricPadMain.MainLog.addLogEntry("LyricDisplay: openLyric: Running scripted automation", LyricPadLog.LOG_ENTRY_INFO);
	    	
	    	// log final script
	    	for (int i=0;i<scriptEventListTime.size(); i++)
	    	{
	    		Float scripttime = scriptEventListTime.get(i); 
	    		Integer scriptline = scriptEventListLine.get(i);
	    		LyricPadMain.MainLog.addLogEntry("                  - Script " + i + " - Time " + scripttime + " Line " + scriptline , LyricPadLog.LOG_ENTRY_INFO);
	    	}
	    	
	    	// log final script
	    	for (int i=0;i<pauseEventListTime.size(); i++)
	    	{
	    		Float scripttime = pauseEventListTime.get(i); 
	    		Integer scriptline = pauseEventListLine.get(i);
	    		LyricPadMain.MainLog.addLogEntry("                  - Script Pause " + i + " - Time " + scripttime + " Line " + scriptline , LyricPadLog.LOG_ENTRY_INFO);
	    	}
	    }

	    // Backing-track lookup, MP3-bar visibility and playback scheduling share one try; any
	    // exception is printed and the rest of openLyric continues.
	    try
	    {
	    	// set up backing track, if any exist
	    	File myBackingPath = new File(prefLP2BackingTrackPath);
	    	// java.io.File drops a trailing separator from the path, so a folder ".../Backing/"
	    	// and name "Song" give ".../Backing/Song.mp3".
	    	String backingfile = myBackingPath.getAbsolutePath() + "/" + audioFile + ".mp3";
	    	
		    LyricPadMain.MainLog.addLogEntry("%% LyricDisplay: openLyric: Starting Backing Track - Lyric File = " + mCurrentLyricFile.getName(),LyricPadLog.LOG_ENTRY_INFO);
		    LyricPadMain.MainLog.addLogEntry("%% LyricDisplay: openLyric: Backing File = " + backingfile,LyricPadLog.LOG_ENTRY_INFO);

			mBackingTrack = new File(backingfile);
			
	    	if (mBackingTrack.exists())
	    	{
	    		LyricPadMain.MainLog.addLogEntry("%% LyricDisplay: openLyric: Backing track exists!",LyricPadLog.LOG_ENTRY_INFO);
	    		int backingDelay = prefLP2BackingStartDelay * 1000;
	    		LyricPadMain.MainLog.addLogEntry("%% LyricDisplay: openLyric: starting backing track in " + backingDelay,LyricPadLog.LOG_ENTRY_INFO);
	    		
	    		// hide the control bar if it is not wanted
	    		if (!prefLP2Mp3ControlBar && !mIsPreview)
	    		{
	    			((RelativeLayout)findViewById(R.id.mp3bar)).setVisibility(View.INVISIBLE);
	    		}

	    		// When the paused preference is on, nothing is scheduled; the play button then
	    		// starts playback through toggleBackingTrack.
	    		if(!prefLP2BackingPaused)
	    		{
	    			startScheduledSongPlayback(backingDelay);
	    		}
	    	}
	    	else
	    	{
	    		LyricPadMain.MainLog.addLogEntry("%% LyricDisplay: openLyric: Backing track does not exist",LyricPadLog.LOG_ENTRY_INFO);
	    		
	    		// With no backing track, the metronome starts at once instead of being aligned to
	    		// a track start.
	    		if (mv.isSet())
	    		{
	    			mv.startTicker();
	    		}
    			// as we're not displaying backing track, hide the placeholder
	    		if (!mIsPreview)
	    		{
	    			((RelativeLayout)findViewById(R.id.mp3bar)).setVisibility(View.INVISIBLE);
	    		}
	    		
	    	}
	    }
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	    
	    // If it exist, alert of possible script errors
	    if (errorflag)
	    {
	    	// Shows the lyric-line indices of directives that failed to parse; those lines were
	    	// displayed as text.
	    	Toast.makeText(getBaseContext(), getString(R.string.lyric_display_script_error) + " (" + scripterrors + ")", Toast.LENGTH_LONG).show();
	    }
	    
	    // Pause data is handed over after all events are known; the lists are shared, not copied
	    // here.
	    ssv.loadPauseData(pauseEventListLine, pauseEventListTime);
	    
	    // FINALLY START THE SCRIPTED TICK MANAGER
	    mStartTimer = 0;
		// The counter restarts and the first tick runs one second later, so an event at time t
		// fires on the first tick where the counter reaches t.
		handler.postDelayed(runnable, 1000);       
    }

    
    /**
     * Both sizes are ints, so the division truncates before the float conversion: a 1000-px view
     * with 48-px lines gives 20, not 20.83.
     */
    private float getVisibleLineCount()
    {
    	SongScrollView sv = (SongScrollView)findViewById(R.id.songviewscroll);
		TextView tv = (TextView)findViewById(R.id.songview);
		
		return sv.getHeight() / tv.getLineHeight();
    }
    
    /**
     * Uses the height from the most recent layout, so it is 0 before the text view has been
     * measured; the result truncates like getVisibleLineCount.
     */
    private float getRealLineCount()
    {
    	// Takes MOST RECENTLY DRAWN linecount to work out lines
    	TextView tv = (TextView)findViewById(R.id.songview);
    	return tv.getHeight() / tv.getLineHeight();
    	
    }
    
    /**
     * Computes when scrolling should begin and how fast it should go, so the lyric reaches its end
     * near the song's end. It adds one event at the start time, then sets mCurrentLyricSpeed on
     * the scroll view. Called from the layout listener in openLyric, once the heights are known.
     */
    private void createIntelligentNonScriptEvents(int duration, int linecount)
    {
    	SongScrollView sv = (SongScrollView)findViewById(R.id.songviewscroll);
		int scrollviewheight = sv.getHeight();
		
		TextView tv = (TextView)findViewById(R.id.songview);
		int songviewheight = tv.getHeight();

		float visiblelinecount = getVisibleLineCount();
    	float reallinecount =  getRealLineCount();
    	
    	// Pause seconds are summed with fractions dropped, then subtracted from the duration, so
    	// the per-line time covers only the scrolling part of the song.
    	int totalPauseTime = 0;
    	for (int i=0;i<pauseEventListTime.size(); i++)
    	{
    		totalPauseTime = totalPauseTime + pauseEventListTime.get(i).intValue();
    	}
    	
		
		// create automation speedstart
		int fullsongtimeperline = (int)Math.ceil(  ((float)duration - ((float)totalPauseTime)) / reallinecount);
		
		// work out the start timing without ANY scrolling
		// delay the time until only 60% (or 50% if more than 25) is able to fit on screen
		int startline = (int)Math.floor(0.6 * (double)visiblelinecount); 
		// Example: 200 s, no pauses, 80 real lines and 20 visible give ceil(200/80) = 3 s per
		// line, and a start line of floor(0.6*20) = 12. Above 25 visible lines the factor drops to
		// half.
		if (visiblelinecount > 25)
		{
			startline = (int)Math.floor(0.5 * (double)visiblelinecount);
		}
		// Continuing the example, scrolling starts after 12*3 = 36 s; the event below is added at
		// 37 s.
		int starttime = startline * fullsongtimeperline;
		
		LyricPadMain.MainLog.addLogEntry("LyricDisplay: createIntelligentNonScriptEvents: Visible screen lines = " + visiblelinecount, LyricPadLog.LOG_ENTRY_INFO);
		LyricPadMain.MainLog.addLogEntry("LyricDisplay: createIntelligentNonScriptEvents: reallinecount = " + reallinecount, LyricPadLog.LOG_ENTRY_INFO);
		LyricPadMain.MainLog.addLogEntry("LyricDisplay: createIntelligentNonScriptEvents: fullsongtimeperline = " + fullsongtimeperline, LyricPadLog.LOG_ENTRY_INFO);
		LyricPadMain.MainLog.addLogEntry("LyricDisplay: createIntelligentNonScriptEvents: startline = " + startline, LyricPadLog.LOG_ENTRY_INFO);
		LyricPadMain.MainLog.addLogEntry("LyricDisplay: createIntelligentNonScriptEvents: starttime = " + starttime, LyricPadLog.LOG_ENTRY_INFO);
		LyricPadMain.MainLog.addLogEntry("LyricDisplay: createIntelligentNonScriptEvents: Visible screen lines = " + visiblelinecount, LyricPadLog.LOG_ENTRY_INFO);
		
		// start scrolling
		scriptEventListTime.add((float)(starttime + 1) );
		// The 999999 line index is positive, so execSongScript handles this event by scrolling
		// towards the end of the lyric.
		scriptEventListLine.add(999999);

		// work out the ending timing from the content lines beyond 90% of the visible lines
		double displaylines = 0.9 * (double)visiblelinecount; 
		// Example: 90% of 20 visible lines is 18, so the content beyond the screen is ceil(80-18)
		// = 62 lines.
		double contentlines = Math.ceil( (double)reallinecount - displaylines ) ;
		
		// virtual content lines calculation and time per line
		int contentlinestoiterate = (int) Math.floor( contentlines ) ;
		// The 62 lines are 62/80 of the song, giving floor(0.775*200) = 155 s. The time after the
		// start, (155-36)*0.97, is 115 s.
		int maxtotaltime = (int)Math.floor(contentlinestoiterate / reallinecount * duration);
		// drop 3 percent off the time
		int maxtotaltimetoiterate = (int)Math.floor((maxtotaltime - starttime) * 0.97f); 
		
		// Pixels that must scroll per second. For example, a 3840-px text view in a 960-px scroll
		// view gives 2880/115 ≈ 25.04; divided by 4 and rounded up, the speed is 7.
		float maxLockedSpeed = (float)(songviewheight - scrollviewheight ) / (float) maxtotaltimetoiterate; 
		// work out speed per second (against an extended song time to account for all visible)
		int speed = (int)Math.ceil(maxLockedSpeed / (float)4);
		
		
		
		LyricPadMain.MainLog.addLogEntry("LyricDisplay: createIntelligentNonScriptEvents: speed = " + speed, LyricPadLog.LOG_ENTRY_INFO);
		// The speed never drops below 2.
		if (speed <= 2)
		{
			speed = 2;
		}
		mCurrentLyricSpeed = speed;
		sv.setScrollSpeed(mCurrentLyricSpeed);
		
		
		// log final script
    	for (int i=0;i<scriptEventListTime.size(); i++)
    	{
    		Float scripttime = scriptEventListTime.get(i); 
    		Integer scriptline = scriptEventListLine.get(i);
    		LyricPadMain.MainLog.addLogEntry("                  - Script " + i + " - Time " + scripttime + " Line " + scriptline , LyricPadLog.LOG_ENTRY_INFO);
    	}
    	
    }
    
    /**
     * Called once per tick. It returns false when no events remain, which ends the tick chain;
     * otherwise it counts the tick and fires at most one due event. The event with the smallest
     * time is chosen each time, so the events run in time order whatever order they were read in.
     */
    private boolean execSongScript()
    {
    	// iterate through script event list and exec any events
    	if (scriptEventListTime.size() == 0)
    	{
    		// stop check so we can refresh if we want
    		mStartTimer  = 0;
    		return false;
    	}
		
		// increment start timer
		mStartTimer++;
		
		// iterate through list time for the smallest time
		float minscripttime = 99999;
		int scriptindex = 9999;
		
		for (int i=0; i<scriptEventListTime.size(); i++)
		{
			// Because the comparison is <=, the last of several events with equal times is picked
			// first.
			if (scriptEventListTime.get(i).floatValue() <= minscripttime)
			{
				minscripttime = scriptEventListTime.get(i).floatValue();
				scriptindex = i;
			}
		}
		
		float fetchscripttime = scriptEventListTime.get(scriptindex).floatValue();
		
		// An event at 30.5 s is not due until the counter reaches 31.
		if (fetchscripttime > mStartTimer)
		{
			// continue until start timer exceeds next time event
			return true;
		}

		int linenumber = scriptEventListLine.get(scriptindex).intValue();
		
		LyricPadMain.MainLog.addLogEntry("LyricDisplay: execSongScript: Running automation event - Line=" + linenumber + " time=" + fetchscripttime, LyricPadLog.LOG_ENTRY_INFO);
		
		// we will disable and re-enable auto scroll to prevent messing up
		SongScrollView sv = (SongScrollView)findViewById(R.id.songviewscroll);
		
		// scroll to the event line (999999 marks the end of the song)
		if (linenumber > 0)
		{
			// stop scrolling
			sv.stopAutoScroll();
			
			// scroll to required line
			// 250 offset causes a very rapid scroll to target line
			sv.scrollToLine(linenumber, 250, mCurrentLyricSpeed);
		}
		else
		{
			// MUST ENABLE AUTOSCROLL IN INTELLIGENT MODE
			// stop scrolling
			sv.stopAutoScroll();
			
			// start automation
			sv.startAutoScroll(250, mCurrentLyricSpeed);
		}
		
		// finally remove event from arrays
		scriptEventListTime.remove(scriptindex);
		// Both lists drop the same index, so they stay parallel; once they are empty the next tick
		// returns false.
		scriptEventListLine.remove(scriptindex);
    	
		// prepare for next check
		return true;
    }
    
    
    /**
     * The main-thread handler that carries the once-per-second script tick; clearAllSongEvents and
     * destroyBackingTrack cancel it.
     */
    private Handler handler = new Handler();        
    private Runnable runnable = new Runnable()
    {
		@Override
		public void run()
		{
			// The tick reposts itself only while execSongScript returns true, so an empty event
			// list stops the chain until openLyric posts it again.
			if (execSongScript())
			{
				// queue next check 1 sec later
				handler.postDelayed(this,1000);
			}
		}
    	
    };
    
    /**
     * Public with a single View parameter, the form Android requires for click handlers named in a
     * layout's onClick attribute; the other button handlers below follow the same form.
     */
    public void reloadSongButton( View v )
    {
    	reloadCurrentLyric();
    }    
    
    public void openSongButton( View v )
    {
    	openLyricFile();
    }

    public void setListButton(View v)
	{
		prevSet();
	}

	public void nextSetListButton(View v)
	{
		nextSetSong();
	}
    
    
    /**
     * Finishes without setResult or clearAllSongEvents, so the caller receives RESULT_CANCELED,
     * whose value 0 equals RESULT_QUIT.
     */
    public void backButton(View v)
    {
    	destroyBackingTrack();
    	finish();
    }

    
	// handle a long press back button
    private boolean menuStateVisible = false;
    
	/**
	 * Back with no repeat only starts tracking, so that release (onKeyUp) and hold
	 * (onKeyLongPress) can be handled separately. The navigation keys map to their configured
	 * actions and are consumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
	        event.startTracking();
	        return true;
	    }
	    
	    final SongScrollView sv = (SongScrollView)findViewById(R.id.songviewscroll);
    	// The visible line count is computed on every key down before the switch, even for keys
    	// that are then passed to the superclass.
    	final float linecount = getVisibleLineCount();
    	
	    switch(keyCode)
	    {
            
            case KeyEvent.KEYCODE_DPAD_LEFT:
            	action_select(prefLP2KeyActionLeft,sv,linecount);
            	return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            	action_select(prefLP2KeyActionRight,sv,linecount);
            	return true;
            case KeyEvent.KEYCODE_DPAD_UP:
            	action_select(prefLP2KeyActionUp,sv,linecount);
            	return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            	action_select(prefLP2KeyActionDown,sv,linecount);
            	return true;
            
            case KeyEvent.KEYCODE_PAGE_UP:
            	action_select(prefLP2KeyActionPageUp,sv,linecount);
            	return true;
            case KeyEvent.KEYCODE_PAGE_DOWN:
            	action_select(prefLP2KeyActionPageDown,sv,linecount);
            	return true;
            	
            case KeyEvent.KEYCODE_SPACE:
            	action_select(prefLP2KeyActionSpace,sv,linecount);
            	return true;
            	
            case KeyEvent.KEYCODE_ENTER:
            	action_select(prefLP2KeyActionEnter,sv,linecount);
            	return true;
		   
	    }
	    return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
	    // A tracked, uncancelled release of back closes the display; with a set list that means
	    // returning to the set list rather than quitting.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && event.isTracking() && !event.isCanceled()) {
	    	closeLyricDisplay();
	        return true;
	    }

	    return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
	    	// Holding back opens the in-page menu bar instead of leaving.
	    	menuStateVisible = true;
	    	updateMenu();
	    	return true;
		}
		
	    return super.onKeyLongPress(keyCode, event);
	}
	
	/**
	 * Set-list entries are shown only for songs opened from a set list. GONE removes the buttons
	 * and the bar from the layout, not just from view.
	 */
	private void updateMenu()
	{
		// refresh menu image buttons
		if (mFromSetList)
		{
			((ImageButton)findViewById(R.id.openSetListMenuButton)).setVisibility(View.VISIBLE);
			((ImageButton)findViewById(R.id.nextSetSongMenuButton)).setVisibility(View.VISIBLE);
		}
		else
		{
    		((ImageButton)findViewById(R.id.openSetListMenuButton)).setVisibility(View.GONE);
    		((ImageButton)findViewById(R.id.nextSetSongMenuButton)).setVisibility(View.GONE);
		}
		
		LinearLayout ll = (LinearLayout)findViewById(R.id.menuBar);
		if (menuStateVisible)
		{
    		ll.setVisibility(View.VISIBLE);
		}
		else
		{
    		ll.setVisibility(View.GONE);
		}
	}
	
	// ##### MENU CLICK HANDLERS
	
	public void OpenLyricMenuButtonClick(View v)
	{
		// Each menu handler hides the bar before acting, so the bar is already gone if the action
		// reloads the lyric in place.
		menuStateVisible = false;
		updateMenu();
		openLyricFile();
	}
	
	public void OpenSetListMenuButtonClick(View v)
	{
		menuStateVisible = false;
		updateMenu();
		prevSet();
	}
	
	public void NextSongMenuButtonClick(View v)
	{
		menuStateVisible = false;
		updateMenu();
		nextSetSong();
	}

	public void RestartMenuButtonClick(View v)
	{
		menuStateVisible = false;
		updateMenu();
		reloadCurrentLyric();
	}

	public void BackMenuButtonClick(View v)
	{
		menuStateVisible = false;
		updateMenu();
		closeLyricDisplay();
	}

	public void EditMenuButtonClick(View v)
	{
		menuStateVisible = false;
		updateMenu();
		editLyric();
	}
	
	
	/**
	 * The line count is the visible count from onKeyDown; unknown action codes match no case and
	 * are ignored.
	 */
	private void action_select(int action, SongScrollView sv, float linecount)
	{
		switch(action)
		{
		
        case ACTION_PAGE_UP:
        	action_pageup(sv,linecount);
        	break;
		
        case ACTION_PAGE_DOWN:
        	action_pagedown(sv,linecount);
        	break;
        	
        case ACTION_HALF_PAGE_UP:
        	action_halfpageup(sv,linecount);
        	break;

        case ACTION_HALF_PAGE_DOWN:
        	action_halfpagedown(sv,linecount);
        	break;
        case ACTION_RELOAD_LYRIC:
        	action_reloadlyric();
        	break;
        case ACTION_TOGGLE_SCROLL:
        	action_togglescroll(sv);
        	break;
        case ACTION_NEXT_SET_SONG:
        	action_nextsetsong();
        	break;
        case ACTION_TOGGLE_BACKING:
        	action_toggleBacking();
        	break;
        
		}
	}
	
	/**
	 * A page moves by the visible line count, and a half page by half of it: with 20 visible lines
	 * these are ±20 and ±10 lines.
	 */
	private void action_pageup(SongScrollView sv, float linecount)
	{
		sv.jumpToLineDelta(-1f * linecount);
	}
	
	private void action_pagedown(SongScrollView sv, float linecount)
	{
		sv.jumpToLineDelta(linecount);
	}
	
	
	private void action_halfpageup(SongScrollView sv, float linecount)
	{
		sv.jumpToLineDelta(-1f * linecount/2f);
	}

	private void action_halfpagedown(SongScrollView sv, float linecount)
	{
		sv.jumpToLineDelta(linecount/2f);
	}
	
	private void action_reloadlyric()
	{
		reloadCurrentLyric();
	}

	private void action_togglescroll(SongScrollView sv)
	{
		sv.toggleScroll();
	}
	
	/**
	 * Ignored outside a set list, because only the set-list caller handles RESULT_NEXT_SETLIST.
	 */
	private void action_nextsetsong()
	{
		if (mFromSetList)
		{
			nextSetSong();
		}
	}
	
	private void action_toggleBacking()
	{
		toggleBackingTrack();
	}

	
	private static final int MENU_ITEM_OPEN = 1;
	private static final int MENU_ITEM_PREVSET = 2;
	private static final int MENU_ITEM_NEXTSET = 3;
	private static final int MENU_ITEM_RESTART = 4;
	private static final int MENU_ITEM_BACK = 5;
	private static final int MENU_ITEM_EDIT = 6;

	
	// SWITCH TO NEW LYRIC
    private void openLyricFile()
    {
    	// Playback and events are torn down before finishing, so no handler callback can run
    	// against this activity after it closes.
    	destroyBackingTrack();
    	clearAllSongEvents();
    	
    	LyricPadMain.MainLog.addLogEntry("LyricDisplay: openLyricFile: Pressed open lyric button", LyricPadLog.LOG_ENTRY_INFO);    
    	
    	setResult(RESULT_OPEN_LYRIC,null);
    	finish();
    }

    // EXIT ABOVE LYRIC
    private void closeLyricDisplay()
    {
    	// From a set list, closing returns to the set list instead of reporting a quit.
    	destroyBackingTrack();
    	clearAllSongEvents();
    	
    	if (mFromSetList)
    	{
    		prevSet();
    	}
    	else
    	{
	    	setResult(RESULT_QUIT,null);
	    	finish();
    	}
    }
    
    /**
     * Resets the title, empties the script lists, restarts the tick counter, stops the track and
     * cancels the tick. The pause lists are left alone, because openLyric clears them itself.
     */
    private void clearAllSongEvents()
    {
    	setTitle("Lyric Pad");
    	// remove song script events
    	scriptEventListTime.clear();
    	scriptEventListLine.clear();
    	mStartTimer = 0;
    	
    	stopBackingTrack();
    	
    	// stop handler
    	handler.removeCallbacks(runnable);

    }
    
    // RESTART CURRENT LYRIC
    private void reloadCurrentLyric()
    {
    	
    	LyricPadMain.MainLog.addLogEntry("LyricDisplay: reloadCurrentLyric: Pressed reload lyric button", LyricPadLog.LOG_ENTRY_INFO);
    	// Pending playback, metronome and progress callbacks go too, as openLyric schedules them anew
    	destroyBackingTrack();
    	
    	// The view returns to the top before reloading, so the reopened lyric's events start from
    	// the first line.
    	SongScrollView sv = (SongScrollView)findViewById(R.id.songviewscroll);
    	sv.resetToTop();
    	
    	clearAllSongEvents();
    	
    	// Reads the file from disk again, so changes made since the last open appear.
    	openLyric();
    }
    
    // PREV SET
    private void prevSet()
    {
    	destroyBackingTrack();
    	clearAllSongEvents();
    	
    	setResult(RESULT_OPEN_SETLIST,null);
    	finish();
    }
    
    // NEXT SET
    private void nextSetSong()
    {
    	destroyBackingTrack();
    	clearAllSongEvents();
    	
    	setResult(RESULT_NEXT_SETLIST,null);
    	finish();
    }
    
    private void editLyric()
    {
    	destroyBackingTrack();
    	clearAllSongEvents();
    	
    	setResult(RESULT_EDIT_LYRIC,null);
    	finish();
    }
    
    
    
    /**
     * Turns a colour name into a highlight colour. Theme 1 tries the dark variants first; a name
     * not in the list falls through to the light list, and then to red. A null name throws inside
     * the try and also ends up red.
     */
    private int getHighlightColour(String colour, int theme)
    {
    	Resources res = getResources();
    	
    	try
    	{

	    	if (theme == 1)
		    {
		    	if (colour.contentEquals("red"))
		    	{
		    		return res.getColor(R.color.highlight_red_dark);
		    	}
		    	else if (colour.contentEquals("yellow"))
		    	{
		    		return res.getColor(R.color.highlight_yellow_dark);
		    	}
		    	else if (colour.contentEquals("orange"))
		    	{
		    		return res.getColor(R.color.highlight_orange_dark);
		    	}
		    	else if (colour.contentEquals("blue"))
		    	{
		    		return res.getColor(R.color.highlight_blue_dark);
		    	}
		    	else if (colour.contentEquals("green"))
		    	{
		    		return res.getColor(R.color.highlight_green_dark);
		    	}
		    	else if (colour.contentEquals("pink"))
		    	{
		    		return res.getColor(R.color.highlight_pink_dark);
		    	}
	    		
		    }
		    
		    if (colour.contentEquals("red"))
	    	{
	    		return res.getColor(R.color.highlight_red);
	    	}
	    	else if (colour.contentEquals("yellow"))
	    	{
	    		return res.getColor(R.color.highlight_yellow);
	    	}
	    	else if (colour.contentEquals("orange"))
	    	{
	    		return res.getColor(R.color.highlight_orange);
	    	}
	    	else if (colour.contentEquals("blue"))
	    	{
	    		return res.getColor(R.color.highlight_blue);
	    	}
	    	else if (colour.contentEquals("green"))
	    	{
	    		return res.getColor(R.color.highlight_green);
	    	}
	    	else if (colour.contentEquals("pink"))
	    	{
	    		return res.getColor(R.color.highlight_pink);
	    	}
    	
    	}
    	catch (Exception ex)
    	{
    		return res.getColor(R.color.highlight_red);
    	}
    	return res.getColor(R.color.highlight_red);
    }
    
    /**
     * One handler carries both the delayed track start and the metronome start, so each runnable
     * has to be removed by name.
     */
    private Handler handlermp3 = new Handler();    
    private Runnable runnablemp3 = new Runnable()
    {
		@Override
		public void run()
		{
			playBackingTrack(); 
		}
    	
    };
    
    private Runnable runnablemetro = new Runnable()
    {
		@Override
		public void run()
		{
			MetronomeView mv = ((MetronomeView)findViewById(R.id.metronome));
			mv.startTicker();
		}
    	
    };
    
    private Handler handlermp3bar = new Handler();       
    /**
     * Milliseconds between progress updates; the runnable below reposts itself on every run until
     * its callbacks are removed.
     */
    private int mp3barupdatetime = 100;
    private Runnable runnablemp3bar = new Runnable()
    {
		@Override
		public void run()
		{
			updateMp3ProgressBar();
			handlermp3bar.postDelayed(this, mp3barupdatetime);      
		}
    	
    };
    
    /**
     * True once playback has been scheduled; destroyBackingTrack sets it back to false. renderView
     * reads it to choose the icon, and toggleBackingTrack reads it to decide between scheduling
     * and pause or resume.
     */
    private boolean startedPlaying = false;
    /**
     * Schedules the progress refresher, the delayed track start and, when the metronome is set, a
     * metronome start aligned to the track.
     */
    private void startScheduledSongPlayback(int backingDelay)
    {
		startedPlaying = true; 
		
		// start the mp3 progress bar updater
		handlermp3bar.postDelayed(runnablemp3bar,mp3barupdatetime);
		
		// start the backing track based on the required delay
		handlermp3.postDelayed(runnablemp3,backingDelay);  
		

		// check metronome count settings, so we can start the delayed timer
		MetronomeView mv = ((MetronomeView)findViewById(R.id.metronome));
		
		// start the metronome a whole number of bars before the backing track
		if (mv.isSet())
		{
			// length of one bar in ms
			int bpm = mv.getBeatsPerMinute();
			// Integer division happens before rounding: 120 bpm gives 500 ms per beat, and 7 bpm
			// gives 8571 ms.
			int onebeattime = Math.round( 60000 / bpm );
			
			int beatspermeasure = mv.getBeatsPerBar();
			
			int onebartime = beatspermeasure * onebeattime;
			
			// Picks the largest of two, one or zero bars that fits inside the delay. Example: 4
			// beats of 500 ms make a 2000 ms bar. With a 5000 ms delay, two bars (4000 ms) fit, so
			// the metronome starts at 1000 ms plus the offset. With 3000 ms, one bar fits, giving
			// 1000 ms. With a delay of 0, nothing fits and the delay stays 0.
			int delay = 0;
			// generate a delay less than backingdelay, and as high as possible
			for (int i = 2; i >= 0; i--)
			{
				int thisbardelay = onebartime * i;
				if (thisbardelay < backingDelay)
				{
					delay = backingDelay - thisbardelay; 
					
					// ensure that mp3_offset overrides (before or after timer) 
					delay = delay + mMp3Offset;
					
					break;
				}
			}
			handlermp3.postDelayed(runnablemetro,delay);
		}
    }
    
    
    public void onmp3controlclick(View v)
    {
    	toggleBackingTrack();
    }

    /**
     * The first press schedules playback with the configured delay. Later presses pause or resume,
     * and do nothing if no player exists yet.
     */
    private void toggleBackingTrack()
    {

		try
		{
	    	// schedule playback if it has not been started yet
	    	if (!startedPlaying)
	    	{
	    		// use the configured start delay
	    		int delay = prefLP2BackingStartDelay * 1000;
	    		startScheduledSongPlayback(delay);
	    		
	    		updateMP3Button();
	    	}
	    	else
	    	{
		    	// start / stop and otherwise...
		    	if (mediaPlayer == null)
		    	{
		    		// do nothing, as we don't have a track!
		    	}
		    	else if (mediaPlayer.isPlaying())
		    	{
		    		pauseBackingTrack();
		    	}
		    	else
		    	{
		    		continueBackingTrack();
		    	}
	    	}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
    }
    
    /**
     * Creates a new player and prepares it synchronously. A failure is printed and leaves the
     * player unprepared. When playback completes, the listener refreshes the button and progress
     * bar.
     */
    private void preparePlayer()
    {
    	mediaPlayer = new MediaPlayer();
    	
        try 
        {
			mediaPlayer.setDataSource(mBackingTrack.getAbsolutePath());
			mediaPlayer.prepare();
			mediaPlayer.setOnCompletionListener( new MediaPlayer.OnCompletionListener()
			{
				@Override
				public void onCompletion(MediaPlayer mp )
				{
					updateMP3Button();
					updateMp3ProgressBar();
				}
			});
		} 
        catch (Exception e) 
        {
			e.printStackTrace();
		}
    }
    
    /**
     * Reuses an existing player by resetting and preparing it again; with no player it falls back
     * to preparePlayer.
     */
    private void resetPlayer()
    {
    	if (mediaPlayer == null)
    	{
    		preparePlayer();
    		return;
    	}
    	
        try 
        {
        	mediaPlayer.reset();
			mediaPlayer.setDataSource(mBackingTrack.getAbsolutePath());
			mediaPlayer.prepare();
			mediaPlayer.setOnCompletionListener( new MediaPlayer.OnCompletionListener()
			{
				@Override
				public void onCompletion(MediaPlayer mp )
				{
					updateMP3Button();
					updateMp3ProgressBar();
				}
			});
		} 
        catch (Exception e) 
        {
			e.printStackTrace();
		}
    }
    
    /**
     * Run by the delayed runnable. The player is always prepared again before start, so playback
     * begins from the start of the track even after an earlier pause. Start failures are shown in
     * a toast.
     */
    private void playBackingTrack()
    {
    	LyricPadMain.MainLog.addLogEntry("%% LyricDisplay: playBackingTrack: starting playBackingTrack", LyricPadLog.LOG_ENTRY_INFO);
    	
    	// start playback
    	if (!mBackingTrack.exists())
    	{
    		// do nothing
    		return; 
    	}
    	
		LyricPadMain.MainLog.addLogEntry("%% LyricDisplay: playBackingTrack: track exists", LyricPadLog.LOG_ENTRY_INFO);
		
		if (mediaPlayer == null)
		{
			preparePlayer();
		}
		else
		{
			resetPlayer();
		}
		
	    try
	    {
	    	mediaPlayer.start();
	    	updateMP3Button();
	    	
	    	LyricPadMain.MainLog.addLogEntry("%% LyricDisplay: playBackingTrack: mediaPlayer playing started", LyricPadLog.LOG_ENTRY_INFO);
	    }
	    catch (Exception ex)
	    {
	    	ex.printStackTrace();
	    	Toast.makeText(this,ex.toString(),Toast.LENGTH_LONG).show();
	    }
    
    }
    
    
    /**
     * Pauses in place; continueBackingTrack later resumes from the same position.
     */
    private void pauseBackingTrack()
    {
    	// check files exist
    	if (!mBackingTrack.exists())
    	{
    		// do nothing 
    		return;
    	}
    	
    	try
		{
    		mediaPlayer.pause();
	    	updateMP3Button();
	    	
	    	LyricPadMain.MainLog.addLogEntry("%% LyricDisplay: pauseBackingTrack: mediaPlayer paused", LyricPadLog.LOG_ENTRY_INFO);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
    	
    }
    
    /**
     * Start resumes a paused player where it stopped. A player created here is newly prepared, so
     * it starts from the beginning.
     */
    private void continueBackingTrack()
    {
    	// check files exist
    	if (!mBackingTrack.exists())
    	{
    		// do nothing 
    		return;
    	}
    	
    	if (mediaPlayer == null)
		{
			preparePlayer();
		}
    	
    	try
		{
    		mediaPlayer.start();
	    	updateMP3Button();
	    	
	    	LyricPadMain.MainLog.addLogEntry("%% LyricDisplay: pauseBackingTrack: mediaPlayer play continued", LyricPadLog.LOG_ENTRY_INFO);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
    	
    }

    /**
     * Stops the track and cancels the delayed start, the metronome start, the progress refresher
     * and the script tick.
     */
    private void destroyBackingTrack()
    {
    	stopBackingTrack();
    	handlermp3.removeCallbacks(runnablemp3);
    	handlermp3.removeCallbacks(runnablemetro);
    	handlermp3bar.removeCallbacks(runnablemp3bar);
    	handler.removeCallbacks(runnable);
    	// Nothing is scheduled any more, so the next play schedules playback again
    	startedPlaying = false;
    }

    /**
     * Stop followed by reset leaves the player idle, which is why playBackingTrack prepares it
     * again before the next start.
     */
    private void stopBackingTrack()
    {
    	try
		{
	    	// check files exist
	    	if (!mBackingTrack.exists())
	    	{
	    		// do nothing 
	    		return;
	    	}
	    	
    		mediaPlayer.stop();
    		mediaPlayer.reset();
	    	updateMP3Button();
	    	
	    	LyricPadMain.MainLog.addLogEntry("%% LyricDisplay: stopBackingTrack: mediaPlayer stopped and reset", LyricPadLog.LOG_ENTRY_INFO);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
    	
    }
    
    /**
     * Reads the player's current state, so it must be called after each start, pause or stop to
     * keep the icon matching.
     */
    private void updateMP3Button()
    {
    	// don't update button as we don't have one (preview mode)
        if (mIsPreview)
        {
        	return;
        }
    	
    	// refresh button depending on playback status
    	ImageButton mp3view = (ImageButton)findViewById(R.id.mp3controlbutton);
    	
    	if (mediaPlayer.isPlaying())
    	{
        	mp3view.setImageResource(android.R.drawable.ic_media_pause);
    	}
    	else
    	{
        	mp3view.setImageResource(android.R.drawable.ic_media_play);
    	}
    	
    }

    /**
     * Creates a player if none exists. Returns early while not playing, so a paused track keeps
     * its last position on the bar.
     */
    private void updateMp3ProgressBar()
    {
    	if (!mBackingTrack.exists())
    	{
    		// do nothing 
    		return;
    	}
    	
    	// don't progress mp3 bar as we're in preview mode
        if (mIsPreview)
        {
        	return;
        }
        
        if (mediaPlayer == null)
        {
        	preparePlayer();
        }
    	
        try
        {
	    	ProgressBar mp3view = (ProgressBar)findViewById(R.id.mp3progress);
	    	
	    	if (!mediaPlayer.isPlaying())
	    	{
	    		return;
	    	}
	    	
	    	int maxspot = mediaPlayer.getDuration();
	    	int cspot = mediaPlayer.getCurrentPosition();
			
	    	mp3view.setMax(maxspot);
	    	mp3view.setProgress(cspot);
        }
        catch (Exception ex)
        {
        	ex.printStackTrace();
        }
    }
    
    /**
     * Seeks to a fraction of the track and starts playback, even if it was paused. For example,
     * 0.25 of a 240000 ms track seeks to 60000 ms.
     */
    private void playmp3backingfrom(float position)
    {
    	try
    	{
	    	// set new play position as a percentage
    		int newtime = Math.round(position * mediaPlayer.getDuration());
	    	mediaPlayer.seekTo(newtime);
	    	
	    	mediaPlayer.start();
	
	    	updateMp3ProgressBar();
			
    	}
    	catch (Exception ex)
    	{
    		ex.printStackTrace();
    	}
    }
}
