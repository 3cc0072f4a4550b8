/*
 * Robolectric tests of the about screen, each opened from the main screen's menu and driven by
 * clicking one of its buttons, with the returned intent being the next activity the about screen
 * started. They check the version text, the store link and its flags, the link in the policy text,
 * the web fallback when the store intent cannot be resolved, and the country-based choice of
 * donation link.
 */
package com.obrinia.htsoundtherapy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class AboutActivityTest extends AppTest {

    /**
     * Common prefix of the donation links; tests append OTHER or EUROPE to build the expected URI.
     */
    private static final String PAYPAL =
            "https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=HOSTED_BUTTON_ID_";
    private AboutActivity about;

    private Intent press(int button) {
        launch();
        shadowOf(activity).clickMenuItem(R.id.action_about);
        about = Robolectric.buildActivity(AboutActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        about.findViewById(button).performClick();
        return shadowOf(about).getNextStartedActivity();
    }

    @Test
    public void showsTheVersionAndOpensTheStoreAndThePolicy() {
        Intent rate = press(R.id.rateButton);
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.versionTextView)).getText());
        assertEquals(Uri.parse("market://details?id=com.obrinia.htsoundtherapy"), rate.getData());
        int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
        // Masking with the three flags checks that all of them are set while letting any other
        // flags pass.
        assertEquals(flags, rate.getFlags() & flags);
        TextView policy = about.findViewById(R.id.privacyPolicyTextView);
        assertTrue(policy.getMovementMethod() instanceof LinkMovementMethod);
        // Exactly one link span must cover the first 14 characters of the policy text.
        assertEquals(1, ((Spanned) policy.getText()).getSpans(0, 14, URLSpan.class).length);
    }

    @Test
    public void rateFallsBackToTheWebStore() {
        Uri web = Uri.parse("http://play.google.com/store/apps/details?id=com.obrinia.htsoundtherapy");
        // With activity checking on, an intent with no registered handler cannot start; only the
        // web URI is registered, so the rate button must fall back to it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, web), new ResolveInfo());
        assertEquals(web, press(R.id.rateButton).getData());
    }

    @Test
    public void donateTakesTheEuropeButtonOnlyInTheListedCountries() {
        assertEquals(Uri.parse(PAYPAL + "OTHER"), press(R.id.donateButton).getData());
        RuntimeEnvironment.setQualifiers("de-rDE");
        assertEquals(Uri.parse(PAYPAL + "EUROPE"), press(R.id.donateButton).getData());
        // A language without a region gives the other link again, so the choice follows the
        // country, not the language.
        RuntimeEnvironment.setQualifiers("fr");
        assertEquals(Uri.parse(PAYPAL + "OTHER"), press(R.id.donateButton).getData());
    }
}
