/*
 * Shows the animation settings from R.xml.anim_settings and reports edits back to the caller:
 * every listener sets RESULT_OK with "changed" true, which AnimTest.onActivityResult reads to
 * rebuild its animation. Both listeners return true, so each new value is stored. Changing
 * viewPref also switches which location list can be edited.
 */
package lewis.sevenTimer2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class AnimPrefs extends PreferenceActivity {

    private ListPreference locationPrefEVIEW;
    private ListPreference locationPrefIR;

    /**
     * Once set, the result stays RESULT_OK for the rest of the activity, even if a later change
     * restores the old value; it is delivered when the activity finishes.
     */
    private Preference.OnPreferenceChangeListener anyChange = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {

            //return result to animtest activity
            Intent myIntent = new Intent();
            myIntent.putExtra("changed", true);
            setResult(Activity.RESULT_OK, myIntent);
            return true;
        }
    };

    private Preference.OnPreferenceChangeListener viewChange = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {

            //return result to animtest activity
            Intent myIntent = new Intent();
            myIntent.putExtra("changed", true);
            setResult(Activity.RESULT_OK, myIntent);
            // Only the exact string EVIEW enables the EVIEW list; any other value, such as IR,
            // enables the IR list and disables the EVIEW one.
            if (newValue.equals("EVIEW")) {
                locationPrefIR.setEnabled(false);
                locationPrefEVIEW.setEnabled(true);
            } else {
                locationPrefIR.setEnabled(true);
                locationPrefEVIEW.setEnabled(false);
            }
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.anim_settings);

        ((ListPreference) findPreference("viewPref")).setOnPreferenceChangeListener(viewChange);

        // onCreate sets no enabled state, so both location lists start as the resource declares
        // until viewPref changes.
        locationPrefIR = (ListPreference) findPreference("IRlocationPref");
        locationPrefIR.setOnPreferenceChangeListener(anyChange);

        locationPrefEVIEW = (ListPreference) findPreference("EVIEWLocationPref");
        locationPrefEVIEW.setOnPreferenceChangeListener(anyChange);

        ((ListPreference) findPreference("AnimResolutionPref")).setOnPreferenceChangeListener(anyChange);
        ((ListPreference) findPreference("AnimFramesPref")).setOnPreferenceChangeListener(anyChange);
        ((ListPreference) findPreference("AnimSpeedPref")).setOnPreferenceChangeListener(anyChange);
    }
}
