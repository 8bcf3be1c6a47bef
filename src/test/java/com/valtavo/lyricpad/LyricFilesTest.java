/*
 * Covers the lyric file screens end to end, acting as a user would. songs() writes the named songs
 * into a fresh Lyrics folder and starts the main screen. The helpers then walk through Manage
 * Lyrics, the song list picker and the song editor. songs() sets the lyrics and main fields that
 * every helper reads, so it must run first in each test. Results are checked twice: on disk with
 * Drive.read, and in the lists by their row text.
 */
package com.valtavo.lyricpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.valtavo.lyricpad2.R;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LyricFilesTest {
	/**
	 * Folder holding the song files; set by songs().
	 */
	File lyrics;
	/**
	 * Screen each helper presses from; reassigned whenever a test starts the app again.
	 */
	LyricPadMain main;

	void songs(String... names) throws Exception {
		lyrics = Drive.secondRun("Lyrics");
		// Each song's first line is "<name> words" followed by a chord line, so content shows
		// which file it came from; "Beta" gives "Beta words\nAm G C\n".
		for (String name : names) Drive.write(lyrics, name + ".txt", name + " words\nAm G C\n");
		main = Drive.start();
	}

	ManageLyrics manage() {
		Drive.press(main, "Manage Lyrics");
		return Drive.next(main, ManageLyrics.class);
	}

	/** Picks the song from the list that the manage button opened, and hands the pick back. */
	void pick(ManageLyrics manage, String song) {
		SongListView list = Drive.next(manage, SongListView.class);
		// Rows are matched by exact title; indexOf gives -1 for a title that is not listed.
		Drive.pick(list.getListView(), Drive.rows(list.getListView()).indexOf(song));
		// The button pressed on manage before pick only acts once the list has handed its result
		// back here, as the dialogs and files checked after each pick show.
		Drive.back(manage, list);
	}

	/** Manage Lyrics, Edit, the song picked: its editor. */
	SongEditor edit(String song) {
		ManageLyrics manage = manage();
		Drive.press(manage, "Edit");
		pick(manage, song);
		return Drive.next(manage, SongEditor.class);
	}


	/**
	 * Opens the plain song list from main and returns its rows, so a test sees the titles as the
	 * list shows them.
	 */
	java.util.List<String> listed() {
		Drive.press(main, "Lyrics");
		SongListView list = Drive.next(main, SongListView.class);
		return Drive.rows(list.getListView());
	}


	static EditText text(SongEditor editor) {
		return (EditText) editor.findViewById(R.id.songedit);
	}

	/**
	 * Sends Back down, then a repeat 600 ms later carrying FLAG_LONG_PRESS. The editor and the
	 * display answer this by showing their menu bar.
	 */
	static void longPressBack(Activity activity) {
		long now = SystemClock.uptimeMillis();
		KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0);
		activity.dispatchKeyEvent(down);
		// changeTimeRepeat copies the down event with a new time and a repeat count of 1. The
		// long-press flag is what makes it read as a long press rather than a second press.
		activity.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, now + 600, 1, KeyEvent.FLAG_LONG_PRESS));
	}

	@Test
	public void newLyricIsAnEmptyFileOpenedInTheEditorAndListed() throws Exception {
		songs("Blue Moon");
		ManageLyrics manage = manage();
		Drive.press(manage, "New");
		Drive.type("My Song");
		File made = new File(lyrics, "My Song.txt");
		assertTrue(made.isFile());
		// New creates the file empty, 0 bytes, before the editor opens on its path.
		assertEquals(0, made.length());
		SongEditor editor = Drive.next(manage, SongEditor.class);
		assertEquals(made.getPath(), editor.getIntent().getStringExtra("currentSong"));
		assertEquals(Arrays.asList("Blue Moon", "My Song"), listed());
	}

	@Test
	public void editDeleteRenameAndCopyGoThroughTheSongListPicker() throws Exception {
		songs("Alpha", "Beta", "Gamma");
		// Alpha is rewritten with a @!titleb line; the pick of "Alpha" below shows the list still
		// names it Alpha.
		Drive.write(lyrics, "Alpha.txt", "@!titleb Omega\nAlpha words\n");
		// Started again so the rewritten file is read.
		main = Drive.start();
		ManageLyrics manage = manage();
		Drive.press(manage, "Edit");
		pick(manage, "Beta");
		assertEquals(new File(lyrics, "Beta.txt").getPath(), Drive.next(manage, SongEditor.class).getIntent().getStringExtra("currentSong"));

		Drive.press(manage, "Delete");
		pick(manage, "Alpha");
		// Delete leaves the file in place until the confirmation is answered yes.
		assertTrue(new File(lyrics, "Alpha.txt").isFile());
		Drive.answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(new File(lyrics, "Alpha.txt").exists());

		Drive.press(manage, "Rename");
		pick(manage, "Gamma");
		Drive.type("Delta");
		assertFalse(new File(lyrics, "Gamma.txt").exists());
		assertEquals("Gamma words\nAm G C\n", Drive.read(new File(lyrics, "Delta.txt")));
		// A name with a folder in it that does not exist: the rename fails and the song stays
		Drive.press(manage, "Rename");
		pick(manage, "Delta");
		Drive.type("AC/DC");
		// The failed rename leaves Delta.txt as it was, which the final list below confirms.
		assertEquals("An error occurred renaming Lyric File", ShadowToast.getTextOfLatestToast());

		Drive.press(manage, "Copy");
		pick(manage, "Beta");
		Drive.type("Beta Two");
		assertEquals("Beta words\nAm G C\n", Drive.read(new File(lyrics, "Beta Two.txt")));
		assertEquals(new File(lyrics, "Beta Two.txt").getPath(), Drive.next(manage, SongEditor.class).getIntent().getStringExtra("currentSong"));

		// Alpha was deleted, Gamma became Delta, and Beta Two is the copy, so three rows remain,
		// in name order.
		assertEquals(Arrays.asList("Beta", "Beta Two", "Delta"), listed());
	}

	@Test
	public void editorSavesTransposesAndWritesTheDetails() throws Exception {
		songs("Song");
		// The chord lines include a suffixed chord (Am7b5) and double spaces, so the check shows
		// that transposing keeps suffixes and spacing.
		Drive.write(lyrics, "Song.txt", "Song words\nAm G C\nAm7b5  D7  Gm\n");
		SongEditor editor = edit("Song");

		Drive.press(editor, "Pitch");
		Dialog pitch = ShadowDialog.getLatestDialog();
		ViewGroup zoom = (ViewGroup) pitch.findViewById(R.id.zoomControls);
		// Child 1 of the zoom controls is the zoom-in button; two clicks raise the pitch two
		// steps, shown as "+2".
		zoom.getChildAt(1).performClick();
		zoom.getChildAt(1).performClick();
		assertEquals("+2", ((TextView) pitch.findViewById(R.id.textChange)).getText().toString());
		pitch.findViewById(R.id.ok_button).performClick();
		// Traced: Am+2 is Bm, G+2 is A, C+2 is D, Am7b5+2 is Bm7b5, D7+2 is E7 and Gm+2 is Am. The
		// words line is unchanged.
		assertEquals("Song words\nBm A D\nBm7b5  E7  Am\n", text(editor).getText().toString());

		Drive.press(editor, "Details");
		Dialog details = ShadowDialog.getLatestDialog();
		((EditText) details.findViewById(R.id.titleText)).setText("Song Title");
		((EditText) details.findViewById(R.id.artistText)).setText("Band");
		((EditText) details.findViewById(R.id.durationText)).setText("3:05");
		((EditText) details.findViewById(R.id.BPMText)).setText("120");
		details.findViewById(R.id.ok_button).performClick();
		// Details adds title, artist, duration and bpm lines at the top. It pads 3:05 to 03:05,
		// writes @!bpm with no space, and from then on ends every line with \r\n.
		assertEquals("@!title Song Title\r\n@!artist Band\r\n@!duration 03:05\r\n@!bpm120\r\nSong words\r\nBm A D\r\nBm7b5  E7  Am\r\n", text(editor).getText().toString());

		Drive.press(editor, "Insert");
		// Item 1 of the Insert list is the pause. Its length is typed next, and it goes in at the
		// top, ahead of the title line.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Drive.type("5");
		assertTrue(text(editor).getText().toString().startsWith("@!pause5 \r\n@!title Song Title"));

		editor.findViewById(R.id.save_button).performClick();
		assertEquals(text(editor).getText().toString(), Drive.read(new File(lyrics, "Song.txt")));
		// After a save the save button stays disabled until the text changes.
		assertFalse(editor.findViewById(R.id.save_button).isEnabled());
	}

	@Test
	public void testOpensThePreviewAndClosingUnsavedChangesAsksFirst() throws Exception {
		songs("Song");
		SongEditor editor = edit("Song");

		Drive.press(editor, "Test");
		LyricDisplay preview = Drive.next(editor, LyricDisplay.class);
		// The preview is marked by the "preview" extra and has no mp3 control button.
		assertTrue(preview.getIntent().getBooleanExtra("preview", false));
		assertEquals(null, preview.findViewById(R.id.mp3controlbutton));
		assertTrue(((TextView) preview.findViewById(R.id.songview)).getText().toString().contains("Song words"));

		text(editor).append("more\n");
		Drive.press(editor, "Close");
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Changes have been made since last save."));
		// Negative keeps the editor open with the change. Positive later closes it without saving,
		// so the file keeps its original text.
		Drive.answer(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(editor.isFinishing());
		Drive.press(editor, "Close");
		Drive.answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(editor.isFinishing());
		assertEquals("Song words\nAm G C\n", Drive.read(new File(lyrics, "Song.txt")));
	}

	@Test
	public void editorLongPressMenuCutsCopiesPastesSetsTheFontAndSavesOrGoesBack() throws Exception {
		songs("Song");
		SongEditor editor = edit("Song");
		ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);

		longPressBack(editor);
		assertEquals(View.VISIBLE, editor.findViewById(R.id.menuBar).getVisibility());
		// Selection 0 to 5 is "Song ", which Cut moves to the clipboard and removes; the menu bar
		// hides after the action.
		text(editor).setSelection(0, 5);
		Drive.press(editor, "Cut");
		assertEquals(View.GONE, editor.findViewById(R.id.menuBar).getVisibility());
		assertEquals("Song ", clipboard.getText().toString());
		assertEquals("words\nAm G C\n", text(editor).getText().toString());
		// After the cut the text is "words\nAm G C\n", so 6 to 10 spans "Am G".
		text(editor).setSelection(6, 10);
		Drive.press(editor, "Copy");
		assertEquals("Am G", clipboard.getText().toString());
		text(editor).setSelection(0, 0);
		// Pasting at position 0 puts "Am G" straight before "words".
		Drive.press(editor, "Paste");
		assertEquals("Am Gwords\nAm G C\n", text(editor).getText().toString());

		Drive.press(editor, "Font");
		assertEquals(Typeface.MONOSPACE, text(editor).getTypeface());
		Drive.press(editor, "Size");
		Drive.type("30");
		assertEquals(30, Drive.prefs().getInt("prefEditorFontSize", 0));
		// The size is stored in sp, so the text size in pixels is 30 times scaledDensity, allowing
		// half a pixel of rounding.
		assertEquals(30 * editor.getResources().getDisplayMetrics().scaledDensity, text(editor).getTextSize(), 0.5);
		assertEquals("Am Gwords\nAm G C\n", text(editor).getText().toString());

		text(editor).setText("saved text\n");
		Drive.press(editor, "Save & Back");
		assertEquals("saved text\n", Drive.read(new File(lyrics, "Song.txt")));
		// Save & Back writes the file and finishes with result code 1.
		assertEquals(1, shadowOf(editor).getResultCode());
		assertTrue(editor.isFinishing());
	}

	@Test
	public void displayMenuRestartsOpensGoesBackAndEditsThenShowsTheEditedLyric() throws Exception {
		songs("Song");
		Drive.press(main, "Lyrics");
		LyricDisplay display = pickFrom(Drive.next(main, SongListView.class));

		longPressBack(display);
		assertEquals(View.VISIBLE, display.findViewById(R.id.menuBar).getVisibility());
		// Restart hides the menu bar but keeps the display open.
		Drive.press(display, "Restart");
		assertEquals(View.GONE, display.findViewById(R.id.menuBar).getVisibility());
		assertFalse(display.isFinishing());

		longPressBack(display);
		Drive.press(display, "Open");
		// Open hands control back to main, which opens the song list again.
		Drive.back(main, display);
		display = pickFrom(Drive.next(main, SongListView.class));
		longPressBack(display);
		Drive.press(display, "Back");
		assertTrue(display.isFinishing());
		Drive.back(main, display);
		// Back finishes the display, and main starts nothing more.
		assertEquals(null, shadowOf(main).getNextStartedActivity());

		Drive.press(main, "Lyrics");
		display = pickFrom(Drive.next(main, SongListView.class));
		longPressBack(display);
		Drive.press(display, "Edit");
		Drive.back(main, display);
		SongEditor editor = Drive.next(main, SongEditor.class);
		text(editor).setText("edited words\n");
		longPressBack(editor);
		Drive.press(editor, "Save & Back");
		// Once the editor has saved and returned, main shows the display again, now with the
		// edited words.
		Drive.back(main, editor);
		display = Drive.next(main, LyricDisplay.class);
		assertTrue(((TextView) display.findViewById(R.id.songview)).getText().toString().contains("edited words"));
	}

	/**
	 * Picks row 0, the only song here, returns the list's result to main and gives back the
	 * LyricDisplay that main opens.
	 */
	LyricDisplay pickFrom(SongListView list) {
		Drive.pick(list.getListView(), 0);
		Drive.back(main, list);
		return Drive.next(main, LyricDisplay.class);
	}
}
