/*
 * Consent screen: accepting with the box ticked stores the "tnc" flag that SplashActivity checks
 * and moves on to the intro slider. Denying closes the screen without storing anything, so the
 * splash routes back here on the next launch. Two parts of the policy text are turned into blue
 * links that open the privacy and terms pages.
 */
package com.android.vtionmaster;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;


import com.video.meter.R;

import storage.prefs.PrefsReader;

public class TermsNConditionsActivity extends AppCompatActivity {
    private Button acceptButton, denyButton;
    private TextView policyText;
    private CheckBox checkBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_nconditions);
        acceptButton = findViewById(R.id.btn_accept);
        denyButton = findViewById(R.id.btn_deny);
        policyText = findViewById(R.id.txt_policy);
        checkBox = findViewById(R.id.checkBox);
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException npe) {
        }

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without the tick the user only gets a toast, and nothing is stored.
                if(checkBox.isChecked()) {
                    // Saved before leaving, so a later splash sees the terms as accepted.
                    PrefsReader.putBoolean("tnc", true, getApplicationContext());
                    startActivity(new Intent(TermsNConditionsActivity.this, IntroSliderActivity.class));
                    finish();
                } else if(!checkBox.isChecked()) {
                    Toast.makeText(TermsNConditionsActivity.this, getApplicationContext().getResources().getString(R.string.toast_tnc), Toast.LENGTH_SHORT).show();
                }
            }
        });

        denyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        // Spans are laid over the text already set from the layout, so the character ranges below
        // depend on that exact string.
        final SpannableString spannableString = new SpannableString(policyText.getText().toString());
        final ClickableSpan privacySpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(TermsNConditionsActivity.this, PrivacyPolicy.class));
            }
        };
        final ClickableSpan termsSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(TermsNConditionsActivity.this, TermsConditions.class));
            }
        };

        // Offsets 69 to 84 and 95 to 107 are character positions in the layout string, with the
        // end excluded. Changing the text or a translation moves the words, and ranges past its
        // end make setSpan throw.
        spannableString.setSpan(privacySpan, 69, 84, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(termsSpan, 95, 107, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.BLUE), 69, 84, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.BLUE), 95, 107, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        policyText.setText(spannableString);
        // LinkMovementMethod is what makes the clickable spans respond to taps.
        policyText.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
