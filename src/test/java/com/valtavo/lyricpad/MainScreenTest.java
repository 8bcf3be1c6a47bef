/*
 * Checks the main screen's buttons and options menu. A press either opens the expected activity
 * or, for the set-list and search features blocked in the free build, shows a toast and starts
 * nothing. Further tests cover Lyrics with and without song files, the Quit confirmation, and a
 * second run where a lyric folder is already saved.
 */
package com.valtavo.lyricpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.valtavo.lyricpad2.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	@Test
	public void buttonsAndMenuOpenTheirScreens() {
		LyricPadMain main = Drive.start();

		Drive.press(main, "Manage Lyrics");
		Drive.next(main, ManageLyrics.class);
		Drive.press(main, "Options");
		Drive.next(main, Preferences.class);
		Drive.press(main, "Help");
		Drive.next(main, LyricPadHelp.class);
		Drive.press(main, "Set Lists");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("All Set List features are disabled"));
		// Cleared so the second check cannot pass on the first button's toast.
		ShadowToast.reset();
		Drive.press(main, "Manage Set Lists");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("All Set List features are disabled"));
		// Neither Set List button started an activity.
		assertEquals(null, shadowOf(main).getNextStartedActivity());

		// Menu items 1 and 2 open Options and Help, the same screens as the buttons.
		assertTrue(shadowOf(main).clickMenuItem(1));
		Drive.next(main, Preferences.class);
		assertTrue(shadowOf(main).clickMenuItem(2));
		Drive.next(main, LyricPadHelp.class);
	}

	@Test
	public void lyricsOpensTheListTypeOfTheSettingsOrSaysThereAreNoFiles() throws Exception {
		File lyrics = Drive.secondRun("Lyrics");
		// List type "3" is the genre list, as the SongListViewGenre opened below shows.
		Drive.prefs().edit().putString("prefLP2SongListType", "3").commit();
		LyricPadMain main = Drive.start();
		Drive.press(main, "Lyrics");
		// The folder is still empty, so no list opens.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No lyric files could be found in your specified path"));
		assertEquals(null, shadowOf(main).getNextStartedActivity());

		Drive.write(lyrics, "Song.txt", "@!genre Rock\nla la\n");
		// Started again so the new file is seen.
		main = Drive.start();
		Drive.press(main, "Lyrics");
		Drive.next(main, SongListViewGenre.class);
	}

	@Test
	public void quitAsksAndYesEndsTheApp() {
		LyricPadMain main = Drive.start();
		Drive.press(main, "Quit");
		Drive.answer(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(main.isFinishing());

		// Menu item 3 asks the same Quit question as the button.
		assertTrue(shadowOf(main).clickMenuItem(3));
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Yes", ask.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		Drive.answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
	}

	@Test
	public void secondRunShowsTheReadyMessageAndKeepsTheFolders() {
		File mine = Drive.secondRun("MySongs");
		LyricPadMain main = Drive.start();

		assertEquals(main.getString(R.string.app_main_initmessage) + "\n", ((TextView) main.findViewById(R.id.messagetext)).getText().toString());
		// The saved path gets a trailing slash.
		assertEquals(mine.getPath() + "/", Drive.prefs().getString("prefLP2LyricPath", ""));
		// No default Lyrics folder is created when another folder is already set.
		assertFalse(new File(Drive.root(), "Lyrics").exists());
	}

	@Test
	public void freeBuildShowsTheFreeMessageForTheSearches() {
		Drive.secondRun("Lyrics");
		LyricPadMain main = Drive.start();
		Drive.press(main, "Manage Lyrics");
		ManageLyrics manage = Drive.next(main, ManageLyrics.class);
		Drive.press(manage, "Web Search");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Chord Search Features are disabled in Lyric Pad FREE."));
		Drive.press(manage, "Lyric Search");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Lyric Search Features are disabled in Lyric Pad FREE."));
		// In the free build, neither search opens any dialog.
		assertEquals(null, ShadowDialog.getLatestDialog());
	}
}
