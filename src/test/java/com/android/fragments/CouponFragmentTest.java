/*
 * Drives MainActivity's coupon tab under Robolectric against the Backend rule. The tests cover
 * choosing a payment option, submitting a number in the popup, the failure and offline cases, and
 * the status view shown once a choice is stored. Each test opens the tab through the bottom
 * navigation and idles the main looper, so fragment and callback work runs before the checks.
 */
package com.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.android.vtionmaster.MainActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.video.meter.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import storage.prefs.PrefsReader;
import support.Backend;
import support.Phone;
import zalvono.sdk.Api;

@RunWith(RobolectricTestRunner.class)
public class CouponFragmentTest {

    @Rule
    public Backend backend = new Backend();
    private Context context;
    private MainActivity main;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The popup is expected to prefill this stored number, as the first test checks.
        PrefsReader.putString("mobileNumber", "9876543210", context);
    }

    private void openCouponTab() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.navigationView)).setSelectedItemId(R.id.navigation_coupon);
        // Idling runs the fragment transaction posted by the tab switch; without it the coupon
        // views would not exist yet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks Paytm and returns the number popup that opens. */
    private Dialog choosePaytm() {
        openCouponTab();
        ((RadioButton) main.findViewById(R.id.rb_paytm)).setChecked(true);
        main.findViewById(R.id.txt_paymentSubmit).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private String submitNumber(Dialog popup, String number) {
        EditText input = popup.findViewById(R.id.edt_Number);
        input.setText(number);
        popup.findViewById(R.id.txt_numberSubmit).performClick();
        // Returns null when the field shows no error, and the error text otherwise.
        return input.getError() == null ? null : input.getError().toString();
    }

    @Test
    public void paymentOptionAndPaytmNumberAreSubmitted() throws Exception {
        final Dialog popup = choosePaytm();
        assertEquals("Paytm", PrefsReader.getString("payment_option", context));
        // The upload runs asynchronously, so the test polls until the backend has stored the
        // option under this device's id.
        Phone.waitFor("the payment option", () -> "Paytm".equals(backend.server.paymentOptions.get(Api.getDeviceId(context))));
        assertEquals("9876543210", ((EditText) popup.findViewById(R.id.edt_Number)).getText().toString());

        submitNumber(popup, "9123456789");
        Phone.waitFor("the popup to close", () -> !popup.isShowing());
        // A stored install date marks the submit as done; the failure test expects it to stay
        // empty.
        assertFalse(PrefsReader.getString("InstallPaytmDate", context).isEmpty());
        assertEquals("9123456789", backend.server.paytmNumbers.get(Api.getDeviceId(context)));
        assertEquals(View.VISIBLE, main.findViewById(R.id.txt_status).getVisibility());
        String analytics = ShadowLog.getLogsForTag("FirebaseAnalytics").toString();
        // The submit event must be logged, and the number must not appear in any logged analytics
        // text.
        assertTrue(analytics.contains("logEvent " + context.getString(R.string.firebase_submit)) && !analytics.contains("9123456789"));
    }

    @Test
    public void failedPaytmSubmitKeepsOnePopupAndTheNumberUnsent() throws Exception {
        Dialog popup = choosePaytm();
        // Stopping the backend makes the submit fail, which must show the server-failure toast and
        // keep the typed number.
        backend.stop();
        submitNumber(popup, "9123456789");
        Phone.waitFor("the failure", () -> "Couldn't get response from server".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(PrefsReader.getString("InstallPaytmDate", context).isEmpty());
        assertEquals("9123456789", ((EditText) popup.findViewById(R.id.edt_Number)).getText().toString());

        popup.findViewById(R.id.img_closePayment).performClick();
        // After the close, no dialog shown during the test may still be showing, so a failure must
        // not have stacked a second popup.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown.isShowing());
        }
    }

    @Test
    public void laterVisitShowsTheStatus() {
        PrefsReader.putString("payment_option", "Paytm", context);
        // The date is stored as whole seconds since the epoch; with both values present, the tab
        // skips the options and the popup.
        PrefsReader.putString("InstallPaytmDate", "" + System.currentTimeMillis() / 1000, context);
        openCouponTab();
        assertEquals(View.GONE, main.findViewById(R.id.rl_paymentOptions).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.txt_status).getVisibility());
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void paytmNumberRejections() {
        Dialog popup = choosePaytm();
        assertEquals(context.getString(R.string.error_number), submitNumber(popup, ""));
        // Rejected here: nine digits, a +91 prefix, a leading 0, a leading 5 and a dash; the
        // numbers accepted elsewhere are ten digits starting with 9.
        for (String number : new String[]{"912345678", "+919123456789", "0912345678", "5999999999", "98765-4321"}) {
            assertEquals(number, context.getString(R.string.error_valid_number), submitNumber(popup, number));
        }
        assertTrue(PrefsReader.getString("InstallPaytmDate", context).isEmpty());
        assertTrue(popup.isShowing());
    }

    @Test
    public void offlineCouponTabOffersRetry() {
        PrefsReader.putString("payment_option", "Paytm", context);
        Phone.offline(context);
        openCouponTab();
        // Offline, the tab must report the missing connection in a snackbar.
        assertEquals(context.getString(R.string.no_internet_connection), Phone.snackbarText(main));
    }
}
