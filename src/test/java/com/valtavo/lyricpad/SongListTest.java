/*
 * Checks the six song list types against three songs that have title, artist and genre tags. LISTS
 * maps list type n, as stored in prefLP2SongListType, to its activity. Grouped types show group
 * rows first; picking a group shows Back and its songs. Picking a song leads main to a
 * LyricDisplay titled "Lyric Pad - <title>". Other tests cover digit and underscore titles, an
 * empty title, the type dialog, open file handles, and the page buttons.
 */
package com.valtavo.lyricpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.os.Looper;
import android.widget.ListView;

import com.valtavo.lyricpad2.R;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.robolectric.shadows.ShadowInstrumentation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SongListTest {
	/**
	 * The index is the list type: 0 plain, 1 A-C, 2 A-B, 3 genre, 4 artist, 5 single letters.
	 */
	static final List<Class<? extends ListActivity>> LISTS = Arrays.asList(SongListView.class, SongListViewAC.class, SongListViewAB.class,
			SongListViewGenre.class, SongListViewArtist.class, SongListViewA.class);

	/**
	 * Writes the three songs, stores the list type and starts the app; a test may call it again on
	 * the same folder.
	 */
	static LyricPadMain songsAndStart(String listType) throws Exception {
		File lyrics = Drive.secondRun("Lyrics");
		Drive.write(lyrics, "Amazing Grace.txt", "@!title Amazing Grace\n@!artist Newton\n@!genre Hymn\nla\n");
		Drive.write(lyrics, "Blue Moon.txt", "@!title Blue Moon\n@!artist Rodgers\n@!genre Jazz\nla\n");
		Drive.write(lyrics, "Cold Rain.txt", "@!title Cold Rain\n@!artist Rodgers\n@!genre Jazz\nla\n");
		Drive.prefs().edit().putString("prefLP2SongListType", listType).commit();
		return Drive.start();
	}

	@Test
	public void eachListTypeGroupsTheSongsAndOpensThePickedOne() throws Exception {
		// Counts traced: Rodgers and Jazz each hold Blue Moon and Cold Rain, so 2 Files. The
		// Unknown row is listed with 0 Files here.
		String[][] firstRows = { { "Amazing Grace", "Blue Moon", "Cold Rain" }, { "A-C  -  3 Files" }, { "A-B  -  2 Files", "C-D  -  1 Files" },
				{ "Hymn  -  1 Files", "Jazz  -  2 Files", "Unknown  -  0 Files" }, { "Newton  -  1 Files", "Rodgers  -  2 Files", "Unknown  -  0 Files" },
				{ "A  -  1 Files", "B  -  1 Files", "C  -  1 Files" } };
		// For each type, the group holding Blue Moon, or null for the plain list, which has no
		// groups.
		String[] groups = { null, "A-C  -  3 Files", "A-B  -  2 Files", "Jazz  -  2 Files", "Rodgers  -  2 Files", "B  -  1 Files" };
		for (int type = 0; type < 6; type++) {
			LyricPadMain main = songsAndStart(String.valueOf(type));
			Drive.press(main, "Lyrics");
			ListActivity list = Drive.next(main, LISTS.get(type));
			ListView rows = list.getListView();
			assertEquals(Arrays.asList(firstRows[type]), Drive.rows(rows));
			if (groups[type] != null) {
				Drive.pick(rows, Drive.rows(rows).indexOf(groups[type]));
				// Inside a group the first row is Back.
				assertEquals("Back", Drive.rows(rows).get(0));
			}
			assertTrue(type + " " + Drive.rows(rows), Drive.rows(rows).contains("Blue Moon"));
			Drive.pick(rows, Drive.rows(rows).indexOf("Blue Moon"));
			Drive.back(main, list);
			assertEquals("Lyric Pad - Blue Moon", Drive.next(main, LyricDisplay.class).getTitle().toString());
		}
	}

	@Test
	public void letterListsCountAndOpenADigitsTitleThatSortsAfterTheZTitles() throws Exception {
		// songsAndStart calls secondRun again; the 0-9 group counting 2 Files shows these two
		// files are kept.
		Drive.write(Drive.secondRun("Lyrics"), "1999.txt", "la\n");
		Drive.write(new File(Drive.root(), "Lyrics"), "_Soundcheck.txt", "la\n");
		for (int type : new int[] { 1, 2, 5 }) {
			LyricPadMain main = songsAndStart(String.valueOf(type));
			Drive.press(main, "Lyrics");
			ListActivity list = Drive.next(main, LISTS.get(type));
			ListView rows = list.getListView();
			// 1999 and _Soundcheck both fall in 0-9, and _Soundcheck is listed as "_soundcheck".
			Drive.pick(rows, Drive.rows(rows).indexOf("0-9  -  2 Files"));
			Drive.pick(rows, Drive.rows(rows).indexOf("_soundcheck"));
			Drive.back(main, list);
			assertEquals("Lyric Pad - _soundcheck", Drive.next(main, LyricDisplay.class).getTitle().toString());
		}
	}

	@Test
	public void aLastSongWithNoTitleOpensTheLetterListsOnTheirMenu() throws Exception {
		// The file " .txt" gives a song whose row text is empty.
		Drive.write(Drive.secondRun("Lyrics"), " .txt", "la\n");
		LyricPadMain main = songsAndStart("0");
		Drive.press(main, "Lyrics");
		ListActivity list = Drive.next(main, SongListView.class);
		Drive.pick(list.getListView(), Drive.rows(list.getListView()).indexOf(""));
		Drive.back(main, list);
		LyricDisplay display = Drive.next(main, LyricDisplay.class);
		display.findViewById(R.id.open_song_button).performClick();
		Drive.back(main, display);
		list = Drive.next(main, SongListView.class);
		// For types 1, 2 and 5, the first row is a top-level group, showing the list opens on its
		// menu rather than inside a group.
		String[] menus = { null, "A-C  -  3 Files", "A-B  -  2 Files", null, null, "A  -  1 Files" };
		for (int type : new int[] { 1, 2, 5 }) {
			list.findViewById(R.id.songlist_menu_type).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(type);
			Drive.back(main, list);
			list = Drive.next(main, LISTS.get(type));
			assertEquals(menus[type], Drive.rows(list.getListView()).get(0));
		}
	}

	@Test
	public void scanningTheLyricFilesLeavesNoneOpen() throws Exception {
		songsAndStart("0");
		// After the songs are scanned at start, no file in the folder is left open.
		assertEquals(0, Drive.openFiles(new File(Drive.root(), "Lyrics")));
	}

	@Test
	public void listTypeButtonReopensTheListInTheChosenType() throws Exception {
		LyricPadMain main = songsAndStart("0");
		Drive.press(main, "Lyrics");
		SongListView list = Drive.next(main, SongListView.class);
		list.findViewById(R.id.songlist_menu_type).performClick();
		AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
		// Item 4 of the type dialog is "By artist", matching LISTS index 4.
		assertEquals("By artist", types.getListView().getAdapter().getItem(4));
		shadowOf(types).clickOnItem(4);
		// Choosing a type finishes the list with result -100; main answers by opening the chosen
		// list type.
		assertEquals(-100, shadowOf(list).getResultCode());
		Drive.back(main, list);
		Drive.next(main, SongListViewArtist.class);
	}

	/**
	 * The h240dp qualifier makes the screen short, so not all five rows fit at once.
	 */
	@Test
	@Config(qualifiers = "h240dp")
	public void pageButtonsMoveThroughTheList() throws Exception {
		// The user taps the buttons, so the window is in touch mode
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		LyricPadMain main = songsAndStart("0");
		Drive.write(new File(Drive.root(), "Lyrics"), "Dark Sky.txt", "la\n");
		Drive.write(new File(Drive.root(), "Lyrics"), "Easy Road.txt", "la\n");
		main = Drive.start();
		Drive.press(main, "Lyrics");
		SongListView list = Drive.next(main, SongListView.class);
		ListView rows = list.getListView();
		// Five songs give rows 0 to 4, and the first page ends before row 4.
		assertTrue(rows.getLastVisiblePosition() < 4);

		page(list, R.id.songlist_page_down);
		assertTrue(rows.getFirstVisiblePosition() > 0);
		page(list, R.id.songlist_page_home);
		assertEquals(0, rows.getFirstVisiblePosition());
		page(list, R.id.songlist_page_end);
		// End shows the last row, index 4.
		assertEquals(4, rows.getLastVisiblePosition());
		int end = rows.getFirstVisiblePosition();
		page(list, R.id.songlist_page_up);
		assertTrue(rows.getFirstVisiblePosition() < end);
	}

	static void page(Activity list, int button) {
		list.findViewById(button).performClick();
		// Running the main looper's queued work lets the scroll finish before positions are read.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
