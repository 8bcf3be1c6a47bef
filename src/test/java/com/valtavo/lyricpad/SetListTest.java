/*
 * Exercises set lists as a licensed user. start() writes three songs and two set lists, Gig and
 * Another, saves Gig as the last set, and starts with Drive.startLicensed so the set-list features
 * are open. Tests follow the path main, SetListSelect, LyricPadSetList, LyricDisplay, and back to
 * main between screens. openSetList and play wrap the first two steps. A set list file holds one
 * entry per line; a line naming no song, such as Intermission, is a text row.
 */
package com.valtavo.lyricpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.valtavo.lyricpad2.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

// Behind the free build's check, as a licensed user.
@RunWith(RobolectricTestRunner.class)
public class SetListTest {
	File lyrics;
	File setLists;
	LyricPadMain main;

	void start(String gig) throws Exception {
		lyrics = Drive.secondRun("Lyrics");
		setLists = new File(Drive.root(), "SetLists");
		// Blue Moon's @!custom line shows in the custom column of its set-list row.
		Drive.write(lyrics, "Blue Moon.txt", "@!title Blue Moon\n@!custom capo 2\nla\n");
		Drive.write(lyrics, "Cold Rain.txt", "@!title Cold Rain\nla\n");
		Drive.write(lyrics, "Easy Road.txt", "@!title Easy Road\nla\n");
		File gigFile = Drive.write(setLists, "Gig.txt", gig);
		Drive.write(setLists, "Another.txt", "Cold Rain\n");
		// Saving Gig as prefLP2LastSet puts a "Last Set (Gig)" row first in the picker.
		Drive.prefs().edit().putString("prefLP2LastSet", gigFile.getPath()).commit();
		main = Drive.startLicensed();
	}

