/*
 * Shows the settings screen built from R.xml.preferences, after writing that file's default values
 * into the default shared preferences.
 */
package tw.org.miroria.standingorder;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class Preferences extends PreferenceActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With readAgain false, the defaults are applied only on the first call, so values the
        // user has changed are kept.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        addPreferencesFromResource(R.xml.preferences);
    }
}
