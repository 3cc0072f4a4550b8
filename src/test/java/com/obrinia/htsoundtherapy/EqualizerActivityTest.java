/*
 * Robolectric tests of the equalizer screen, opened from the main screen's button, against an
 * Equalizer shadow that mimics a device with a set number of bands. They check how levels in
 * millibels map to bar progress and dB labels, that the switch enables the bars, the reset button
 * and the playing service's equalizer, that leaving the screen saves its state for the next play,
 * and how saved bands past the device's count are handled. The shadow's counter and band count are
 * static, so they carry between tests unless reset.
 */
package com.obrinia.htsoundtherapy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.shadows.ShadowToast;

/**
 * Installs the device shadow for the tests of this class.
 */
@Config(shadows = EqualizerActivityTest.ShadowDeviceEqualizer.class)
public class EqualizerActivityTest extends AppTest {

    /**
     * Centre frequencies in milliHertz; the screen labels each one divided by 1000, so 60000 shows
     * as 60 Hz.
     */
    private static final int[] CENTRES = {60000, 230000, 910000, 3600000, 14000000};
    private ActivityController<EqualizerActivity> screen;

    /**
     * Stands in for the device's equalizer: levels from -15 to 15 dB, flat at first, the centre
     * frequencies of CENTRES, and a band past its count refused.
     */
    @Implements(Equalizer.class)
    public static class ShadowDeviceEqualizer extends ShadowEqualizer {
        /**
         * live counts equalizers created minus those released; bands is the device's band count,
         * shared by every instance and changed by one test.
         */
        static int live, bands = 5;

        public ShadowDeviceEqualizer() {
            live++;
        }

        @Override
        protected void native_release() {
            live--;
        }

