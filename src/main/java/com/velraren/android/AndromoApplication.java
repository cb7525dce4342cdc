package com.velraren.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import hotchemi.android.rate.AppRate;

/**
 * Application that tracks foreground and background by counting started activities, and keeps
 * static handles to its resources and context.
 */
public class AndromoApplication extends AirBopApplication {

    public interface VisibilityListener {
        void onForegroundChanged(boolean isForeground);
    }

    public static VisibilityListener visibilityListener;

    /**
     * Rises on each activity start and falls on each stop, so 0 means no activity is visible.
     */
    public int activeActivityCount = 0;

    private static Resources appResources;
    private static Context appContext;

    public static Resources getAppResources() {
        return appResources;
    }

    static void updateAppState(boolean isForeground) {
        if (isForeground) {
            ForegroundTracker.onForeground();
        } else {
            ForegroundTracker.onBackground(appContext);
        }
    }

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // Must run in attachBaseContext, after super, so secondary dex classes can load before
        // onCreate.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Counts started activities to detect when the app enters or leaves the foreground
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public final void onActivityPaused(Activity activity) {
            }

            @Override
            public final void onActivityResumed(Activity activity) {
            }

            @Override
            public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public final void onActivityDestroyed(Activity activity) {
            }

            @Override
            public final void onActivityStarted(Activity activity) {
                activeActivityCount++;
                // Fires only on the 0 to 1 step. When one activity opens another, the new one
                // starts before the old one stops, so the app never reports background in between.
                if (activeActivityCount == 1 && visibilityListener != null) {
                    visibilityListener.onForegroundChanged(true);
                }
            }

            @Override
            public final void onActivityStopped(Activity activity) {
                activeActivityCount--;
                if (activeActivityCount == 0 && visibilityListener != null) {
                    visibilityListener.onForegroundChanged(false);
                }
            }
        });

        // Both static getters return null until this point in onCreate.
        appResources = getResources();
        appContext = getApplicationContext();

        AppInitializer.initialize();

        AdManager.init(this);

        // Rating prompt setup: record the install date on first launch and count launches
        // (hotchemi.android.rate.AppRate, android-rate 1.0.1; monitor() does both).
        // The install date is written only while it is unset (0), so later launches keep the
        // first-launch time. The launch count grows by one on every process start, because
        // onCreate runs once per process.
        AppRate.with(this).setInstallDays(3).setLaunchTimes(0).setRemindInterval(3).setMessage(R.string.rate_popup_text).monitor();

        AppServices.start(this);

    }

}
