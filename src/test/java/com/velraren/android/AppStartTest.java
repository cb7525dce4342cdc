/*
 * Robolectric tests of application start-up and of foreground tracking across activities. startApp
 * imitates a fresh process, so the rating library re-reads its preferences each time. The
 * foreground test drives activity lifecycles and checks the static ForegroundTracker.inForeground
 * flag.
 */
package com.velraren.android;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import hotchemi.android.rate.AppRate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The application's start-up: the rating counters and the foreground listener.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** A process start as the host does it: fresh statics, a new Application attached, then onCreate. */
    private static void startApp() {
        // Clears the library's cached instance, so the next onCreate builds a new one and counts a
        // launch again.
        ReflectionHelpers.setStaticField(AppRate.class, "singleton", null);
        Application app = new AndromoApplication();
        // attach is not public, so reflection calls it with Robolectric's base context, which
        // shares the preferences the tests read.
        ReflectionHelpers.callInstanceMethod(Application.class, app, "attach",
            ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
        app.onCreate();
    }

    @Test
    public void eachStartCountsOneLaunchAndKeepsTheInstallDate() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("android_rate_pref_file", 0);
        // Starts from no stored counters, so the first start yields exactly 1 launch.
        prefs.edit().clear().commit();
        long before = System.currentTimeMillis();
        startApp();
        assertEquals(1, prefs.getInt("android_rate_launch_times", 0));
        assertTrue(prefs.getLong("android_rate_install_date", 0) >= before);

        // A date already stored must survive the next start: it is 1000 afterwards while the
        // launch count goes from 1 to 2.
        prefs.edit().putLong("android_rate_install_date", 1000L).commit();
        startApp();
        assertEquals(2, prefs.getInt("android_rate_launch_times", 0));
        assertEquals(1000L, prefs.getLong("android_rate_install_date", 0));
    }

    @Test
    public void foregroundLastsFromFirstActivityStartToLastStop() {
        // The flag is static and outlives earlier tests, so it is reset first.
        ForegroundTracker.inForeground = false;
        // setup drives create, start and resume, so the first visible activity sets the flag.
        ActivityController<PodcastPreferences> first = Robolectric.buildActivity(PodcastPreferences.class).setup();
        assertTrue(ForegroundTracker.inForeground);
        // One screen opening another: the new one starts before the old one stops.
        ActivityController<PodcastPreferences> second = Robolectric.buildActivity(PodcastPreferences.class).setup();
        first.pause().stop();
        assertTrue(ForegroundTracker.inForeground);
        second.pause().stop();
        assertFalse(ForegroundTracker.inForeground);
        // Starting a stopped activity again makes the app count as foreground once more.
        second.start();
        assertTrue(ForegroundTracker.inForeground);
    }
}
