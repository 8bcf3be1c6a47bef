package com.valtavo.lyricpad;

import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.valtavo.lyricpad2.R;

/**
 * The settings screen, on the default preferences that LyricPadMain.loadPreferences reads. The
 * three folder entries pick their folder through DirPickerActivity instead of a text dialog.
 */
public class Preferences extends PreferenceActivity {
	// The request code of each folder pick is its index here.
	private static final String[] FOLDER_KEYS = { "prefLP2LyricPath", "prefLP2SetListPath", "prefLP2BackingTrackPath" };

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		for (int myCount = 0; myCount < FOLDER_KEYS.length; myCount++) {
			final int myRequestCode = myCount;
			findPreference(FOLDER_KEYS[myCount]).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference aPreference) {
					Intent myIntent = new Intent(getBaseContext(), DirPickerActivity.class);
					myIntent.putExtra(DirPickerActivity.EXTRA_FILE_PATH, ((EditTextPreference) aPreference).getText());
					myIntent.putExtra(DirPickerActivity.EXTRA_HIGHLIGHT_WRITABLE, true);
					startActivityForResult(myIntent, myRequestCode);
					// Handled here, so the text dialog does not open
					return true;
				}
			});
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			// setText stores the folder under the entry's key
			((EditTextPreference) findPreference(FOLDER_KEYS[requestCode])).setText(data.getStringExtra(DirPickerActivity.EXTRA_FILE_PATH));
		}
	}
}
