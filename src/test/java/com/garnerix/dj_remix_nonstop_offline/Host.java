package com.garnerix.dj_remix_nonstop_offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The Android host's part that Robolectric leaves undone: it builds the services that the app
 * starts and runs their start commands, hands AudioCacheService's binder to bindService, and
 * idles the main looper so that broadcasts and callbacks arrive.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    /** Robolectric records the app's bindService among the started services; a host does not. */
    private final Intent bindIntent = new Intent(app, AudioCacheService.class);
    private int startId;

    /** The one instance of a service class, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        return (T) services.computeIfAbsent(serviceClass,
                c -> Robolectric.buildService(serviceClass).create().get());
    }

    /** Builds AudioCacheService and hands its binder to the app's bindService calls. */
    AudioCacheService bindCache() {
        AudioCacheService cache = service(AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                bindIntent.getComponent(), cache.onBind(bindIntent));
        return cache;
    }

    /** Runs the services that the app started, and what they start, until none is left. */
    @SuppressWarnings("unchecked")
    void run() throws Exception {
        for (Intent intent = next(); intent != null; intent = next()) {
            if (intent.filterEquals(bindIntent)) {
                continue;
            }
            Service service = service((Class<? extends Service>)
                    Class.forName(intent.getComponent().getClassName()));
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                shadowOf((Looper) looper.get(service)).idle();
            }
        }
        idle();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent next() {
        idle();
        return shadowOf(app).getNextStartedService();
    }
}
