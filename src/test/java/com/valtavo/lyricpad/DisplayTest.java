/*
 * Opens songs in the lyric display through the main screen and its song list, as a user would, and
 * checks what the display shows and does: the coloured header, chords, sections and brackets, font
 * sizes, sidebar and title; scripted and delayed scrolling; key actions; and the backing track,
 * its bar and the metronome. Each test writes its song with start, restarts the main screen after
 * changing preferences so they are read, then opens the display. Time moves only when the main
 * looper is idled, and the display is closed after each test so its song state does not carry
 * over.
 */
package com.valtavo.lyricpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valtavo.lyricpad2.R;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

// The app's own classes are instrumented too, so that their System.currentTimeMillis follows the
// looper's clock that the test moves on.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.valtavo.lyricpad")
public class DisplayTest {
	File lyrics;
	/**
	 * Reassigned when a test restarts the main screen after editing preferences, so the display
	 * opens from a screen that read them.
	 */
	LyricPadMain main;
	/**
	 * Set by open, so closeTheDisplay and tests that only keep the scroller can still reach the
	 * display.
	 */
	LyricDisplay display;

	// The display keeps its song's events in statics until it is closed, as a user closes it.
	@After
	public void closeTheDisplay() {
		if (display != null && !display.isFinishing()) key(display, KeyEvent.KEYCODE_BACK);
	}

	static String lines(int count) {
		StringBuilder text = new StringBuilder();
		for (int i = 1; i <= count; i++) text.append("line ").append(i).append('\n');
		return text.toString();
	}

	/** Picks the song from the flat song list as a user would; the display opens. */
	LyricDisplay open(String title) {
		Drive.press(main, "Lyrics");
		SongListView list = Drive.next(main, SongListView.class);
		// The row is found by its title text among the adapter's items.
		Drive.pick(list.getListView(), Drive.rows(list.getListView()).indexOf(title));
		// Passing the list's result back makes the main screen start the display.
		Drive.back(main, list);
		display = Drive.next(main, LyricDisplay.class);
		return display;
	}

	static void idle(int seconds) {
		// Moves the main looper's clock on, running each task that falls due in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	static int colourAt(LyricDisplay display, String part) {
		Spanned text = (Spanned) ((TextView) display.findViewById(R.id.songview)).getText();
		int at = text.toString().indexOf(part);
		// Only the first occurrence of part is checked, and of the colour spans covering it the
		// last one returned is taken.
		ForegroundColorSpan[] spans = text.getSpans(at, at + 1, ForegroundColorSpan.class);
		return spans[spans.length - 1].getForegroundColor();
	}

	static SongScrollView scroller(LyricDisplay display) {
		return (SongScrollView) display.findViewById(R.id.songviewscroll);
	}

	static void tap(SongScrollView scroll) {
		long now = SystemClock.uptimeMillis();
		// Down and up at the same time and point make a tap with no movement.
		scroll.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		scroll.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
	}

	/** Idles a second at a time until the view stops scrolling; its last position. */
	static int whenStopped(SongScrollView scroll) {
		int last = -1;
		// Starting last at -1 makes the first pass always run; it stops once a second passes with
		// no change, or after 120 seconds.
		for (int i = 0; i < 120 && last != scroll.getScrollY(); i++) {
			last = scroll.getScrollY();
			idle(1);
		}
		return last;
	}

	static void key(LyricDisplay display, int code) {
		display.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		display.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		shadowOf(Looper.getMainLooper()).idle();
	}

	void start(String name, String text) throws Exception {
		// The settings point at this lyric folder, so the main screen created next lists the song.
		lyrics = Drive.secondRun("Lyrics");
		Drive.write(lyrics, name, text);
		main = Drive.start();
	}

	/** Blue Moon opened, with a 60 s backing track, the named .mp3, that starts 2 s after it opens. */
	void openWithTrack(String text, String trackName) throws Exception {
		start("Blue Moon.txt", text);
		File track = Drive.write(new File(Drive.root(), "Backing"), trackName + ".mp3", "mp3");
		// The shadow player reports a 60000 ms duration and prepares with no delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		// a call that a device's player refuses in its state puts it in its error state, as there
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
		// Stored as a string like the other numeric settings; the main screen is started again
		// after it so the value is read.
		Drive.prefs().edit().putString("prefLP2BackingStartDelay", "2").commit();
		main = Drive.start();
		open("Blue Moon");
	}

