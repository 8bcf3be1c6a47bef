/*
 * Turns debug off and then on from the help screen, handing each help result back to the main
 * screen, then checks that one log file exists under the lyric folder and that it records that
 * result entry once.
 */
package com.valtavo.lyricpad;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Alone in its class: the log file is chosen once for the life of the process.
@RunWith(RobolectricTestRunner.class)
public class DebugLogTest {
	@Test
	public void debugToggleTurnsTheLogFileUnderTheLyricFolderOnAndOff() throws Exception {
		File lyrics = Drive.secondRun("Lyrics");
		LyricPadMain main = Drive.start();

		for (String toggle : new String[] { "Debug off", "Debug on" }) {
			Drive.press(main, "Help");
			LyricPadHelp help = Drive.next(main, LyricPadHelp.class);
			Drive.press(help, toggle);
			Drive.press(help, "Back");
			Drive.back(main, help);
		}
		File[] logs = new File(lyrics, "logs").listFiles();
		assertEquals(1, logs.length);
		String log = Drive.read(logs[0]);
		// Splitting yields one more piece than there are matches.
		assertEquals(1, log.split("onActivityResult: requestCode=90").length - 1);
	}
}
