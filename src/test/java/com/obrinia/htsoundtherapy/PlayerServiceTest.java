/*
 * Robolectric tests of how the playback service reacts to outside events: audio focus changes,
 * phone call states, unplugged headphones, fade-in, looping by chaining players, and failures to
 * load the sound. Events are delivered through Robolectric's shadows of the audio and telephony
 * managers and of the main looper, and each state check first runs the host so the service has
 * handled them.
 */
package com.obrinia.htsoundtherapy;

import static com.obrinia.htsoundtherapy.LoopMediaPlayer.State.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

public class PlayerServiceTest extends AppTest {

    private ShadowAudioManager audio() {
        return shadowOf(host.service.getSystemService(AudioManager.class));
    }

    private void assertState(LoopMediaPlayer.State state) {
        host.run();
        assertEquals(state, host.service.getMediaPlayerState());
    }

    private void focus(int change) {
        // Calls the listener the service registered with its last focus request, as the system
        // would.
        audio().getLastAudioFocusRequest().listener.onAudioFocusChange(change);
        host.run();
    }

    private float leftVolume() {
        return currentPlayer().getLeftVolume();
    }

    /** Makes the stand-in decoder refuse the pink noise from now on. */
    private static void refusePinkNoise() {
        // Registers an IOException for the pink noise data source, so any later player set to it
        // fails; tests call this before or after play to pick which player fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource("android.resource://"
                + "com.obrinia.htsoundtherapy/" + R.raw.pink_noise), new IOException());
    }

    @Test
    public void audioFocusStartsStopsPausesDucksAndRestores() {
        audio().setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        play();
        // With focus refused, play does nothing and no player is created.
        assertState(STOPPED);
        assertTrue(host.players.isEmpty());

        audio().setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        click(R.id.playImageButton);
        setBar(R.id.gainSeekBar, 70);
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // Ducking drops the volume to 0 here, and regaining focus restores the 70% gain set
        // before.
        assertEquals(0f, leftVolume(), 0f);
        focus(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(0.7f, leftVolume(), 1e-4f);
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertState(PAUSED);
        focus(AudioManager.AUDIOFOCUS_GAIN);
        assertState(STARTED);
        focus(AudioManager.AUDIOFOCUS_LOSS);
        assertState(STOPPED);
    }

    @Test
    public void callsPauseAndResumeOnlyWhatTheyPaused() {
        play();
        ShadowTelephonyManager phone =
                shadowOf(host.service.getSystemService(TelephonyManager.class));
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertState(PAUSED);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertState(STARTED);

        click(R.id.playImageButton);
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        // Pausing by hand before the call means the end of the call does not resume playback.
        assertState(PAUSED);
    }

    @Test
    public void unpluggedHeadphonesStopPlayback() {
        play();
        host.service.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertState(STOPPED);
    }

    @Test
    public void fadeInRisesToTheLevelAtPlayResumeAndFocusGain() throws Exception {
        launch();
        // Fade-in is read at play time, so setting it after launch still applies.
        preferences.edit().putBoolean("pref_fade_in", true).commit();
        click(R.id.playImageButton);
        assertTrue(leftVolume() < 0.5f);
        // Changing gain mid-fade moves the fade's target: after 3.3 seconds the volume is 0.6.
        setBar(R.id.gainSeekBar, 60);
        waitMillis(3300);
        assertEquals(0.6f, leftVolume(), 1e-4f);

        click(R.id.playImageButton);
        click(R.id.playImageButton);
        // Pause then play fades in again from low.
        assertTrue(leftVolume() < 0.3f);
        waitMillis(3300);
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        focus(AudioManager.AUDIOFOCUS_GAIN);
        // Regaining focus after ducking fades in again as well.
        assertTrue(leftVolume() < 0.3f);
        waitMillis(3300);
        assertEquals(0.6f, leftVolume(), 1e-4f);
    }

    @Test
    public void completionChainsANewPlayerWithTheLastVolume() {
        play();
        setBar(R.id.gainSeekBar, 60);
        // Advancing the main looper by the sound's length lets the first player complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SystemHost.SOUND_LENGTH));

        assertEquals(ShadowMediaPlayer.State.END, host.players.get(0).getState());
        assertEquals(3, host.players.size());
        // The completion released player 0, made a third player and gave it the 0.6 volume.
        assertEquals(0.6f, host.players.get(2).getLeftVolume(), 1e-4f);
        host.service.updateGainAndBalance(80, 50);
        assertEquals(0.8f, host.players.get(1).getLeftVolume(), 1e-4f);
        // Gain changes reach both the now-current player and the one queued behind it.
        assertEquals(0.8f, host.players.get(2).getLeftVolume(), 1e-4f);
    }

    @Test
    public void loopErrorWhenNoNextPlayerCanBeMade() {
        play();
        // Refused after play, so the first two players exist and only the next one in the chain
        // fails.
        refusePinkNoise();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SystemHost.SOUND_LENGTH));
        assertEquals("The sound could not be looped", ShadowToast.getTextOfLatestToast());
        // The player that would have chained on completion gets no listener.
        assertNull(host.players.get(1).getOnCompletionListener());
        setBar(R.id.gainSeekBar, 60);
        click(R.id.stopImageButton);
        // Stop still releases that player.
        assertEquals(ShadowMediaPlayer.State.END, host.players.get(1).getState());
    }

    @Test
    public void failedStartShowsAnErrorAndGivesUpTheFocus() {
        refusePinkNoise();
        play();
        assertEquals("The sound could not be played", ShadowToast.getTextOfLatestToast());
        // The service gives its audio focus back as well.
        assertEquals(host.service, audio().getLastAbandonedAudioFocusListener());
        assertState(STOPPED);
    }
}
