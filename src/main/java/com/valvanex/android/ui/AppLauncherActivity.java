/*
 * Picks the first screen of the app and then closes itself. On the first launch only, it logs a
 * custom "AppInstalls" event to Answers and records that in the default shared preferences. It
 * then starts the tablet or phone main activity, based on ScreenSizeHandler.
 */
package com.valvanex.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.valvanex.android.ui.phone.MainActivityPhone;
import com.valvanex.android.ui.tablet.MainActivityTablet;
import com.valvanex.android.util.ScreenSizeHandler;

/**
 * <h1>App Launcher class</h1>.
 * <p> This is a light weight activity which starts up m-Valvanex application.
 * @see MainActivityPhone
 * @see MainActivityTablet
 */
public class AppLauncherActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The mode is read once, before the install check, and it alone decides which main
		// activity is started.
		boolean isTabletMode = ScreenSizeHandler.isTabletMode();
		// The install is counted on the first launch only.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (!prefs.getBoolean("install_logged", false)) {
			Answers.getInstance().logCustom(new CustomEvent("AppInstalls")
					.putCustomAttribute("newInstall", "yes"));
			// The flag is set only after the event is logged, so every later launch skips the
			// logging; apply() writes the preference asynchronously.
			prefs.edit().putBoolean("install_logged", true).apply();
		}
		if(isTabletMode){			
			Intent startTabletMainActivityIntent = new Intent(this, MainActivityTablet.class);
			startActivity(startTabletMainActivityIntent);
			
		} else {
			Intent startPhoneMainActivityIntent = new Intent(this, MainActivityPhone.class);
			startActivity(startPhoneMainActivityIntent);
		}
		 
		// Finishing right after startActivity means this activity does not stay in the back stack,
		// so pressing Back from the main screen does not return here.
		finish();
	}
}
