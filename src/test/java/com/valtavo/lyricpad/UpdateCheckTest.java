/*
 * Checks that LyricPadMain sets its update button from the update server's reply, which WebStandIn
 * builds from versions.txt.
 */
package com.valtavo.lyricpad;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.valtavo.lyricpad2.R;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standin.WebStandIn;

// The update server is the stand-in of stubs/; its versions.txt holds 74 for "free".
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
	@Test
	public void updateButtonHidesOnlyWhenTheServerHasANewerVersion() throws Exception {
		WebStandIn.start();
		assertEquals(View.INVISIBLE, updateButtonAfterTheCheck());

		// versions is a public static field read on every request, so reassigning it changes the
		// next reply without restarting the servers.
		WebStandIn.versions = Drive.write(Drive.root(), "versions.txt", "free|73\n");
		assertEquals(View.VISIBLE, updateButtonAfterTheCheck());
	}

	static int updateButtonAfterTheCheck() throws Exception {
		LyricPadMain main = Drive.start();
		// Joining the static myVersionThread waits for the check to end; idling the main looper
		// then runs whatever it queued for the UI.
		Field thread = LyricPadMain.class.getDeclaredField("myVersionThread");
		thread.setAccessible(true);
		((Thread) thread.get(null)).join();
		ShadowLooper.idleMainLooper();
		return main.findViewById(R.id.UpdateButtonID).getVisibility();
	}
}
