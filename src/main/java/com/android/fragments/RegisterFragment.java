/*
 * Collects a registration form (age, gender, education, ownership choices, phone number and a
 * consent checkbox), validates it, saves the entries to preferences and posts them to the server
 * through a Retrofit service. Education and ownership come from two picker activities started for
 * a result, and their display text and language values live in static fields that outlive any
 * single fragment instance. Pressing save runs validateInputs, then submitRegistration, then
 * registerUser. The asynchronous response either shows a result dialog, plus a local notification
 * on success, or just re-enables the form; both the success branch and the non-OK branch log the
 * entries as an analytics event.
 */
package com.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import androidx.fragment.app.Fragment;

import app.response.CheckRegistrationResponse;

import core.app.util.Logger;

import com.android.apiInterface.ApiFactory;
import com.android.apiInterface.ApiService;
import com.android.vtionmaster.EducationItemActivity;
import com.android.vtionmaster.OwnershipItemsActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.video.meter.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import storage.prefs.PrefsReader;

import java.util.HashMap;

import zalvono.sdk.Api;
import zalvono.sdk.ContextSdk;

public class RegisterFragment extends Fragment {
    private static final String TAG = RegisterFragment.class.getSimpleName();
    /**
     * Created in onCreateView, so registerUser can only run after the view exists.
     */
    private ApiService apiService;
    /**
     * Set from the Activity overload of onAttach and used only to hide the soft keyboard before a
     * picker opens.
     */
    private Activity activity;
    private TextView educationView;
    private TextView ownershipView;
    /**
     * These four statics are shared by every instance of the fragment. The two text fields mirror
     * what the pickers return for display, and the two language fields are what is actually sent
     * to the server and stored in preferences.
     */
    private static String selectedEducation = "";
    private static String educationLanguage = "";
    private static String ownershipText = "";
    private static String ownershipLanguage = "";
    private TextView educationError;
    private ProgressBar progressBar;
    private RadioGroup genderGroup;
    private TextView numText;
    /**
     * Static counter so each posted notification gets a new id and is shown alongside earlier ones
     * rather than replacing them.
     */
    private static int notificationId = 0;
    private TextView ownershipError;
    private TextView txtSave;
    private RadioButton genderButton;
    private EditText ageEdit;
    private LinearLayout registerLayout;
    /**
     * Defaults to "Male" and is only overwritten when validation passes, just before
     * submitRegistration stores it.
     */
    private String gender = "Male";
    private EditText phoneEdit;
    private CheckBox numberCheck;
    /**
     * Loaded from preferences in initViews to prefill the phone field; not written back by this
     * class.
     */
    private static String savedMobileNumber = "";
    private RelativeLayout educationLayout;
    private RelativeLayout ownershipLayout;

