/*
 * Shows the app's preference screen and handles the external audio file setting. Clicking it opens
 * a file picker whose result goes to the host activity. setExternalFileSummary stores a chosen
 * name and shows it in the summary. When the host activity's intent carries the timer flag, the
 * timer preference opens on resume.
 */
package com.obrinia.htsoundtherapy;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.ListAdapter;
import android.widget.Toast;

public class SettingsFragment extends PreferenceFragment {

    private static final String TAG = "SettingsFragment";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        Preference pref = findPreference(Constants.PREFERENCE_KEY.EXTERNAL_FILE);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String r = sharedPref.getString(Constants.PREFERENCE_KEY.EXTERNAL_FILE, "");

        // An empty stored value leaves only the base summary. Otherwise the file name follows
        // after a blank line.
        if (!r.equals("")){

            r = "\n\n" + r;
        }

        pref.setSummary(getResources().getString(R.string.external_file_summary) + r);
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override

            public boolean onPreferenceClick(Preference preference) {

                // From API 23, read access is requested at runtime. The picker opens either way,
                // without waiting for the answer.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    getPermission();
                }

                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);

                try {
                    // Started on the activity, so the result arrives in the activity's
                    // onActivityResult with FILE_CHOOSER_REQUEST_CODE, not in this fragment.
                    getActivity().startActivityForResult(Intent.createChooser(intent,
                            getResources().getString(R.string.file_picker_description)),
                            Constants.FILE_CHOOSER_REQUEST_CODE);
                } catch (ActivityNotFoundException ex) {

                    Toast.makeText(getActivity(), getResources().getString(R.string.file_picker_error),
                            Toast.LENGTH_SHORT).show();
                }

                return true;
            }
        });
    }

    @Override
    public  void onResume(){
        super.onResume();

        if (getActivity().getIntent().getBooleanExtra(Constants.OPEN_TIMER_PREFERENCE, false)){

            openPreference(Constants.PREFERENCE_KEY.TIMER);
            // Clearing the extra stops later resumes from opening the timer screen again.
            getActivity().getIntent().putExtra(Constants.OPEN_TIMER_PREFERENCE, false);
        }
    }

    /**
     * Opens a nested preference by finding its position in the root adapter and simulating a click
     * there. Nothing happens if the key is not listed.
     */
    private void openPreference(String k) {

        PreferenceScreen preferenceScreen = getPreferenceScreen();
        ListAdapter listAdapter = preferenceScreen.getRootAdapter();
        Preference pref = findPreference(k);

        final int itemsCount = listAdapter.getCount();
        int itemNumber;

        for (itemNumber = 0; itemNumber < itemsCount; ++itemNumber) {

            if (listAdapter.getItem(itemNumber).equals(pref)) {

                preferenceScreen.onItemClick(null, null, itemNumber, 0);
                break;
            }
        }
    }

    public void setExternalFileSummary(String fileName){

        Preference pref = findPreference(Constants.PREFERENCE_KEY.EXTERNAL_FILE);
        pref.setSummary(getResources().getString(R.string.external_file_summary) + "\n\n" + fileName);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(Constants.PREFERENCE_KEY.EXTERNAL_FILE, fileName);
        // commit writes synchronously. PlayerService reads this key when it builds a player for an
        // external file.
        editor.commit();
    }

    private void getPermission(){

        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED){

            ActivityCompat.requestPermissions(getActivity(), new String[]
                    {Manifest.permission.READ_EXTERNAL_STORAGE},
                    Constants.MY_PERMISSIONS.READ_EXTERNAL_STORAGE);
        }
    }
}
