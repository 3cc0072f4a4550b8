/*
 * Robolectric tests of the main screen through the shared base: the defaults and the warning
 * dialog on launch, play, pause and stop from the buttons and the notification, the volume bar and
 * keys, the gain and balance bars with their number pickers, and the menu and buttons that open
 * other screens. Gain and balance are checked at the player's left and right volumes, and several
 * tests relaunch to see what was saved. The timer tests sleep on real time, so each takes over a
 * second.
 */
package com.obrinia.htsoundtherapy;

import static com.obrinia.htsoundtherapy.LoopMediaPlayer.State.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.media.AudioManager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

public class MainActivityTest extends AppTest {

    private static NumberPicker picker(AlertDialog dialog) {
        // The picker is the first child of the dialog's custom view container.
        return (NumberPicker) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0);
    }

    private static void assertVolume(ShadowMediaPlayer player, float left, float right) {
        // Volumes are floats, compared within 1e-4.
        assertEquals(left, player.getLeftVolume(), 1e-4f);
        assertEquals(right, player.getRightVolume(), 1e-4f);
    }

    @Test
    public void startShowsTheMainScreenAndTheWarning() {
        launch();

        assertEquals("Pink noise", text(R.id.noiseTextView));
        int volume = activity.getSystemService(AudioManager.class)
                .getStreamVolume(AudioManager.STREAM_MUSIC);
        // The volume label starts at the music stream's current volume.
        assertEquals(String.valueOf(volume), text(R.id.volume_valueTextView));
        assertEquals("100%", text(R.id.gain_valueTextView));
        assertEquals("C", text(R.id.balance_valueTextView));
        assertEquals("0:00:00", text(R.id.timerTextView));
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertEquals("Warning", ((TextView) warning.findViewById(R.id.alertTitle)).getText());
    }

    @Test
    public void warningGoesForGoodOnlyWithItsPositiveButton() {
        launch();
        press(ShadowDialog.getLatestDialog(), android.R.id.button2);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The negative button only dismisses; the preference still asks for the warning.
        assertTrue(preferences.getBoolean("pref_show_warning", true));

        launch();
        Dialog second = ShadowDialog.getLatestDialog();
        assertTrue(second.isShowing());
        press(second, android.R.id.button1);
        assertFalse(preferences.getBoolean("pref_show_warning", true));

        launch();
        // No new dialog appeared, so the latest is still the second one.
        assertEquals(second, ShadowDialog.getLatestDialog());
    }

    @Test
    public void playLoopsTheChosenNoiseInTheForeground() throws Exception {
        // Noise colour 1 selects white noise, as the source checks and the notification text show.
        preferences.edit().putString("pref_color_of_noise", "1").commit();
        play();

        assertEquals(STARTED, host.service.getMediaPlayerState());
        // Two players exist at once while playing, both set to the same sound.
        assertEquals(2, host.players.size());
        for (ShadowMediaPlayer player : host.players) {
            assertEquals(R.raw.white_noise, player.getSourceResId());
        }
        assertTrue(currentPlayer().isReallyPlaying());
        assertEquals(R.mipmap.ic_media_pause, imageOf(R.id.playImageButton));
        assertEquals(101, shadowOf(host.service).getLastForegroundNotificationId());
        Notification notification = notification();
        assertEquals("White noise", notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        // Notification actions are ordered pause-or-play first, stop second.
        assertEquals("Pause", notification.actions[0].title);
        assertEquals("Stop", notification.actions[1].title);

        // 1.3 seconds leaves a margin for exactly one whole second on the timer.
        waitMillis(1300);
        assertEquals("0:00:01", text(R.id.timerTextView));
    }

    @Test
    public void pauseAndResumeFromTheButtonAndTheNotification() throws Exception {
        play();
        click(R.id.playImageButton);

        assertEquals(PAUSED, host.service.getMediaPlayerState());
        assertFalse(currentPlayer().isReallyPlaying());
        assertEquals(R.mipmap.ic_media_play, imageOf(R.id.playImageButton));
        assertEquals("Play", notification().actions[0].title);
        // While paused the timer text carries an animation, removed again on resume.
        assertNotNull(activity.findViewById(R.id.timerTextView).getAnimation());
        waitMillis(1300);
        // The timer does not count while paused.
        assertEquals("0:00:00", text(R.id.timerTextView));

        click(R.id.playImageButton);
        assertEquals(STARTED, host.service.getMediaPlayerState());
        assertNull(activity.findViewById(R.id.timerTextView).getAnimation());

        // The first notification action toggles pause and play; the second stops.
        notification().actions[0].actionIntent.send();
        host.run();
        assertEquals(PAUSED, host.service.getMediaPlayerState());
        notification().actions[0].actionIntent.send();
        host.run();
        assertEquals(STARTED, host.service.getMediaPlayerState());
        assertEquals(R.mipmap.ic_media_pause, imageOf(R.id.playImageButton));
        notification().actions[1].actionIntent.send();
        host.run();
        assertEquals(STOPPED, host.service.getMediaPlayerState());
    }

    @Test
    public void stopReleasesThePlayersAndLeavesTheForeground() throws Exception {
        play();
        Thread.sleep(1300);
        click(R.id.stopImageButton);

        assertEquals(STOPPED, host.service.getMediaPlayerState());
        for (ShadowMediaPlayer player : host.players) {
            assertEquals(ShadowMediaPlayer.State.END, player.getState());
        }
        // Stopping takes the service out of the foreground and removes its notification.
        assertTrue(shadowOf(host.service).isForegroundStopped());
        assertNull(notification());
        // About 1.3 seconds of play is saved as 1 whole second.
        assertEquals(1, preferences.getLong("pref_timer_last_time", -1));
        assertEquals(R.mipmap.ic_media_play, imageOf(R.id.playImageButton));
    }

    @Test
    public void volumeBarAndKeysSetTheStreamAndOtherKeysKeepTheirEffect() {
        AudioManager audio = host.service.getSystemService(AudioManager.class);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        launch();
        setBar(R.id.volumeSeekBar, max - 1);
        assertEquals(max - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        for (int i = 0; i < 2; i++) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        }
        // From max - 1, two presses up stop at max.
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(max - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(max - 1, ((SeekBar) activity.findViewById(R.id.volumeSeekBar)).getProgress());
        assertEquals(String.valueOf(max - 1), text(R.id.volume_valueTextView));

        // Back still finishes the activity, so keys other than volume keep their usual effect.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void gainAndBalanceBarsReachThePlayerAndAreKept() {
        play();
        setBar(R.id.gainSeekBar, 60);
        setBar(R.id.balanceSeekBar, 75);
        assertEquals("60%", text(R.id.gain_valueTextView));
        assertEquals("25R", text(R.id.balance_valueTextView));
        // Balance 75 shows 25R: the right side keeps the full 0.6 and the left gets 0.6 * (100 -
        // 75) / 50 = 0.3.
        assertVolume(currentPlayer(), 0.3f, 0.6f);

        click(R.id.playImageButton);
        setBar(R.id.balanceSeekBar, 40);
        assertEquals("10L", text(R.id.balance_valueTextView));
        // Set while paused, balance 40 shows 10L: the left keeps 0.6 and the right gets 0.6 * 40 /
        // 50 = 0.48.
        assertVolume(currentPlayer(), 0.6f, 0.48f);

        click(R.id.timerModeButton);
        // Destroying and relaunching shows that gain, balance and the timer setting were kept.
        controller.pause().stop().destroy();
        launch();
        assertEquals(60, ((SeekBar) activity.findViewById(R.id.gainSeekBar)).getProgress());
        assertEquals("10L", text(R.id.balance_valueTextView));
        // After one click of the timer mode button, the relaunched timer shows ten minutes.
        assertEquals("0:10:00", text(R.id.timerTextView));
    }

    @Test
    public void longPressOnGainOrBalanceOpensANumberPicker() {
        launch();
        activity.findViewById(R.id.gain_valueTextView).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        NumberPicker picker = picker(dialog);
        picker.setValue(40);
        press(dialog, android.R.id.button1);
        assertEquals("40%", text(R.id.gain_valueTextView));

        activity.findViewById(R.id.balance_valueTextView).performLongClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        picker = picker(dialog);
        // The balance picker opens on the current, centred balance.
        assertEquals("C", picker.getDisplayedValues()[picker.getValue()]);
        setBar(R.id.balanceSeekBar, 80);
        press(dialog, android.R.id.button2);
        // Cancelling puts the balance back to what it was when the picker opened, undoing the bar
        // move to 80.
        assertEquals("C", text(R.id.balance_valueTextView));
    }

    @Test
    public void menuAndButtonsOpenTheirScreens() {
        launch();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertStarted(SettingsActivity.class);
        shadowOf(activity).clickMenuItem(R.id.action_about);
        assertStarted(AboutActivity.class);
        shadowOf(activity).clickMenuItem(R.id.action_equalizer);
        assertStarted(EqualizerActivity.class);
        click(R.id.settingsButton);
        assertStarted(SettingsActivity.class);
        click(R.id.equalizerButton);
        assertStarted(EqualizerActivity.class);
    }

    @Test
    public void gainAndBalanceSplitBetweenLeftAndRight() {
        play();
        host.service.updateGainAndBalance(60, 25);
        // Balance 25 keeps the left at full gain and scales the right to 0.6 * 25 / 50 = 0.3;
        // balance 50 leaves both at the gain.
        assertVolume(currentPlayer(), 0.6f, 0.3f);
        host.service.updateGainAndBalance(80, 50);
        assertVolume(currentPlayer(), 0.8f, 0.8f);
    }

    @Test
    public void gainMovedWhileStoppedReachesThePlayerOnlyAtTheNextPlay() {
        launch();
        setBar(R.id.gainSeekBar, 50);
        assertEquals("50%", text(R.id.gain_valueTextView));
        // No players exist while stopped, so the gain is only stored.
        assertTrue(host.players.isEmpty());
        click(R.id.playImageButton);
        // The stored gain of 50% reaches the first player as 0.5 on both sides.
        assertVolume(currentPlayer(), 0.5f, 0.5f);
    }
}
