/*
 * Tests the timer through the main screen and the settings dialog. waitMillis advances time so
 * that the service's timer ticks once per second. The screen shows H:MM:SS, while the countdown
 * length is stored in "pref_timer_time" as unpadded h:m:s. Playback, the mode button, the reset
 * button and the TimerPreference dialog's three number pickers are driven together. Each test
 * checks the text on screen against host.service's time and player state.
 */
package com.obrinia.htsoundtherapy;

import static com.obrinia.htsoundtherapy.LoopMediaPlayer.State.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Vibrator;
import android.widget.NumberPicker;

import org.junit.Test;
import org.robolectric.shadows.ShadowVibrator;

public class TimerTest extends AppTest {

    /**
     * This returns null once the dialog has been dismissed and not reopened.
     */
    private static Dialog timerDialog(SettingsFragment settings) {
        return ((TimerPreference) settings.findPreference("pref_timer")).getDialog();
    }

    private static NumberPicker picker(Dialog dialog, int id) {
        return dialog.findViewById(id);
    }

    /**
     * The pickers are set first, then a button is pressed: button1 saves the time and button2
     * cancels without storing anything.
     */
    private void setTime(Dialog dialog, int hours, int minutes, int seconds, int button) {
        picker(dialog, R.id.hours_picker).setValue(hours);
        picker(dialog, R.id.minutes_picker).setValue(minutes);
        picker(dialog, R.id.seconds_picker).setValue(seconds);
        press(dialog, button);
    }

    @Test
    public void countUpRisesEachSecondAndPauseHoldsIt() throws Exception {
        play();
        // 2500 ms holds two whole one-second ticks, so the count shows 0:00:02.
        waitMillis(2500);
        assertEquals("0:00:02", text(R.id.timerTextView));

        // While playing, the play button pauses; the next 1200 ms adds no tick, and the service
        // still holds 2 seconds.
        click(R.id.playImageButton);
        waitMillis(1200);
        assertEquals("0:00:02", text(R.id.timerTextView));
        assertEquals(2, host.service.getTime());
    }

    @Test
    public void modeButtonSwitchesResetsStopsAndIsKept() throws Exception {
        play();
        waitMillis(1300);
        click(R.id.timerModeButton);
        assertEquals(R.drawable.ic_hourglass, imageOf(R.id.timerModeButton));
        // Switching to countdown shows the default length of ten minutes and stops playback.
        assertEquals("0:10:00", text(R.id.timerTextView));
        assertEquals(STOPPED, host.service.getMediaPlayerState());

        click(R.id.timerModeButton);
        assertEquals(R.drawable.ic_timer, imageOf(R.id.timerModeButton));
        assertEquals("0:00:00", text(R.id.timerTextView));

        // The countdown mode chosen here must survive destroying the activity and launching again.
        click(R.id.timerModeButton);
        controller.pause().stop().destroy();
        launch();
        assertEquals(R.drawable.ic_hourglass, imageOf(R.id.timerModeButton));
    }

    @Test
    public void resetPutsTheTimerBackAlsoInTheService() throws Exception {
        play();
        waitMillis(1300);
        click(R.id.resetButton);
        assertEquals("0:00:00", text(R.id.timerTextView));
        // Reset clears the service's time as well, not just the text.
        assertEquals(0, host.service.getTime());

        click(R.id.timerModeButton);
        click(R.id.playImageButton);
        waitMillis(1300);
        // The countdown starts at 600 s, so after one tick in 1300 ms it shows 599 s, which is
        // 0:09:59.
        assertEquals("0:09:59", text(R.id.timerTextView));
        click(R.id.resetButton);
        assertEquals("0:10:00", text(R.id.timerTextView));
        assertEquals(600, host.service.getTime());
    }

