/*
 * Its static initSdk hands the given context to EventLogger.initialize and does nothing else.
 */
package zalvono.sdk;

import android.app.Application;
import android.content.Context;

import zalvono.analytics.handler.EventLogger;

/**
 * Base Application of an app that uses the SDK.
 */
public class ContextApplication extends Application {

    /**
     * Starts event logging: the tracker gets the app id and the device id.
     */
    public static void initSdk(Context context, ContextApplication application) {
        EventLogger.initialize(context);
    }
}
