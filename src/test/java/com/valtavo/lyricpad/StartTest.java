/*
 * Checks two launch paths of LyricPadMain under Robolectric. A first start must leave the LyricPad
 * folder tree and its three sample lyric files on external storage, and show the version and
 * welcome texts. A refused storage permission must end the activity with the failure toast. Each
 * test builds its own activity.
 */
package com.valtavo.lyricpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.TextView;

import com.valtavo.lyricpad2.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void firstStartMakesFoldersAndSamplesAndShowsWelcome() {
		LyricPadMain main = Drive.start();

		// Every path below is resolved under the LyricPad folder of the emulated external storage,
		// so the sample files must keep these exact names.
		File root = new File(Environment.getExternalStorageDirectory(), "LyricPad");
		assertTrue(new File(root, "SetLists").isDirectory());
		assertTrue(new File(root, "Backing").isDirectory());
		assertTrue(new File(root, "Lyrics/Silent Night.txt").isFile());
		assertTrue(new File(root, "Lyrics/Twinkle Twinkle Little Star.txt").isFile());
		assertTrue(new File(root, "Lyrics/Sample Lyric File.txt").isFile());
		assertEquals("Version 2.52-free", ((TextView) main.findViewById(R.id.versiontext)).getText().toString());
		assertTrue(((TextView) main.findViewById(R.id.messagetext)).getText().toString().startsWith("Welcome to Lyric Pad"));
	}

	@Test
	public void deniedPermissionEndsTheActivity() {
		LyricPadMain main = Robolectric.buildActivity(LyricPadMain.class).setup().get();
		// The callback is called directly with code 10 and one denied entry, so no real permission
		// dialog is involved.
		main.onRequestPermissionsResult(10, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_DENIED });

		assertTrue(main.isFinishing());
		assertEquals(main.getString(R.string.app_permission_fail), ShadowToast.getTextOfLatestToast());
	}
}
