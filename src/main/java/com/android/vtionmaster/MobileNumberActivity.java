/*
 * Collects a mobile number, checks it locally, gets a Play Integrity token tied to that number,
 * and asks the server to send an OTP, opening the OTP screen on success. A tap on the submit view
 * validates the input into mobileNumber. If the network is up, requestIntegrityToken shows the
 * progress bar and builds a nonce from that number, and both integrity callbacks call sendOtp,
 * passing either the token or an empty string. sendOtp posts the number, package name and token
 * through Retrofit with a bearer value from a native method, and its callbacks hide the progress
 * bar and act on the reply status.
 */
package com.android.vtionmaster;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import app.response.SendOtpResponse;
import core.app.util.Logger;

import com.android.apiInterface.ApiFactory;
import com.android.apiInterface.ApiService;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.integrity.IntegrityManager;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.IntegrityTokenRequest;
import com.google.android.play.core.integrity.IntegrityTokenResponse;
import com.google.gson.JsonObject;
import com.video.meter.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import storage.prefs.PrefsReader;

import java.util.UUID;

/**
 * Gets the user's mobile number and sends an OTP to it for verification.
 */
public class MobileNumberActivity extends AppCompatActivity {
    private EditText numberInput;
    private TextView submitButton;
    /**
     * Holds the trimmed input set on each tap. The nonce, the request body and the extra passed to
     * OtpVerificationActivity all read it, so it must be set before requestIntegrityToken runs.
     */
    private String mobileNumber = "";
    /**
     * Made visible when the integrity request starts and hidden again in the OTP call's callbacks.
     */
    private ProgressBar progressBar;

    private static final String TAG = MobileNumberActivity.class.getSimpleName();
    /**
     * Created anew on every sendOtp call from the Retrofit instance that ApiFactory returns.
     */
    ApiService apiService;

    static {
        // Runs once when the class loads, before any instance exists, so the native
        // getEncryptionBearerJni is bound before sendOtp calls it.
        System.loadLibrary("native-lib");
    }

    /**
     * Implemented in native-lib, and its string is passed unchanged as the bearer argument of
     * apiService.sendOtp.
     */
    public native String getEncryptionBearerJni();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Lay the content out behind the status bar while keeping the system bars visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.getWindow().getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        // Must come before the findViewById calls below, which would otherwise find no views.
        setContentView(R.layout.activity_mobile_number);

        numberInput = findViewById(R.id.edt_Number);
        submitButton = findViewById(R.id.txt_numberSubmit);
        progressBar = findViewById(R.id.pb_intro);

