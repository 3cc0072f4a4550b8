/*
 * Base for the Robolectric tests: it launches the main screen, lets the host run after each click
 * so its effects land before assertions, and offers lookups of views, notifications, players and
 * started screens. The host, its preferences and the controllers belong to each test instance, and
 * the host is shut down after every test. Subclasses call launch or play first, since most helpers
 * read the activity that launch sets.
 */
package com.obrinia.htsoundtherapy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Launches the main screen on the host and clicks through it as a person would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected final SystemHost host = new SystemHost();
    /**
     * The app's default preferences, read through the host's service context, so tests can seed
     * settings before launching and check what the app saved.
     */
    protected final SharedPreferences preferences =
            PreferenceManager.getDefaultSharedPreferences(host.service);
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected ActivityController<SettingsActivity> settingsScreen;

    @After
    public void shutDown() {
        host.shutDown();
    }

    protected void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Calling launch again replaces controller and activity, which tests use to simulate a
        // relaunch that reads saved state.
        host.run();
    }

    protected void play() {
        launch();
        click(R.id.playImageButton);
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    /** Clicks a dialog's button: android.R.id.button1 is the positive one, button2 the negative. */
    protected void press(Dialog dialog, int button) {
        dialog.findViewById(button).performClick();
        host.run();
    }

    /**
     * Unlike click, this does not run the host; setProgress itself notifies the bar's listener.
     */
    protected void setBar(int id, int progress) {
        ((SeekBar) activity.findViewById(id)).setProgress(progress);
    }

    protected void assertStarted(Class<?> screen) {
        assertEquals(screen.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Returns the resource id the button's drawable was created from, so icons can be compared
     * with R.mipmap ids.
     */
    protected int imageOf(int id) {
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable())
                .getCreatedFromResId();
    }

    protected Notification notification() {
        return shadowOf(host.service.getSystemService(NotificationManager.class))
                .getNotification(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE);
    }

    protected ShadowMediaPlayer currentPlayer() {
        // Takes the second-to-last player created: with the two players that exist after play that
        // is index 0, and after one completion chains a third it is index 1.
        return host.players.get(host.players.size() - 2);
    }

    /** Opens the settings screen from the main screen's button; the main screen stays behind. */
    protected SettingsFragment openSettings() {
        click(R.id.settingsButton);
        return openSettings(shadowOf(activity).getNextStartedActivity());
    }

    protected SettingsFragment openSettings(Intent intent) {
        settingsScreen = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        host.run();
        return (SettingsFragment) settingsScreen.get().getFragmentManager()
                .findFragmentById(android.R.id.content);
    }

    /** Taps the row of a preference in the settings list. */
    protected void tapRow(SettingsFragment settings, String key) {
        ListView list = settings.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are matched by identity with the preference for the key, and every matching row
            // is clicked.
            if (list.getItemAtPosition(i) == settings.findPreference(key)) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        host.run();
    }

    /** Waits for the service's timer, which counts in real seconds, and shows what it sent. */
    protected void waitMillis(long millis) throws InterruptedException {
        Thread.sleep(millis);
        host.run();
    }
}
