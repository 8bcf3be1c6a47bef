/*
 * Drives the help screen through Robolectric. Each test starts the app, presses Help on the main
 * screen and takes the LyricPadHelp activity that follows, then checks one action: the bundled
 * help page and Back, the Website link, the settings reset, or licence registration. The tests
 * share no fields. The reset test saves settings with Drive.secondRun before the app starts, so
 * there is something to clear.
 */
package com.valtavo.lyricpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.valtavo.lyricpad2.R;

import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.WebStandIn;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {
	@Test
	public void helpPageLoadsFromTheAssetsAndBackClosesIt() throws Exception {
		LyricPadMain main = Drive.start();
		Drive.press(main, "Help");
		LyricPadHelp help = Drive.next(main, LyricPadHelp.class);

		assertEquals("file:///android_asset/help/index.html", shadowOf((WebView) help.findViewById(R.id.webview1)).getLastLoadedUrl());
		// The "\\A" delimiter matches only the start of input, so next() returns the whole file as
		// one token.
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
		// Pressing Reset only asks first; the saved lyric path is still there until the dialog is
		// answered.
		assertTrue(Drive.prefs().contains("prefLP2LyricPath"));
		Drive.answer(DialogInterface.BUTTON_POSITIVE);
		// After yes, not only the lyric path is gone: every stored preference is removed.
		assertFalse(Drive.prefs().contains("prefLP2LyricPath"));
		assertTrue(Drive.prefs().getAll().isEmpty());
	}

	@Test
	public void registerIsRefusedByTheLicenceServerAndTheAppStaysFree() throws Exception {
		// WebStandIn is started before the app, so it is already running when the registration is
		// sent.
		WebStandIn.start();
		LyricPadMain main = Drive.start();
		Drive.press(main, "Help");
		LyricPadHelp help = Drive.next(main, LyricPadHelp.class);
		// The registration row is GONE, but performClick still works on a hidden view, so the test
		// can reach its Register button.
		assertEquals(View.GONE, help.findViewById(R.id.linearLayout21).getVisibility());
		Drive.find(help.findViewById(R.id.linearLayout21), "Register").performClick();
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("1234567");
		Drive.answer(DialogInterface.BUTTON_POSITIVE);
		// The licence answer comes back asynchronously, so the test waits until the latest dialog
		// has the failure title instead of checking at once.
		Drive.await(() -> "Licence Registration Failed".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("The Lyric Pad licence you have entered is not valid."));
		assertFalse(LyricPadMain.isLicenced());
		assertTrue(LyricPadMain.isFree());
	}
}
