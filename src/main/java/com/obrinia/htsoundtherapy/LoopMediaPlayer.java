/*
 * Loops one audio source, a raw resource or a URI path, without a gap by chaining two
 * MediaPlayers. The current player is linked to a prepared next player through setNextMediaPlayer.
 * When the current one completes, the framework starts the next one, and the completion listener
 * releases the finished player, promotes the next one and creates a fresh successor. The chosen
 * volume is stored so each new successor plays at the same level. mState records the last start,
 * stop, pause, release or reset call.
 */
package com.obrinia.htsoundtherapy;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;
import android.widget.Toast;

public class LoopMediaPlayer {

    private static final String TAG = "LoopMediaPlayer";

    public enum State {
        STARTED,
        STOPPED,
        PAUSED
    }

    /**
     * Stays null until one of start, stop, pause, release or reset is called.
     */
    private State mState;

    private final MediaPlayer.OnErrorListener onErrorListener = new MediaPlayer.OnErrorListener() {
        // error handling
        public boolean onError(MediaPlayer mp, int what, int extra) {
            return false;
        }
    };

    private Context mContext = null;
    private int mResId = 0;
    private MediaPlayer mCurrentPlayer = null;
    private MediaPlayer mNextPlayer = null;
    /**
     * Kept so every successor made later gets the same volume as the current player.
     */
    private float leftVolume = 1.0f;
    private float rightVolume = 1.0f;
    /**
     * When this is non-null it is the source for every player; otherwise mResId is used.
     */
    private String mPath = null;

    /**
     * By the time this runs, the framework has already started mNextPlayer. Calling
     * createNextMediaPlayer then links a new successor to it and registers this listener on it
     * again, so the loop keeps going.
     */
    private final MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mediaPlayer) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mCurrentPlayer = mNextPlayer;
            try {
                createNextMediaPlayer();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * MediaPlayer.create returns an already prepared player, or null if creation fails.
     */
    private LoopMediaPlayer(Context context, int resId) throws Exception {
        mContext = context;
        mResId = resId;
        mCurrentPlayer = MediaPlayer.create(mContext, mResId);
        mCurrentPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // A partial wake lock keeps the CPU running while audio plays with the screen off.
        mCurrentPlayer.setWakeMode(MyApplication.getAppContext(), PowerManager.PARTIAL_WAKE_LOCK);
        createNextMediaPlayer();
    }

    private LoopMediaPlayer(Context context, String path) throws Exception {
        mContext = context;
        mPath = path;
        mCurrentPlayer = MediaPlayer.create(mContext, Uri.parse(mPath));
        mCurrentPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mCurrentPlayer.setWakeMode(MyApplication.getAppContext(), PowerManager.PARTIAL_WAKE_LOCK);
        createNextMediaPlayer();
    }

    public static LoopMediaPlayer create(Context context, int resId) throws Exception {
        return new LoopMediaPlayer(context, resId);
    }

    public static LoopMediaPlayer create(Context context, String path) throws Exception {
        return new LoopMediaPlayer(context, path);
    }

    /**
     * Builds the successor: one attempt plus up to 5 retries 500 ms apart, at most about 2.5 s of
     * sleeping. If every attempt returns null, the first call on mNextPlayer throws, the catch
     * shows the error toast, and the current player gets no successor, so looping stops after it
     * ends.
     */
    private void createNextMediaPlayer() {
        try {
            if (mPath != null) {
                mNextPlayer = MediaPlayer.create(mContext, Uri.parse(mPath));
            } else {
                mNextPlayer = MediaPlayer.create(mContext, mResId);
            }
            int num_retries = 5;
            while (mNextPlayer == null && num_retries > 0) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (mPath != null) {
                    mNextPlayer = MediaPlayer.create(mContext, Uri.parse(mPath));
                } else {
                    mNextPlayer = MediaPlayer.create(mContext, mResId);
                }
                num_retries--;
            }
            mNextPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mNextPlayer.setWakeMode(MyApplication.getAppContext(), PowerManager.PARTIAL_WAKE_LOCK);
            mNextPlayer.setVolume(leftVolume, rightVolume);
            // Linking the players lets the framework start the next one the moment the current one
            // ends, with no gap.
            mCurrentPlayer.setNextMediaPlayer(mNextPlayer);
            // The listener is set on each new current player, because the one it was set on before
            // has been released.
            mCurrentPlayer.setOnCompletionListener(onCompletionListener);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(MyApplication.getAppContext(), MyApplication.getAppContext().getResources().getString(R.string.error_loop), Toast.LENGTH_SHORT).show();
        }
    }

    public boolean isPlaying() throws IllegalStateException {
        return mCurrentPlayer.isPlaying();
    }

    public void setVolume(float leftVolume, float rightVolume) {
        this.leftVolume = leftVolume;
        this.rightVolume = rightVolume;
        mCurrentPlayer.setVolume(leftVolume, rightVolume);
        // After a failed loop there is no next player.
        if (mNextPlayer != null) mNextPlayer.setVolume(leftVolume, rightVolume);
    }

    /**
     * Only the current player is driven here; the next one starts on its own through the link.
     */
    public void start() throws IllegalStateException {
        mCurrentPlayer.start();
        mState = State.STARTED;
    }

    public void stop() throws IllegalStateException {
        mCurrentPlayer.stop();
        mState = State.STOPPED;
    }

    public void pause() throws IllegalStateException {
        mCurrentPlayer.pause();
        mState = State.PAUSED;
    }

    /**
     * Both players are released and the current one is set to null, so the object cannot be played
     * again.
     */
    public void release() {
        if (mNextPlayer != null) mNextPlayer.release();
        mNextPlayer = null;
        mCurrentPlayer.release();
        mCurrentPlayer = null;
        mState = State.STOPPED;
    }

    public void reset() {
        mCurrentPlayer.reset();
        mState = State.STOPPED;
    }

    public State getmState() {
        return mState;
    }

    /**
     * This value changes each time the current player is replaced on completion, because every
     * player made by create gets its own session.
     */
    public int getAudioSessionId() {
        return mCurrentPlayer.getAudioSessionId();
    }
}
