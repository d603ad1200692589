/*
 * Shows the intro layout; pressing agree records the acceptance flag and moves on to entering the
 * mobile number.
 */
package com.android.vtionmaster;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.video.meter.R;

import storage.prefs.PrefsReader;

/**
 * Intro: the user accepts the privacy terms here, then enters the mobile number.
 */
public class IntroSliderActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro_slider);

        findViewById(R.id.btn_agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // SplashActivity reads this flag to route past the intro.
                PrefsReader.putBoolean("privacy_accepted", true, getApplicationContext());
                startActivity(new Intent(IntroSliderActivity.this, MobileNumberActivity.class));
                // Finishing removes the intro from the back stack, so back from the number screen
                // does not return here; PrefsReader reads the flag as false until it is set.
                finish();
            }
        });
    }
}
