/*
 * Drives the lyric screens through web searches answered by the local HTTP and HTTPS servers of
 * WebStandIn. The setup starts those servers, prepares a Lyrics folder, stores a search key and
 * starts the main activity. searchFor fills and submits the Web Search dialog of ManageLyrics, and
 * pickFirst checks the single result row, picks it and returns the preview that follows. The tests
 * check saved headers, accented titles, chord results, recall of earlier searches, a blank key,
 * duration lookup and the store fallback.
 */
package com.valtavo.lyricpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.valtavo.lyricpad2.R;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.WebStandIn;

// Behind the free build's check, as a licensed user; the web hosts are the stand-ins of stubs/.
@RunWith(RobolectricTestRunner.class)
public class WebSearchTest {
	/**
	 * Thirty-two letters and digits, the form WebStandIn's search handler demands in the
	 * Ocp-Apim-Subscription-Key header; anything else gets a 401 there.
	 */
	static final String KEY = "0123456789abcdef0123456789ABCDEF";
	File lyrics;
	LyricPadMain main;

	@Before
	public void licensedWithAKey() throws Exception {
		WebStandIn.start();
		// Saved songs are later read from this folder, so every expected file path is built on it.
		lyrics = Drive.secondRun("Lyrics");
		// Committed before the activity starts, so the key is present on the first read; one test
		// blanks it again afterwards.
		Drive.prefs().edit().putString("prefLP2BingSearchKey", KEY).commit();
		main = Drive.startLicensed();
	}

	/**
	 * The result screen is only started once the search has answered, so the method waits for
	 * ManageLyrics to queue an activity rather than checking right after the click.
	 */
	ManageLyrics searchFor(String title, String artist, boolean chords) throws Exception {
		Drive.press(main, "Manage Lyrics");
		final ManageLyrics manage = Drive.next(main, ManageLyrics.class);
		Drive.press(manage, "Web Search");
		// Taken as the latest dialog, so it must be fetched right after pressing Web Search,
		// before anything else opens one.
		Dialog search = ShadowDialog.getLatestDialog();
		((EditText) search.findViewById(R.id.editSongTitle)).setText(title);
		((EditText) search.findViewById(R.id.editArtist)).setText(artist);
		((ToggleButton) search.findViewById(R.id.listLyricChord)).setChecked(chords);
		search.findViewById(R.id.ok_button).performClick();
		Drive.await(() -> shadowOf(manage).peekNextStartedActivity() != null);
		return manage;
	}

	/**
	 * The preview is started by ManageLyrics, not by the results screen, so Drive.back must return
	 * to ManageLyrics before the wait can see it.
	 */
	LyricSearchPreview pickFirst(final ManageLyrics manage, String expectedTitle) throws Exception {
		LyricWebSearchSelect results = Drive.next(manage, LyricWebSearchSelect.class);
		// The list must match exactly, so one more matching page on the searched hosts would break
		// this test.
		assertEquals(Arrays.asList(expectedTitle), Drive.rows(results.getListView()));
		Drive.pick(results.getListView(), 0);
		Drive.back(manage, results);
		Drive.await(() -> shadowOf(manage).peekNextStartedActivity() != null);
		return Drive.next(manage, LyricSearchPreview.class);
	}


