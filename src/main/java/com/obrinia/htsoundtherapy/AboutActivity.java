package com.obrinia.htsoundtherapy;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        PackageInfo packageInfo = null;
        try {
            // Flags 0 asks for the basic package fields only; versionName is among them.
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String versionName = packageInfo.versionName;
        ((TextView) findViewById(R.id.versionTextView)).setText(getResources().getString(R.string.version, versionName));
        //Rate button
        Button buttonRate = (Button) findViewById(R.id.rateButton);
        buttonRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                // NO_HISTORY keeps the opened screen out of the back stack once the user leaves
                // it, and NEW_DOCUMENT with MULTIPLE_TASK opens it in its own task instead of on
                // top of this activity.
                it.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    startActivity(it);
                } catch (ActivityNotFoundException e) {
                    uri = Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName());
                    it = new Intent(Intent.ACTION_VIEW, uri);
                    it.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    startActivity(it);
                }
            }
        });
        //Donate button
        Button buttonDonate = (Button) findViewById(R.id.donateButton);
        buttonDonate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPayPalURL();
            }
        });
        //Privacy policy TextView
        TextView privacyTextView = (TextView) findViewById(R.id.privacyPolicyTextView);
        // Without LinkMovementMethod, links in the text are drawn but do not respond to taps.
        privacyTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void openPayPalURL() {
        Uri uri;
        // The country is the locale's region code, such as "FR". Any code not in the list below,
        // including a locale with no region, gets the second link.
        String countryCode = getResources().getConfiguration().locale.getCountry();
        if (countryCode.equals("ES") || countryCode.equals("PT") || countryCode.equals("AD")
                || countryCode.equals("FR") || countryCode.equals("GB") || countryCode.equals("DE")
                || countryCode.equals("IT") || countryCode.equals("GR") || countryCode.equals("IE")
                || countryCode.equals("NL") || countryCode.equals("BE") || countryCode.equals("CH")
                || countryCode.equals("DK") || countryCode.equals("FI") || countryCode.equals("NO")
                || countryCode.equals("SE") || countryCode.equals("AT") || countryCode.equals("RU")
                || countryCode.equals("PL")) {
            uri = Uri.parse("https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=HOSTED_BUTTON_ID_EUROPE");
        } else {
            uri = Uri.parse("https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=HOSTED_BUTTON_ID_OTHER");
        }
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        it.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        startActivity(it);
    }

}
