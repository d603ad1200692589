/*
 * Builds a radio-button survey from a JSON array passed in the intent, then posts the chosen
 * answers back to the server. onCreate decodes the questions into a map and renders a numbered
 * label and a radio group for each one. On submit, onClick reads the selections off the view tree
 * in order, filters the original JSON down to only the chosen answer per question, and hands it to
 * submitSurvey. submitSurvey sends it through the Retrofit service, or offers a retry when
 * offline.
 */
package com.android.vtionmaster;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import core.app.util.Logger;
import app.response.SurveyResponse;

import com.android.apiInterface.ApiFactory;
import com.android.apiInterface.ApiService;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.video.meter.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import storage.prefs.PrefsReader;

import zalvono.sdk.Api;

public class SurveyActivity extends AppCompatActivity implements View.OnClickListener {
    public static final String TAG = SurveyActivity.class.getSimpleName();
    private LinearLayout questionsLayout;
    private Button submitButton;
    private ProgressBar progressBar;
    /**
     * Reassigned for each question on KitKat and above, so each map value gets its own list there.
     */
    private List<String> answers = new ArrayList<>();
    /**
     * A HashMap, so questions render in hash order rather than JSON order; a repeated question
     * text keeps only its last answer list.
     */
    private Map<String, List<String>> questionMap = new HashMap<>();
    private ApiService apiService;
    private TextView surveyTitle;
    /**
     * Raw survey JSON kept from onCreate, parsed again on submit to build the filtered copy.
     */
    private String surveyJson = "";

    /**
     * Adds a label and then a radio group to questionsLayout for each question, in that order.
     * onClick relies on this pairing, since each group's answer is keyed by the label before it.
     */
    private void renderQuestions(Map<String, List<String>> questionMap) {
        int count = 0;
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        for (Map.Entry<String, List<String>> mapEntry : questionMap.entrySet()) {
            String question = mapEntry.getKey();
            List<String> answersList = mapEntry.getValue();
            RadioButton[] radioButtons = new RadioButton[answersList.size()];
            RadioGroup radioGroup = new RadioGroup(this);
            TextView questionView = new TextView(this);
            questionView.setLayoutParams(lparams);
            // Numbered from 1 in map order, such as "1. Question"; onClick strips this prefix
            // again.
            questionView.setText((count + 1) + ". " + question);
            questionView.setTextColor(Color.BLACK);
            count = count + 1;
            for (int j = 0; j < answersList.size(); ++j) {
                radioButtons[j] = new RadioButton(this);
                radioButtons[j].setText(answersList.get(j));
                // RadioGroup gives each added button an id if it has none, which is what
                // getCheckedRadioButtonId and findViewById later rely on.
                radioGroup.addView(radioButtons[j]);
            }
            questionsLayout.addView(questionView);
            questionsLayout.addView(radioGroup);
        }
    }

    /**
     * The body holds device_id and survey_response, where the filtered array is sent as one JSON
     * string rather than a nested array.
     */
    private Call<SurveyResponse> buildSurveyRequest(JSONArray finalJsonArray) {
        JsonObject jsonRequest = new JsonObject();
        jsonRequest.addProperty("device_id", Api.getDeviceId(getApplicationContext()));
        jsonRequest.addProperty("survey_response", finalJsonArray.toString());
        return apiService.saveSurveyResponse(jsonRequest);
    }

