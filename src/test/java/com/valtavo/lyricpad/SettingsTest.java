/*
 * Checks the Options screen. The lyric folder picked in DirPickerActivity reaches the song list.
 * The picker, opened on a file path, starts in that file's folder and returns it. The search test
 * reports on a key. testSearchSystem starts WebStandIn, stores the key, opens SearchTestActivity,
 * and waits for the log's closing line before returning the whole log.
 */
package com.valtavo.lyricpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valtavo.lyricpad2.R;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.WebStandIn;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Test
	public void lyricFolderPickedInTheSettingsReachesTheSongList() throws Exception {
		File lyrics = Drive.secondRun("Lyrics");
		Drive.write(lyrics, "Old Song.txt", "old\n");
		File other = new File(Drive.root(), "Other");
		other.mkdirs();
		Drive.write(other, "New Song.txt", "new\n");
		LyricPadMain main = Drive.start();

		Drive.press(main, "Options");
		Preferences settings = Drive.next(main, Preferences.class);
		// The preference is clicked with its screen, which opens the folder picker.
		settings.findPreference("prefLP2LyricPath").performClick(settings.getPreferenceScreen());
		DirPickerActivity picker = Drive.next(settings, DirPickerActivity.class);
		ListView folders = picker.getListView();
		// Row 0 is the parent entry, labelled with the folder it leads to; picking it moves the
		// picker up to the root.
		assertEquals(".. (" + Drive.root() + ")", Drive.text(folders, 0, R.id.file_picker_text));
		Drive.pick(folders, 0);
		int row = Drive.rows(folders).indexOf(other.getPath());
		ImageView icon = (ImageView) folders.getAdapter().getView(row, null, folders).findViewById(R.id.file_picker_image);
		// The Other folder's row uses the folder_green icon.
		assertEquals(R.drawable.folder_green, shadowOf(icon.getDrawable()).getCreatedFromResId());
		Drive.pick(folders, row);
		// Back after the pick returns the chosen folder to settings. Settings is then finished so
		// main continues with the new path.
		picker.onBackPressed();
		Drive.back(settings, picker);
		settings.finish();
		Drive.back(main, settings);

		Drive.press(main, "Lyrics");
		SongListView songs = Drive.next(main, SongListView.class);
		// Only the song in Other is listed; Old Song in Lyrics is not.
		assertEquals(Arrays.asList("New Song"), Drive.rows(songs.getListView()));
	}

	@Test
	public void folderPickerGivenAFileShowsAndReturnsItsFolder() throws Exception {
		File lyrics = Drive.secondRun("Lyrics");
		File song = Drive.write(lyrics, "Song.txt", "la\n");
		// The lyric path is set to a file rather than a folder.
		Drive.prefs().edit().putString("prefLP2LyricPath", song.getPath()).commit();
		LyricPadMain main = Drive.start();
		Drive.press(main, "Options");
		Preferences settings = Drive.next(main, Preferences.class);
		settings.findPreference("prefLP2LyricPath").performClick(settings.getPreferenceScreen());
		DirPickerActivity picker = Drive.next(settings, DirPickerActivity.class);
		assertEquals(".. (" + Drive.root() + ")", Drive.text(picker.getListView(), 0, R.id.file_picker_text));
		picker.onBackPressed();
		// Back without a pick returns the file's folder.
		assertEquals(lyrics.getPath(), shadowOf(picker).getResultIntent().getStringExtra(DirPickerActivity.EXTRA_FILE_PATH));
	}

	String testSearchSystem(String key) throws Exception {
		WebStandIn.start();
		Drive.secondRun("Lyrics");
		Drive.prefs().edit().putString("prefLP2BingSearchKey", key).commit();
		LyricPadMain main = Drive.start();
		Drive.press(main, "Options");
		Preferences settings = Drive.next(main, Preferences.class);
		settings.findPreference("prefLP2TestSearch").performClick(settings.getPreferenceScreen());
		SearchTestActivity test = Drive.next(settings, SearchTestActivity.class);
		final TextView log = (TextView) test.findViewById(R.id.testlog);
		// The log fills in asynchronously; this closing line marks the end of the test run.
		Drive.await(() -> log.getText().toString().contains("PRESS BACK BUTTON TO RETURN TO OPTIONS"));
		return log.getText().toString();
	}

	@Test
	public void testSearchSystemReportsAWorkingKey() throws Exception {
		// A 32-character key passes the length check, and the request gets one result.
		String log = testSearchSystem("0123456789abcdef0123456789ABCDEF");
		assertTrue(log, log.contains("# Bing returned 1 results\r\n### TEST SUCCESSFUL"));
	}

	@Test
	public void testSearchSystemReportsAKeyOfAnotherLength() throws Exception {
		String log = testSearchSystem("0123456789");
		assertTrue(log, log.contains("# ERROR: Private Bing Web Search Subscription Key must contain 32 characters.  Your entered key has 10 characters in it."));
		assertTrue(log.contains("### TEST FAILED"));
		// A 10-character key fails before any request is made, so no request line is logged.
		assertFalse(log.contains("TEST BING REQUEST"));
	}
}
