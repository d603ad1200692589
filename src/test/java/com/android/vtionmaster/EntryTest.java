/*
 * Drives the first screens in Robolectric. Each test builds an activity through open, acts on its
 * views or intent extras, and then checks one of three things: which activity it started, what it
 * stored through PrefsReader, or what it showed. Routing checks rely on Phone.startedClass, which
 * idles the main looper until a start is recorded. Preferences written in one step are read by the
 * next activity built in the same test, so the order of the puts in the splash test matters.
 * Robolectric gives each test a fresh application, so no test sees another test's stored flags.
 */
package com.android.vtionmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.video.meter.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import storage.prefs.PrefsReader;
import support.Phone;

/**
 * From the launcher to the mobile number: splash, terms, the two web pages, OpenUrl and the intro.
 */
@RunWith(RobolectricTestRunner.class)
public class EntryTest {

    /**
     * The test application, set in setUp; the assertions read through it the same preferences the
     * activities wrote.
     */
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Creates, starts and resumes the activity with the given intent, so onCreate has already run
     * its routing or view setup. A null intent makes Robolectric supply a default launch intent.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Launches a new SplashActivity each call and returns the class it started, so one test can
     * route the splash several times as the stored state grows.
     */
    private String splashRoute() throws Exception {
        return Phone.startedClass(open(SplashActivity.class, null));
    }

    @Test
    public void splashRoutesByWhatIsStoredInOrder() throws Exception {
        // With nothing stored, the terms screen comes first.
        assertEquals(TermsNConditionsActivity.class.getName(), splashRoute());
        // Accepting the terms moves the splash on to the intro; adding privacy_accepted alone
        // still leaves it at the intro.
        PrefsReader.putBoolean("tnc", true, context);
        assertEquals(IntroSliderActivity.class.getName(), splashRoute());
        PrefsReader.putBoolean("privacy_accepted", true, context);
        assertEquals(IntroSliderActivity.class.getName(), splashRoute());
        // Only once a SaltKey is stored, as OTP verification does in SignInTest, does the splash
        // go straight to MainActivity.
        PrefsReader.putString("SaltKey", "salt", context);
        assertEquals(MainActivity.class.getName(), splashRoute());
    }

    @Test
    public void notificationOpensTheSurveyOrTheUrl() {
        // With link "no", the splash passes the questions on to SurveyActivity as notificationMsg
        // and keeps the type in preferences for the survey title.
        Intent survey = new Intent(context, SplashActivity.class).putExtra("link", "no")
                .putExtra("type", "Weekly survey").putExtra("questions", "\"[]\"");
        Intent started = shadowOf(open(SplashActivity.class, survey)).getNextStartedActivity();
        assertEquals(SurveyActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("\"[]\"", started.getStringExtra("notificationMsg"));
        assertEquals("Weekly survey", PrefsReader.getString("type", context));

        // With link "YES", the personSent extra becomes OpenUrl's notificationMsg instead.
        Intent url = new Intent(context, SplashActivity.class).putExtra("link", "YES").putExtra("personSent", "https://news.example/a");
        started = shadowOf(open(SplashActivity.class, url)).getNextStartedActivity();
        assertEquals(OpenUrl.class.getName(), started.getComponent().getClassName());
        assertEquals("https://news.example/a", started.getStringExtra("notificationMsg"));
    }

    @Test
    public void termsAreAcceptedOnlyWhenTicked() throws Exception {
        // The box is unticked, so accept only toasts and leaves tnc unset.
        TermsNConditionsActivity terms = open(TermsNConditionsActivity.class, null);
        terms.findViewById(R.id.btn_accept).performClick();
        assertEquals(context.getString(R.string.toast_tnc), ShadowToast.getTextOfLatestToast());
        assertFalse(PrefsReader.getBoolean("tnc", context));

        ((CheckBox) terms.findViewById(R.id.checkBox)).setChecked(true);
        terms.findViewById(R.id.btn_accept).performClick();
        assertTrue(PrefsReader.getBoolean("tnc", context));
        assertEquals(IntroSliderActivity.class.getName(), Phone.startedClass(terms));
        assertTrue(terms.isFinishing());
    }

    @Test
    public void termsDenyFinishesAndTheLinksOpenTheirPages() throws Exception {
        TermsNConditionsActivity terms = open(TermsNConditionsActivity.class, null);
        TextView policy = terms.findViewById(R.id.txt_policy);
        // The policy text carries ClickableSpans; each offset pair selects one span's character
        // range. The first opens PrivacyPolicy and the second TermsConditions, and calling onClick
        // directly acts as the tap.
        Spanned text = (Spanned) policy.getText();
        text.getSpans(69, 84, ClickableSpan.class)[0].onClick(policy);
        assertEquals(PrivacyPolicy.class.getName(), Phone.startedClass(terms));
        text.getSpans(95, 107, ClickableSpan.class)[0].onClick(policy);
        assertEquals(TermsConditions.class.getName(), Phone.startedClass(terms));

        // Deny finishes the screen without storing acceptance.
        terms.findViewById(R.id.btn_deny).performClick();
        assertTrue(terms.isFinishing());
        assertFalse(PrefsReader.getBoolean("tnc", context));
    }

    @Test
    public void privacyPolicyLoadsItsPage() {
        // Robolectric records the URL passed to loadUrl without fetching it, so only the address
        // is checked.
        WebView page = open(PrivacyPolicy.class, null).findViewById(R.id.webview);
        assertEquals("https://www.policy-site.example/?page_id=11732/", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void termsPageLoadsTheUrlOfNativeLib() {
        // The terms page is checked the same way, against its own address.
        WebView page = open(TermsConditions.class, null).findViewById(R.id.webview);
        assertEquals("https://backend.example/terms", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void openUrlViewsTheUrlAndBackGoesToMain() throws Exception {
        // A URL in notificationMsg is handed on as an ACTION_VIEW intent, and the screen finishes.
        OpenUrl open = open(OpenUrl.class, new Intent(context, OpenUrl.class).putExtra("notificationMsg", "https://news.example/a"));
        Intent view = Phone.nextStarted(open);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://news.example/a", view.getDataString());
        assertTrue(open.isFinishing());

        // As on a phone, a link that no app can view fails to start; the screen stays.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The activity must catch the failed start itself, or building it here would throw.
        OpenUrl text = open(OpenUrl.class, new Intent(context, OpenUrl.class).putExtra("notificationMsg", "Your reward is ready"));
        assertFalse(text.isFinishing());

        // With no extras at all, back leads to MainActivity.
        OpenUrl empty = open(OpenUrl.class, null);
        empty.onBackPressed();
        assertEquals(MainActivity.class.getName(), Phone.startedClass(empty));
    }

    @Test
    public void introAcceptsThePrivacyAndAsksForTheNumber() throws Exception {
        // Agreeing stores privacy_accepted and moves on to MobileNumberActivity, where SignInTest
        // continues.
        IntroSliderActivity intro = open(IntroSliderActivity.class, null);
        intro.findViewById(R.id.btn_agree).performClick();
        assertTrue(PrefsReader.getBoolean("privacy_accepted", context));
        assertEquals(MobileNumberActivity.class.getName(), Phone.startedClass(intro));
    }
}
