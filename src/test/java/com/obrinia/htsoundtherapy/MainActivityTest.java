package com.obrinia.htsoundtherapy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.AudioManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final SystemHost host = new SystemHost();

    private MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.run();
        return activity;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsTheMainScreenAndTheWarning() {
        MainActivity activity = launch();

        assertEquals("Pink noise", text(activity, R.id.noiseTextView));
        int volume = activity.getSystemService(AudioManager.class)
                .getStreamVolume(AudioManager.STREAM_MUSIC);
        assertEquals(String.valueOf(volume), text(activity, R.id.volume_valueTextView));
        assertEquals("100%", text(activity, R.id.gain_valueTextView));
        assertEquals("C", text(activity, R.id.balance_valueTextView));
        assertEquals("0:00:00", text(activity, R.id.timerTextView));
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertEquals("Warning", ((TextView) warning.findViewById(R.id.alertTitle)).getText());
    }
}
