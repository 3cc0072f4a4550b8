package com.obrinia.htsoundtherapy;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.GridLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Edits band levels of the service's equalizer through one SeekBar per band; each SeekBar runs
 * from 0 to the level range in dB, with its midpoint meaning 0 dB.
 */
public class EqualizerActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener {


    private static final String TAG = "EqualizerActivity";
    private static final String PATTERN_ID_SEEKBAR = "id/eq";
    private PlayerService mPlayerService;
    private boolean mServiceBound = false;
    private Map<Short, TextView> mMapGainTextView = null;
    private Map<Short, SeekBar> mMapSeekBar = null;
    private String mEqualizerSettings = null;
    private short zeroLevel;
    private SharedPreferences mSharedPreferences = null;
    private boolean mEqualizerOn;
    private MediaPlayer mMediaPlayerAux = null;
    private Equalizer mEqualizerAux = null;

    /**
     * Turns the equalizer on or off in the service and enables or disables every band control and
     * the reset button with it.
     */
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            mPlayerService.setEqualizerEnabled(isChecked);
            mEqualizerOn = isChecked;
            Iterator it = mMapSeekBar.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                ((SeekBar)(entry.getValue())).setEnabled(mEqualizerOn);
            }
            ((Button) findViewById(R.id.eq_resetButton)).setEnabled(mEqualizerOn);
        }
    };

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            PlayerService.LocalBinder binder = (PlayerService.LocalBinder) service;
            mPlayerService = binder.getService();
            // The layout stays hidden until the service is bound, so no SeekBar can reach
            // onProgressChanged while mPlayerService is null.
            initializeEqualizer();
            findViewById(R.id.eqLinearLayout).setVisibility(View.VISIBLE);
        }

        public void onServiceDisconnected(ComponentName className) {
            mPlayerService=null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The layout depends on the band count, so it must be chosen before any findViewById call.
        setEqLayout();
        findViewById(R.id.eqLinearLayout).setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        bindService();
    }

    @Override
    protected void onStop() {
        // Settings are saved here only if a bar was released or reset; otherwise the stored string
        // is left as it was.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        //Save equalizer state
        editor.putBoolean(Constants.PREFERENCE_KEY.EQUALIZER_ON, mEqualizerOn);
        //Save equalizer settings
        if (mEqualizerSettings != null) {
            editor.putString(Constants.PREFERENCE_KEY.EQUALIZER_SETTINGS, mEqualizerSettings);
        }
        editor.commit();
        //Unbind from service
        if (mServiceBound) {
            // Undone whenever bound, also before the service connected or after it disconnected.
            unbindService(mServiceConnection);
            mServiceBound = false;
            mPlayerService = null;
        }
        //Clear lists
        if (mMapGainTextView != null) {
            mMapGainTextView.clear();
        }
        if (mMapSeekBar != null) {
            mMapSeekBar.clear();
        }
        releaseEqualizer();
        super.onStop();
    }

    //Set the gain text view and set the equalizer band level
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The band is parsed from the resource name, e.g. ".../id/eq3_SeekBar" gives 3.
        final short band = getBandFromResId(seekBar.getResources().getResourceName(seekBar.getId()));
        updateGainView(band, seekBar);
        // The equalizer takes millibels, so a dB value of -4 becomes -400.
        mPlayerService.setEqualizerBandLevel(band, (short)(getLevel(seekBar)*100));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    //On SeekBar dragged, update equalizer settings
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        updateEqualizerSettings();
    }

    private void bindService() {
        Intent bindIntent = new Intent(this, PlayerService.class);
        mServiceBound = bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void initializeEqualizer() {
        Equalizer equalizer;
        //Get equalizer state
        mEqualizerOn = mSharedPreferences.getBoolean(Constants.PREFERENCE_KEY.EQUALIZER_ON, Constants.PREFERENCE_KEY.DEFAULT_EQUALIZER_ON);
        //Get the equalizer settings
        String equalizerSettings = mSharedPreferences.getString(Constants.PREFERENCE_KEY.EQUALIZER_SETTINGS, null);
        //Set equalizer switch
        SwitchCompat switchEq = (SwitchCompat) findViewById(R.id.eqSwitch);
        // The listener is detached first so that restoring the saved state does not push it back
        // to the service.
        switchEq.setOnCheckedChangeListener(null);
        switchEq.setChecked(mEqualizerOn);
        //Try to get the equalizer
        equalizer = mPlayerService.getEqualizer();
        //The service has no equalizer
        if (equalizer == null) {
            //Try to create an auxiliary equalizer for initialize values
            createEqualizer();
            // Without any equalizer the controls are disabled and the listener stays detached.
            if (mEqualizerAux == null) {
                handler_error();
                Toast.makeText(this, getResources().getString(R.string.error_eq_init), Toast.LENGTH_LONG).show();
                return;
            } else {
                equalizer = mEqualizerAux;
            }
        }
        switchEq.setOnCheckedChangeListener(onCheckedChangeListener);
        //Get number of equalizer bands, at most 15
        short numBands = (short) Math.min(equalizer.getNumberOfBands(), 15);
        //Get equalizer range in dB
        short maxGain = (short) ((equalizer.getBandLevelRange()[1] - equalizer.getBandLevelRange()[0]) / 100);
        zeroLevel = (short) (maxGain / 2);
        //Create maps and allocate memory
        mMapSeekBar = new HashMap<>(numBands);
        mMapGainTextView = new HashMap<>(numBands);
        // A missing or empty setting becomes flat: "bandLevel_0=0;bandLevel_1=0" for two bands.
        if (equalizerSettings == null || equalizerSettings.equals("")) {
            equalizerSettings = "";
            for (int i = 0; i < numBands; i++) {
                equalizerSettings += "bandLevel_" + i + "=0;";
            }
            //Delete trailing ";"
            if (numBands > 0) {
                equalizerSettings = equalizerSettings.substring(0, equalizerSettings.length() - 1);
            }
        }
        String[] arrayEqSettings = equalizerSettings.split(";");
        // Saved entries past the device's bands (at most 15, as many as the layout has) are left
        // out.
        for (short i = 0; i < Math.min(arrayEqSettings.length, numBands); i++) {
            //Get resource id of TextView in XML
            int res_id;
            String res_name;
            //Set frequency values in TextView
            TextView freqTextView;
            res_name = "eq_freq" + i + "_TextView";
            res_id = Utils.getResourceId(res_name, "id", this.getPackageName());
            freqTextView = (TextView) findViewById(res_id);
            freqTextView.setText((equalizer.getCenterFreq(i) / 1000) + " Hz");
            freqTextView.setVisibility(View.VISIBLE);
            //Get SeekBar resource in XML
            res_name = "eq" + i + "_SeekBar";
            res_id = Utils.getResourceId(res_name, "id", this.getPackageName());
            SeekBar seekBar = (SeekBar) findViewById(res_id);
            //Set the max range of SeekBar
            seekBar.setMax(maxGain);
            //Get the saved band level
            int progress = Integer.valueOf(arrayEqSettings[i].split("=")[1]);
            //Set progress of SeekBar
            seekBar.setOnSeekBarChangeListener(null);    //Null the listener to stop it running while we set.
            // Saved values are millibels, e.g. -400 with zeroLevel 15 gives progress 11.
            seekBar.setProgress(zeroLevel + progress / 100);
            seekBar.setVisibility(View.VISIBLE);
            //Set the change listener
            seekBar.setOnSeekBarChangeListener(this);
            //Set seekbar state
            seekBar.setEnabled(mEqualizerOn);
            //record seekbar in the map
            mMapSeekBar.put(i, seekBar);
            //Get TextView resource in XML
            res_name = "eq_gain" + i + "_TextView";
            res_id = Utils.getResourceId(res_name, "id", this.getPackageName());
            TextView textView = (TextView) findViewById(res_id);
            textView.setVisibility(View.VISIBLE);
            //record textview in the map
            mMapGainTextView.put(i, textView);
            //Update textview text dB
            updateGainView(i, seekBar);
            //Set equalizer band level
            try {
                // Reapplies the saved millibel level; errors from the equalizer are only logged.
                equalizer.setBandLevel(i, (short) progress);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Button resetButton = (Button) findViewById(R.id.eq_resetButton);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Iterator it = mMapSeekBar.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry) it.next();
                    ((SeekBar)(entry.getValue())).setProgress(zeroLevel);
                }
                updateEqualizerSettings();
            }
        });
        resetButton.setEnabled(mEqualizerOn);
    }

    //Set seekbar text label setting gain to dB
    private void updateGainView(short band, SeekBar seekBar) {
        short level = getLevel(seekBar);
        TextView textView = mMapGainTextView.get(band);
        // Format
        String text;
        if (level > 0) {
            // Only positive levels get an explicit plus sign; zero shows as "0 dB".
            text = String.format("+%d dB", level);
        } else {
            text = String.format("%d dB", level);
        }
        //Set it
        textView.setText(text);
    }

    //Return the band from resource id of SeekBar
    private short getBandFromResId(String resName) {
        int position = resName.indexOf(PATTERN_ID_SEEKBAR) + PATTERN_ID_SEEKBAR.length();
        // Starts one past position, so at least one character is always taken as the first digit.
        int end = position + 1;
        while (end < resName.length() && Character.isDigit(resName.charAt(end))) {
            end++;
        }
        return (Short.valueOf(resName.substring(position, end)));
    }

    //Get dB level from SeekBar value
    private short getLevel(SeekBar seekBar) {
        //The middle of the SeekBar is "0 dB"
        return (short) (seekBar.getProgress() - seekBar.getMax() / 2);
    }

    //Save the equalizer settings in a string
    private void updateEqualizerSettings() {
        mEqualizerSettings = "";
        for (int i = 0; i < mMapSeekBar.size(); i++) {
            mEqualizerSettings += "bandLevel_" + i + "=" + getLevel(mMapSeekBar.get((short)i))*100 + ";";
        }
        // Expects at least one band; with an empty map substring is called with -1 and throws.
        mEqualizerSettings = mEqualizerSettings.substring(0, mEqualizerSettings.length() - 1);
    }

    private void handler_error() {
        SwitchCompat switchEq = (SwitchCompat) findViewById(R.id.eqSwitch);
        mEqualizerOn = false;
        switchEq.setChecked(mEqualizerOn);
        switchEq.setEnabled(false);
        GridLayout gridLayout = (GridLayout) findViewById(R.id.freqbandsGridLayout);
        // Disables every child of the grid, including labels, so nothing can be changed after an
        // initialization failure.
        for (int i = 0, j = gridLayout.getChildCount(); i < j; i++) {
            gridLayout.getChildAt(i).setEnabled(false);
        }
        findViewById(R.id.eq_resetButton).setEnabled(false);
    }

    private void setEqLayout() {
        int numBands = 0;
        //Without saved settings, the number of bands comes from an auxiliary equalizer
        String equalizerSettings = mSharedPreferences.getString(Constants.PREFERENCE_KEY.EQUALIZER_SETTINGS, null);
        // Saved settings give the band count without creating an equalizer.
        if (equalizerSettings == null) {
            //Try to create an auxiliary equalizer for initialize values
            createEqualizer();
            if (mEqualizerAux != null) {
                numBands = mEqualizerAux.getNumberOfBands();
            }
        } else {
            String[] arrayEqSettings = equalizerSettings.split(";");
            numBands = arrayEqSettings.length;
        }
        // Five or fewer bands use the smaller layout.
        if (numBands <= 5) {
            setContentView(R.layout.activity_equalizer_5);
        } else {
            setContentView(R.layout.activity_equalizer);
        }
    }

    private void createEqualizer() {
        //Try to create an auxiliary equalizer for initialize values
        if (mEqualizerAux == null) {
            try {
                mMediaPlayerAux = new MediaPlayer();
                // Priority 0 on a fresh player's session is used only to read band count, range
                // and frequencies.
                mEqualizerAux = new Equalizer(0, mMediaPlayerAux.getAudioSessionId());
            } catch (RuntimeException e) {
                e.printStackTrace();
                // Releases whatever was created before the failure so both fields are left null
                // together.
                releaseEqualizer();
            }
        }
    }

    private void releaseEqualizer() {
        if (mEqualizerAux != null) {
            mEqualizerAux.release();
        }
        if (mMediaPlayerAux != null) {
            mMediaPlayerAux.release();
        }
        mEqualizerAux = null;
        mMediaPlayerAux = null;
    }
}
