/*
 * Exercises the settings screen end to end under Robolectric. Each test changes a preference by
 * tapping its row and answering the dialog or file picker that opens, then calls host.run() to
 * drain the main looper and the started-service intents. Only after that does it check the stored
 * preference, the main screen's label and the PlayerService's player. The tests share the
 * preferences, host, activity and controller fields, and several of them depend on calling play()
 * or launch() before openSettings().
 */
package com.obrinia.htsoundtherapy;

import static com.obrinia.htsoundtherapy.LoopMediaPlayer.State.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTest {

    /**
     * The colour is the list position, which equals the stored value, since the entry values are
     * "0" to "3". For example, 1 stores "1" and shows "White noise". host.run() must follow the
     * click so that the service intents it causes are handled before the caller asserts.
     */
    private void chooseColour(SettingsFragment settings, int colour) {
        tapRow(settings, "pref_color_of_noise");
        AlertDialog dialog = (AlertDialog) ((ListPreference) settings
                .findPreference("pref_color_of_noise")).getDialog();
        dialog.getListView().performItemClick(null, colour, colour);
        host.run();
    }

    /** Taps the file row and answers the picker with the given file. */
    private void pickFile(SettingsFragment settings, String uri) {
        tapRow(settings, "pref_external_file");
        ShadowActivity screen = shadowOf(settings.getActivity());
        // The chooser's own intent is handed back to receiveResult, so the result arrives under
        // the request code recorded for that start.
        ShadowActivity.IntentForResult chooser = screen.getNextStartedActivityForResult();
        screen.receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(uri)));
        host.run();
    }

    /**
     * Once a file is picked, the summary ends with a blank line and then the picked URI.
     */
    private String fileSummary(SettingsFragment settings) {
        return settings.findPreference("pref_external_file").getSummary().toString();
    }

    @Test
    public void screenShowsEveryPreferenceWithItsDefault() {
        launch();
        SettingsFragment settings = openSettings();
        ListPreference colour = (ListPreference) settings.findPreference("pref_color_of_noise");
        assertArrayEquals(new String[] {"Pink noise", "White noise", "Brown noise", "External file"},
                colour.getEntries());
        assertArrayEquals(new String[] {"0", "1", "2", "3"}, colour.getEntryValues());
        assertEquals("0", colour.getValue());
        assertTrue(settings.findPreference("pref_timer") instanceof TimerPreference);
        assertEquals("Choose a sound file to play as the external file", fileSummary(settings));
        String[] checks = {"pref_countdown_vibrate", "pref_fade_in", "pref_audio_focus"};
        boolean[] defaults = {false, false, true};
        // These are parallel arrays: each checkbox key is paired with its default checked state.
        for (int i = 0; i < 3; i++) {
            assertEquals(defaults[i],
                    ((CheckBoxPreference) settings.findPreference(checks[i])).isChecked());
        }
        // Six preferences: the colour list, the timer, the external file and the three checkboxes.
        assertEquals(settings.getPreferenceScreen().getPreferenceCount(), 6);
    }

    @Test
    public void colourChosenWhilePlayingRestartsWithTheNewSound() {
        play();
        SettingsFragment settings = openSettings();
        chooseColour(settings, 1);
        assertEquals("White noise", text(R.id.noiseTextView));
        // A colour change while playing replaces the source, and the new player is already
        // playing.
        assertEquals(R.raw.white_noise, currentPlayer().getSourceResId());
        assertTrue(currentPlayer().isReallyPlaying());

        // A second change while playing must leave the service STARTED rather than stopped by the
        // restart.
        chooseColour(settings, 2);
        assertEquals(R.raw.brown_noise, currentPlayer().getSourceResId());
        assertEquals(STARTED, host.service.getMediaPlayerState());
    }

    @Test
    public void colourChosenWhileStoppedDoesNotStartPlayback() {
        launch();
        chooseColour(openSettings(), 2);
        assertEquals("Brown noise", text(R.id.noiseTextView));
        // An empty players list shows that the change made no media player at all.
        assertTrue(host.players.isEmpty());
        assertEquals(STOPPED, host.service.getMediaPlayerState());
    }

    @Test
    public void externalFileIsPickedStoredShownAndPlayed() {
        // Storing "3" before launch makes the external file the chosen colour from the start.
        preferences.edit().putString("pref_color_of_noise", "3").commit();
        launch();
        assertEquals("External file", text(R.id.noiseTextView));
        SettingsFragment settings = openSettings();
        tapRow(settings, "pref_external_file");
        ShadowActivity screen = shadowOf(settings.getActivity());
        // The tap asks for read permission before it opens the picker.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                screen.getLastRequestedPermission().requestedPermissions[0]);
        ShadowActivity.IntentForResult chooser = screen.getNextStartedActivityForResult();
        assertEquals(Constants.FILE_CHOOSER_REQUEST_CODE, chooser.requestCode);
        // The started intent is a chooser that wraps the real pick intent in EXTRA_INTENT.
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("*/*", pick.getType());
        assertTrue(pick.hasCategory(Intent.CATEGORY_OPENABLE));

        // This URI has no title in its metadata, so the label falls back to its last path segment,
        // "42".
        String uri = "content://media/external/audio/media/42";
        pickFile(settings, uri);
        assertEquals(uri, preferences.getString("pref_external_file", null));
        assertTrue(fileSummary(settings).endsWith("\n\n" + uri));
        assertEquals("42", text(R.id.noiseTextView));
        // A freshly opened settings screen still shows the URI, so the summary is rebuilt from the
        // stored preference.
        assertTrue(fileSummary(openSettings()).endsWith("\n\n" + uri));
        click(R.id.playImageButton);
        assertEquals(Uri.parse(uri), currentPlayer().getSourceUri());

        String rain = "content://media/external/audio/media/7";
        // When the metadata has a title, the title becomes the label instead of the path segment.
        ShadowMediaMetadataRetriever.addMetadata(rain, MediaMetadataRetriever.METADATA_KEY_TITLE, "Rain");
        pickFile(settings, rain);
        assertEquals("Rain", text(R.id.noiseTextView));
        assertEquals(Uri.parse(rain), currentPlayer().getSourceUri());
        assertTrue(currentPlayer().isReallyPlaying());

        // With checkActivities on, an intent that no activity can handle is not started, so
        // tapping the row shows a toast instead of the picker.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tapRow(settings, "pref_external_file");
        assertEquals("No app can pick a file", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void externalFileChangeUnderAnotherColourChangesNothing() {
        play();
        pickFile(openSettings(), "content://media/external/audio/media/42");
        // While pink noise is chosen, picking a file stores it but leaves the label, the players
        // and playback as they were.
        assertEquals("Pink noise", text(R.id.noiseTextView));
        assertEquals(2, host.players.size());
        assertTrue(currentPlayer().isReallyPlaying());
    }

    @Test
    public void fadeInAndAudioFocusReachTheServiceAtOnceOrWhenBound() {
        launch();
        SettingsFragment settings = openSettings();
        tapRow(settings, "pref_audio_focus");
        tapRow(settings, "pref_countdown_vibrate");
        // Tapping a checkbox flips it; audio focus starts true, so one tap turns it off.
        assertFalse(preferences.getBoolean("pref_audio_focus", true));
        assertTrue(preferences.getBoolean("pref_countdown_vibrate", false));
        click(R.id.playImageButton);
        // Focus loss is sent to the listener the service registered, and with the setting off,
        // playback keeps STARTED.
        shadowOf(host.service.getSystemService(AudioManager.class)).getLastAudioFocusRequest()
                .listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(STARTED, host.service.getMediaPlayerState());
        click(R.id.stopImageButton);

        // A screen not yet bound queues the change and applies it once bound.
        controller.pause().stop().destroy();
        activity = Robolectric.buildActivity(MainActivity.class).create().get();
        assertNull(activity.mPlayerService);
        tapRow(settings, "pref_fade_in");
        assertTrue(preferences.getBoolean("pref_fade_in", false));
        click(R.id.playImageButton);
        // A left volume below 0.9 right after play shows that the queued fade-in setting reached
        // the service once it was bound.
        assertTrue(currentPlayer().getLeftVolume() < 0.9f);
    }
}