        // Button click listener is implemented and when user click on it then call the
        // respective function to validate the data and do the task on the basis of data.

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Assign the user entered mobile number to the field and validate it.
                try {
                    mobileNumber = numberInput.getText().toString().trim();
                    Log.e("mobile", mobileNumber);
                    // Checks run in order: empty input, fewer than ten characters, a +91 prefix,
                    // then the numeric value. For example "9876543210" has ten characters and
                    // parses to 9876543210, which is at least 5999999999, so the integrity request
                    // starts. "5123456789" parses below that bound and gets the invalid-number
                    // message.
                    if (mobileNumber.length() != 0) {
                        if (mobileNumber.length() > 9) {
                            if (mobileNumber.startsWith("+91")) {
                                Snackbar.make(findViewById(R.id.main_otp), R.string.error_valid_number, Snackbar.LENGTH_SHORT).show();
                            } else {
                                // A value beyond the long range, such as a twenty-digit input,
                                // also throws NumberFormatException and ends in the same message
                                // as input with non-digits.
                                long mobile = Long.parseLong(mobileNumber);
                                if (mobile >= 5999999999L) {
                                    // The integrity request and OTP call are attempted only with a
                                    // network. An offline tap just shows a message and never shows
                                    // the progress bar.
                                    if (Logger.isNetworkAvailable(getApplicationContext())) {
                                        requestIntegrityToken();
                                    } else {
                                        Snackbar.make(findViewById(R.id.main_otp), R.string.no_internet_connection, Snackbar.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Snackbar.make(findViewById(R.id.main_otp), R.string.error_valid_number, Snackbar.LENGTH_SHORT).show();
                                }
                            }
                        } else {
                            Snackbar.make(findViewById(R.id.main_otp), R.string.error_valid_number, Snackbar.LENGTH_SHORT).show();
                        }
                    } else {
                        Snackbar.make(findViewById(R.id.main_otp), R.string.error_number, Snackbar.LENGTH_SHORT).show();
                    }
                } catch (NumberFormatException e) {
                    // Input with a non-digit, such as "98765-4321", does not parse.
                    Snackbar.make(findViewById(R.id.main_otp), R.string.error_valid_number, Snackbar.LENGTH_SHORT).show();
                } catch (NullPointerException e) {
                    Log.e("exc", e.toString());
                }
            }
        });
    }

    /*Play  Integrity Code*/
    private void requestIntegrityToken() {
        // Stays visible until the OTP call replies or fails.
        progressBar.setVisibility(View.VISIBLE);
        // Starts empty so that if building the nonce throws, the request still goes out with an
        // empty nonce instead of stopping.
        String nonce = "";
        try {
            // Nonce: mobile number, device id and a random UUID, Base64 encoded.
            UUID uuid = UUID.randomUUID();
            // The device id is read from preferences under the key "sdkDeviceId". The random UUID
            // makes each nonce differ even for the same number and device.
            String deviceId = PrefsReader.getString("sdkDeviceId", getApplicationContext());
            StringBuffer nonceString = new StringBuffer();
            nonceString.append(mobileNumber).append(",");
            nonceString.append(deviceId).append(",");
            nonceString.append(uuid);
            // For example "9876543210,abc,<uuid>" becomes its Base64 text with no line breaks.
            // getBytes uses the platform default charset.
            nonce = Base64.encodeToString(nonceString.toString().getBytes(), Base64.NO_WRAP);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        long cloudProjectNumber = 641999868584L;
        IntegrityManager integrityManager = IntegrityManagerFactory.create(getApplicationContext());

        // Request the integrity token by providing a nonce.
        Task<IntegrityTokenResponse> integrityTokenResponse = integrityManager.requestIntegrityToken(
                IntegrityTokenRequest.builder().setNonce(nonce)
                        .setCloudProjectNumber(cloudProjectNumber)
                        .build());

        // Without an executor, Play tasks deliver these callbacks on the main thread, so sendOtp
        // and the view updates it triggers start there.
        integrityTokenResponse.addOnSuccessListener(new OnSuccessListener<IntegrityTokenResponse>() {
            @Override
            public void onSuccess(@NonNull IntegrityTokenResponse integrityTokenResponse) {
                String integrityToken = integrityTokenResponse.token();
                sendOtp(integrityToken);
            }
        });
        // A failed integrity request does not stop the flow: the error text is worked out and the
        // OTP is still requested, with an empty secure_token.
        integrityTokenResponse.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                String error = getErrorMessage(e);
                sendOtp("");
            }
        });
    }
    /**
     * Turns an integrity exception message into a readable explanation. Newlines are removed,
     * everything from the first colon on is cut off, and the rest is parsed as an int. A message
     * such as "-3: network" becomes -3 and maps to the no-network text.
     */
    private String getErrorMessage(@NonNull Exception exception) {
        String errorDetail;
        // An exception without a message skips parsing and is reported as unknown.
        if (exception.getMessage() == null) {
            errorDetail = "Unknown Error";
        } else {
            String codeText = exception.getMessage();
            codeText = codeText.replaceAll("\n", "");
            codeText = codeText.replaceAll(":(.*)", "");
            int errorCode = Integer.parseInt(codeText);
            // -100 is tested before the switch. Codes 0 to -13 each have their own text, and any
            // other code falls to the default.
            if (errorCode == -100) {
                errorDetail = "Unknown internal error.";
            } else {
                switch (errorCode) {
                    case 0:
                        errorDetail =
                                "No error has occurred.\n\nIf you ever get this, congrats, I have no idea what it means.";
                        break;
                    case -1:
                        errorDetail = "Integrity API is not available.\n\nThe Play Store version might be old, try updating it.";
                        break;
                    case -2:
                        errorDetail = "No Play Store app is found on device or not official version is installed.\n\nThis app can't work without Play Store.";
                        break;
                    case -3:
                        errorDetail = "No available network is found.\n\nPlease check your connection.";
                        break;
                    case -4:
                        errorDetail = "No Play Store account is found on device.\n\nTry logging into Play Store.";
                        break;
                    case -5:
                        errorDetail = "The calling app is not installed.\n\nThis shouldn't happen. If it does please open an issue on Github.";
                        break;
                    case -6:
                        errorDetail = "Play Services is not available or version is too old.\n\nTry updating Google Play Services.";
                        break;
                    case -7:
                        errorDetail = "The calling app UID (user id) does not match the one from Package Manager.\n\nThis shouldn't happen. If it does please open an issue on Github.";
                        break;
                    case -8:
                        errorDetail = "The calling app is making too many requests to the API and hence is throttled.\n\nThis shouldn't happen. If it does please open an issue on Github.";
                        break;
                    case -9:
                        errorDetail = "Binding to the service in the Play Store has failed.\n\nThis can be due to having an old Play Store version installed on the device.";
                        break;
                    case -10:
                        errorDetail = "Nonce length is too short.\nThis shouldn't happen. If it does please open an issue on Github.";
                        break;
                    case -11:
                        errorDetail = "Nonce length is too long.\nThis shouldn't happen. If it does please open an issue on Github.";
                        break;
                    case -12:
                        errorDetail = "Unknown internal Google server error.";
                        break;
                    case -13:
                        errorDetail = "Nonce is not encoded as a base64 web-safe no-wrap string.\n\nThis shouldn't happen. If it does please open an issue on Github.";
                        break;
                    default:
                        errorDetail = "Unknown Error";
                        break;
                }

            }
        }
        return errorDetail;
    }

    /* Sends the OTP request to the server. */
    private void sendOtp(String integrityToken) {
        try {
            apiService = ApiFactory.getRetrofit().create(ApiService.class);

            JsonObject jsonObject = new JsonObject();
            // The body carries three string fields, and secure_token is empty when the integrity
            // request failed.
            jsonObject.addProperty("mobile", mobileNumber);
            jsonObject.addProperty("app_package", "com.video.meter");
            jsonObject.addProperty("secure_token", integrityToken);

            String bearerToken = getEncryptionBearerJni();
            Call<SendOtpResponse> sendOtpResponseCall = apiService.sendOtp(bearerToken, jsonObject);
            // enqueue runs the call off the main thread, and Retrofit on Android delivers
            // onResponse and onFailure on the main thread, so the views can be touched in them.
            sendOtpResponseCall.enqueue(new Callback<SendOtpResponse>() {
                @Override
                public void onResponse(Call<SendOtpResponse> call, Response<SendOtpResponse> response) {
                    try {
                        progressBar.setVisibility(View.GONE);
                        // The flow proceeds only when code() returns 200 and body() gives a non-null
                        // SendOtpResponse. Every other outcome is only logged.
                        if (response.code() == 200) {
                            if (response.body() != null) {
                                SendOtpResponse sendOtpResponse = response.body();
                                if (sendOtpResponse != null) {
                                    String status = sendOtpResponse.getStatus();
                                    // Success shows a toast, passes the number on under the
                                    // "mobile" extra, and finishes this screen so Back does not
                                    // return to it. A "failure" status shows the server message,
                                    // or a fallback when that message is empty. Any other status
                                    // shows nothing.
                                    if (status.equals("success")) {
                                        Toast.makeText(getApplicationContext(), "OTP sent successfully", Toast.LENGTH_SHORT).show();
                                        Intent intent = new Intent(MobileNumberActivity.this, OtpVerificationActivity.class);
                                        intent.putExtra("mobile", mobileNumber);
                                        startActivity(intent);
                                        finish();
                                    } else if (status.equals("failure")) {
                                        String message = sendOtpResponse.getMessage();
                                        Snackbar snackbar = (message.length() != 0) ? Snackbar.make(findViewById(R.id.main_otp), message, Snackbar.LENGTH_SHORT) : Snackbar.make(findViewById(R.id.main_otp), "Something went wrong, try again", Snackbar.LENGTH_SHORT);
                                        snackbar.show();
                                    }
                                }
                            } else {
                                Logger.error(TAG, "Send Otp API failed");
                            }
                        } else {
                            progressBar.setVisibility(View.GONE);
                            // Non-200 codes, such as 500, are only logged with the code as text,
                            // so the user sees the progress bar vanish with no message.
                            Logger.error(TAG, response.code() + "");
                        }

                    } catch (Exception ex) {
                        // Any exception while handling the reply is only printed, and the progress
                        // bar has already been hidden by then.
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<SendOtpResponse> call, Throwable t) {
                    // Transport failures, such as no connection or a timeout, hide the progress
                    // bar and are only logged.
                    progressBar.setVisibility(View.GONE);
                    Logger.error(TAG, t.toString() + "");
                }
            });

        } catch (Exception ex) {
            // Errors while building or enqueuing the call are only printed here.
            ex.printStackTrace();
        }
    }
}
