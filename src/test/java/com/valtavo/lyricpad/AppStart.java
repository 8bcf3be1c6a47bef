package com.valtavo.lyricpad;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.valtavo.lyricpad2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.WebStandIn;

/**
 * Starts the app under Robolectric as a user would and prints its main screen (README); with
 * -Dstandins=true the web stand-ins of stubs/ answer it too.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		if (Boolean.getBoolean("standins")) WebStandIn.start();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity main = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		System.out.println(((TextView) main.findViewById(R.id.versiontext)).getText());
		System.out.println(((TextView) main.findViewById(R.id.messagetext)).getText());
	}
}