        @Override
        protected int native_setParameter(int size, byte[] parameter, int valueSize, byte[] value) {
            ByteBuffer key = ByteBuffer.wrap(parameter).order(ByteOrder.nativeOrder());
            // The int at offset 4 of the key is read as the band; a band at or past bands is
            // refused with ERROR_BAD_VALUE instead of being stored.
            return key.getInt(4) >= bands ? AudioEffect.ERROR_BAD_VALUE
                    : super.native_setParameter(size, parameter, valueSize, value);
        }

        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            ByteBuffer key = parameter.duplicate().order(ByteOrder.nativeOrder());
            ByteBuffer value = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder());
            switch (key.getInt(0)) {
                // Two shorts, minimum then maximum, in millibels.
                case Equalizer.PARAM_LEVEL_RANGE:
                    return Optional.of(value.putShort(0, (short) -1500)
                            .putShort(2, (short) 1500));
                case Equalizer.PARAM_BAND_LEVEL:
                    // Two zero bytes, so every band starts flat at 0.
                    return Optional.of(ByteBuffer.allocate(2));
                case Equalizer.PARAM_NUM_BANDS:
                    return Optional.of(ByteBuffer.allocate(2).order(ByteOrder.nativeOrder())
                            .putShort(0, (short) bands));
                case Equalizer.PARAM_CENTER_FREQ:
                    if (key.getInt(4) >= bands) throw new IllegalArgumentException("bad band");
                    // The modulo repeats the five centres when a test asks for more bands: band 12
                    // gets CENTRES[2].
                    return Optional.of(value.putInt(0, CENTRES[key.getInt(4) % 5]));
            }
            return super.getDefaultParameter(parameter);
        }
    }

    /** Stands in for a device that has no equalizer. */
    @Implements(Equalizer.class)
    public static class ShadowNoEqualizer {
        @Implementation
        protected void __constructor__(int priority, int audioSession) {
            // Throwing from the constructor makes every attempt to create an Equalizer fail.
            throw new UnsupportedOperationException();
        }
    }

    @After
    public void fiveBands() {
        // Restores the static band count that bandNumberComesFromTheBarsName raises to 15, so
        // later tests see five bands.
        ShadowDeviceEqualizer.bands = 5;
    }

    private EqualizerActivity open() {
        click(R.id.equalizerButton);
        screen = Robolectric.buildActivity(EqualizerActivity.class,
                shadowOf(activity).getNextStartedActivity()).create();
        // Checked after create but before start and resume, so the band layout is hidden until the
        // screen has gone through them.
        assertEquals(View.INVISIBLE, screen.get().findViewById(R.id.eqLinearLayout).getVisibility());
        screen.start().resume().visible();
        host.run();
        return screen.get();
    }

    private <T extends View> T view(String name) {
        // Looks views up by resource name, so tests can build band numbers into ids.
        return screen.get().findViewById(Utils.getResourceId(name, "id", "com.obrinia.htsoundtherapy"));
    }

    private SeekBar bar(int band) {
        return view("eq" + band + "_SeekBar");
    }

    private String label(String name) {
        return ((TextView) view(name)).getText().toString();
    }

    /** Moves a band's bar and lets it go. */
    private void move(int band, int progress) {
        bar(band).setProgress(progress);
        // setProgress alone does not report the touch ending, so the screen's own listener method
        // is called to mimic letting go.
        screen.get().onStopTrackingTouch(bar(band));
    }

    private void leaveAndPlay() {
        // Stops the screen first, so the stop and replay that follow come after whatever it saved
        // on leaving.
        screen.pause().stop();
        click(R.id.stopImageButton);
        click(R.id.playImageButton);
    }

    @Test
    public void openingWhileStoppedShowsFlatBandsFromItsOwnEqualizer() {
        launch();
        EqualizerActivity eq = open();
        assertEquals(View.VISIBLE, eq.findViewById(R.id.eqLinearLayout).getVisibility());
        assertFalse(((CompoundButton) eq.findViewById(R.id.eqSwitch)).isChecked());
        assertNull(view("eq5_SeekBar"));
        for (int band = 0; band < 5; band++) {
            assertEquals(CENTRES[band] / 1000 + " Hz", label("eq_freq" + band + "_TextView"));
            assertEquals("0 dB", label("eq_gain" + band + "_TextView"));
            // Progress is the level in dB plus 15, so flat is 15.
            assertEquals(15, bar(band).getProgress());
            // Bars stay disabled while the switch is off.
            assertFalse(bar(band).isEnabled());
        }
        int live = ShadowDeviceEqualizer.live;
        screen.pause().stop();
        // While nothing plays the screen made its own equalizer, and stopping the screen releases
        // just that one.
        assertEquals(live - 1, ShadowDeviceEqualizer.live);
    }

    @Test
    public void openingWhilePlayingShowsTheSavedState() {
        // Saved settings are bandLevel_N=millibels pairs joined by semicolons, stored with an on
        // flag under the _1 keys.
        preferences.edit().putBoolean("pref_eq_on_1", true).putString("pref_eq_settings_1",
                "bandLevel_0=300;bandLevel_1=0;bandLevel_2=-400;bandLevel_3=0;bandLevel_4=0").commit();
        play();
        assertTrue(((CompoundButton) open().findViewById(R.id.eqSwitch)).isChecked());
        assertEquals("+3 dB", label("eq_gain0_TextView"));
        assertEquals("0 dB", label("eq_gain1_TextView"));
        assertEquals("-4 dB", label("eq_gain2_TextView"));
        // -400 millibels is -4 dB, so progress is -4 + 15 = 11.
        assertEquals(11, bar(2).getProgress());
        assertTrue(bar(2).isEnabled());
        // The saved levels reached the service's equalizer too, not only the screen.
        assertEquals(-400, host.service.getEqualizer().getBandLevel((short) 2));
    }

    @Test
    public void savedBandsPastTheDevicesAreLeftOut() {
        // Six saved bands against a five-band device: the shadow refuses band 5, yet band 0 is
        // still applied.
        preferences.edit().putBoolean("pref_eq_on_1", true).putString("pref_eq_settings_1",
                "bandLevel_0=300;bandLevel_1=0;bandLevel_2=0;bandLevel_3=0;bandLevel_4=0;"
                + "bandLevel_5=0").commit();
        play();
        assertEquals(300, host.service.getEqualizer().getBandLevel((short) 0));
        open();
        assertEquals("+3 dB", label("eq_gain0_TextView"));
        // The bar for a band the device lacks is hidden.
        assertEquals(View.GONE, bar(5).getVisibility());
    }

    @Test
    public void switchTurnsTheBarsResetAndPlayingEqualizerOnAndOff() {
        play();
        EqualizerActivity eq = open();
        View reset = eq.findViewById(R.id.eq_resetButton);
        // Each switch click toggles, so the first pass checks on and the second off.
        for (boolean on : new boolean[] {true, false}) {
            eq.findViewById(R.id.eqSwitch).performClick();
            assertEquals(on, host.service.getEqualizer().getEnabled());
            assertEquals(on, bar(4).isEnabled());
            assertEquals(on, reset.isEnabled());
        }
    }

    @Test
    public void barsSetTheBandsAndResetFlattensThem() {
        play();
        EqualizerActivity eq = open();
        eq.findViewById(R.id.eqSwitch).performClick();
        // Progress 11 is -4 dB, stored as -400; progress 17 below is +2 dB, stored as 200.
        move(1, 11);
        assertEquals("-4 dB", label("eq_gain1_TextView"));
        assertEquals(-400, host.service.getEqualizer().getBandLevel((short) 1));
        move(3, 17);
        assertEquals(200, host.service.getEqualizer().getBandLevel((short) 3));

        eq.findViewById(R.id.eq_resetButton).performClick();
        assertEquals(0, host.service.getEqualizer().getBandLevel((short) 1));
        assertEquals("0 dB", label("eq_gain3_TextView"));
    }

    @Test
    public void leavingSavesAndTheNextPlayAppliesIt() {
        launch();
        open().findViewById(R.id.eqSwitch).performClick();
        leaveAndPlay();
        assertTrue(preferences.getBoolean("pref_eq_on_1", false));
        // Turning the switch on alone writes only the on flag, not band settings.
        assertFalse(preferences.contains("pref_eq_settings_1"));
        assertTrue(host.service.getEqualizer().getEnabled());
        assertEquals(0, host.service.getEqualizer().getBandLevel((short) 2));
        assertNull(ShadowToast.getTextOfLatestToast());

        open();
        move(2, 11);
        leaveAndPlay();
        // Only band 2 was moved, so the others are saved flat.
        assertEquals("bandLevel_0=0;bandLevel_1=0;bandLevel_2=-400;bandLevel_3=0;bandLevel_4=0",
                preferences.getString("pref_eq_settings_1", null));
        assertEquals(-400, host.service.getEqualizer().getBandLevel((short) 2));
    }

    @Test
    @Config(shadows = ShadowNoEqualizer.class)
    public void withoutAnEqualizerTheControlsAreDisabled() {
        launch();
        EqualizerActivity eq = open();
        assertFalse(eq.findViewById(R.id.eqSwitch).isEnabled());
        assertFalse(bar(0).isEnabled());
        assertFalse(eq.findViewById(R.id.eq_resetButton).isEnabled());
        assertEquals("The equalizer could not be started", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bandNumberComesFromTheBarsName() {
        // Fifteen bands with fifteen flat saved levels give bars up to eq14; moving bar 12 must
        // change band 12 and no other.
        ShadowDeviceEqualizer.bands = 15;
        StringBuilder flat = new StringBuilder("bandLevel_0=0");
        for (int band = 1; band < 15; band++) flat.append(";bandLevel_").append(band).append("=0");
        preferences.edit().putString("pref_eq_settings_1", flat.toString()).commit();
        play();
        open();
        move(12, 20);
        // Progress 20 is +5 dB, 500 millibels; progress 10 below gives -500.
        assertEquals(500, host.service.getEqualizer().getBandLevel((short) 12));
        assertEquals("+5 dB", label("eq_gain12_TextView"));
        move(3, 10);
        assertEquals(-500, host.service.getEqualizer().getBandLevel((short) 3));
    }
}