	@Test
	public void lyricSearchDownloadsPreviewsAndSavesWithDurationThenTheSongIsListedAndEdited() throws Exception {
		ManageLyrics manage = searchFor("Silent Night", "Traditional", false);
		final LyricSearchPreview preview = pickFirst(manage, "Traditional - Silent Night Lyrics");
		assertEquals("Silent Night", ((TextView) preview.findViewById(R.id.title)).getText().toString());
		assertEquals("Traditional", ((TextView) preview.findViewById(R.id.artist)).getText().toString());
		assertTrue(((TextView) preview.findViewById(R.id.textView1)).getText().toString().contains("All is calm, all is bright"));

		((CheckBox) preview.findViewById(R.id.flatbox)).setChecked(true);
		Drive.press(preview, "Save");
		// Save may finish the preview or first show the dialog titled Save Lyrics into New File;
		// waiting for either lets the positive answer below reach that dialog when it appears.
		Drive.await(() -> preview.isFinishing() || "Save Lyrics into New File".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		Drive.answer(DialogInterface.BUTTON_POSITIVE);
		String saved = Drive.read(new File(lyrics, "Silent Night.txt"));
		// Header lines end in CR LF and a blank line follows them; the first argument prints the
		// whole file on failure.
		assertTrue(saved, saved.startsWith("@!title Silent Night\r\n@!artist Traditional\r\n@!duration 03:05\r\n\r\n"));
		assertTrue(saved.contains("Sleep in heavenly peace"));

		// After going back, ManageLyrics opens SongEditor on the saved file.
		Drive.back(manage, preview);
		SongEditor editor = Drive.next(manage, SongEditor.class);
		assertTrue(((TextView) editor.findViewById(R.id.songedit)).getText().toString().startsWith("@!title Silent Night"));
		Drive.press(main, "Lyrics");
		// The list shows the title without its .txt extension, and only that title, so the
		// prepared folder held no other listed song.
		assertEquals(Arrays.asList("Silent Night"), Drive.rows(Drive.next(main, SongListView.class).getListView()));
	}

	@Test
	public void resultsKeepTheirAccentedLetters() throws Exception {
		// The pages and the JSON reply are both UTF-8, so the row must show the same accented
		// letter.
		ManageLyrics manage = searchFor("Fr\u00e8re Jacques", "Traditional", false);
		LyricWebSearchSelect results = Drive.next(manage, LyricWebSearchSelect.class);
		assertEquals(Arrays.asList("Traditional - Fr\u00e8re Jacques Lyrics"), Drive.rows(results.getListView()));
	}

	@Test
	public void chordSearchGoesThroughTheChordHost() throws Exception {
		ManageLyrics manage = searchFor("Silent Night", "Traditional", true);
		LyricSearchPreview preview = pickFirst(manage, "Silent Night Chords by Traditional");
		// checkBox2 arrives ticked when the search had the chord toggle on.
		assertTrue(((CheckBox) preview.findViewById(R.id.checkBox2)).isChecked());
		String text = ((TextView) preview.findViewById(R.id.textView1)).getText().toString();
		// The run of spaces and the newline must survive, so G7 and C stay above the words they
		// belong to.
		assertTrue(text, text.contains("G7          C \nAll is calm, all is bright"));

		Drive.press(preview, "Save");
		Drive.answer(DialogInterface.BUTTON_POSITIVE);
		String saved = Drive.read(new File(lyrics, "Silent Night.txt"));
		assertTrue(saved, saved.startsWith("@!title Silent Night\r\n@!artist Traditional\r\n@!font monospace\r\n\r\n"));
	}

	@Test
	public void prevFillsTheDialogFromEarlierSearches() throws Exception {
		// Only this search is needed to fill the Prev list; its results are never opened.
		searchFor("Amazing Grace", "Traditional", false);
		Drive.press(main, "Manage Lyrics");
		ManageLyrics manage = Drive.next(main, ManageLyrics.class);
		Drive.press(manage, "Web Search");
		Dialog search = ShadowDialog.getLatestDialog();
		search.findViewById(R.id.prev_button).performClick();
		AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
		// Prev lists earlier searches as T: title and A: artist; clicking an entry copies both
		// back into the still-open search dialog.
		assertEquals("T:Amazing Grace A:Traditional", choices.getListView().getAdapter().getItem(0).toString());
		shadowOf(choices).clickOnItem(0);
		assertEquals("Amazing Grace", ((EditText) search.findViewById(R.id.editSongTitle)).getText().toString());
		assertEquals("Traditional", ((EditText) search.findViewById(R.id.editArtist)).getText().toString());
	}

	@Test
	public void withoutASearchKeyTheSearchDoesNotStart() {
		// The key is blanked after the main activity has started, yet the search is still refused,
		// so the key is not fixed when the main activity starts.
		Drive.prefs().edit().putString("prefLP2BingSearchKey", "").commit();
		Drive.press(main, "Manage Lyrics");
		ManageLyrics manage = Drive.next(main, ManageLyrics.class);
		Dialog before = ShadowDialog.getLatestDialog();
		Drive.press(manage, "Web Search");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Chord Search Features require a valid Bing Web Search Subscription Key"));
		// The latest dialog is the same object as before the press, so no search dialog opened.
		assertEquals(before, ShadowDialog.getLatestDialog());
	}

	@Test
	public void songEditorDetailsGetsTheDuration() throws Exception {
		duration("Amazing Grace", "Traditional", "04:05");
		// The ampersand must reach the lookup URL-encoded, because the track server splits the
		// query on & before decoding.
		duration("Rock & Roll", "Led Zeppelin", "03:40");
	}

	void duration(String title, String artist, final String expected) throws Exception {
		// Each call rewrites Song.txt with LF-only headers, so the second call replaces the first
		// song.
		File song = Drive.write(lyrics, "Song.txt", "@!title " + title + "\n@!artist " + artist + "\nla\n");
		// SongEditor is built directly from the currentSong path extra, without going through
		// ManageLyrics.
		Intent edit = new Intent(RuntimeEnvironment.getApplication(), SongEditor.class).putExtra("currentSong", song.getPath());
		SongEditor editor = org.robolectric.Robolectric.buildActivity(SongEditor.class, edit).setup().get();
		Drive.press(editor, "Details");
		final Dialog details = ShadowDialog.getLatestDialog();
		details.findViewById(R.id.getduration).performClick();
		// The duration arrives later, so the field is polled; a length of 245000 ms, for example,
		// is 4 minutes 5 seconds, shown as 04:05.
		Drive.await(() -> expected.equals(((EditText) details.findViewById(R.id.durationText)).getText().toString()));
	}

	@Test
	public void lyricSearchAppNotInstalledSendsTheStoreIntent() {
		Drive.press(main, "Manage Lyrics");
		ManageLyrics manage = Drive.next(main, ManageLyrics.class);
		// Under Robolectric no app answers this, so the press gives a toast and a store link
		// instead.
		Drive.press(manage, "Lyric Search");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The Lyric Search app is not installed on your device."));
		Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The store link uses the market scheme, with the package id as the details parameter.
		assertEquals("market://details?id=com.valtavo.lyricsearch", store.getDataString());
	}
}
