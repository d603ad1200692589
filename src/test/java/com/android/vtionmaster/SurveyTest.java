/*
 * Runs SurveyActivity on a two-question survey, checking that only the chosen answers reach the
 * Backend rule's server. It also covers a missing answer, a refusal, a connection failure and
 * offline. setUp stores the survey type and opens the activity with the questions as a JSON string
 * in notificationMsg. The activity lays out each question as a numbered TextView followed by a
 * RadioGroup of its answers, a pairing that answer relies on.
 */
package com.android.vtionmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.video.meter.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import storage.prefs.PrefsReader;
import support.Backend;
import support.Phone;
import zalvono.sdk.Api;

@RunWith(RobolectricTestRunner.class)
public class SurveyTest {

    /**
     * Two questions, with three and two answers. Before sending, each answer list is cut down to
     * the checked one.
     */
    private static final String QUESTIONS = "[{\"question\":{\"text\":\"Which channel?\"},\"answer\":[{\"text\":\"News\"},{\"text\":\"Sports\"},{\"text\":\"Music\"}]},"
            + "{\"question\":{\"text\":\"Daily?\"},\"answer\":[{\"text\":\"Yes\"},{\"text\":\"No\"}]}]";

    @Rule
    public Backend backend = new Backend();
    private Context context;
    private SurveyActivity survey;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The title the survey shows at the top is read from this stored type.
        PrefsReader.putString("type", "Weekly survey", context);
        // The notification carries the questions as a JSON string.
        Intent intent = new Intent(context, SurveyActivity.class).putExtra("notificationMsg", new JsonPrimitive(QUESTIONS).toString());
        // Built with the survey intent so onCreate lays out the questions before any test runs.
        survey = Robolectric.buildActivity(SurveyActivity.class, intent).setup().get();
    }

    /**
     * Walks the layout's children in pairs, question text then its group. A question is matched by
     * the text after its number and ". ", and the button whose label equals the choice gets
     * checked. An unknown question or choice checks nothing.
     */
    private void answer(String question, String choice) {
        LinearLayout questions = survey.findViewById(R.id.myLinearLayout);
        for (int i = 0; i < questions.getChildCount(); i += 2) {
            if (((TextView) questions.getChildAt(i)).getText().toString().endsWith(". " + question)) {
                RadioGroup group = (RadioGroup) questions.getChildAt(i + 1);
                for (int j = 0; j < group.getChildCount(); j++) {
                    RadioButton button = (RadioButton) group.getChildAt(j);
                    if (button.getText().toString().equals(choice)) {
                        button.setChecked(true);
                    }
                }
            }
        }
    }

    @Test
    public void answeredSurveyIsPrunedSentAndThanked() throws Exception {
        assertEquals("Weekly survey", ((TextView) survey.findViewById(R.id.txt_survey)).getText().toString());
        answer("Which channel?", "Sports");
        answer("Daily?", "No");
        survey.findViewById(R.id.btn_survey).performClick();

        Phone.waitFor("the thank-you dialog", () -> ShadowDialog.getLatestDialog() != null);
        // The server stores the sent body by device id. Each question keeps only its checked
        // answer, for example Sports out of the three channels.
        JsonArray sent = JsonParser.parseString(backend.server.surveys.get(Api.getDeviceId(context))).getAsJsonArray();
        assertEquals("[{\"text\":\"Sports\"}]", sent.get(0).getAsJsonObject().get("answer").toString());
        assertEquals("[{\"text\":\"No\"}]", sent.get(1).getAsJsonObject().get("answer").toString());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // OK on the thank-you dialog goes to the main screen.
        assertEquals(MainActivity.class.getName(), Phone.startedClass(survey));
    }

    @Test
    public void unansweredQuestionSendsNothing() {
        // The first question is left open, so Save only toasts and sends nothing.
        answer("Daily?", "Yes");
        survey.findViewById(R.id.btn_survey).performClick();
        assertEquals("Please complete all the questions !!", ShadowToast.getTextOfLatestToast());
        assertTrue(backend.server.surveys.isEmpty());
    }

    @Test
    public void refusedOrFailedSubmitHidesTheProgress() throws Exception {
        answer("Which channel?", "News");
        answer("Daily?", "Yes");
        final View progress = survey.findViewById(R.id.pb_survey);
        // Every request is answered with 500, and the progress bar must hide again.
        backend.answerAll(500, "{\"message\":\"Server error\"}");
        survey.findViewById(R.id.btn_survey).performClick();
        Phone.waitFor("the refusal", () -> progress.getVisibility() == View.GONE);

        // With no server, the bar shows while the request runs, hides on failure, and no dialog
        // appears.
        backend.stop();
        survey.findViewById(R.id.btn_survey).performClick();
        assertEquals(View.VISIBLE, progress.getVisibility());
        Phone.waitFor("the failure", () -> progress.getVisibility() == View.GONE);
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void offlineSurveyOffersRetry() throws Exception {
        answer("Which channel?", "News");
        answer("Daily?", "Yes");
        // Offline: a snackbar, no progress bar, and nothing sent.
        Phone.offline(context);
        survey.findViewById(R.id.btn_survey).performClick();
        assertEquals(context.getString(R.string.no_internet_connection), Phone.snackbarText(survey));
        assertEquals(View.GONE, survey.findViewById(R.id.pb_survey).getVisibility());
        assertTrue(backend.server.surveys.isEmpty());
    }
}
