/*
 * Keeps one instance per service class for a whole test, so whatever a service keeps between start
 * commands, such as a cancel taken in onStartCommand, is seen by later intents. Tests call
 * bindCache before building a screen and run after each action that starts services; run drains
 * the queue of started services in rounds and ends by idling the main looper. idle alone serves
 * tests that only wait for work posted to the main thread.
 */
package com.garnerix.dj_remix_nonstop_offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The Android host's part that Robolectric leaves undone: it builds the services that the app
 * starts and runs their start commands, hands AudioCacheService's binder to bindService, and
 * idles the main looper so that broadcasts and callbacks arrive.
 */
final class Host {
    /**
     * The Robolectric application, which the tests also use as their context.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by service class; instances are created on first use and kept for the rest of the
     * test.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /** Robolectric records the app's bindService among the started services; a host does not. */
    private final Intent bindIntent = new Intent(app, AudioCacheService.class);
    /**
     * One counter across all services, so the first start command gets id 1.
     */
    private int startId;

    /** A new process: LocalBroadcastManager's instance, a static, does not keep earlier receivers. */
    Host() {
        try {
            // Clearing the static makes the next getInstance build a new manager; a missing field
            // fails at construction as an AssertionError.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The one instance of a service class, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        // create() runs onCreate once; later calls return that same object, which the tests and
        // run share.
        return (T) services.computeIfAbsent(serviceClass,
                c -> Robolectric.buildService(serviceClass).create().get());
    }

    /** Builds AudioCacheService and hands its binder to the app's bindService calls. */
    AudioCacheService bindCache() {
        AudioCacheService cache = service(AudioCacheService.class);
        // Registered for the component of bindIntent, so a bindService for AudioCacheService
        // receives this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                bindIntent.getComponent(), cache.onBind(bindIntent));
        return cache;
    }

    /**
     * Runs the services that the app started, and what they start, until none is left. As on
     * Android, each start command is taken on the main thread before the IntentServices' workers
     * handle the intents, so a cancel that onStartCommand takes reaches queued work.
     */
    @SuppressWarnings("unchecked")
    void run() throws Exception {
        // Each round begins by idling the main looper, because posted callbacks may start more
        // services.
        for (Intent intent = next(); intent != null; intent = next()) {
            List<Looper> workers = new ArrayList<>();
            // Takes every queued start in this round without idling the main looper in between.
            for (; intent != null; intent = shadowOf(app).getNextStartedService()) {
                if (intent.filterEquals(bindIntent)) {
                    continue;
                }
                // The class name in the intent's component picks which service instance receives
                // it.
                Service service = service((Class<? extends Service>)
                        Class.forName(intent.getComponent().getClassName()));
                if (service instanceof IntentService) {
                    // Reads the IntentService's private worker looper by reflection.
                    Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                    looper.setAccessible(true);
                    Looper worker = (Looper) looper.get(service);
                    // Each worker is paused once per round, so intents sent during onStartCommand
                    // queue up instead of being handled at once.
                    if (!workers.contains(worker)) {
                        shadowOf(worker).pause();
                        workers.add(worker);
                    }
                }
                service.onStartCommand(intent, 0, ++startId);
            }
            // idle handles the queued intents in order; unPause then lets later posts run
            // immediately again.
            for (Looper worker : workers) {
                shadowOf(worker).idle();
                shadowOf(worker).unPause();
            }
        }
        // A final idle delivers what the workers posted to the main thread, such as broadcasts.
        idle();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent next() {
        // Idling first lets callbacks that start services run before the queue is read; null ends
        // run.
        idle();
        return shadowOf(app).getNextStartedService();
    }
}