	@Test
	public void headerChordsSectionWordsBracketsSidebarFontsAndFreeLinesShowInTheirColours() throws Exception {
		start("Blue Moon.txt", "@!title Blue Moon\n@!artist Rodgers\nVerse 1\nAm G C\n[square] {curly} <chevron>\n@!lfont 40\n@!lfont 30\nbig\n"
				+ lines(25) + "@!sidebar\nCapo 2\n");
		display = open("Blue Moon");
		String text = ((TextView) display.findViewById(R.id.songview)).getText().toString();

		// The title and artist directives become a title line, a "by" line and a blank line.
		assertTrue(text, text.startsWith("Blue Moon\nby Rodgers\n\n"));
		assertTrue(text, text.contains("\nVerse 1\nAm G C\nsquare curly chevron\n"));
		assertEquals(display.getResources().getColor(R.color.highlight_red), colourAt(display, "Am G"));
		assertEquals(display.getResources().getColor(R.color.highlight_yellow), colourAt(display, "Verse"));
		assertEquals(display.getResources().getColor(R.color.highlight_red), colourAt(display, "square"));
		assertEquals(display.getResources().getColor(R.color.highlight_yellow), colourAt(display, "curly"));
		assertEquals(display.getResources().getColor(R.color.highlight_green), colourAt(display, "chevron"));
		Spanned spanned = (Spanned) ((TextView) display.findViewById(R.id.songview)).getText();
		// Of the two font directives, the later size, 30, is the one on the line after them.
		AbsoluteSizeSpan[] sizes = spanned.getSpans(text.indexOf("big"), text.indexOf("big") + 1, AbsoluteSizeSpan.class);
		assertEquals(30, sizes[sizes.length - 1].getSize());
		assertFalse(text.contains("@!"));
		// The free build's two message lines are expected in the song text, coloured red.
		String free = display.getString(R.string.lyric_display_free_messagea) + "\n" + display.getString(R.string.lyric_display_free_messageb);
		assertTrue(text.contains(free));
		assertEquals(display.getResources().getColor(R.color.highlight_red), colourAt(display, free));
		// Text after the sidebar directive goes to the testlog view, not the song.
		assertEquals("Capo 2\n", ((TextView) display.findViewById(R.id.testlog)).getText().toString());
		assertEquals("Lyric Pad - Blue Moon", display.getTitle().toString());
	}

	@Test
	public void headerComesFromTheFileWhenScanningIsOffAndTheSecondTitleStaysOut() throws Exception {
		start("Blue Moon.txt", "@!title Blue Moon\n@!titleb Moon Song\n@!artist Rodgers\nla\n");
		// Set after the first start, so the main screen is started again to read it.
		Drive.prefs().edit().putBoolean("prefLP2DisableFileScanning", true).commit();
		main = Drive.start();
		String text = ((TextView) open("Blue Moon").findViewById(R.id.songview)).getText().toString();
		assertTrue(text, text.startsWith("Blue Moon\nby Rodgers\n\n"));
		assertTrue(text, text.contains("\nla\n"));
	}

