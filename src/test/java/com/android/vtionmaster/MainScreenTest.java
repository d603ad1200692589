/*
 * Drives MainActivity's bottom tabs and its register form against the local HTTPS server that the
 * Backend rule runs. setUp clears the SDK's process-wide state, stores a mobile number and builds
 * the activity, so every test starts on the Home tab. fillRegistration fills the form and opens
 * each picker activity through pick, which feeds the picker's result back to the main activity as
 * the system would. After Save, the tests idle the main looper with Phone.waitFor until the
 * dialog, snackbar or progress change appears, because the server answers on other threads.
 * Backend.answerAll and stop swap out or remove the server to reach the refusal and failure paths.
 */
package com.android.vtionmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.fragments.CouponFragment;
import com.android.fragments.HomeFragment;
import com.android.fragments.RegisterFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonObject;
import com.video.meter.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import storage.prefs.PrefsReader;
import support.Backend;
import support.Phone;
import zalvono.sdk.Api;

/**
 * The main screen's tabs, Home, Register with its two pickers.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * The result extra under which OwnershipItemsActivity returns the picked labels, in a list's
     * string form such as "[A, B, C]".
     */
    private static final String OWNERSHIP = "com.android.fragments.RegisterFragment_OWNERSHIP";

    /**
     * Starts BackendServer before each test and stops it after. Its registrations map holds each
     * sent form, keyed by device id.
     */
    @Rule
    public Backend backend = new Backend();
    private Context context;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Must run before the activity is built, so no running upload or event store left from an
        // earlier test's application carries over.
        Phone.freshProcess();
        context = RuntimeEnvironment.getApplication();
        // This stored number is what the registration sends as mobile, as
        // registrationIsSentAndAnswered checks.
        PrefsReader.putString("mobileNumber", "9876543210", context);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Selects a navigation item and idles the main looper so the fragment transaction commits,
     * then returns the fragment now in the container.
     */
    private Fragment tab(int item) {
        ((BottomNavigationView) main.findViewById(R.id.navigationView)).setSelectedItemId(item);
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private <T extends View> T view(int id) {
        return main.findViewById(id);
    }

    /** Runs the picker that the register tab started and hands its result back, as the phone does. */
    private Activity pick(Class<? extends Activity> picker, PickerAction action) throws Exception {
        // The register tab must have started exactly this picker. Its intent is reused to build
        // the picker, so the result goes back as the answer to that same request.
        Intent started = Phone.nextStarted(main);
        assertEquals(picker.getName(), started.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(picker, started).setup().get();
        // The idle lets the picker lay out its list or grid before the action taps rows or cells.
        shadowOf(Looper.getMainLooper()).idle();
        action.run(screen);
        // Only a finished picker delivers a result. An unfinished one, such as ownership with too
        // few picks, leaves the form unchanged.
        if (screen.isFinishing()) {
            // receiveResult calls the main activity's onActivityResult with the picker's result
            // code and data.
            shadowOf(main).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        }
        return screen;
    }

    /**
     * The step run on the picker between its creation and the result hand-back.
     */
    interface PickerAction {
        void run(Activity screen);
    }

    /**
     * Clicks a list row through performItemClick with a newly made row view, so the item-click
     * listener runs as for a tap. Row 4 yields Graduate in these tests.
     */
    private static void tapEducation(Activity screen, int position) {
        ListView list = screen.findViewById(R.id.lv_education);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /**
     * Taps each cell in the given order. The cells must already be laid out, or
     * findViewHolderForAdapterPosition returns null.
     */
    private static void tapOwnership(Activity screen, int... positions) {
        RecyclerView grid = screen.findViewById(R.id.rv_ownershipItem);
        for (int position : positions) {
            grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        }
    }

    /**
     * Fills every field the save check needs: the age, education row 4, ownership cells 0, 1 and 2
     * with Done, female, and the number check box. Each picker is opened by clicking its row and
     * answered through pick before the next one starts.
     */
    private void fillRegistration(String age) throws Exception {
        tab(R.id.navigation_register);
        ((EditText) view(R.id.edt_age)).setText(age);
        view(R.id.rl_edu).performClick();
        pick(EducationItemActivity.class, screen -> tapEducation(screen, 4));
        view(R.id.rl_ownList).performClick();
        pick(OwnershipItemsActivity.class, screen -> {
            tapOwnership(screen, 0, 1, 2);
            screen.findViewById(R.id.btn_done).performClick();
        });
        ((RadioButton) view(R.id.rb_female)).setChecked(true);
        ((CheckBox) view(R.id.num_check)).setChecked(true);
    }

    /**
     * Waits for any alert dialog and returns its message. A test that expects a second dialog must
     * reset ShadowAlertDialog first, or the old dialog is found at once.
     */
    private String dialogMessage() throws Exception {
        Phone.waitFor("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void bottomNavigationSwitchesTheTabs() {
        // Home is the tab shown on start, before any selection.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);
        assertTrue(tab(R.id.navigation_register) instanceof RegisterFragment);
        assertTrue(tab(R.id.navigation_coupon) instanceof CouponFragment);
        assertTrue(tab(R.id.navigation_home) instanceof HomeFragment);
    }

    @Test
    public void homeOpensTheTerms() throws Exception {
        // The terms text on Home starts the TermsConditions page.
        view(R.id.txt_tnc).performClick();
        assertEquals(TermsConditions.class.getName(), Phone.startedClass(main));
    }

    @Test
    public void educationPickerReturnsOneChoice() throws Exception {
        // Built with no caller, the picker still finishes with RESULT_OK after one row is tapped.
        EducationItemActivity screen = Robolectric.buildActivity(EducationItemActivity.class).setup().get();
        tapEducation(screen, 4);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Row 4 returns Graduate under both the education key and the language key.
        assertEquals("Graduate", shadowOf(screen).getResultIntent().getStringExtra("com.android.fragments.RegisterFragment_EDUCATION"));
        assertEquals("Graduate", shadowOf(screen).getResultIntent().getStringExtra("com.android.fragments.RegisterFragment_EDUCATION_LANGUAGE"));
    }

    @Test
    public void ownershipGridTogglesAndDoneNeedsThree() {
        OwnershipItemsActivity screen = Robolectric.buildActivity(OwnershipItemsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = screen.findViewById(R.id.rv_ownershipItem);
        // Eleven items laid out in three columns.
        assertEquals(11, grid.getAdapter().getItemCount());
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());

        // Done with nothing picked only toasts.
        screen.findViewById(R.id.btn_done).performClick();
        assertEquals(context.getString(R.string.alert_ownership), ShadowToast.getTextOfLatestToast());

        // A tap toggles the cell: the mark shows, and a second tap on the same cell hides it.
        tapOwnership(screen, 0);
        View mark = grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.img_mark);
        assertEquals(View.VISIBLE, mark.getVisibility());
        tapOwnership(screen, 0);
        assertEquals(View.GONE, mark.getVisibility());

        // With two picks, Done shows the three_goods dialog and keeps the screen open.
        tapOwnership(screen, 3, 4);
        screen.findViewById(R.id.btn_done).performClick();
        assertEquals(context.getString(R.string.three_goods), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(screen.isFinishing());

        // A third pick lets Done finish. The result lists the labels of cells 3, 4 and 5 in tap
        // order.
        tapOwnership(screen, 5);
        screen.findViewById(R.id.btn_done).performClick();
        assertTrue(screen.isFinishing());
        assertEquals("[Two wheeler, Colour TV, Refrigerator]", shadowOf(screen).getResultIntent().getStringExtra(OWNERSHIP));
    }

    @Test
    public void registrationIsSentAndAnswered() throws Exception {
        fillRegistration("30");
        view(R.id.txt_save).performClick();
        // The thank-you message appears only after the server has answered, so the registration is
        // already stored below.
        assertEquals(context.getString(R.string.thanku_registered), dialogMessage());

        // The server keys registrations by the SDK's device id. The ownership value is the
        // picker's list string for cells 0, 1 and 2.
        JsonObject stored = backend.server.registrations.get(Api.getDeviceId(context));
        assertEquals("Female", stored.get("gender").getAsString());
        assertEquals("Graduate", stored.get("education").getAsString());
        assertEquals("[Electricity connection, Ceiling fan, LPG stove]", stored.get("ownership").getAsString());
        assertEquals("9876543210", stored.get("mobile").getAsString());
        // A successful registration also posts one notification and logs an app_register analytics
        // event.
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").toString().contains("logEvent app_register"));

        // OK on the dialog, after a looper idle, returns to the Home tab.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);

        // A second registration from the same device gets already_registered. The dialog shadow is
        // reset first so dialogMessage waits for the new dialog.
        ShadowAlertDialog.reset();
        fillRegistration("31");
        view(R.id.txt_save).performClick();
        assertEquals(context.getString(R.string.already_registered), dialogMessage());
    }

    @Test
    public void refusedOrFailedRegistrationFreesTheForm() throws Exception {
        fillRegistration("30");
        final View progress = view(R.id.pb_register);
        // Every request is answered with 500. Once the progress bar hides, the form must be
        // enabled again.
        backend.answerAll(500, "{\"message\":\"Server error\"}");
        view(R.id.txt_save).performClick();
        Phone.waitFor("the refusal", () -> progress.getVisibility() == View.GONE);
        assertTrue(view(R.id.ll_register).isEnabled());

        // With no server, the request fails to connect. The form is disabled while the request
        // runs and enabled again on failure.
        backend.stop();
        view(R.id.txt_save).performClick();
        assertFalse(view(R.id.ll_register).isEnabled());
        Phone.waitFor("the failure", () -> progress.getVisibility() == View.GONE);
        assertTrue(view(R.id.ll_register).isEnabled());
    }

    @Test
    public void registerValidationStopsAtTheFirstProblem() {
        // Each Save fails at the next check, in order: empty age, age 17 under the limit, empty
        // number, number starting with 0, no education, no ownership. Last comes the num_approval
        // dialog, because num_check stays unticked. Nothing reaches the server at any step.
        tab(R.id.navigation_register);
        EditText age = view(R.id.edt_age);
        EditText phone = view(R.id.edt_phn);
        view(R.id.txt_save).performClick();
        assertEquals(context.getString(R.string.error_age), age.getError().toString());
        age.setText("17");
        view(R.id.txt_save).performClick();
        assertEquals(context.getString(R.string.error_age_limit), age.getError().toString());
        age.setText("30");
        phone.setText("");
        view(R.id.txt_save).performClick();
        assertEquals(context.getString(R.string.error_number), phone.getError().toString());
        phone.setText("0987654321");
        view(R.id.txt_save).performClick();
        assertEquals(context.getString(R.string.error_valid_number), phone.getError().toString());

        phone.setText("9876543210");
        view(R.id.txt_save).performClick();
        assertEquals(View.VISIBLE, view(R.id.txt_educationError).getVisibility());
        ((TextView) view(R.id.txt_selectEducation)).setText("Graduate");
        view(R.id.txt_save).performClick();
        assertEquals(View.VISIBLE, view(R.id.txt_onwershipError).getVisibility());
        ((TextView) view(R.id.txt_ownership)).setText("[Car/Jeep/Van]");
        view(R.id.txt_save).performClick();
        AlertDialog approval = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.num_approval), shadowOf(approval).getMessage().toString());
        assertTrue(backend.server.registrations.isEmpty());
    }

    @Test
    public void offlineRegistrationOffersRetry() throws Exception {
        // Offline is detected before sending: the snackbar shows, the age 30 is kept under key
        // "0", and nothing is sent.
        fillRegistration("30");
        Phone.offline(context);
        view(R.id.txt_save).performClick();
        assertEquals(context.getString(R.string.no_internet_connection), Phone.snackbarText(main));
        assertEquals("30", PrefsReader.getString("0", context));
        assertTrue(backend.server.registrations.isEmpty());
    }
}
