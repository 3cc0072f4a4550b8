/*
 * Hosts the settings fragment full-screen and passes a successful file-picker result to it as the
 * picked URI's string, for the fragment to show as a summary.
 */
package com.obrinia.htsoundtherapy;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Shows SettingsFragment and hands it the file chosen in the picker that the fragment started on
 * this activity.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * Kept so onActivityResult can reach the same fragment instance it placed.
     */
    private SettingsFragment mSettingsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSettingsFragment = new SettingsFragment();
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, mSettingsFragment).commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled pickers, other request codes and results without a URI are ignored.
        if (requestCode == Constants.FILE_CHOOSER_REQUEST_CODE && resultCode == RESULT_OK
                && data != null && data.getData() != null) {
            mSettingsFragment.setExternalFileSummary(data.getData().toString());
        }
    }
}