	@Test
	public void keepAliveSettingReachesTheDisplay() throws Exception {
		start("Song.txt", "la\n");
		Drive.prefs().edit().putBoolean("prefLP2KeepAlive", false).commit();
		main = Drive.start();
		int flags = open("Song").getWindow().getAttributes().flags;
		assertEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Test
	public void scriptedScrollStartsAtItsSecondPausesAtItsLineAndATapStopsIt() throws Exception {
		// The script starts scrolling at second 2 and holds for 3 seconds after eight lines.
		start("Song.txt", "@!2\n" + lines(8) + "@!pause 3\n" + lines(80));
		display = open("Song");
		SongScrollView scroll = scroller(display);
		TextView view = (TextView) display.findViewById(R.id.songview);
		idle(1);
		assertEquals(0, scroll.getScrollY());
		idle(2);
		assertTrue(scroll.getScrollY() > 0);
		int before = scroll.getScrollY();
		idle(1);
		// Distance moved in one second, compared with the speed after the pause.
		int speed = scroll.getScrollY() - before;

		int paused = whenStopped(scroll);
		assertTrue(paused > view.getLayout().getLineTop(8));
		idle(3);
		assertTrue(scroll.getScrollY() > paused);
		// after the pause it scrolls on at the same speed
		before = scroll.getScrollY();
		idle(1);
		// One pixel of slack allows for rounding.
		assertTrue(speed + " " + (scroll.getScrollY() - before), scroll.getScrollY() - before <= speed + 1);

		// A tap stops the scroll: three more seconds leave the position unchanged.
		tap(scroll);
		int stopped = scroll.getScrollY();
		idle(3);
		assertEquals(stopped, scroll.getScrollY());
	}

	@Test
	public void scriptedJumpStopsAtItsLineAndATapThenScrollsOn() throws Exception {
		start("Song.txt", lines(3) + "@!1\n" + lines(80));
		SongScrollView scroll = scroller(open("Song"));
		idle(3);
		int reached = whenStopped(scroll);
		// Reads the display field that open set, since only the scroller was kept.
		assertTrue(reached > ((TextView) display.findViewById(R.id.songview)).getLayout().getLineTop(3));
		tap(scroll);
		idle(2);
		assertTrue(scroll.getScrollY() > reached);
	}

	@Test
	public void unscriptedScrollStartsAfterTheDelay() throws Exception {
		start("Song.txt", lines(80));
		// With a 4 s delay the view is still at 0 after 3 s and has moved by 6 s.
		Drive.prefs().edit().putString("prefLP2ScriptDelay", "4").commit();
		main = Drive.start();
		SongScrollView scroll = scroller(open("Song"));
		idle(3);
		assertEquals(0, scroll.getScrollY());
		idle(3);
		assertTrue(scroll.getScrollY() > 0);
	}

	@Test
	public void keysDoTheirSettingsActionsAndPageKeysMoveToTheLine() throws Exception {
		start("Song.txt", lines(120));
		// Right is set to action 1, and a 900 s script delay keeps automatic scrolling out of the
		// key checks.
		Drive.prefs().edit().putString("prefLP2KeyActionRight", "1").putString("prefLP2ScriptDelay", "900").commit();
		main = Drive.start();
		display = open("Song");
		SongScrollView scroll = scroller(display);
		TextView view = (TextView) display.findViewById(R.id.songview);
		int page = scroll.getHeight() / view.getLineHeight();

		key(display, KeyEvent.KEYCODE_DPAD_RIGHT);
		// Right moves a page plus one line down, on a line boundary: a 10-line page of 20 px lines
		// gives 220.
		assertEquals(view.getLineHeight() * (1 + page), scroll.getScrollY());
		int down = scroll.getScrollY();
		key(display, KeyEvent.KEYCODE_PAGE_UP);
		assertTrue(scroll.getScrollY() < down);

		key(display, KeyEvent.KEYCODE_DPAD_LEFT);
		idle(1);
		// The next frame draws the smooth scroll to the top; the host draws no frames itself.
		scroll.computeScroll();
		assertEquals(0, scroll.getScrollY());

		key(display, KeyEvent.KEYCODE_BACK);
		assertTrue(display.isFinishing());
		Drive.back(main, display);
		// Back finished the display without starting another screen.
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void backingTrackStartsAfterTheDelayTogglesAndItsBarFollows() throws Exception {
		openWithTrack("@!title Blue Moon\nla\n", "Blue Moon");
		ImageButton button = (ImageButton) display.findViewById(R.id.mp3controlbutton);
		ProgressBar bar = (ProgressBar) display.findViewById(R.id.mp3progress);

		// At 1 s the 2 s start delay has not passed; by 4 s the button shows pause and the bar's
		// maximum is the 60000 ms duration.
		idle(1);
		assertEquals(0, bar.getProgress());
		idle(3);
		assertEquals(android.R.drawable.ic_media_pause, shadowOf(button.getDrawable()).getCreatedFromResId());
		assertEquals(60000, bar.getMax());
		assertTrue(bar.getProgress() > 0);
		// A press pauses: the icon turns to play and the bar holds still for 2 s.
		button.performClick();
		assertEquals(android.R.drawable.ic_media_play, shadowOf(button.getDrawable()).getCreatedFromResId());
		int progress = bar.getProgress();
		idle(2);
		assertEquals(progress, bar.getProgress());

		// closed, the display releases its player
		key(display, KeyEvent.KEYCODE_BACK);
		// Called directly so the release runs; the player is then read from the display's
		// mediaPlayer field.
		display.onDestroy();
		MediaPlayer player = ReflectionHelpers.getField(display, "mediaPlayer");
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	public void aTrackThatStartsPausedPlaysOnEachPressAfterAReload() throws Exception {
		// secondRun inside openWithTrack adds only its own keys, so this setting is kept.
		Drive.prefs().edit().putBoolean("prefLP2BackingPaused", true).commit();
		openWithTrack("@!title Blue Moon\nla\n", "Blue Moon");
		ImageButton button = (ImageButton) display.findViewById(R.id.mp3controlbutton);
		// Each round checks that the track waits paused and a press plays it; the second round
		// follows a reload of the song.
		for (int round = 0; round < 2; round++) {
			idle(3);
			assertEquals(android.R.drawable.ic_media_play, shadowOf(button.getDrawable()).getCreatedFromResId());
			button.performClick();
			idle(3);
			assertEquals(android.R.drawable.ic_media_pause, shadowOf(button.getDrawable()).getCreatedFromResId());
			display.findViewById(R.id.reload_song_button).performClick();
		}
	}

	@Test
	public void mp3TagPicksTheTrackAndBpmAndBeatsRunTheMetronome() throws Exception {
		// The mp3 directive picks "other take.mp3" over the title's name; 120 bpm is a beat each
		// 0.5 s, so 4 s gives more than four ticks, and with 3 beats a bar the count wraps to 1
		// after 3.
		openWithTrack("@!title Blue Moon\n@!mp3 other take\n@!bpm 120\n@!beats 3\nla\n", "other take");
		MetronomeView metronome = (MetronomeView) display.findViewById(R.id.metronome);
		final List<Integer> beats = new ArrayList<Integer>();
		// Replaced to record each beat number as it ticks.
		metronome.callback = new MetronomeView.onTickListener() {
			public void onTick(int beat) {
				beats.add(beat);
			}
		};

		assertEquals(View.VISIBLE, metronome.getVisibility());
		assertEquals(3, metronome.getBeatsPerBar());
		idle(4);
		assertEquals(Arrays.asList(1, 2, 3, 1), beats.subList(0, 4));
		ImageButton button = (ImageButton) display.findViewById(R.id.mp3controlbutton);
		assertEquals(android.R.drawable.ic_media_pause, shadowOf(button.getDrawable()).getCreatedFromResId());
	}
}
