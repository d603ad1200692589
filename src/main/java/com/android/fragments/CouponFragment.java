/*
 * Runs a rewards screen where the user picks a payment option and registers a mobile number with a
 * server. Tapping submit saves the chosen radio label under "payment_option", then calls
 * updateStatus and loadCoupons; on later visits a saved option sends control straight to
 * updateStatus. updateStatus shows a status view once the preference "InstallPaytmDate" exists,
 * and otherwise opens the number popup, whose valid input goes through submitPaytmNumber to
 * PaytmSubmitTask. loadCoupons leads to PaymentOptionTask, which posts the saved option to an
 * endpoint returned by a native method. Shared preferences, the contactNumber field and the shared
 * views tie the steps together, and each post is started only after a network check.
 */
package com.android.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.video.meter.R;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.http.HttpClient;

import core.app.util.AnalyticsSettings;
import core.app.util.Logger;
import storage.prefs.PrefsReader;
import zalvono.analytics.handler.HeaderBuilder;
import zalvono.sdk.Api;

public class CouponFragment extends Fragment {


    private TextView paytmTitle, statusText, paymentSubmit, loadingText;
    private LinearLayout couponAvailableLayout;
    private EditText numberInput;
    /**
     * Holds the validated number from the popup; it is set on the UI thread just before
     * PaytmSubmitTask starts, and that task's doInBackground reads it from a worker thread.
     */
    private String contactNumber = "";
    private Dialog paytmDialog, dialog;
    private RelativeLayout paymentOptionsLayout, couponListLayout;
    private RadioGroup paymentGroup;
    private RadioButton paytmRadio, selectedRadio;
    private boolean submitted = false;
    /**
     * Static, so the value read from preferences in onViewCreated is shared by every instance and
     * is used to prefill the popup's input.
     */
    private static String mobileNumber = "";
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    /**
     * Kept from onAttach so that the Toast and Snackbar calls in the task callbacks have a context
     * reference.
     */
    public Activity activity;

    // Load the library
    static {
        // Runs when the class is first initialized, so the native library is loaded before
        // getPaymentOptionFromJni can be called; if it cannot be loaded, initialization throws.
        System.loadLibrary("native-lib");
    }

    // Returns the endpoint the payment option is posted to
    public native String getPaymentOptionFromJni();

    @Override
    public void onAttach(Activity activity) {
        // Stored before super is called, so the field is already set when any later lifecycle
        // callback runs.
        this.activity = activity;
        super.onAttach(activity);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                             Bundle savedInstanceState) {
        // Follow the standard android way of creating views in a fragment
        View view = inflater.inflate(R.layout.fragment_coupon, parent, false);


        return view;
    }

