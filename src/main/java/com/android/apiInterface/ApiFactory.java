/*
 * Builds the Retrofit instance on the first call and hands the same one to every caller, so the
 * base URL, the Gson converter and the callback executor are fixed for the whole process.
 */
package com.android.apiInterface;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The one Retrofit of the app's backend, with Gson.
 */
public class ApiFactory {

    private static final String BASE_URL = "https://backend.example/";
    private static Retrofit retrofit;

    /**
     * Synchronized so that two threads calling at once can't both see null and build two
     * instances.
     */
    public static synchronized Retrofit getRetrofit() {
        if (retrofit == null) {
            final Handler mainThread = new Handler(Looper.getMainLooper());
            retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    // Callbacks run on the main thread, as Retrofit does on a phone.
                    .callbackExecutor(new Executor() {
                        @Override
                        public void execute(Runnable command) {
                            mainThread.post(command);
                        }
                    })
                    .build();
        }
        return retrofit;
    }
}