    @Test
    public void countdownTimeIsSetInTheSettingsDialog() {
        play();
        SettingsFragment settings = openSettings();
        tapRow(settings, "pref_timer");
        Dialog dialog = timerDialog(settings);
        // With no stored time, the dialog opens at ten minutes.
        assertEquals(10, picker(dialog, R.id.minutes_picker).getValue());
        assertEquals(99, picker(dialog, R.id.hours_picker).getMaxValue());
        assertEquals(59, picker(dialog, R.id.seconds_picker).getMaxValue());
        setTime(dialog, 2, 0, 0, android.R.id.button2);
        // Cancelling leaves the key absent rather than stored.
        assertFalse(preferences.contains("pref_timer_time"));

        tapRow(settings, "pref_timer");
        setTime(timerDialog(settings), 1, 5, 30, android.R.id.button1);
        // The time is stored unpadded; saving while counting up keeps playback running.
        assertEquals("1:5:30", preferences.getString("pref_timer_time", null));
        assertEquals(STARTED, host.service.getMediaPlayerState());
        tapRow(settings, "pref_timer");
        dialog = timerDialog(settings);
        assertEquals(1, picker(dialog, R.id.hours_picker).getValue());
        assertEquals(5, picker(dialog, R.id.minutes_picker).getValue());
        assertEquals(30, picker(dialog, R.id.seconds_picker).getValue());
        press(dialog, android.R.id.button2);

        click(R.id.timerModeButton);
        // The same 1:5:30 is shown padded as 1:05:30 once countdown mode is on.
        assertEquals("1:05:30", text(R.id.timerTextView));
        click(R.id.playImageButton);
        tapRow(settings, "pref_timer");
        // Saving a new time in countdown mode during playback shows that time and stops playback.
        setTime(timerDialog(settings), 0, 0, 20, android.R.id.button1);
        assertEquals("0:00:20", text(R.id.timerTextView));
        assertEquals(STOPPED, host.service.getMediaPlayerState());
    }

    @Test
    public void countdownEndStopsPlaybackAndVibrates() throws Exception {
        preferences.edit().putString("pref_timer_time", "0:0:2")
                .putBoolean("pref_countdown_vibrate", true).commit();
        launch();
        click(R.id.timerModeButton);
        assertEquals("0:00:02", text(R.id.timerTextView));
        click(R.id.playImageButton);
        // A two-second countdown with vibration on; 4000 ms runs well past its end.
        waitMillis(4000);

        assertEquals(STOPPED, host.service.getMediaPlayerState());
        assertNull(notification());
        assertEquals(R.mipmap.ic_media_play, imageOf(R.id.playImageButton));
        // At the end, the display returns to the full countdown length.
        assertEquals("0:00:02", text(R.id.timerTextView));
        ShadowVibrator vibrator = shadowOf(host.service.getSystemService(Vibrator.class));
        // The pattern in ms is: no delay, then 300 on, 250 off, 300 on, 250 off. A repeat of -1
        // plays it once.
        assertArrayEquals(new long[] {0, 300, 250, 300, 250}, vibrator.getPattern());
        assertEquals(-1, vibrator.getRepeat());
    }

    @Test
    public void longPressOnTheTimerOpensItsDialogOnce() {
        launch();
        activity.findViewById(R.id.timerTextView).performLongClick();
        // The long press starts the settings activity, and the screen is opened from that started
        // intent.
        SettingsFragment settings = openSettings(shadowOf(activity).getNextStartedActivity());
        assertTrue(timerDialog(settings).isShowing());

        press(timerDialog(settings), android.R.id.button2);
        // After cancelling, pausing and resuming the settings screen must not open the dialog
        // again.
        settingsScreen.pause().resume();
        host.run();
        assertNull(timerDialog(settings));
    }

    @Test
    public void lastTimeIsShownAgainAtTheNextStart() throws Exception {
        // 3725 s is 1 h, 2 min and 5 s, which shows as 1:02:05.
        preferences.edit().putLong("pref_timer_last_time", 3725).commit();
        launch();
        assertEquals("1:02:05", text(R.id.timerTextView));
        click(R.id.playImageButton);
        waitMillis(1300);
        click(R.id.stopImageButton);
        controller.pause().stop().destroy();

        launch();
        // One tick after 3725 s, then stop, so the next launch shows 3726 s as 1:02:06.
        assertEquals("1:02:06", text(R.id.timerTextView));
    }
}