    @Override
    public void onViewCreated(final View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        //initializing views and variables
        paymentOptionsLayout = rootView.findViewById(R.id.rl_paymentOptions);
        paymentGroup = rootView.findViewById(R.id.rg_payment);
        paytmRadio = rootView.findViewById(R.id.rb_paytm);
        paymentSubmit = rootView.findViewById(R.id.txt_paymentSubmit);
        paytmTitle = rootView.findViewById(R.id.txt_paytmTitle);
        statusText = rootView.findViewById(R.id.txt_status);
        couponListLayout = rootView.findViewById(R.id.rl_couponList);
        couponAvailableLayout = rootView.findViewById(R.id.ll_CouponAvailable);
        loadingText = rootView.findViewById(R.id.txt_CouponLoading);
        progressBar = rootView.findViewById(R.id.pb_coupon);
        
        //setting radio button default unchecked
        paymentGroup.clearCheck();

        ImageView imageView = rootView.findViewById(R.id.collapsing_toolbar_image_view);
        imageView.setImageResource(R.drawable.bg_rewards);

        //initialize recyclerview
        recyclerView = rootView.findViewById(R.id.collapsing_toolbar_recycler_view);

        // The stored number becomes the default text of the popup's input field.
        mobileNumber = PrefsReader.read("mobileNumber", getActivity());
        // Every notification posted by the app is cleared as soon as this screen's views are
        // ready.
        NotificationManager nManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        nManager.cancelAll();

        paymentSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // View.NO_ID means no radio button in the group is checked.
                if (paymentGroup.getCheckedRadioButtonId() == View.NO_ID) {
                    Toast.makeText(getActivity(), "Please select any one option ", Toast.LENGTH_SHORT).show();
                } else {
                    paymentOptionsLayout.setVisibility(View.GONE);
                    try {
                        int selectedId = paymentGroup.getCheckedRadioButtonId();
                        selectedRadio = rootView.findViewById(selectedId);
                        if (selectedRadio.getText().toString() != null) {
                            // The stored label is what PaymentOptionTask later sends, and a
                            // non-empty value makes later visits skip the option picker.
                            PrefsReader.putString("payment_option", selectedRadio.getText().toString(), getActivity());
                            updateStatus();
                            loadCoupons();
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // A previously saved option means the picker is not needed again, so the status or the
        // popup is shown right away.
        if (!PrefsReader.getString("payment_option", getActivity()).isEmpty()) {
            updateStatus();
        }


    }

    /**
     * Hides the payment options. When online, shows the coupon status if a Paytm
     * number was already submitted, else shows the Paytm popup; when offline,
     * offers a retry.
     */
    private void updateStatus() {
        paymentOptionsLayout.setVisibility(View.GONE);
        if (Logger.isNetworkAvailable(getActivity())) {
            paytmTitle.setVisibility(View.VISIBLE);
            // A stored install date marks the number as already accepted by the server, so the
            // status is shown instead of the popup.
            if (!PrefsReader.getString("InstallPaytmDate", getActivity()).isEmpty()) {
                Logger.debug("CouponFragment", "check install date");
                couponAvailableLayout.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                statusText.setVisibility(View.VISIBLE);
                try {

                    String installDate = PrefsReader.getString("InstallPaytmDate", getActivity());
                    // The stored value is in epoch seconds, so it is multiplied by 1000 for
                    // Timestamp; its text has the form "yyyy-mm-dd hh:mm:ss.f", and splitting on
                    // the space keeps only the date part.
                    String result[] = (new Timestamp(Long.parseLong(installDate) * 1000L)).toString().split(" ");
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    Date installDateD = sdf.parse(result[0]);
                    Date today = new Date();
                    // Formatting today and parsing it back sets the time to local midnight, so
                    // both dates are compared as whole calendar days.
                    Date currentDate = new SimpleDateFormat("yyyy-MM-dd").parse(sdf.format(today));
                    Logger.info("CouponFragment", " before date : " + result[0] + " , after date : " + sdf.format(today));
                    long diff = currentDate.getTime() - installDateD.getTime();
                    // The long division drops any partial day before the float conversion; a date
                    // stored two days ago gives 172800000 / 86400000 = 2.
                    float daysBetween = (diff / (1000 * 60 * 60 * 24));
                    Logger.info("CouponFragment", "Number of Days between dates: " + Math.round(daysBetween));
                    statusText.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Logger.debug("CouponFragment", "display popup");
                showPaytmPopup();
            }
        } else {
            // Offline: the loading indicators are hidden and an indefinite Snackbar offers Retry,
            // which calls updateStatus again and so checks the network once more.
            try {
                loadingText.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                Snackbar snackbar = Snackbar
                        .make(getActivity().findViewById(R.id.rl_coupons), R.string.no_internet_connection, Snackbar.LENGTH_INDEFINITE);

                snackbar.setAction(R.string.retry, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updateStatus();
                    }
                });
                snackbar.setActionTextColor(activity.getResources().getColor(R.color.red));
                snackbar.show();
            } catch (NullPointerException ignored) {

            }
        }
    }

    /**
     * Shows a popup asking for the Paytm mobile number, validates it
     * and submits it to the server.
     */
    private void showPaytmPopup() {
        // An open popup stays, with what the user typed, rather than being stacked under a new one.
        if (paytmDialog != null && paytmDialog.isShowing()) return;

        // The new dialog is kept in paytmDialog so the guard above and the success path in
        // PaytmSubmitTask can find it.
        paytmDialog = new Dialog(getActivity());
        paytmDialog.setContentView(R.layout.dialog_paytm_popup);
        paytmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView numberSubmit = paytmDialog.findViewById(R.id.txt_numberSubmit);
        ImageView close = paytmDialog.findViewById(R.id.img_closePayment);
        numberInput = paytmDialog.findViewById(R.id.edt_Number);
        // The input is prefilled with the number stored in preferences, which may be empty.
        numberInput.setText(mobileNumber);

        numberSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A number is accepted only if it has no "+91" prefix, is at least 10
                    // characters long, and parses to a long whose decimal form equals the input
                    // with exactly 10 digits above 5999999999. So it must start with 6 to 9.
                    // "9876543210" passes, while "0987654321" fails because it parses to
                    // "987654321", and "98765-4321" fails because it does not parse.
                    if (numberInput.getText().length() == 0 ||
                            numberInput.getText().toString().isEmpty()) {
                        numberInput.setError(getActivity().getResources().getString(R.string.error_number));
                        numberInput.requestFocus();
                    } else if (numberInput.getText().length() < 10 || numberInput.getText().toString().startsWith("+91")) {
                        numberInput.requestFocus();
                        numberInput.setError(getActivity().getResources().getString(R.string.error_valid_number));
                    } else if (!numberInput.getText().toString().equals("" + Long.parseLong(numberInput.getText().toString())) ||
                            ("" + Long.parseLong(numberInput.getText().toString())).length() != 10
                            || Long.parseLong(numberInput.getText().toString()) <= 5999999999L) {
                        numberInput.setError(getActivity().getResources().getString(R.string.error_valid_number));
                        numberInput.requestFocus();
                    } else {
                        // Set only after every check passes, so PaytmSubmitTask never sends a
                        // number that failed validation.
                        contactNumber = numberInput.getText().toString();
                        submitPaytmNumber();
                    }
                }catch (NumberFormatException e){
                    numberInput.setError(getActivity().getResources().getString(R.string.error_valid_number));
                    numberInput.requestFocus();
                }catch (NullPointerException e){

                }
            }

        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paytmDialog.dismiss();
            }
        });
        paytmDialog.show();
        // With cancelling turned off, the back key and taps outside do not close the popup; only
        // the close icon or a successful submit dismisses it.
        paytmDialog.setCancelable(false);
        paytmDialog.setCanceledOnTouchOutside(false);

    }

    /**
     * Posts the selected payment option to the server.
     */

    private class PaymentOptionTask extends AsyncTask<Void, Void, Void> {
        /**
         * Starts empty, not null, so when sendPost throws, onPostExecute receives "" and fails
         * while parsing instead of reaching the null branch.
         */
        private String response = "";

        @Override

        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            JSONObject data = new JSONObject();
            try {
                // Epoch seconds, sent as a string.
                String timestamp = Long.valueOf(System.currentTimeMillis()/1000).toString();
                // The JSON keys are read from string resources, so the field names sent to the
                // server are set in resources.
                data.put(getActivity().getResources().getString(R.string.device_id), Api.getDeviceId(getContext()));
                data.put(getActivity().getResources().getString(R.string.timestamp), timestamp);
                data.put(getActivity().getResources().getString(R.string.appversion), HeaderBuilder.getAppVersion(getActivity()));
                data.put(getActivity().getResources().getString(R.string.payment_option),PrefsReader.getString("payment_option",getActivity()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            try {
                HttpClient client = new HttpClient();
                // The target URL comes from the native library; the body is the JSON built above,
                // sent with a JSON content type.
                response = client.sendPost(getPaymentOptionFromJni(), data.toString(), headers);
            } catch (Exception e) {
                Logger.info("CouponFragment", "Exception caught : " + e);
            }
            Logger.debug("CouponFragment", "data - " + data.toString());

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Only a null return from client.sendPost reaches the else branch. Other failures end in
            // the catch without any message to the user.
            if (response != null) {
                try {
                    JSONObject object = new JSONObject(response);
                    int code = object.getInt("statusCode");
                    // The server's reply is only logged; on any code other than 200 nothing
                    // visible happens.
                    if (code == 200) {
                        Logger.info("CouponFragment", "success");
                    }

                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                }
            } else {
                // When there is no response, the user is told and the number popup is opened
                // again, unless it is already open.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Toast.makeText(activity, "Couldn't get response from server", Toast.LENGTH_LONG).show();
                            showPaytmPopup();
                        }catch (NullPointerException ignored){

                        }                    }
                });
            }
        }
    }
    /**
     * Posts the entered number together with the device id and, on an accepted reply, records the
     * submission date and closes the popup. A progress dialog blocks the screen while the request
     * runs.
     */
    private class PaytmSubmitTask extends AsyncTask<Void, Void, Void> {
        private String response = "";
        private ProgressDialog progressDialog;


        @Override

        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // The progress dialog cannot be cancelled, so the popup cannot be used again until
                // onPostExecute dismisses it; a failure to create it, for example after
                // detachment, is ignored.
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage("Please Wait...");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }catch (Exception ignored){

            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            JSONObject data = new JSONObject();
            try {
                data.put("contactnumber", contactNumber);
                // The body sends only the number and the device id, under fixed keys that are not
                // read from resources.
                data.put("deviceid", Api.getDeviceId(getContext()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            try {
                HttpClient client = new HttpClient();
                // The post goes to a fixed rewards endpoint; a thrown exception leaves response as
                // the empty string.
                response = client.sendPost("https://rewards.example/api/rewardspaytm", data.toString(), headers);
            } catch (Exception e) {
                Logger.info("CouponFragment", "Exception caught : " + e);
            }
            Logger.debug("CouponFragment", "data - " + data.toString());

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                // The progress dialog is closed before the reply is handled, so it does not stay
                // on screen on any path.
                if(progressDialog!=null&&progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }catch (Exception ignored){

            }
            Logger.debug("CouponFragment", " response is - " + response);

            if (response != null) {
                // An empty response, for example when the post threw, reopens the popup, or keeps
                // it open, so the number can be sent again.
                if (response.length() == 0 || response.equals("")) {
                    try {
                        Toast.makeText(activity, "Couldn't get response from server", Toast.LENGTH_SHORT).show();
                        showPaytmPopup();
                    }catch (NullPointerException ignored){

                    }
                } else {
                    try {
                        JSONObject object = new JSONObject(response);
                        int code = object.getInt("statusCode");
                        // Success requires statusCode 200 and a status of "Created Index!",
                        // compared ignoring case; any other reply only leaves the popup open, with
                        // no message.
                        if (code == 200) {
                            String status = object.getString("status");
                            if (status.equalsIgnoreCase("Created Index!")) {
                                // The date, in epoch seconds, is stored once the server has taken
                                // the number. From then on updateStatus treats it as submitted.
                                PrefsReader.putString("InstallPaytmDate", "" + System.currentTimeMillis() / 1000, getActivity());
                                // Event 101 records the submitted number in analytics, if
                                // analytics are enabled.
                                logFirebaseEvent(101);
                                paytmDialog.dismiss();
                                couponAvailableLayout.setVisibility(View.VISIBLE);
                                recyclerView.setVisibility(View.GONE);
                                try {
                                    // Repeats the day count from updateStatus; because the date
                                    // was stored a moment earlier, both dates parse to today's
                                    // midnight, diff is 0 and the logged count is 0.
                                    String installDate = PrefsReader.getString("InstallPaytmDate", getActivity());
                                    String result[] = (new Timestamp(Long.parseLong(installDate) * 1000L)).toString().split(" ");
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                                    Date installDateD = sdf.parse(result[0]);
                                    Date today = new Date();
                                    Date currentDate = new SimpleDateFormat("yyyy-MM-dd").parse(sdf.format(today));
                                    Logger.info("CouponFragment", " before date : " + result[0] + " , after date : " + sdf.format(today));
                                    long diff = currentDate.getTime() - installDateD.getTime();
                                    float daysBetween = (diff / (1000 * 60 * 60 * 24));
                                    Logger.info("CouponFragment", "Number of Days between dates: " + Math.round(daysBetween));
                                    statusText.setVisibility(View.VISIBLE);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                    } catch (JSONException | NullPointerException e) {
                        e.printStackTrace();
                    }
                }

            } else {
                // A null response shows a message and reopens the popup so the number can be sent
                // again.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Toast.makeText(activity, "Couldn't get response from server", Toast.LENGTH_LONG).show();
                            showPaytmPopup();
                        }catch (NullPointerException ignored){

                        }                    }
                });
            }
        }
    }

    /**
     * Sends the payment option to the server when online, else offers a retry.
     */
    private void loadCoupons() {
        // Offline, no task starts; the Snackbar's Retry calls loadCoupons again, which checks the
        // network again.
        if (Logger.isNetworkAvailable(getActivity())) {
            fetchPaymentOption();
        } else {
            try {
                Snackbar snackbar = Snackbar
                        .make(getActivity().findViewById(R.id.rl_couponList), R.string.no_internet_connection, Snackbar.LENGTH_INDEFINITE);

                snackbar.setAction(R.string.retry, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadCoupons();
                    }
                });
                // The colour is read through getContext(), which is null once the fragment is
                // detached; the resulting NullPointerException is swallowed.
                snackbar.setActionTextColor(getContext().getResources().getColor(R.color.red));
                snackbar.show();
            } catch (NullPointerException ignored) {

            }
        }
    }

    /*
    Firebase event logging for coupons screen
     101: paytm number submitted
     102: coupon redeemed
     */
    private void logFirebaseEvent(int eventId) {
        // The same Bundle is filled by whichever case matches; ids other than 101 and 102 log
        // nothing.
        Bundle params = new Bundle();
        switch (eventId) {
            case 101:
                try {
                    // When the user has turned analytics off, the method returns before any event
                    // is built.
                    if (!AnalyticsSettings.isEnabled(getActivity())) {
                        return;
                    }
                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());

                    params.putString(getActivity().getResources().getString(R.string.firebase_category), getActivity().getResources().getString(R.string.firebase_paytm_popup));
                    params.putString(getActivity().getResources().getString(R.string.firebase_event_label), getActivity().getResources().getString(R.string.firebase_paytm_popup));
                    params.putString(getActivity().getResources().getString(R.string.firebase_comment_Heading), getActivity().getResources().getString(R.string.firebase_paytm_comment));

                    mFirebaseAnalytics.logEvent(getActivity().getResources().getString(R.string.firebase_submit), params);
                } catch (Exception e) {
                    return;
                }
                break;
            case 102:
                try {
                    if (!AnalyticsSettings.isEnabled(getActivity())) {
                        return;
                    }
                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());

                    params.putString(getActivity().getResources().getString(R.string.firebase_category), getActivity().getResources().getString(R.string.firebase_redeem_coupon));
                    params.putString(getActivity().getResources().getString(R.string.firebase_event_label), getActivity().getResources().getString(R.string.firebase_paytm_popup));
                    params.putString(getActivity().getResources().getString(R.string.firebase_comment_Heading), getActivity().getResources().getString(R.string.firebase_redeem_comment));

                    mFirebaseAnalytics.logEvent(getActivity().getResources().getString(R.string.firebase_voucher_redeem), params);
                } catch (Exception e) {
                    return;
                }
                break;
            default:
                break;

        }

    }

    private void fetchPaymentOption() {
        // execute() uses AsyncTask's serial executor, so this post waits for any other task queued
        // there.
        new PaymentOptionTask().execute();
    }

    private void submitPaytmNumber() {
        if (Logger.isNetworkAvailable(getActivity())) {
            // The thread pool executor lets this post start without waiting behind tasks on the
            // serial executor.
            new PaytmSubmitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            try{
                // Offline, only a Toast is shown and the popup stays open with the typed number.
                Toast.makeText(activity, "Internet not available", Toast.LENGTH_LONG).show();
            }catch (NullPointerException ignore){

            }
        }
    }

    @Override
    public void onAttach(Context context) {
        // The androidx base method also calls the Activity overload above, so the activity field
        // is still set.
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The dialog field is closed on pause; if it is null, the NullPointerException is ignored.
        try {
            dialog.dismiss();
        }catch (NullPointerException ignored){

        }
    }
}