    /**
     * Shows the spinner, then either posts the answers or, with no network, shows a retry bar that
     * calls this method again with the same array.
     */
    private void submitSurvey(final JSONArray finalJsonArray) {
        progressBar.setVisibility(View.VISIBLE);
        if (Logger.isNetworkAvailable(getApplicationContext())) {
            buildSurveyRequest(finalJsonArray).enqueue(new Callback<SurveyResponse>() {
                @Override
                public void onResponse(Call<SurveyResponse> call, final Response<SurveyResponse> response) {
                    try {
                        Logger.log(TAG, "REGISTER Response code " + response.code() + " ... " + (response.body() == null ? null : response.body().getMessage()));
                        // Success means a body whose own status field is 200; an HTTP success with
                        // any other status only hides the spinner.
                        if (response.body() != null && response.body().getStatus() == 200) {
                            progressBar.setVisibility(View.GONE);
                            final AlertDialog.Builder builder = new AlertDialog.Builder(SurveyActivity.this);
                            builder.setTitle("Survey");
                            builder.setMessage("Thank you for submitting.");
                            builder.setIcon(R.drawable.vtionlogo);
                            // The thank-you dialog can't be dismissed by back or an outside touch;
                            // only OK leaves, and it goes to the main screen.
                            builder.setCancelable(false);
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    if (builder != null && dialogInterface != null) {
                                        dialogInterface.dismiss();
                                    }
                                    Intent intent = new Intent(SurveyActivity.this, MainActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            });
                            final Dialog dialog = builder.create();
                            dialog.setCancelable(false);
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.show();
                        } else {
                            progressBar.setVisibility(View.GONE);
                        }
                    } catch (final NullPointerException e) {
                    }
                }

                @Override
                public void onFailure(final Call<SurveyResponse> call, Throwable throwable) {
                    throwable.printStackTrace();
                    progressBar.setVisibility(View.GONE);
                }
            });
        } else {
            try {
                progressBar.setVisibility(View.GONE);
                // LENGTH_INDEFINITE keeps the bar up until the user taps retry.
                Snackbar snackbar = Snackbar.make(findViewById(R.id.rl_survey), R.string.no_internet_connection, Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction(R.string.retry, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        submitSurvey(finalJsonArray);
                    }
                });
                snackbar.setActionTextColor(getApplicationContext().getResources().getColor(R.color.red));
                snackbar.show();
            } catch (final NullPointerException e) {
            }
        }
    }


    /**
     * Back is swallowed, so this screen is left only through a successful submit.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.btn_survey) {
            HashMap<String, String> answerMap = new HashMap<String, String>();
            JSONArray finalJsonArray = new JSONArray();
            String question = " ";
            int i = 0;
            // Walks the children in layout order: a TextView child sets the current question, and
            // the next RadioGroup child records its checked answer under that question.
            while (i < questionsLayout.getChildCount()) {
                View child = questionsLayout.getChildAt(i);
                if (child instanceof TextView) {
                    question = ((TextView) child).getText().toString();
                }
                if (child instanceof RadioGroup) {
                    RadioGroup radioGroup = (RadioGroup) child;
                    int checkedRadioId = radioGroup.getCheckedRadioButtonId();
                    // One unanswered group stops the whole submit with a toast, and nothing is
                    // sent.
                    if (checkedRadioId == View.NO_ID) {
                        Toast.makeText(getApplicationContext(), "Please complete all the questions !!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    RadioButton checkedButton = findViewById(checkedRadioId);
                    // strip the "N. " numbering prefix, whatever the number of digits
                    answerMap.put(question.substring(question.indexOf(". ") + 2), checkedButton.getText().toString());
                    question = " ";
                }
                i++;
            }

            // With no questions rendered the map is empty and nothing is submitted.
            if (answerMap.size() > 0) {
                try {
                    // Reparses the original JSON so that the filter edits a fresh copy of it.
                    JSONArray jsonArray = new JSONArray(surveyJson);
                    for (int j = 0; j < jsonArray.length(); j++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(j);
                        String questionText = jsonObject.getJSONObject("question").getString("text");
                        // JSONArray.remove exists only from KitKat on, so below that the answers
                        // go unfiltered.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            // for each question, iterate all answers
                            JSONArray answerArray = jsonObject.getJSONArray("answer");
                            for (int k = 0; k < answerArray.length(); k++) {
                                // check each answer, if it is not selected then remove from the jsonarray
                                JSONObject answerJson = answerArray.getJSONObject(k);
                                String answerText = answerJson.getString("text");
                                if (!answerText.equalsIgnoreCase(answerMap.get(questionText))) {
                                    answerArray.remove(k);
                                    // After a removal k is set to -1, so the loop starts again
                                    // from index 0, because removal shifts the later entries. With
                                    // answers [A, B, C] and B chosen: A is removed, giving [B, C];
                                    // the scan restarts and keeps B; C is removed, giving [B]; the
                                    // last pass keeps B. A question with no match ends with an
                                    // empty answer array.
                                    k = -1;
                                }
                            }
                        }
                    }
                    // If parsing fails, this is skipped and the empty array built above is what
                    // gets submitted.
                    finalJsonArray = jsonArray;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                submitSurvey(finalJsonArray);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey);

        apiService = ApiFactory.getRetrofit().create(ApiService.class);
        questionsLayout = findViewById(R.id.myLinearLayout);
        submitButton = findViewById(R.id.btn_survey);
        progressBar = findViewById(R.id.pb_survey);
        submitButton.setOnClickListener(this);
        surveyTitle = findViewById(R.id.txt_survey);
        String surveyType = PrefsReader.getString("type", getApplicationContext());
        surveyTitle.setText(surveyType);

        if(getIntent() != null && getIntent().getStringExtra("notificationMsg") != null) {
            JsonParser parser = new JsonParser();
            // The extra is a JSON string literal whose content is itself the array text, so it is
            // decoded once here to get that text.
            surveyJson = parser.parse(getIntent().getStringExtra("notificationMsg")).getAsString();
            JSONArray jsonArray = null;
            try {
                jsonArray = new JSONArray(surveyJson);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String questionText = jsonObject.getJSONObject("question").getString("text");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        JSONArray answerArray = jsonObject.getJSONArray("answer");
                        answers = new ArrayList<>();
                        JSONObject answerJson;
                        for (int j = 0; j < answerArray.length(); j++) {
                            answerJson = answerArray.getJSONObject(j);
                            String answerStr = answerJson.getString("text");
                            answers.add(answerStr);
                        }
                    }
                    // Each question maps to its list of answer texts; a parse error leaves the
                    // screen with no questions.
                    questionMap.put(questionText, answers);
                }
                renderQuestions(questionMap);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
