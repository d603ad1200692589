/*
 * Application subclass whose onCreate starts the Api context, saves the application context and
 * the static instance, then calls initializeSdk. initializeSdk passes that saved instance to
 * initSdk, so any call made before onCreate gives it null.
 */
package in.zalvono.ui;

import android.content.Context;

import zalvono.sdk.Api;
import zalvono.sdk.ContextApplication;

public class MainApplication extends ContextApplication {
    Context appContext;
    private static MainApplication instance;

    public static void initializeSdk(final Context context) {

        initSdk(context, instance);
        Api.startContext(context);

    }

    @Override
    public void onCreate() {
        super.onCreate();

        Api.startContext(this);
        appContext = getApplicationContext();
        instance = this;

        initializeSdk(getApplicationContext());

    }
}
