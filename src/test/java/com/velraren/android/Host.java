/*
 * service() creates each service once and caches its controller in a static map, so every lookup
 * and every delivered Intent reaches the same instance. bindServices empties that map, so it must
 * run at the start of each test before any service is used. settle then alternates between
 * draining the Intents Robolectric recorded and advancing the main looper.
 */
package com.velraren.android;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the Android host's part under Robolectric, which only records service requests: each
 * service of the app runs as one real instance, bound services hand out its binder and started
 * services get their Intents.
 */
final class Host {
    /**
     * Static, so instances outlive a test unless bindServices clears them.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    private Host() {
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass);
        if (controller == null) {
            // create() runs onCreate once; nothing here starts or destroys the instance.
            controller = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass, controller);
        }
        return (T) controller.get();
    }

    /**
     * Lets bindService reach the real AudioService, the one service that the app binds, and gives
     * every media source that no test describes a 2-second length, as a device would play it.
     */
    static void bindServices() {
        services.clear();
        // Only sources without registered MediaInfo get this 2000 ms length with no preparation
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
            service(AudioService.class).onBind(new Intent(app, AudioService.class)));
    }

    /** Hands every recorded startService Intent to its service, runs the main looper, and repeats for the given time. */
    static void settle(long millis) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + millis;
        // Starts again from 1 on every settle call, giving one id per delivered Intent.
        int startId = 0;
        // A do-while loop, so even settle(1) makes one full pass.
        do {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                @SuppressWarnings("unchecked")
                Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                service(serviceClass).onStartCommand(intent, 0, ++startId);
            }
            // Each pass advances looper time by 50 ms, however much real time has passed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The real sleep lets worker threads progress and also bounds the loop: settle(100)
            // makes at most about five passes.
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }
}
