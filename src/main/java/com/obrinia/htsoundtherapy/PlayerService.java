/*
 * Runs looping noise playback as a foreground service. A start intent carries the noise type,
 * gain, balance and timer settings, and initMediaPlayer turns them into a looping player with
 * per-channel volume, an optional equalizer, an optional fade-in and a one-second tick timer that
 * counts up or down. Pause, play and stop arrive as intent actions from the notification buttons.
 * Audio focus changes, phone calls and the audio-becoming-noisy broadcast drive the same pause,
 * resume and stop paths. Bound clients reach the instance through LocalBinder to adjust volume,
 * the equalizer and preference flags. Each state change is reported through a local broadcast, and
 * stopping saves the timer value to shared preferences.
 */
package com.obrinia.htsoundtherapy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.audiofx.Equalizer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class PlayerService extends Service implements AudioManager.OnAudioFocusChangeListener{

    private static final String TAG = "PlayerService";

    /**
     * Handed to every binding client. LocalBinder.getService returns this object itself, so it
     * only serves clients in the same process.
     */
    private final IBinder iBinder = new LocalBinder();

    //--> Main
    private LoopMediaPlayer mMediaPlayer = null;
    private Equalizer mEqualizer = null;
    private AudioManager audioManager;
    private NotificationManager notificationManager;
    private SharedPreferences sharedPref;
    private String mContentText;
    private Constants.NoiseType mNoiseType;
    /**
     * Read by updateGainAndBalance as values from 0 to 100, with a balance of 50 as the centre.
     */
    private int mGain, mBalance;
    private boolean mFadeIn, mAudioFocus;
    /**
     * Target channel volumes from the last updateGainAndBalance call. Fade-in and focus regain
     * both read them. mFadeInCountSteps counts fade steps from 0 to 30.
     */
    private float mLeftVolume, mRightVolume, mFadeInCountSteps;
    //<--

    //--> For Timer
    private Timer mTimer = null;
    /**
     * Timer value in seconds, moved by one on each tick. mCountdownTime keeps the countdown's
     * starting value so stopAction can restore it once the countdown runs out.
     */
    private long mCountdownTime, mCurrentTime = -1;
    private Constants.TimerMode mTimerMode = Constants.TimerMode.UP;
    //<-- For Timer

    //--> For Fade In effect
    private Timer mFadeInTimer = null;
    //<-- For Fade In effect

    private PhoneStateListener phoneStateListener;
    private TelephonyManager telephonyManager;
    /**
     * Set only when a call paused playback, so the idle state resumes only those pauses and never
     * one made from the notification or by a focus loss.
     */
    private boolean ongoingCall = false;

    @Override
    public void onCreate() {
        super.onCreate();

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist from API 26. The notification builder uses this channel id,
        // so the channel must be created before startForeground runs.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel mChannel = new NotificationChannel(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE_CHANNEL_ID,
                    Constants.NOTIFICATION_ID.FOREGROUND_SERVICE_CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(mChannel);
        }

        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Bound clients can change both flags later through setPreferenceAudioFocus and
        // setPreferenceFadeIn.
        mAudioFocus = sharedPref.getBoolean(Constants.PREFERENCE_KEY.AUDIO_FOCUS,
                Constants.PREFERENCE_KEY.DEFAULT_AUDIO_FOCUS);
        mFadeIn = sharedPref.getBoolean(Constants.PREFERENCE_KEY.FADE_IN,
                Constants.PREFERENCE_KEY.DEFAULT_FADE_IN);

        // onDestroy undoes both registrations made here.
        callStateListener();

        IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(becomingNoisyReceiver, intentFilter);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent, which the system can deliver when it restarts a sticky service, or an
        // intent without an action stops the service.
        if (intent == null || (intent != null && intent.getAction() == null)){

            this.stopSelf();
        }else{

            // Handles one start command at a time on the service instance.
            synchronized (this){

                switch (intent.getAction()){

                    case Constants.ACTION.START_FOREGROUND:
                        // Playback starts only when focus is granted. A refused request stops this
                        // start id and leaves any existing player alone.
                        if (requestAudioFocus()){
                            try{

                                // Order matters: the intent parameters must be read first, because
                                // initMediaPlayer uses mNoiseType, mGain and mBalance.
                                getParamsStartIntent(intent);
                                initMediaPlayer();
                                sendLocalBroadcast(Constants.LOCAL_BROADCAST.ACTION_UPDATE_CONTROLS);
                                // Promotes the service with a notification that shows the Pause
                                // button.
                                startForeground(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE,
                                        buildNotification(LoopMediaPlayer.State.STARTED));
                            }catch (Exception e){

                                e.printStackTrace();
                                Toast.makeText(this, getResources()
                                                .getString(R.string.error_media_player),
                                        Toast.LENGTH_SHORT).show();

                                // On any failure, focus is given back and only this start id is
                                // stopped. stopSelf(startId) does nothing if a newer command has
                                // already arrived.
                                removeAudioFocus();
                                this.stopSelf(startId);
                                return super.onStartCommand(intent, flags, startId);
                            }
                        }else{

                            this.stopSelf(startId);
                            return super.onStartCommand(intent, flags, startId);
                        }
                        break;
                    case Constants.ACTION.PAUSE:

                        // Each control action is ignored unless the player is in the matching
                        // state, so repeated taps on a notification button change nothing.
                        if (getMediaPlayerState() == LoopMediaPlayer.State.STARTED){

                            pauseAction();
                        }
                        break;
                    case Constants.ACTION.PLAY:

                        if (getMediaPlayerState() == LoopMediaPlayer.State.PAUSED){

                            resumeAction();
                        }
                        break;
                    case Constants.ACTION.STOP_FOREGROUND:

                        // stopAction already calls stopSelf, so this case ends the command without
                        // going on to START_STICKY.
                        if (getMediaPlayerState() != LoopMediaPlayer.State.STOPPED){

                            stopAction();
                        }
                        return super.onStartCommand(intent, flags, startId);
                }
            }

            return START_STICKY;
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Frees the timers, the equalizer and the player, then gives up focus and removes both
        // listeners registered in onCreate.
        release();
        removeAudioFocus();
        unregisterReceiver(becomingNoisyReceiver);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) { return iBinder; }

    public class LocalBinder extends Binder {

        public PlayerService getService() {

            return PlayerService.this;
        }
    }

    /**
     * Sets the device's music stream volume directly. Flags 0 means no system volume UI is shown.
     */
    public void setStreamVolume(int gain){

        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, gain, 0);
    }

    /**
     * Turns gain and balance into left and right volumes. The louder side gets gain/100, and the
     * other side is also scaled by baseVolume, which falls from 1 at a balance of 50 to 0 at
     * either end. Example: gain 80 with balance 75 gives baseVolume 0.5 and reductionGain 0.2, so
     * left = 0.5 - 0.1 = 0.4 and right = 0.8. Balance 100 gives left 0.
     */
    public void updateGainAndBalance(int gain, int balance){

        float baseVolume = (50.0f - Math.abs(balance - 50.0f)) / 50.0f;

        float reductionGain = (100.0f - gain) / 100.0f;

        float leftReductionBalance = baseVolume * reductionGain;
        float rightReductionBalance = baseVolume * reductionGain;

        if (balance > 50) {

            leftReductionBalance = baseVolume - leftReductionBalance;
            rightReductionBalance = 1.0f - reductionGain;
        }else if (balance < 50){

            leftReductionBalance = 1.0f - reductionGain;
            rightReductionBalance = baseVolume - rightReductionBalance;
        }else{

            leftReductionBalance = 1.0f - reductionGain;
            rightReductionBalance = 1.0f - reductionGain;
        }

        mLeftVolume = leftReductionBalance;
        mRightVolume = rightReductionBalance;

        // While a fade-in runs, each tick reads mLeftVolume and mRightVolume, so storing the new
        // values is enough: the fade finishes at the new level.
        if (mFadeInTimer == null){

            mMediaPlayer.setVolume(leftReductionBalance, rightReductionBalance);
        }
    }

    /**
     * A null player counts as STOPPED. Every state check in this class relies on this after
     * release.
     */
    public LoopMediaPlayer.State getMediaPlayerState(){

        if(mMediaPlayer == null){

            return LoopMediaPlayer.State.STOPPED;
        }else{

            return mMediaPlayer.getmState();
        }
    }

    /**
     * Lets bound clients read the timer value between tick broadcasts.
     */
    public long getTime(){

        return mCurrentTime;
    }

    public void setTime(long time){

        mCurrentTime = time;
    }

    /**
     * Ticks once a second after a one-second delay, on the Timer's own thread. The task cancels
     * itself once the player is stopped or a tick throws.
     */
    private void createNewTimer(){

        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override

            public void run() {

                try{

                    if (getMediaPlayerState() != LoopMediaPlayer.State.STOPPED){

                        timerMethod();
                    }else{

                        cancel();
                    }

                }catch (Exception e){

                    e.printStackTrace();
                    cancel();
                }
            }
        }, 1000, 1000);
    }

    /**
     * Moves the timer one second per tick. In DOWN mode, dropping below 1 stops playback instead
     * of broadcasting. Example: from 2, the next tick gives 1 and broadcasts, and the tick after
     * gives 0 and stops.
     */
    private void timerMethod() {

        if (mTimerMode.equals(Constants.TimerMode.UP)) {

            mCurrentTime += 1L;
        } else {

            mCurrentTime -= 1L;
        }

        if (mTimerMode.equals(Constants.TimerMode.DOWN) && mCurrentTime < 1L){

            stopAction();

        }else{

            sendLocalBroadcast(Constants.LOCAL_BROADCAST.ACTION_TIMER);
        }
    }

    private void callStateListener(){

        // Get the telephony manager
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Start listening for PhoneState changes
        phoneStateListener = new PhoneStateListener() {

            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                switch (state) {

                    case TelephonyManager.CALL_STATE_IDLE:

                        // Phone idle, resume playback if it was paused by a call.
                        if (getMediaPlayerState() == LoopMediaPlayer.State.PAUSED && ongoingCall){

                            ongoingCall = false;
                            resumeAction();
                        }
                        break;

                    case TelephonyManager.CALL_STATE_OFFHOOK:

                    case TelephonyManager.CALL_STATE_RINGING:

                        // Phone either dialling/hanging up, or ringing. Pause the music.
                        if (getMediaPlayerState() == LoopMediaPlayer.State.STARTED){

                            pauseAction();
                            ongoingCall = true;
                        }
                        break;

                    default:
                        break;
                }
            }
        };
        // Register the listener with the telephony manager
        // Listen for changes to the device call state.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * When the audio focus preference is off, every focus change is ignored, although focus is
     * still requested at start.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {

        if (!mAudioFocus){

            return;
        }

        switch (focusChange) {

            case AudioManager.AUDIOFOCUS_GAIN:

                // With no player, regained focus builds a new one from the stored start
                // parameters. A failure is only logged.
                if (mMediaPlayer == null){

                    try {
                        initMediaPlayer();
                    }catch (Exception e){

                        e.printStackTrace();
                    }
                }
                else if (getMediaPlayerState() == LoopMediaPlayer.State.PAUSED) {

                    // Restores the stored volume, which a duck may have set to 0, before resuming.
                    mMediaPlayer.setVolume(mLeftVolume, mRightVolume);
                    resumeAction();
                }
                else if (getMediaPlayerState() == LoopMediaPlayer.State.STARTED) {

                    // Already playing, so only the volume needs restoring. With fade-in on, the
                    // volume ramps back up from silence over about three seconds.
                    if (mFadeIn){

                        initFadeIn();
                    }else{

                        mMediaPlayer.setVolume(mLeftVolume, mRightVolume);
                    }
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:

                // Permanent loss stops and releases everything. Transient loss only pauses, so a
                // later gain can resume.
                if (getMediaPlayerState() == LoopMediaPlayer.State.STARTED){

                    stopAction();
                }

                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:

                if (getMediaPlayerState() == LoopMediaPlayer.State.STARTED){

                    pauseAction();
                }

                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:

                if (getMediaPlayerState() == LoopMediaPlayer.State.STARTED){

                    // Ducking mutes both channels completely. Regaining focus restores mLeftVolume
                    // and mRightVolume.
                    mMediaPlayer.setVolume(0, 0);
                }

                break;
        }

    }

    /**
     * Requests lasting focus for the music stream. Returns true only when the request is granted.
     */
    private boolean requestAudioFocus(){

        boolean result = false;
        int status = audioManager.requestAudioFocus(this,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);

        if (status == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) result = true;

        return result;
    }

    private boolean removeAudioFocus(){

        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
                audioManager.abandonAudioFocus(this);
    }

    /**
     * Cancels both timers and releases the equalizer and the player. Each is set to null, so
     * repeated calls are harmless and getMediaPlayerState reports STOPPED afterwards.
     */
    private void release(){

        if (mTimer != null){

            mTimer.cancel();
            mTimer = null;
        }

        if (mFadeInTimer != null){

            mFadeInTimer.cancel();
            mFadeInTimer = null;
        }

        if (mEqualizer != null){

            mEqualizer.release();
            mEqualizer = null;
        }

        if (mMediaPlayer != null) {

            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Builds the player from either the stored external file URI or a bundled raw resource,
     * applies the volume, then attaches an equalizer. Equalizer errors are caught and only drop
     * the equalizer, so playback still starts. Failures in creating the player propagate to the
     * caller.
     */
    private void initMediaPlayer() throws Exception {

        if (mNoiseType.equals(Constants.NoiseType.EXTERNAL_FILE)){

            String uri = sharedPref.getString(Constants.PREFERENCE_KEY.EXTERNAL_FILE, "");

            mMediaPlayer = LoopMediaPlayer.create(this, uri);
        }else{

            mMediaPlayer = LoopMediaPlayer.create(this, getResId());
        }

        updateGainAndBalance(mGain, mBalance);

        boolean equalizerEnabled = sharedPref.getBoolean(Constants.PREFERENCE_KEY.EQUALIZER_ON,
                Constants.PREFERENCE_KEY.DEFAULT_EQUALIZER_ON);

        try{
            // Priority 0, on the player's audio session. The effect is created even when disabled,
            // so a bound client can enable it later through setEqualizerEnabled.
            mEqualizer = new Equalizer(0, mMediaPlayer.getAudioSessionId());
            int setEnabled = mEqualizer.setEnabled(equalizerEnabled);

            if (equalizerEnabled) {

                if (setEnabled != Equalizer.SUCCESS){

                    throw new Exception("The equalizer couldn't be enabled");
                }

                String equalizerSettings = sharedPref.getString(Constants.PREFERENCE_KEY.EQUALIZER_SETTINGS,
                        Constants.PREFERENCE_KEY.DEFAULT_EQUALIZER_SETTINGS);

                // Stored as "band=level" pairs separated by ';'; an empty setting leaves every band
                // flat.
                String[] bandsData = equalizerSettings.isEmpty() ? new String[0]
                        : equalizerSettings.split(";");
                // Band index is the entry's position in the list; the text before '=' is ignored.
                // Entries past the device's bands are left out.
                int bandCount = Math.min(bandsData.length, mEqualizer.getNumberOfBands());
                for (short bandNumber = 0; bandNumber < bandCount; bandNumber++) {

                    // Example: the setting "a=300;b=-150" sets band 0 to 300 and band 1 to -150.
                    // An entry without a valid number after '=' throws and falls to the catch
                    // below.
                    short level = Short.valueOf(bandsData[bandNumber].split("=")[1]);
                    mEqualizer.setBandLevel(bandNumber, level);
                }
            }
        }catch(Exception e){

            e.printStackTrace();
            if (equalizerEnabled) {

                Toast.makeText(this,
                        getResources().getString(R.string.error_eq_init),
                        Toast.LENGTH_LONG).show();
            }

            // Any partly built equalizer is released and cleared, so getEqualizer returns null and
            // band changes from clients are ignored.
            if (mEqualizer != null) {

                mEqualizer.release();
            }
            mEqualizer = null;
        }

        // Started only after volume, equalizer and fade-in are set, so the first audio frames
        // already use them.
        if (mFadeIn){

            initFadeIn();
        }

        mMediaPlayer.start();

        createNewTimer();
    }

    /**
     * Reads every start parameter. Missing gain and balance fall back to the preference defaults,
     * and missing timer values fall back to 0.
     */
    private void getParamsStartIntent(Intent intent){

        mNoiseType = (Constants.NoiseType) intent.getSerializableExtra(Constants.PREFERENCE_KEY.COLOR_NOISE);
        mContentText = intent.getStringExtra(Constants.PREFERENCE_KEY.COLOR_NOISE_TEXT);

        mGain = intent.getIntExtra(Constants.PREFERENCE_KEY.GAIN, Constants.PREFERENCE_KEY.DEFAULT_GAIN);
        mBalance = intent.getIntExtra(Constants.PREFERENCE_KEY.BALANCE,
                Constants.PREFERENCE_KEY.DEFAULT_BALANCE);

        mTimerMode = (Constants.TimerMode) intent.getSerializableExtra(Constants.PREFERENCE_KEY.TIMER_MODE);
        mCountdownTime = intent.getLongExtra(Constants.PREFERENCE_KEY.TIMER_TIME, 0);
        mCurrentTime = intent.getLongExtra(Constants.PREFERENCE_KEY.TIMER_LAST_TIME, 0);

    }

    /**
     * Builds the ongoing notification. Tapping it opens MainActivity in a fresh task. The first
     * button shows Pause when the state is STARTED and Play otherwise, and a second button stops
     * playback.
     */
    private Notification buildNotification(LoopMediaPlayer.State state){

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction(Constants.ACTION.MAIN);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

        int actionImageResId;
        String actionText;
        PendingIntent actionPendingIntent;

        if (state.equals(LoopMediaPlayer.State.STARTED)){

            actionText = "Pause";
            actionImageResId = android.R.drawable.ic_media_pause;
            actionPendingIntent = playbackAction(Constants.ACTION.PAUSE);
        }else{

            actionText = "Play";
            actionImageResId = android.R.drawable.ic_media_play;
            actionPendingIntent = playbackAction(Constants.ACTION.PLAY);
        }

        Bitmap icon = BitmapFactory.decodeResource(getResources(),
                R.mipmap.ic_launcher);

            Notification notification = new NotificationCompat.Builder(this, Constants.NOTIFICATION_ID.FOREGROUND_SERVICE_CHANNEL_ID)
                    .setShowWhen(false)
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setContentText(mContentText)
                    .setSmallIcon(R.drawable.ic_htsoundtherapy)
                    .setLargeIcon(icon)
                    .setContentIntent(pendingIntent)
                    .setOngoing(true)
                    .addAction(actionImageResId, actionText, actionPendingIntent)
                    .addAction(R.drawable.a_ic_media_stop, "Stop", playbackAction(Constants.ACTION.STOP_FOREGROUND))
                    .build();

        return notification;
    }

    /**
     * Every button PendingIntent uses request code 0 but carries a different action. Intent
     * matching compares actions, so each button keeps its own intent.
     */
    private PendingIntent playbackAction(String action) {

        Intent playbackAction = new Intent(this, PlayerService.class);
        switch(action){
            case Constants.ACTION.PLAY:
                playbackAction.setAction(Constants.ACTION.PLAY);
                break;
            case Constants.ACTION.PAUSE:
                playbackAction.setAction(Constants.ACTION.PAUSE);
                break;
            case Constants.ACTION.STOP_FOREGROUND:
                playbackAction.setAction(Constants.ACTION.STOP_FOREGROUND);
                break;
        }
        return PendingIntent.getService(this, 0, playbackAction, 0);
    }

    /**
     * Sends a control or timer update to receivers in this process. Only timer updates carry the
     * current time.
     */
    private void sendLocalBroadcast(String action){

        Intent intent = new Intent(Constants.LOCAL_BROADCAST.INTENT_FILTER);
        intent.putExtra(Constants.LOCAL_BROADCAST.EXTRA_ACTION, action);

        if (action.equals(Constants.LOCAL_BROADCAST.ACTION_TIMER)){

            intent.putExtra(Constants.LOCAL_BROADCAST.EXTRA_TIME, mCurrentTime);
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Pauses without releasing, so focus, the equalizer and the player stay in place and
     * resumeAction can restart at once. Cancelling the tick timer freezes mCurrentTime.
     */
    private void pauseAction(){

        mMediaPlayer.pause();

        mTimer.cancel();
        mTimer = null;

        if (mFadeIn){

            if (mFadeInTimer != null){

                mFadeInTimer.cancel();
                mFadeInTimer = null;
            }
        }

        sendLocalBroadcast(Constants.LOCAL_BROADCAST.ACTION_UPDATE_CONTROLS);

        notificationManager.notify(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE,
                buildNotification(LoopMediaPlayer.State.PAUSED));
    }

    /**
     * Fade-in starts before the player, so playback resumes from silence. A new tick timer
     * continues from the frozen mCurrentTime.
     */
    private void resumeAction(){

        if (mFadeIn){

            initFadeIn();
        }

        mMediaPlayer.start();
        createNewTimer();

        sendLocalBroadcast(Constants.LOCAL_BROADCAST.ACTION_UPDATE_CONTROLS);

        notificationManager.notify(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE,
                buildNotification(LoopMediaPlayer.State.STARTED));
    }

    /**
     * Releases everything first, so the state checks that follow report STOPPED, then saves the
     * timer value and broadcasts the update.
     */
    private void stopAction(){

        release();
        removeAudioFocus();

        // True when a countdown ran out. The saved value is reset to the countdown's start, so a
        // 600-second countdown is stored as 600 again rather than 0.
        boolean cancelingCountdown = (mTimerMode.equals(Constants.TimerMode.DOWN) &&
                mCurrentTime < 1L);

        if (cancelingCountdown) mCurrentTime = mCountdownTime;

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(Constants.PREFERENCE_KEY.TIMER_LAST_TIME, mCurrentTime);
        // commit writes synchronously, so the value is saved before the service stops.
        editor.commit();

        sendLocalBroadcast(Constants.LOCAL_BROADCAST.ACTION_UPDATE_CONTROLS);

        if (cancelingCountdown){

            boolean vibrate = sharedPref.getBoolean(Constants.PREFERENCE_KEY.COUNTDOWN_VIBRATE,
                    Constants.PREFERENCE_KEY.DEFAULT_COUNTDOWN_VIBRATE);

            if (vibrate){

                vibrate();
                try {
                    // Blocks the calling thread for one second after starting the vibration,
                    // before leaving the foreground.
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        stopForeground(true);
        stopSelf();
    }

    /**
     * Stops playback when audio output becomes noisy, such as when headphones are unplugged and
     * sound would move to the speaker.
     */
    private BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (getMediaPlayerState() == LoopMediaPlayer.State.STARTED){

                stopAction();
            }
        }
    };

    private void vibrate(){

        // Pattern in milliseconds: start at once, vibrate 300, pause 250, vibrate 300, pause 250.
        // Repeat index -1 plays it once.
        long[] pattern = {0, 300, 250, 300, 250};

        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(pattern, -1);
    }

    /**
     * Ramps both channels from silence to mLeftVolume and mRightVolume in 30 steps, one every 100
     * ms, about three seconds in all. Example: a target of 0.8 rises by about 0.027 per step, so
     * step 15 sets 0.4 and step 30 sets 0.8.
     */
    private void initFadeIn(){

        mFadeInCountSteps = 0;

        // A fade still running is ended, and the player silenced until the first step.
        if (mFadeInTimer != null) mFadeInTimer.cancel();
        mMediaPlayer.setVolume(0, 0);

        // The local copy lets the task cancel its own timer even after mFadeInTimer has been
        // reassigned.
        final Timer fadeInTimer = new Timer();
        mFadeInTimer = fadeInTimer;
        mFadeInTimer.schedule(new TimerTask() {
            @Override

            public void run() {

                mFadeInCountSteps = mFadeInCountSteps + 1;
                float leftVolume = (mLeftVolume / 30.0f) * mFadeInCountSteps;
                float rightVolume = (mRightVolume / 30.0f) * mFadeInCountSteps;

                try{

                    mMediaPlayer.setVolume(leftVolume, rightVolume);
                    // At step 30 the timer ends, its thread too, and clears itself, which lets
                    // updateGainAndBalance set volume directly again.
                    if (mFadeInCountSteps >= 30.0f){

                        fadeInTimer.cancel();
                        mFadeInTimer = null;
                    }

                }catch (Exception e){

                    e.printStackTrace();
                    cancel();
                }
            }
        }, 0, 100);
    }

    /**
     * Returns null once stopped, so clients never get a released effect. While paused, the effect
     * is still returned.
     */
    public Equalizer getEqualizer(){

        if(getMediaPlayerState() != LoopMediaPlayer.State.STOPPED){
            return mEqualizer;
        }else {
            return null;
        }
    }

    /**
     * Ignored when no equalizer exists.
     */
    public void setEqualizerEnabled(boolean enable){

        if (mEqualizer != null){

            mEqualizer.setEnabled(enable);
        }
    }

    /**
     * Runtime errors from the effect are only logged.
     */
    public void setEqualizerBandLevel(short band, short value){

        try{

            if(mEqualizer != null){

                mEqualizer.setBandLevel(band, value);
            }

        }catch (RuntimeException e){

            e.printStackTrace();
        }
    }

    /**
     * Maps the built-in noise types to raw resources. Any other type falls back to pink noise.
     */
    private int getResId(){

        switch(mNoiseType){
            case PINK:
                return R.raw.pink_noise;
            case WHITE:
                return R.raw.white_noise;
            case BROWN:
                return R.raw.brown_noise;
        }

        return R.raw.pink_noise;
    }

    /**
     * Applies from the next fade-in trigger onward. A fade already running continues.
     */
    public void setPreferenceFadeIn(boolean fadeIn){

        mFadeIn = fadeIn;
    }

    /**
     * Read on every focus change, so it applies at once.
     */
    public void setPreferenceAudioFocus(boolean audioFocus){

        mAudioFocus = audioFocus;
    }
}
