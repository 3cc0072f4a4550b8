/*
 * Runs the main screen of a noise player. It loads gain, balance, noise type and timer settings
 * from the default shared preferences into seek bars and text views, and drives a bound
 * PlayerService. Playback commands go out as started-service intents (start, pause, play, stop).
 * The bound reference is used to read the player state and the timer, and to push gain, balance,
 * volume and some preference changes directly. Updates come back through a local broadcast
 * receiver, which refreshes the controls and the timer text, and a headset receiver, which resyncs
 * the volume bar. Preference changes that arrive before the service connects wait in a queue and
 * are replayed on connect.
 */
package com.obrinia.htsoundtherapy;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The activity is its own listener for seek bars, clicks, long clicks and preference changes, so
 * each callback dispatches on the view id or the preference key.
 */
public class MainActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener,
        View.OnClickListener, View.OnLongClickListener,
        SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = "MainActivity";

    /**
     * Parsed from the COLOR_NOISE preference in updateNoiseType and sent to the service as an
     * extra in playAction.
     */
    private Constants.NoiseType mNoiseType;
    private SeekBar volumeSeekBar, gainSeekBar, balanceSeekBar;
    private TextView volumeValueTextView, gainValueTextView, balanceValueTextView, noiseTextView;
    private ImageButton mPlayButton, mStopButton, mResetButton, mEqualizerButton, mSettingsButton;
    SharedPreferences sharedPreferences;
    AudioManager audioManager;
    /**
     * gainValue and balanceValue are used only while creating the views; after that, the seek bar
     * progress holds the current gain and balance, and onPause saves it.
     */
    private int balanceValue;
    private int gainValue;


    // service objects
    PlayerService mPlayerService = null;
    /**
     * Holds the result of bindService and decides in onDestroy whether to unbind; it does not tell
     * whether the service is connected right now.
     */
    private boolean mServiceBound = false;
    /**
     * Set when the timer mode or countdown length changes. It makes initializeTimer keep
     * mCurrentTime instead of the stored TIMER_LAST_TIME, and is cleared again there or in
     * playAction.
     */
    private boolean mTimerPreferenceChanged = false;
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            // The cast works only if PlayerService returns its LocalBinder from binding; any other
            // binder type would throw ClassCastException here.
            PlayerService.LocalBinder binder = (PlayerService.LocalBinder) iBinder;
            mPlayerService = binder.getService();

            // apply preference changes queued while the service was not bound
            if (mPlayerService != null) {
                // Keys are drained in the order they changed, and each one reads the current
                // preference value. A key that changed twice is therefore applied twice with the
                // same final value.
                while (!mChangePreferencesQueue.isEmpty())
                    updateChangedPreferences(sharedPreferences, mChangePreferencesQueue.poll());
                updatePlayerView();
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // After a disconnect, clicks are ignored until the service reconnects; mServiceBound
            // stays true, so onDestroy still unbinds.
            mPlayerService = null;
        }
    };

    /**
     * Static, so every instance of the activity shares one queue and can replay keys queued by an
     * earlier instance; the concurrent queue tolerates adds and polls from different callbacks.
     */
    private static ConcurrentLinkedQueue<String> mChangePreferencesQueue =
            new ConcurrentLinkedQueue<>();

    // timer
    private TextView timerTextView;
    private ImageButton mTimerModeButton;
    private Constants.TimerMode mTimerMode;
    /**
     * Both are in seconds, as produced by timeString2Long: mCurrentTime is the shown timer value
     * and mCountdownTime the configured countdown length.
     */
    private long mCurrentTime, mCountdownTime;
    private Animation timeAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //shared preferences
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // With readAgain false, the XML defaults are written only the first time; the reads below
        // still pass their own fallback defaults.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        //audio manager
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        //button
        mPlayButton = (ImageButton) findViewById(R.id.playImageButton);
        mStopButton = (ImageButton) findViewById(R.id.stopImageButton);
        noiseTextView = (TextView) findViewById(R.id.noiseTextView);
        volumeValueTextView = (TextView) findViewById(R.id.volume_valueTextView);
        gainValueTextView = (TextView) findViewById(R.id.gain_valueTextView);
        balanceValueTextView = (TextView) findViewById(R.id.balance_valueTextView);
        volumeSeekBar = (SeekBar) findViewById(R.id.volumeSeekBar);
        gainSeekBar = (SeekBar) findViewById(R.id.gainSeekBar);
        balanceSeekBar = (SeekBar) findViewById(R.id.balanceSeekBar);

        timerTextView = (TextView) findViewById(R.id.timerTextView);
        mResetButton = (ImageButton) findViewById(R.id.resetButton);
        mTimerModeButton = (ImageButton) findViewById(R.id.timerModeButton);
        mEqualizerButton = (ImageButton) findViewById(R.id.equalizerButton);
        mSettingsButton = (ImageButton) findViewById(R.id.settingsButton);

        //getting timer and current values
        gainValue = sharedPreferences.getInt(Constants.PREFERENCE_KEY.GAIN,
                Constants.PREFERENCE_KEY.DEFAULT_GAIN);
        balanceValue = sharedPreferences.getInt(Constants.PREFERENCE_KEY.BALANCE,
                Constants.PREFERENCE_KEY.DEFAULT_BALANCE);
        // The preference holds an "h:mm:ss" string, so for example "0:30:00" becomes 1800 seconds.
        mCountdownTime = timeString2Long(sharedPreferences.getString(Constants.PREFERENCE_KEY.TIMER_TIME,
                Constants.PREFERENCE_KEY.DEFAULT_TIMER_TIME));
        int modeOrdinal = sharedPreferences.
                getInt(Constants.PREFERENCE_KEY.TIMER_MODE, Constants.TimerMode.UP.ordinal());
        // The stored ordinal indexes TimerMode.values(), so it depends on the enum order; a value
        // out of range throws ArrayIndexOutOfBoundsException.
        mTimerMode = Constants.TimerMode.values()[modeOrdinal];

        //define max value and current value
        volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        gainSeekBar.setProgress(gainValue);
        balanceSeekBar.setProgress(balanceValue);

        //animation
        timeAnimation = new AlphaAnimation(0.0f, 1.0f);
        timeAnimation.setDuration(50);
        timeAnimation.setStartOffset(500);
        timeAnimation.setRepeatMode(Animation.REVERSE);
        timeAnimation.setRepeatCount(Animation.INFINITE);

        //setting listeners
        gainSeekBar.setOnSeekBarChangeListener(this);
        balanceSeekBar.setOnSeekBarChangeListener(this);
        mPlayButton.setOnClickListener(this);
        mStopButton.setOnClickListener(this);
        mTimerModeButton.setOnClickListener(this);
        mResetButton.setOnClickListener(this);
        mEqualizerButton.setOnClickListener(this);
        mSettingsButton.setOnClickListener(this);

        //disabling sounds
        mPlayButton.setSoundEffectsEnabled(false);
        mStopButton.setSoundEffectsEnabled(false);
        mResetButton.setSoundEffectsEnabled(false);
        mTimerModeButton.setSoundEffectsEnabled(false);
        mEqualizerButton.setSoundEffectsEnabled(false);
        mSettingsButton.setSoundEffectsEnabled(false);

        gainValueTextView.setOnLongClickListener(this);
        balanceValueTextView.setOnLongClickListener(this);
        timerTextView.setOnLongClickListener(this);

        //updating views
        updateNoiseType();
        updateGainView(gainValue);
        updateBalanceView(balanceValue);
        initializeTimer();

        //creating player if doesn't exist
        bindService();

        //create warning
        if (sharedPreferences.getBoolean(Constants.PREFERENCE_KEY.SHOW_WARNING, true)) {
            // The dialog is shown until its positive button stores SHOW_WARNING as false.
            openWarningDialog();
        }
        // Registered after the views exist, because the callbacks update them; changes made before
        // the service connects go to the queue.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.action_about:
                startActivity(new Intent(this, AboutActivity.class));
                return true;
            case R.id.action_equalizer:
                startActivity(new Intent(this, EqualizerActivity.class));
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are handled by hand so the seek bar follows; other keys, back among them,
        // keep their usual effect.
        if ((keyCode ==  KeyEvent.KEYCODE_VOLUME_DOWN)
                || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
            // Returning true consumes the key, so the system does not change the volume a second
            // time on top of onVolumeKey.
            onVolumeKey(keyCode);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The receivers are active only between onStart and onStop; onResume makes up for
        // broadcasts missed while hidden by rereading the service state and the stream volume.
        registerBroadcastReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mPlayerService != null) {
            updatePlayerView();
        }
        // Picks up volume changes made outside this screen while it was not in front.
        updateVolumeSeekBar(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Override
    protected void onPause(){
        //save shared preferences of gain, balance and timer mode
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putInt(Constants.PREFERENCE_KEY.GAIN, gainSeekBar.getProgress());
        editor.putInt(Constants.PREFERENCE_KEY.BALANCE, balanceSeekBar.getProgress());
        editor.putInt(Constants.PREFERENCE_KEY.TIMER_MODE, mTimerMode.ordinal());
        // commit writes synchronously. These keys also reach onSharedPreferenceChanged, and
        // updateChangedPreferences has no branch for them, so they change nothing there.
        editor.commit();

        super.onPause();
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        unregisterReceiver(mHeadsetBroadcastReceiver);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        //store timer
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // initializeTimer reads this value back on the next create, unless a timer preference
        // change overrides it.
        editor.putLong(Constants.PREFERENCE_KEY.TIMER_LAST_TIME, mCurrentTime);
        editor.commit();

        // Unregistered before unbinding.
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        // Unbinds whenever bound, also before the service connected or after it disconnected.
        if(mServiceBound) {
            unbindService(mServiceConnection);
            mPlayerService = null;
        }
        super.onDestroy();
    }

    public void updateNoiseType() {
        // COLOR_NOISE holds the ordinal as a string, for example "0" maps to values()[0]. Its
        // default is PINK's ordinal in string form; a non-numeric value would make parseInt throw
        // NumberFormatException.
        String type = sharedPreferences.getString(Constants.PREFERENCE_KEY.COLOR_NOISE,
                String.valueOf(Constants.NoiseType.PINK.ordinal()));
        int ordinal = Integer.parseInt(type);
        mNoiseType = Constants.NoiseType.values()[ordinal];

        switch (mNoiseType) {
            case PINK:
                type = MyApplication.getAppContext().getResources().
                        getString(R.string.pink_noise);
                break;
            case WHITE:
                type = MyApplication.getAppContext().getResources().
                        getString(R.string.white_noise);
                break;
            case BROWN:
                type = MyApplication.getAppContext().getResources().
                        getString(R.string.brown_noise);
                break;
            case EXTERNAL_FILE:
                // For an external file, the label is the track title or file name, not a fixed
                // string resource.
                type = getExternalFileName();
                break;
        }

        noiseTextView.setText(type);
    }

    /**
     * UP mode restarts at 0 and DOWN mode at the full countdown length. The value is pushed to the
     * service and shown right away.
     */
    public void resetTimer() {
        if (mTimerMode.equals(Constants.TimerMode.UP))
            mCurrentTime = 0;
        else
            mCurrentTime = mCountdownTime;

        mPlayerService.setTime(mCurrentTime);
        timerTextView.setText(timeLong2String(mCurrentTime));
    }

    private void updateVolumeView(int value) {
        volumeValueTextView.setText(String.valueOf(value));
    }

    private void updateGainView(int value) {
        // "%%" prints a literal percent sign, so 75 is shown as "75%".
        String gainString = String.format("%d%%", value);
        gainValueTextView.setText(gainString);
    }

    private void updateBalanceView(int value) {
        String balanceString = "C";
        // 50 is the centre. For example, 70 gives |70-50| = 20 and shows "20R", 35 shows "15L",
        // and exactly 50 keeps "C".
        int balanceValue = Math.abs(value - 50);
        if (value > 50)
            balanceString = String.format("%dR", balanceValue);
        else if (value < 50)
            balanceString = String.format("%dL", balanceValue);

        balanceValueTextView.setText(balanceString);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Until the service is bound, gain and balance moves are only shown and reach the service
        // later through the values read in playAction.
        if (mPlayerService == null && seekBar.getId() == R.id.volumeSeekBar) return;

        switch (seekBar.getId()) {
            case R.id.gainSeekBar:
                updateGainView(progress);
                // While the player is stopped, the service is not updated; playAction later sends
                // the bars' current progress.
                if (mPlayerService != null
                        && mPlayerService.getMediaPlayerState() != LoopMediaPlayer.State.STOPPED) {
                    mPlayerService.updateGainAndBalance(progress, balanceSeekBar.getProgress());
                }
                break;
            case R.id.balanceSeekBar:
                updateBalanceView(progress);
                if (mPlayerService != null
                        && mPlayerService.getMediaPlayerState() != LoopMediaPlayer.State.STOPPED) {
                    mPlayerService.updateGainAndBalance(gainSeekBar.getProgress(), progress);
                }
                break;
            case R.id.volumeSeekBar:
                updateVolumeView(progress);
                // The stream volume is set through the service rather than through audioManager.
                mPlayerService.setStreamVolume(progress);
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onClick(View view) {
        // Every button, equalizer and settings included, does nothing until the service is bound.
        if (mPlayerService == null) return;

        switch (view.getId()) {
            case R.id.playImageButton:
                // The play button toggles: PAUSED resumes, STOPPED starts fresh playback, and any
                // other state, such as STARTED, pauses.
                if (mPlayerService.getMediaPlayerState() == LoopMediaPlayer.State.PAUSED) {
                    resumeAction();
                } else if (mPlayerService.getMediaPlayerState() == LoopMediaPlayer.State.STOPPED) {
                    playAction();
                } else {
                    pauseAction();
                }
                break;
            case R.id.stopImageButton:
                stopAction();
                break;
            case R.id.timerModeButton:
                timerModeAction();
                break;
            case R.id.resetButton:
                resetTimer();
                break;
            case R.id.equalizerButton:
                startActivity(new Intent(this, EqualizerActivity.class));
                break;
            case R.id.settingsButton:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
        }
    }

    private void registerBroadcastReceiver() {
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver,
                new IntentFilter(Constants.LOCAL_BROADCAST.INTENT_FILTER));

        registerReceiver(mHeadsetBroadcastReceiver,
                new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    /**
     * Sends the full playback setup in one intent: noise type and timer mode as serializable
     * enums, the label text, gain and balance progress, and the countdown and current timer in
     * seconds. The flag is cleared because the service now has the new timer values.
     */
    private void playAction(){
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction(Constants.ACTION.START_FOREGROUND);

        intent.putExtra(Constants.PREFERENCE_KEY.COLOR_NOISE, mNoiseType);
        intent.putExtra(Constants.PREFERENCE_KEY.COLOR_NOISE_TEXT, noiseTextView.getText().toString());
        intent.putExtra(Constants.PREFERENCE_KEY.GAIN, gainSeekBar.getProgress());
        intent.putExtra(Constants.PREFERENCE_KEY.BALANCE, balanceSeekBar.getProgress());
        intent.putExtra(Constants.PREFERENCE_KEY.TIMER_MODE, mTimerMode);
        intent.putExtra(Constants.PREFERENCE_KEY.TIMER_TIME, mCountdownTime);
        intent.putExtra(Constants.PREFERENCE_KEY.TIMER_LAST_TIME, mCurrentTime);
        mTimerPreferenceChanged = false;

        startService(intent);
    }

    /**
     * Pause, resume and stop send only an action and change no views here; the play icon and timer
     * change in updatePlayerView, which runs on resume, on connect and on the
     * ACTION_UPDATE_CONTROLS broadcast.
     */
    private void pauseAction() {
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction(Constants.ACTION.PAUSE);
        startService(intent);
    }

    private void resumeAction() {
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction(Constants.ACTION.PLAY);
        startService(intent);
    }

    private void stopAction(){
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction(Constants.ACTION.STOP_FOREGROUND);
        startService(intent);
    }

    /**
     * Dereferences mPlayerService without a check; each caller checks for null first.
     */
    private void updatePlayerView() {
        if (mPlayerService.getMediaPlayerState() == LoopMediaPlayer.State.STARTED) {
            mPlayButton.setImageResource(R.mipmap.ic_media_pause);
        } else {
            mPlayButton.setImageResource(R.mipmap.ic_media_play);
        }

        // While playing or paused, the service's time is shown; once stopped, the timer falls back
        // to initializeTimer's choice between the stored time and the just-changed setting.
        if (mPlayerService.getMediaPlayerState() != LoopMediaPlayer.State.STOPPED) {
            mCurrentTime = mPlayerService.getTime();
            timerTextView.setText(timeLong2String(mCurrentTime));
        } else
            initializeTimer();

        if (mPlayerService.getMediaPlayerState() == LoopMediaPlayer.State.PAUSED) {
            timerTextView.startAnimation(timeAnimation);
        } else {
            timerTextView.clearAnimation();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        // Applied at once when connected, otherwise queued for onServiceConnected.
        if (mPlayerService != null) {
            updateChangedPreferences(sp, key);
        } else {
            mChangePreferencesQueue.add(key);
        }
    }

    private void updateChangedPreferences(SharedPreferences sp, String key) {
        // A new noise type restarts playback if it was playing, so the new sound is heard right
        // away; otherwise the player is stopped.
        if (key.equals(Constants.PREFERENCE_KEY.COLOR_NOISE)) {
            updateNoiseType();
            if (mPlayerService.getMediaPlayerState() == LoopMediaPlayer.State.STARTED) {
                stopAction();
                playAction();
            } else {
                stopAction();
            }
        } else if (key.equals(Constants.PREFERENCE_KEY.TIMER_TIME)) {
            String time = sp.getString(Constants.PREFERENCE_KEY.TIMER_TIME,
                    Constants.PREFERENCE_KEY.DEFAULT_TIMER_TIME);
            // The flag makes the stopped-state timer keep the value resetTimer sets below instead
            // of the stored last time.
            mTimerPreferenceChanged = true;
            mCountdownTime = timeString2Long(time);

            // Only countdown mode depends on the countdown length; a count-up timer keeps running.
            if (mTimerMode.equals(Constants.TimerMode.DOWN)) {
                resetTimer();
                stopAction();
            }
        } else if (key.equals(Constants.PREFERENCE_KEY.FADE_IN)) {
            boolean result = sp.getBoolean(Constants.PREFERENCE_KEY.FADE_IN,
                    Constants.PREFERENCE_KEY.DEFAULT_FADE_IN);
            mPlayerService.setPreferenceFadeIn(result);
        } else if (key.equals(Constants.PREFERENCE_KEY.AUDIO_FOCUS)) {
            boolean result = sp.getBoolean(Constants.PREFERENCE_KEY.AUDIO_FOCUS,
                    Constants.PREFERENCE_KEY.DEFAULT_AUDIO_FOCUS);
            mPlayerService.setPreferenceAudioFocus(result);
        } else if (key.equals(Constants.PREFERENCE_KEY.EXTERNAL_FILE)) {
            // The file choice matters only while the external-file noise type is selected;
            // otherwise it is stored with no further effect.
            if (mNoiseType.equals(Constants.NoiseType.EXTERNAL_FILE)) {
                updateNoiseType();
                if (mPlayerService.getMediaPlayerState() == LoopMediaPlayer.State.STARTED) {
                    stopAction();
                    playAction();
                } else {
                    stopAction();
                }
            }
        }
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getStringExtra(Constants.LOCAL_BROADCAST.EXTRA_ACTION)) {
                case Constants.LOCAL_BROADCAST.ACTION_UPDATE_CONTROLS:
                    if (mPlayerService != null) {
                        updatePlayerView();
                    }
                    break;
                case Constants.LOCAL_BROADCAST.ACTION_TIMER:
                    // The time is in seconds; a broadcast without the extra sets the timer to 0.
                    mCurrentTime = intent.getLongExtra(Constants.LOCAL_BROADCAST.EXTRA_TIME, 0);
                    timerTextView.setText(timeLong2String(mCurrentTime));
                    break;
            }
        }
    };

    public void onVolumeKey(int keyCode) {
        // step the music stream volume up or down by one
        int tmpStreamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // Clamped to the stream's range. For example, with a maximum of 15, pressing up at 15
            // stays at 15, and pressing down at 0 stays at 0.
            tmpStreamVolume = Math.min(volumeSeekBar.getMax(), ++tmpStreamVolume);
        } else {
            tmpStreamVolume = Math.max(0, --tmpStreamVolume);
        }
        // A flags value of 0 changes the volume without showing the system volume panel or playing
        // a sound.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, tmpStreamVolume, 0);

        // update seek bar
        updateVolumeSeekBar(tmpStreamVolume);
    }

    private void updateVolumeSeekBar(int value) {
        // The listener is detached so that setProgress does not call onProgressChanged and send
        // the same volume back to the service.
        volumeSeekBar.setOnSeekBarChangeListener(null);
        volumeSeekBar.setProgress(value);
        volumeSeekBar.setOnSeekBarChangeListener(this);
        updateVolumeView(value);
    }

    @Override
    public boolean onLongClick(View view) {
        // The intent is built up front but used only for the timer case.
        Intent settingsIntent = new Intent(this, SettingsActivity.class);
        switch (view.getId()) {
            case R.id.gain_valueTextView:
                openGainDialog();
                return true;
            case R.id.balance_valueTextView:
                openBalanceDialog();
                return true;
            case R.id.timerTextView:
                // This extra asks SettingsActivity to open straight at the timer preference.
                settingsIntent.putExtra(Constants.OPEN_TIMER_PREFERENCE, true);
                startActivity(settingsIntent);
                return true;
        }
        return false;
    }

    private void openGainDialog() {
        // Captured so that Cancel can restore the value from before the dialog opened.
        final int currentValue = gainSeekBar.getProgress();
        final NumberPicker numberPicker;

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getResources().getString(R.string.input_gain));
        numberPicker = new NumberPicker(this);
        numberPicker.setGravity(Gravity.CENTER_HORIZONTAL);
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(100);
        numberPicker.setWrapSelectorWheel(false);
        numberPicker.setValue(gainSeekBar.getProgress());

        // Each wheel change moves the seek bar at once, which through onProgressChanged also
        // updates the service while playing. clearFocus commits a value typed into the picker.
        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                numberPicker.clearFocus();
                gainSeekBar.setProgress(numberPicker.getValue());
            }
        });
        alertDialogBuilder.setView(numberPicker);
        alertDialogBuilder.setPositiveButton(getResources().getString(R.string.positive_button),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        numberPicker.clearFocus();
                        gainSeekBar.setProgress(numberPicker.getValue());
                    }});
        alertDialogBuilder.setNegativeButton(getResources().getString(R.string.negative_button),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel undoes the live changes made by the wheel.
                gainSeekBar.setProgress(currentValue);
                dialog.cancel();
            }
        });

        alertDialogBuilder.show();
    }

    private void openBalanceDialog() {
        final int currentValue = balanceSeekBar.getProgress();
        final NumberPicker numberPicker;
        // Holds 101 labels, one for each progress value from 0 to 100, written in the same style
        // as updateBalanceView: index 0 shows "50L", 50 shows "C" and 100 shows "50R".
        String[] numbers = new String[101];

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getResources().getString(R.string.input_balance));
        numberPicker = new NumberPicker(this);
        numberPicker.setGravity(Gravity.CENTER_HORIZONTAL);

        int value;
        for (int counter = 0; counter <= 100; counter++) {
            if (counter == 50) {
                numbers[counter] = "C";
            } else {
                if (counter > 50) {
                    value = counter - 50;
                    numbers[counter] = value + "R";
                } else {
                    value = 50 - counter;
                    numbers[counter] = value + "L";
                }
            }
        }

        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(100);
        numberPicker.setDisplayedValues(numbers);
        numberPicker.setValue(balanceSeekBar.getProgress());
        numberPicker.setWrapSelectorWheel(false);
        // Blocking focus on the picker's children stops text entry, so only the displayed labels
        // can be chosen.
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                balanceSeekBar.setProgress(numberPicker.getValue());
            }
        });
        alertDialogBuilder.setView(numberPicker);
        alertDialogBuilder.setPositiveButton(getResources().getString(R.string.positive_button),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        balanceSeekBar.setProgress(numberPicker.getValue());
                    }});
        alertDialogBuilder.setNegativeButton(getResources().getString(R.string.negative_button),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                balanceSeekBar.setProgress(currentValue);
                dialog.cancel();
            }
        });

        alertDialogBuilder.show();
    }

    private void openWarningDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getResources().getString(R.string.warning_title));
        alertDialogBuilder.setMessage(getResources().
                getString(R.string.warning_message));

        alertDialogBuilder.setPositiveButton(getResources().getString(R.string.warning_positive)
                , new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                SharedPreferences.Editor editor = PreferenceManager
                        .getDefaultSharedPreferences(MainActivity.this).edit();
                // Once stored as false, onCreate no longer opens this dialog; the negative button
                // only closes it, so it shows again on the next create.
                editor.putBoolean(Constants.PREFERENCE_KEY.SHOW_WARNING, false);
                editor.commit();
            }});
        alertDialogBuilder.setNegativeButton(getResources().
                getString(R.string.negative_button),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        alertDialogBuilder.show();
    }

    private void bindService(){
        Intent intent = new Intent(this, PlayerService.class);
        // BIND_AUTO_CREATE creates the service if needed; playback itself starts only through the
        // START_FOREGROUND intent sent in playAction.
        mServiceBound = bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Expects "h:m:s" with two colons. For example, "1:05:30" gives 1*3600 + 5*60 + 30 = 3930
     * seconds. A missing colon makes indexOf return -1, so substring throws, and non-digits make
     * parseInt throw.
     */
    private long timeString2Long(String string) {
        int startIndex = 0;
        int stopIndex = string.indexOf(":");
        int hours = Integer.parseInt(string.substring(startIndex, stopIndex));
        startIndex = stopIndex + 1;
        stopIndex = string.indexOf(":", startIndex);
        int minutes = Integer.parseInt(string.substring(startIndex, stopIndex));
        startIndex = stopIndex + 1;
        int seconds = Integer.parseInt(string.substring(startIndex));

        return hours * 3600 + minutes * 60 + seconds;
    }

    /**
     * The inverse of timeString2Long: 3930 gives 3930 % 60 = 30 seconds, (3930 / 60) % 60 = 5
     * minutes and 1 hour, shown as "1:05:30". Hours are not wrapped.
     */
    private String timeLong2String(long longTime){
        long seconds = longTime % 60;
        long minutes = (longTime / 60) % 60;
        long hours = longTime / 3600;

        return String.format("%d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Switching the mode resets the timer to that mode's start and stops active playback, so the
     * next play sends the new mode through playAction.
     */
    private void timerModeAction(){
        if (mTimerMode.equals(Constants.TimerMode.UP)) {
            mTimerMode = Constants.TimerMode.DOWN;
            mTimerModeButton.setImageResource(R.drawable.ic_hourglass);
        } else {
            mTimerMode = Constants.TimerMode.UP;
            mTimerModeButton.setImageResource(R.drawable.ic_timer);
        }
        mTimerPreferenceChanged = true;
        resetTimer();
        if(mPlayerService.getMediaPlayerState() != LoopMediaPlayer.State.STOPPED) {
            stopAction();
        }
    }

    /**
     * -1 is the marker for no stored time; in that case the timer starts at the mode's start
     * value, which is 0 for UP and mCountdownTime for DOWN.
     */
    private void initializeTimer(){
        long lastTime = -1;

        if (!mTimerPreferenceChanged) {
            lastTime = sharedPreferences.getLong(Constants.PREFERENCE_KEY.TIMER_LAST_TIME, -1);
        } else {
            lastTime = mCurrentTime;
            mTimerPreferenceChanged = false;
        }

        if (lastTime == -1) {
            if (mTimerMode.equals(Constants.TimerMode.UP))
                mCurrentTime = 0;
            else
                mCurrentTime = mCountdownTime;
        } else {
            mCurrentTime = lastTime;
        }

        if (mTimerMode.equals(Constants.TimerMode.UP)) {
            mTimerModeButton.setImageResource(R.drawable.ic_timer);
        } else {
            mTimerModeButton.setImageResource(R.drawable.ic_hourglass);
        }

        timerTextView.setText(timeLong2String(mCurrentTime));
    }

    private BroadcastReceiver mHeadsetBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Plugging or unplugging a headset can change the music stream volume, so the bar is
            // reread from the audio manager.
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                int tmpStreamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                updateVolumeSeekBar(tmpStreamVolume);
            }
        }
    };

    private String getExternalFileName(){
        // getting URI from preferences
        String uri = sharedPreferences.getString(Constants.PREFERENCE_KEY.EXTERNAL_FILE, null);
        if (uri != null) {
            try {
                // get track information
                MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                metaRetriever.setDataSource(uri);
                String title = metaRetriever.
                        extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                metaRetriever.release();
                // Uses the title metadata when there is one; otherwise it uses the text after the
                // last "/", so ".../rain.mp3" gives "rain.mp3".
                if (title != null) return title;
                else {
                    uri = uri.substring(uri.lastIndexOf("/") + 1);
                    return uri;
                }
            } catch (java.lang.IllegalArgumentException | java.io.IOException e) {
                e.printStackTrace();
            }
        }
        // Also reached when the data source is rejected.
        return getResources().getString(R.string.array_external_file);
    }
}