    public RegisterFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated before initViews, and the API service is created before any click
        // can reach registerUser.
        View rootView = inflater.inflate(R.layout.fragment_registration, container, false);
        apiService = ApiFactory.getRetrofit().create(ApiService.class);
        initViews(rootView);
        try {
            // Builds the consent line as the num_text string, a space replaced by an inline
            // drawable image, then a fixed English sentence. Any failure here is ignored and
            // leaves the text view at its layout default.
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            ssb.append(getActivity().getResources().getString(R.string.num_text)).append(" ",
                    new ImageSpan(getActivity(), R.drawable.whatsapp_logo), 0).append(" for various activities including but not limited to surveys, incentive payouts, " +
                    "promotional activities etc.");
            numText.setText(ssb);
        } catch (Exception e) {
        }
        // Overwrites the values initViews restored from the static fields, so every new view
        // starts with both pickers showing their placeholders.
        educationView.setText(getActivity().getString(R.string.selectone));
        ownershipView.setText(getActivity().getString(R.string.selectmultiple));
        setClickListeners(rootView);
        return rootView;
    }

    /**
     * Posts a high-importance, non-auto-cancelling notification. On API 26 and later the channel
     * must exist first, so it is created (an idempotent call) before the builder uses the same
     * channel id.
     */
    private void showNotification() {
        NotificationManager mNotificationManager =
                (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
// The id of the channel.
        String id = "channel-01";
// The user-visible name of the channel.
        CharSequence name = "Channel Name";
        int importance = NotificationManager.IMPORTANCE_HIGH;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            mNotificationManager.createNotificationChannel(mChannel);
        }
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getContext(), id)
                .setSmallIcon(android.R.drawable.ic_input_get)
                .setContentTitle(getActivity().getString(R.string.notificationTitle))
                .setContentText(getActivity().getString(R.string.notificationBody))
                .setAutoCancel(false)
                .setStyle(
                        new NotificationCompat.BigTextStyle().bigText(getActivity().getString(R.string.notificationBody)));


        // Post-increment means ids run 0, 1, 2… across the process lifetime, because the counter
        // is static.
        mNotificationManager.notify(notificationId++, mBuilder.build());
        Logger.log(TAG, "Notification created");
    }

    /**
     * rootView is captured so validateInputs can look up the checked gender button later.
     */
    private void setClickListeners(final View rootView) {
        educationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard first; if nothing has focus, getCurrentFocus returns null and
                // the exception is swallowed, so the picker still opens.
                try {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService
                            (Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
                } catch (Exception e) {
                }
                // Resets the label to the placeholder before launching, so if the picker returns
                // without a result, validation still sees the placeholder and flags education as
                // missing.
                setSelectedEducation(getActivity().getResources().getString(R.string.selectone));
                educationView.setText(selectedEducation);
                educationError.setVisibility(View.GONE);
                // Request code 2 must match the education branch in onActivityResult.
                startActivityForResult(new Intent(getActivity(), EducationItemActivity.class), 2);
            }
        });
        ownershipLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService
                            (Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
                } catch (Exception e) {
                }
                // Same reset pattern as education: placeholder shown and error hidden until the
                // picker returns.
                ownershipText = getActivity().getResources().getString(R.string.selectmultiple);
                ownershipView.setText(ownershipText);
                ownershipError.setVisibility(View.GONE);
                // Request code 1 must match the ownership branch in onActivityResult.
                startActivityForResult(new Intent(getActivity(), OwnershipItemsActivity.class), 1);
            }
        });
        txtSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateInputs(rootView);
            }
        });
    }

    /**
     * Writes all five entries to preferences before the network check, so they persist even
     * offline. buildRegisterCall later reads gender back from the "Default" key, so that write
     * must come first.
     */
    private void submitRegistration() {

        PrefsReader.putString("0", ageEdit.getText().toString(), getActivity());
        PrefsReader.putString("Default", gender, getActivity());
        PrefsReader.putString("Select", educationLanguage, getActivity());
        PrefsReader.putString("SELECT MULTIPLE", ownershipLanguage, getActivity());
        PrefsReader.putString(" ", phoneEdit.getText().toString(), getActivity());
        if (Logger.isNetworkAvailable(getActivity())) {
            // Disables the form and shows the progress bar while the request is in flight; every
            // callback path that completes normally re-enables it.
            registerLayout.setClickable(false);
            registerLayout.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
            registerUser();
        } else {
            try {
                // Offline: an indefinite snackbar whose Retry action re-enters this method,
                // rewriting preferences and checking the network again. If the host activity lacks
                // the anchor view, the resulting NullPointerException is swallowed and nothing is
                // shown.
                Snackbar snackbar = Snackbar
                        .make(getActivity().findViewById(R.id.ll_profile), R.string.no_internet_connection, Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction(R.string.retry, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        submitRegistration();
                    }
                });
                snackbar.setActionTextColor(getContext().getResources().getColor(R.color.red));
                snackbar.show();
            } catch (NullPointerException e) {
            } // Do Nothing.
        }
    }


    /**
     * Assigns the static and returns the new value, which lets showResultDialog assign and set the
     * label in one chained expression.
     */
    static String setSelectedEducation(String education) {
        return selectedEducation = education;
    }

    /**
     * Shown when the consent checkbox is unticked. It is non-cancellable and only dismissed with
     * OK, and the form is not submitted.
     */
    private void showApprovalDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.num_approval).setCancelable(false).setPositiveButton(getActivity().getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.setTitle(getActivity().getResources().getString(R.string.message));
        alertDialog.show();
    }

    /**
     * result is the raw server result used to decide whether to clear the form; resultMessage is
     * the text shown to the user.
     */
    private void showResultDialog(final String result, String resultMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(resultMessage).setCancelable(false).setPositiveButton(getActivity().getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            // Re-enables the form again on dismissal, in case the dialog was
                            // reached from a path that left it disabled.
                            registerLayout.setClickable(true);
                            registerLayout.setEnabled(true);
                            progressBar.setVisibility(View.GONE);
                            dialog.cancel();
                            // Only the already-registered and successfully-registered results
                            // clear the inputs and reset both pickers to their placeholders; any
                            // other result keeps the entries for editing.
                            if (result.equalsIgnoreCase(getContext().getResources().getString(R.string.alreadyregistered))
                                    || result.equalsIgnoreCase(getContext().getResources().getString(R.string.successfully_registered))) {
                                ownershipText = getActivity().getResources().getString(R.string.selectmultiple);
                                selectedEducation = setSelectedEducation(getActivity().getResources().getString(R.string.selectone));
                                ageEdit.setText("");
                                phoneEdit.setText("");
                                ownershipView.setText(ownershipText);
                                educationView.setText(selectedEducation);
                            }
                            dialog.cancel();
                            // After dismissal the user is always sent to the home tab. If the
                            // fragment has detached and getActivity is null, the
                            // NullPointerException is swallowed.
                            BottomNavigationView bottomNavigationView = getActivity().findViewById(R.id.navigationView);
                            bottomNavigationView.setSelectedItemId(R.id.navigation_home);
                        } catch (NullPointerException e) {
                        }
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.setTitle(getContext().getResources().getString(R.string.vtionreg));
        alertDialog.show();
    }

    private Call<CheckRegistrationResponse> buildRegisterCall() {
        // Gender comes from preferences rather than the field, which is why submitRegistration
        // stores it first. Education and ownership are sent as their language values, not the
        // displayed text.
        return apiService.register(PrefsReader.getString("Default", getActivity()),
                ageEdit.getText().toString(), Api.getDeviceId(getContext()),
                educationLanguage, ownershipLanguage, phoneEdit.getText().toString(), "com.video.meter");
    }

    private void initViews(View view) {
        txtSave = view.findViewById(R.id.txt_save);
        numText = view.findViewById(R.id.txt_numtext);
        registerLayout = view.findViewById(R.id.ll_register);
        ageEdit = view.findViewById(R.id.edt_age);
        educationLayout = view.findViewById(R.id.rl_edu);
        ownershipLayout = view.findViewById(R.id.rl_ownList);
        phoneEdit = view.findViewById(R.id.edt_phn);
        numberCheck = view.findViewById(R.id.num_check);
        educationView = view.findViewById(R.id.txt_selectEducation);
        ownershipView = view.findViewById(R.id.txt_ownership);
        educationError = view.findViewById(R.id.txt_educationError);
        ownershipError = view.findViewById(R.id.txt_onwershipError);
        progressBar = view.findViewById(R.id.pb_register);
        genderGroup = view.findViewById(R.id.rdGender);
        // Restores labels and the saved phone number from the static fields and preferences;
        // onCreateView then resets both labels to placeholders.
        educationView.setText(selectedEducation);
        ownershipView.setText(ownershipText);
        educationView.setVisibility(View.VISIBLE);
        ownershipView.setVisibility(View.VISIBLE);
        savedMobileNumber = PrefsReader.getString("mobileNumber", getActivity());
        phoneEdit.setText(savedMobileNumber);
    }

    /**
     * Runs asynchronously on the Retrofit callback thread model, so by the time a response arrives
     * the fragment may be detached; NullPointerExceptions from that are caught and ignored.
     */
    private void registerUser() {
        buildRegisterCall().enqueue(new Callback<CheckRegistrationResponse>() {
            @Override
            public void onResponse(Call<CheckRegistrationResponse> call, Response<CheckRegistrationResponse> response) {
                try {
                    Logger.log(TAG, "REGISTER Response code " + response.code() + " ... " + (response.body() == null ? null : response.body().getResult()));
                    HashMap<String, Object> eventAttributes = new HashMap<>();

                    // Only a 200 with a non-null result shows a dialog. Any other code, or a null
                    // result, just re-enables the form and logs the analytics event.
                    if (response.code() == 200 && response.body().getResult() != null) {
                        registerLayout.setClickable(true);
                        registerLayout.setEnabled(true);

                        progressBar.setVisibility(View.GONE);
                        // Any result other than successfully_registered or thanku_registered is
                        // treated as already registered, and that message is shown. For example, a
                        // result equal to alreadyregistered lands here and still clears the form
                        // when the dialog is dismissed.
                        if (!response.body().getResult().equalsIgnoreCase(getContext().getResources().getString(R.string.successfully_registered))
                                && !response.body().getResult().equalsIgnoreCase(getContext().getResources().getString(R.string.thanku_registered))) {
                            showResultDialog(response.body().getResult(), getContext().getResources().getString(R.string.already_registered));
                        } else {
                            // Success path: notify, show the thank-you dialog, then report the
                            // same six attributes the request sent as a registration event.
                            showNotification();
                            showResultDialog(response.body().getResult(), getContext().getResources().getString(R.string.thanku_registered));
                            eventAttributes.put(getContext().getResources().getString(R.string.age), ageEdit.getText().toString());
                            eventAttributes.put(getContext().getResources().getString(R.string.gender), PrefsReader.getString("Default", getActivity()));
                            eventAttributes.put(getContext().getResources().getString(R.string.deviceID), Api.getDeviceId(getContext()));
                            eventAttributes.put(getContext().getResources().getString(R.string.education), educationLanguage);
                            eventAttributes.put(getContext().getResources().getString(R.string.ownership), ownershipLanguage);
                            eventAttributes.put(getContext().getResources().getString(R.string.mobilenumber), phoneEdit.getText().toString());
                            ContextSdk.tagEventObj(getContext().getResources().getString(R.string.app_register), eventAttributes, getActivity());
                        }
                    } else {
                        registerLayout.setClickable(true);
                        registerLayout.setEnabled(true);

                        progressBar.setVisibility(View.GONE);
                        eventAttributes.put(getContext().getResources().getString(R.string.age), ageEdit.getText().toString());
                        eventAttributes.put(getContext().getResources().getString(R.string.gender), PrefsReader.getString("Default", getActivity()));
                        eventAttributes.put(getContext().getResources().getString(R.string.deviceID), Api.getDeviceId(getContext()));
                        eventAttributes.put(getContext().getResources().getString(R.string.education), educationLanguage);
                        eventAttributes.put(getContext().getResources().getString(R.string.ownership), ownershipLanguage);
                        eventAttributes.put(getContext().getResources().getString(R.string.mobilenumber), phoneEdit.getText().toString());
                        ContextSdk.tagEventObj(getContext().getResources().getString(R.string.app_register), eventAttributes, getActivity());
                    }
                } catch (NullPointerException e) {
                }
            }

            @Override
            public void onFailure(Call<CheckRegistrationResponse> call, Throwable t) {
                // Network or conversion failure shows nothing to the user; it only restores the
                // form so Save can be pressed again.
                t.printStackTrace();
                registerLayout.setClickable(true);
                registerLayout.setEnabled(true);
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Checks run in a fixed order and stop at the first problem, so at most one error is shown:
     * empty age, age under 18, empty phone, invalid phone, education unchosen, ownership unchosen,
     * consent unticked. For example, age "17" sets the age-limit error and the phone is not
     * checked at all.
     */
    private void validateInputs(View rootView) {
        // Both picker errors are cleared up front so a previous failure does not linger once that
        // field is fixed.
        ownershipError.setVisibility(View.GONE);
        educationError.setVisibility(View.GONE);
        if (ageEdit.getText().toString().isEmpty()) {
            ageEdit.setError(getActivity().getResources().getString(R.string.error_age));
        } else if (Integer.parseInt(ageEdit.getText().toString()) < 18) {
            ageEdit.setError(getActivity().getResources().getString(R.string.error_age_limit));
        } else if (phoneEdit.getText().toString().isEmpty()) {
            phoneEdit.setError(getActivity().getResources().getString(R.string.error_number));
        } else if (isValidPhoneNumber()) {
            // An unchosen picker is detected by its label still equalling the placeholder,
            // case-insensitively.
            if (educationView.getText().toString().equalsIgnoreCase(getActivity().getResources().getString(R.string.selectone))) {
                educationError.setVisibility(View.VISIBLE);
                ownershipError.setVisibility(View.GONE);
            } else if (ownershipView.getText().toString().equalsIgnoreCase(getActivity().getResources().getString(R.string.selectmultiple))) {
                ownershipError.setVisibility(View.VISIBLE);
                educationError.setVisibility(View.GONE);
            } else if (!numberCheck.isChecked()) {
                showApprovalDialog();
            } else {
                int selectedId = genderGroup.getCheckedRadioButtonId();
                genderButton = rootView.findViewById(selectedId);
                // The first radio button in the group maps to "Male" and any other index to
                // "Female".
                gender = genderGroup.indexOfChild(rootView.findViewById(selectedId)) == 0 ? "Male" : "Female";
                // Copies the chosen labels into the statics so they survive fragment recreation
                // after submission.
                ownershipText = ownershipView.getText().toString();
                selectedEducation = educationView.getText().toString();
                submitRegistration();
            }
        } else {
            phoneEdit.setError(getActivity().getResources().getString(R.string.error_valid_number));
        }
    }

    /**
     * Accepts exactly ten digits whose first digit is 6 through 9. For example, "9876543210"
     * passes. "0987654321" parses to 987654321, which no longer equals the input string, so it
     * fails. "5123456789" fails the 5999999999 bound. Anything shorter than ten characters or
     * starting with "+91" is rejected before parsing.
     */
    boolean isValidPhoneNumber() {
        String number = phoneEdit.getText().toString();
        if (phoneEdit.getText().toString().length() < 10)
            return false;
        else if (phoneEdit.getText().toString().startsWith("+91"))
            return false;

        try {
            long val = Long.parseLong(number);
            // Comparing the input to the parsed value's string rejects leading zeros, a leading
            // plus sign and surrounding characters that parseLong would otherwise accept or alter.
            if (number.equals("" + val) && (val + "").length() == 10 && val > 5999999999L) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }

        return false;
    }

    /**
     * Receives picker results: code 1 carries ownership and code 2 carries education, each as
     * display text plus a language value. Cancelled results or missing extras leave the
     * placeholder that the click listener set.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (requestCode == 1) {
                if (resultCode == Activity.RESULT_OK) {
                    if (data.getExtras() == null) return;
                    // The extra keys must match those the picker activities put into their result
                    // intents.
                    ownershipText = data.getStringExtra("com.android.fragments.RegisterFragment_OWNERSHIP");
                    ownershipLanguage = data.getStringExtra("com.android.fragments.RegisterFragment_OWNERSHIP_LANGUAGE");
                    ownershipView.setText(ownershipText);
                }
            } else if (requestCode == 2) {
                if (resultCode == Activity.RESULT_OK) {
                    if (data.getExtras() == null) return;
                    // Assigns the static directly; the setter is not needed here because the
                    // return value is unused.
                    selectedEducation = data.getStringExtra("com.android.fragments.RegisterFragment_EDUCATION");
                    educationLanguage = data.getStringExtra("com.android.fragments.RegisterFragment_EDUCATION_LANGUAGE");
                    educationView.setText(selectedEducation);
                }
            }
        } catch (NullPointerException e) {
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
