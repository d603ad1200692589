/*
 * Broadcast receiver that stores the install referrer and installer package through ContextSdk,
 * then passes the same intent to other receivers in this app registered for the INSTALL_REFERRER
 * action. The first check decides whether the broadcast counts as new. It does when no referrer is
 * stored yet, or when the incoming referrer is non-empty and differs from the stored one, ignoring
 * case. If that check throws, nothing is saved or forwarded.
 */
package zalvono.analytics.handler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

import zalvono.sdk.ContextSdk;

public class InstallReferralHandler extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isNewInstall;
        try {
            String referrer = ContextSdk.getReferrer(context);
            isNewInstall = true;

            if (referrer != null && referrer.length() > 0) {
                String rawReferrer = intent.getStringExtra("referrer");

                // An already stored referrer is only replaced by a different, non-empty one
                if (rawReferrer == null || rawReferrer.length() <= 0 || rawReferrer.equalsIgnoreCase(referrer))
                    isNewInstall = false;
            }
        } catch (Exception ce) {
            isNewInstall = false;
        }

        if (isNewInstall) {
            try {
                String rawReferrer = intent.getStringExtra("referrer");

                // A null referrer skips storing it, but the installer is still recorded.
                if (rawReferrer != null)
                    ContextSdk.setReferrer(rawReferrer, context);

                String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());

                // getInstallerPackageName gives null for apps not installed through a store, such
                // as adb installs; that case is stored as self.
                if (installer == null || installer.length() <= 0)
                    installer = "self";

                ContextSdk.setInstaller(installer, context);
            } catch (Exception ce) {
            }

            try {
                Intent referralIntent = new Intent("com.android.vending.INSTALL_REFERRER");
                List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(referralIntent, 0);

                for (ResolveInfo info : receivers) {
                    String action = intent.getAction();

                    // Forwarding needs the incoming action to be INSTALL_REFERRER and excludes
                    // this class by name, so the handler never calls itself again. Each other
                    // receiver is created by reflection with its no-argument constructor, and one
                    // that fails to load or throws is skipped.
                    if (info.activityInfo.packageName.equals(context.getPackageName()) && "com.android.vending.INSTALL_REFERRER".equals(action) && !getClass().getName().equals(info.activityInfo.name)) {
                        try {
                            Class<?> clazz = Class.forName(info.activityInfo.name);
                            BroadcastReceiver receiver = (BroadcastReceiver) clazz.newInstance();
                            receiver.onReceive(context, intent);
                        } catch (Throwable t) {
                            // Nothing to do
                        }
                    }
                }
            } catch (Exception ce) {
            }
        }
    }
}
