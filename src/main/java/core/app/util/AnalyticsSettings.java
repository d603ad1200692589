/*
 * Reads the manifest meta-data through AppInfoProvider and answers true in every case but an
 * explicit false; a null bundle, an absent key and a thrown lookup error all count as enabled.
 */
package core.app.util;

import android.content.Context;
import android.os.Bundle;

import internal.app.util.AppInfoProvider;

public class AnalyticsSettings {

    /**
     * Analytics collection is on unless the manifest's meta-data
     * firebase_analytics_collection_enabled turns it off.
     */
    public static boolean isEnabled(Context context) {
        try {
            Bundle metaData = AppInfoProvider.getApplicationInfo(context).metaData;
            return metaData == null || metaData.getBoolean("firebase_analytics_collection_enabled", true);
        } catch (Exception e) {
            return true;
        }
    }
}
