/*
 * Entry screen that sends the user either straight to a survey or URL screen, when started with a
 * "link" extra, or after three seconds to a screen chosen from saved preferences. The stored
 * device id, salt key and two acceptance flags decide among the main, terms and intro screens. The
 * timer is kept in a field so that onDestroy can cancel a jump that is still pending.
 */
package com.android.vtionmaster;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;


import com.video.meter.R;

import storage.prefs.PrefsReader;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends AppCompatActivity {

    /**
     * Filled only inside the timer task, from preferences.
     */
    private String deviceId = "", saltKey = "";
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Bundle bundle = getIntent().getExtras();
        try {
            // Only "no" and "yes" (any case) are handled; any other link value starts nothing, and
            // the splash stays on screen with no timer.
            if (bundle != null && getIntent().getExtras().getString("link") != null) {
                if (getIntent().getExtras().getString("link").equalsIgnoreCase("no")) {
                    // The "type" value is saved so that SurveyActivity can show it as the survey
                    // title; the "questions" extra becomes the survey's notificationMsg.
                    PrefsReader.putString("type", getIntent().getExtras().getString("type"), getApplicationContext());
                    Intent surveyIntent = new Intent(SplashActivity.this, SurveyActivity.class)
                            .putExtra("notificationMsg", getIntent().getExtras().getString("questions"));
                    startActivity(surveyIntent);
                    // finishAffinity closes this task's activities below the splash as well, so
                    // back does not return to them.
                    finishAffinity();

                } else if (getIntent().getExtras().getString("link").equalsIgnoreCase("yes")) {
                    Intent openUrl = new Intent(SplashActivity.this, OpenUrl.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            .putExtra("notificationMsg", getIntent().getExtras().getString("personSent"));
                    startActivity(openUrl);
                    finishAffinity();
                }
            } else {
                timer = new Timer();
                // After 3000 ms the task reads the prefs and picks a destination. With an id and a
                // salt key it goes to main; with an id but terms not accepted, to the terms
                // screen; with an id, terms accepted and no salt key, to the intro slider,
                // whatever the privacy flag says; with no id at all, to the terms screen.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        deviceId = PrefsReader.getString("sdkDeviceId", getApplicationContext());
                        saltKey = PrefsReader.getString("SaltKey", getApplicationContext());

                        Intent mainMenuIntent;
                        if (deviceId != null && deviceId.length() > 0 && saltKey != null && saltKey.length() > 0) {
                            mainMenuIntent = new Intent(SplashActivity.this, MainActivity.class);
                        } else if (deviceId != null && deviceId.length() > 0 && !PrefsReader.getBoolean("tnc", getApplicationContext())) {
                            mainMenuIntent = new Intent(SplashActivity.this, TermsNConditionsActivity.class);
                        } else if (deviceId != null && deviceId.length() > 0 && !PrefsReader.getBoolean("privacy_accepted", getApplicationContext())) {
                            mainMenuIntent = new Intent(SplashActivity.this, IntroSliderActivity.class);
                        } else if (deviceId != null && deviceId.length() > 0 && (saltKey == null || saltKey.length() == 0) && PrefsReader.getBoolean("privacy_accepted", getApplicationContext())) {
                            mainMenuIntent = new Intent(SplashActivity.this, IntroSliderActivity.class);
                        } else {
                            mainMenuIntent = new Intent(SplashActivity.this, TermsNConditionsActivity.class);
                        }
                        startActivity(mainMenuIntent);
                        finish();
                    }
                }, 3000);
            }
        } catch (final Exception e) {

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A splash left before its three seconds starts nothing more.
        if (timer != null) timer.cancel();
    }
}
