/*
 * Posts the typed OTP, the mobile number and the device id to the verify call. A 200 answer whose
 * status is success stores the returned salt key and the number, which makes
 * Api.isDeviceRegistered true, then opens MainActivity and closes this screen. Any other answer,
 * or a network failure, hides the progress bar and shows a snackbar, and the user stays here to
 * try again.
 */
package com.android.vtionmaster;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.android.apiInterface.ApiFactory;
import com.android.apiInterface.ApiService;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonObject;
import com.video.meter.R;

import core.app.util.Logger;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import storage.prefs.PrefsReader;
import zalvono.sdk.Api;

/**
 * Verifies the OTP sent to the number of the "mobile" extra. The backend then issues the device's
 * salt key, which the splash and the analytics upload read.
 */
public class OtpVerificationActivity extends AppCompatActivity {
    private static final String TAG = OtpVerificationActivity.class.getSimpleName();
    private EditText otpInput;
    private ProgressBar progressBar;
    private String mobileNumber = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp_verification);

        // The caller must put the number under the "mobile" extra; it is sent as given with every
        // attempt.
        mobileNumber = getIntent().getStringExtra("mobile");
        otpInput = findViewById(R.id.edt_otp);
        progressBar = findViewById(R.id.pb_otp);
        findViewById(R.id.txt_otpSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leading and trailing spaces are trimmed; an empty OTP is still sent, and the
                // backend decides whether to reject it.
                verifyOtp(otpInput.getText().toString().trim());
            }
        });
    }

    private void verifyOtp(String otp) {
        progressBar.setVisibility(View.VISIBLE);
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("mobile", mobileNumber);
        jsonObject.addProperty("otp", otp);
        // The device id comes from preferences and is the empty string until Api.startContext has
        // stored one.
        jsonObject.addProperty("device_id", Api.getDeviceId(getApplicationContext()));

        ApiFactory.getRetrofit().create(ApiService.class).verifyOtp(jsonObject).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                progressBar.setVisibility(View.GONE);
                JsonObject result = response.body();
                // Retrofit gives a null body for non-2xx codes, so those answers fall through to
                // the else branch with the generic message.
                if (response.code() == 200 && result != null && "success".equals(result.get("status").getAsString())) {
                    // Both keys are written with apply, so MainActivity sees them at once, even
                    // before they reach disk.
                    PrefsReader.putString("SaltKey", result.get("salt_key").getAsString(), getApplicationContext());
                    PrefsReader.putString("mobileNumber", mobileNumber, getApplicationContext());
                    startActivity(new Intent(OtpVerificationActivity.this, MainActivity.class));
                    finish();
                } else {
                    // The backend's message is shown when the body has one; otherwise, including
                    // when there is no body at all, the fallback text is used.
                    String message = result != null && result.has("message") ? result.get("message").getAsString() : "Something went wrong, try again";
                    Snackbar.make(findViewById(R.id.rl_otp), message, Snackbar.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                progressBar.setVisibility(View.GONE);
                Logger.error(TAG, t.toString());
                Snackbar.make(findViewById(R.id.rl_otp), "Something went wrong, try again", Snackbar.LENGTH_SHORT).show();
            }
        });
    }
}
