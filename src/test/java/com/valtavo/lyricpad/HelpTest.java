package com.valtavo.lyricpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import com.valtavo.lyricpad2.R;

import java.io.File;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {
	@Test
	public void helpPageLoadsFromTheAssetsAndBackClosesIt() throws Exception {
		LyricPadMain main = Drive.start();
		Drive.press(main, "Help");
		LyricPadHelp help = Drive.next(main, LyricPadHelp.class);

		assertEquals("file:///android_asset/help/index.html", shadowOf((WebView) help.findViewById(R.id.webview1)).getLastLoadedUrl());
		assertTrue(new Scanner(help.getAssets().open("help/index.html")).useDelimiter("\\A").next().contains("Lyric Search"));
		Drive.press(help, "Back");
		assertTrue(help.isFinishing());
	}

	@Test
	public void websiteSendsTheBrowserIntent() {
		LyricPadMain main = Drive.start();
		Drive.press(main, "Help");
		LyricPadHelp help = Drive.next(main, LyricPadHelp.class);
		Drive.press(help, "Website");
		Intent browser = shadowOf(help).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.songnotes.example/", browser.getDataString());
	}

	@Test
	public void resetAsksThenClearsTheSettings() {
		Drive.secondRun("Lyrics");
		LyricPadMain main = Drive.start();
		Drive.press(main, "Help");
		LyricPadHelp help = Drive.next(main, LyricPadHelp.class);
		Drive.press(help, "Reset");
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(Drive.prefs().contains("prefLP2LyricPath"));
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(Drive.prefs().contains("prefLP2LyricPath"));
		assertTrue(Drive.prefs().getAll().isEmpty());
	}
}
