package com.valtavo.lyricpad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Drives the app as a user would: starts it, presses buttons, follows the screens it opens. */
class Drive {
	static File root() {
		return new File(android.os.Environment.getExternalStorageDirectory(), "LyricPad");
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** An earlier run of this version that left its folders in the settings. */
	static File secondRun(String lyricFolder) {
		File lyrics = new File(root(), lyricFolder);
		lyrics.mkdirs();
		new File(root(), "SetLists").mkdirs();
		new File(root(), "Backing").mkdirs();
		prefs().edit().putInt("prefLP2LastVersionCode", 73).putString("prefLP2LyricPath", lyrics.getPath() + "/")
				.putString("prefLP2SetListPath", root() + "/SetLists/").putString("prefLP2BackingTrackPath", root() + "/Backing/").commit();
		return lyrics;
	}

	static File write(File folder, String name, String text) throws Exception {
		File file = new File(folder, name);
		FileWriter writer = new FileWriter(file);
		writer.write(text);
		writer.close();
		return file;
	}

	static LyricPadMain start() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		return Robolectric.buildActivity(LyricPadMain.class).setup().get();
	}

	/**
	 * Starts the app as a licensed user (behind the free build's check). Once licensed in this
	 * process, a start checks the licence again and the refusal comes first: wait for it.
	 */
	static LyricPadMain startLicensed() throws Exception {
		boolean checks = LyricPadMain.isLicenced();
		LyricPadMain main = start();
		if (checks) await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Unlicenced Version".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		LyricPadMain.setLicenced(main);
		return main;
	}

	/** Presses the button, of any kind, whose text is given. */
	static void press(Activity activity, String text) {
		View button = find(activity.getWindow().getDecorView(), text);
		if (button == null) throw new AssertionError("no button " + text);
		button.performClick();
		ShadowLooper.idleMainLooper();
	}

	static View find(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isClickable()) return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		return null;
	}

	/** The screen that the activity started last, running; built from its intent. */
	static <T extends Activity> T next(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(expected, intent).setup().get();
		return activity;
	}

	/** Hands a finished screen's result back to the screen that started it. */
	static void back(Activity parent, Activity child) {
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(String.valueOf(list.getAdapter().getItem(i)));
		return rows;
	}

	/** Answers the latest alert dialog with the button given (DialogInterface.BUTTON_POSITIVE...). */
	static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Types the text into the latest alert dialog's entry and answers OK. */
	static void type(String text) {
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(text);
		answer(DialogInterface.BUTTON_POSITIVE);
	}

	static String read(File file) throws Exception {
		Scanner scanner = new Scanner(file).useDelimiter("\\A");
		return scanner.hasNext() ? scanner.next() : "";
	}

	/** Lets the main looper run until the background work that the app started is done. */
	static void await(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
	}

	/** How many files of the folder this process holds open. */
	static int openFiles(File folder) throws Exception {
		int open = 0;
		for (File descriptor : new File("/proc/self/fd").listFiles())
			if (descriptor.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) open++;
		return open;
	}

	static String text(ListView list, int position, int id) {
		return String.valueOf(((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText());
	}

	static void pick(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		ShadowLooper.idleMainLooper();
	}
}