	/**
	 * Collects, for every row in order, the text of the view with the given id.
	 */
	static List<String> texts(ListView list, int id) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) texts.add(Drive.text(list, i, id));
		return texts;
	}

	/** Set Lists, then the given row of the set list picker: the set list opens. */
	LyricPadSetList openSetList(int row) {
		Drive.press(main, "Set Lists");
		SetListSelect select = Drive.next(main, SetListSelect.class);
		Drive.pick(select.getListView(), row);
		Drive.back(main, select);
		return Drive.next(main, LyricPadSetList.class);
	}

	/**
	 * Picking a row leaves the set list; main then opens the display for that row.
	 */
	LyricDisplay play(LyricPadSetList set, int row) {
		Drive.pick(set.getListView(), row);
		Drive.back(main, set);
		return Drive.next(main, LyricDisplay.class);
	}


	@Test
	public void setListsListTheLastSetFirstAndShowTheSongsAndText() throws Exception {
		start("Blue Moon\nIntermission\nCold Rain\n");
		Drive.press(main, "Set Lists");
		SetListSelect select = Drive.next(main, SetListSelect.class);
		// The last set comes first, followed by every set list in name order.
		assertEquals(Arrays.asList("Last Set (Gig)", "Another", "Gig"), texts(select.getListView(), R.id.file_picker_text));
		Drive.pick(select.getListView(), 0);
		Drive.back(main, select);
		LyricPadSetList set = Drive.next(main, LyricPadSetList.class);

		// Rows are numbered from 1, and the text row Intermission is numbered too.
		assertEquals(Arrays.asList("1 - Blue Moon", "2 - Intermission", "3 - Cold Rain"), texts(set.getListView(), R.id.label));
		assertEquals(Arrays.asList("capo 2", "", ""), texts(set.getListView(), R.id.custom));
		assertEquals(LinearLayout.VERTICAL, ((LinearLayout) set.getListView().getParent()).getOrientation());

		// Set-list type "1" gives the horizontal layout; the app is started again so the setting
		// is read.
		Drive.prefs().edit().putString("prefLP2SetListType", "1").commit();
		main = Drive.startLicensed();
		set = openSetList(0);
		assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) set.getListView().getParent()).getOrientation());
	}

	@Test
	public void nextWalksTheSetAndATextLineOrTheEndLeadsBackToTheSetList() throws Exception {
		start("Blue Moon\nIntermission\nCold Rain\nEasy Road\n");
		LyricDisplay display = play(openSetList(0), 0);
		assertEquals("Lyric Pad - Blue Moon", display.getTitle().toString());
		// From Blue Moon, Next reaches Intermission, a text row, so it returns to the set list
		// instead of opening a display.
		display.findViewById(R.id.next_set_button).performClick();
		Drive.back(main, display);
		LyricPadSetList set = Drive.next(main, LyricPadSetList.class);

		// Row 2 is Cold Rain; Next from it opens Easy Road.
		display = play(set, 2);
		display.findViewById(R.id.next_set_button).performClick();
		Drive.back(main, display);
		display = Drive.next(main, LyricDisplay.class);
		assertEquals("Lyric Pad - Easy Road", display.getTitle().toString());
		// Easy Road is the last row, so Next returns to the set list.
		display.findViewById(R.id.next_set_button).performClick();
		Drive.back(main, display);
		set = Drive.next(main, LyricPadSetList.class);

		set.findViewById(R.id.close_button).performClick();
		Drive.back(main, set);
		// Closing the set list returns to main with nothing else started.
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void withSetListAction1NextSkipsTheSongsAlreadyPlayed() throws Exception {
		start("Blue Moon\nCold Rain\nEasy Road\n");
		// With action "1", played songs are coloured and skipped. After Cold Rain (row 1) is
		// played, Next from Blue Moon goes straight to Easy Road.
		Drive.prefs().edit().putString("prefLP2SetListAction", "1").commit();
		main = Drive.startLicensed();
		LyricDisplay display = play(openSetList(0), 1);
		display.findViewById(R.id.back_button).performClick();
		Drive.back(main, display);
		LyricPadSetList set = Drive.next(main, LyricPadSetList.class);
		TextView played = (TextView) set.getListView().getAdapter().getView(1, null, set.getListView()).findViewById(R.id.label);
		assertEquals(set.getResources().getColor(R.color.setlist_played), played.getCurrentTextColor());

		display = play(set, 0);
		display.findViewById(R.id.next_set_button).performClick();
		Drive.back(main, display);
		assertEquals("Lyric Pad - Easy Road", Drive.next(main, LyricDisplay.class).getTitle().toString());
	}

	@Test
	public void manageSetListsMakesDuplicatesRenamesEditsAndDeletes() throws Exception {
		start("Blue Moon\n");
		Drive.press(main, "Manage Set Lists");
		ManageSetLists manage = Drive.next(main, ManageSetLists.class);

		Drive.press(manage, "New");
		Drive.type("Tour");
		// New creates an empty file and opens it in EditorSetList.
		assertEquals(0, new File(setLists, "Tour.txt").length());
		assertEquals(new File(setLists, "Tour.txt").getPath(), Drive.next(manage, EditorSetList.class).getIntent().getStringExtra("currentsetList"));

		// Duplicate copies Gig's content into Gig Two and opens the editor on the copy.
		pickSetList(manage, "Duplicate", "Gig");
		Drive.type("Gig Two");
		assertEquals("Blue Moon\n", Drive.read(new File(setLists, "Gig Two.txt")));
		Drive.next(manage, EditorSetList.class);

		pickSetList(manage, "Rename", "Another");
		Drive.type("Encore");
		assertFalse(new File(setLists, "Another.txt").exists());
		assertEquals("Cold Rain\n", Drive.read(new File(setLists, "Encore.txt")));

		pickSetList(manage, "Edit", "Encore");
		assertEquals(new File(setLists, "Encore.txt").getPath(), Drive.next(manage, EditorSetList.class).getIntent().getStringExtra("currentsetList"));

		// Delete waits for the confirmation before removing the file.
		pickSetList(manage, "Delete", "Gig Two");
		assertTrue(new File(setLists, "Gig Two.txt").exists());
		Drive.answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(new File(setLists, "Gig Two.txt").exists());
	}

	/**
	 * Presses the given button on manage, then picks the named set list in the picker; indexOf
	 * gives -1 for a name that is not listed.
	 */
	void pickSetList(ManageSetLists manage, String button, String name) {
		Drive.press(manage, button);
		SetListSelect select = Drive.next(manage, SetListSelect.class);
		Drive.pick(select.getListView(), texts(select.getListView(), R.id.file_picker_text).indexOf(name));
		Drive.back(manage, select);
	}


	@Test
	public void setListEditorInsertsMovesDeletesSavesAndAsksBeforeDroppingChanges() throws Exception {
		start("Blue Moon\nCold Rain\n");
		Drive.press(main, "Manage Set Lists");
		ManageSetLists manage = Drive.next(main, ManageSetLists.class);
		pickSetList(manage, "Edit", "Gig");
		EditorSetList editor = Drive.next(manage, EditorSetList.class);
		ListView rows = editor.getListView();

		Drive.press(editor, "Song");
		SongListView songs = Drive.next(editor, SongListView.class);
		Drive.pick(songs.getListView(), Drive.rows(songs.getListView()).indexOf("Easy Road"));
		Drive.back(editor, songs);
		// The chosen song lands between the two existing songs.
		assertEquals(Arrays.asList("Blue Moon", "Easy Road", "Cold Rain"), Drive.rows(rows));

		// Clicking row 2 selects Cold Rain; with insert-above on, the Text row Break goes in ahead
		// of it.
		rows.getAdapter().getView(2, null, rows).performClick();
		((ToggleButton) editor.findViewById(R.id.editor_button_insert_above)).setChecked(true);
		Drive.press(editor, "Text");
		Drive.type("Break");
		assertEquals(Arrays.asList("Blue Moon", "Easy Road", "Break", "Cold Rain"), Drive.rows(rows));

		// Move buttons act on the selected row, Break: up once takes it to index 1, and down twice
		// takes it to the end.
		editor.findViewById(R.id.editor_button_move_up).performClick();
		assertEquals(Arrays.asList("Blue Moon", "Break", "Easy Road", "Cold Rain"), Drive.rows(rows));
		editor.findViewById(R.id.editor_button_move_down).performClick();
		editor.findViewById(R.id.editor_button_move_down).performClick();
		assertEquals(Arrays.asList("Blue Moon", "Easy Road", "Cold Rain", "Break"), Drive.rows(rows));
		// Each row has its own close button, which removes that row, here Blue Moon.
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.edit_setlist_close_button).performClick();
		assertEquals(Arrays.asList("Easy Road", "Cold Rain", "Break"), Drive.rows(rows));

		editor.findViewById(R.id.save_button).performClick();
		// The saved file has one row per line, each ending in \r\n.
		assertEquals("Easy Road\r\nCold Rain\r\nBreak\r\n", Drive.read(new File(setLists, "Gig.txt")));
		rows.getAdapter().getView(2, null, rows).performClick();
		rows.getAdapter().getView(2, null, rows).findViewById(R.id.edit_setlist_close_button).performClick();
		editor.findViewById(R.id.editor_button_move_up).performClick();
		// These unsaved edits leave two rows, so Close must ask first.
		assertEquals(Arrays.asList("Cold Rain", "Easy Road"), Drive.rows(rows));
		Drive.press(editor, "Close");
		assertEquals(editor.getString(R.string.app_edit_onclose), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		Drive.answer(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(editor.isFinishing());
		Drive.press(editor, "Close");
		Drive.answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(editor.isFinishing());
		// Positive closes without saving, so the file keeps the three rows saved before.
		assertEquals("Easy Road\r\nCold Rain\r\nBreak\r\n", Drive.read(new File(setLists, "Gig.txt")));
	}
}
