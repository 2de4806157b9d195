package com.telvavia.aslam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Does the host's part that Robolectric leaves out: each service start that the app makes is
 * handed to that service as Android would (one running instance per class, created on its first
 * start), an IntentService's worker is let finish, and the main looper runs what was posted to it
 * (local broadcasts among them), until nothing is left to do.
 */
final class Host {
    /**
     * Static, so it outlives a test. service() clears it when Robolectric hands out a new
     * application.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private static Application owner;
    private static int startId;

    private Host() {
    }

    /**
     * The running instance of a service, created now if none runs.
     */
    static <T extends Service> T service(Class<T> cls) {
        Application app = RuntimeEnvironment.getApplication();
        // Each test gets a new Application, so instances from the previous test are dropped.
        if (app != owner) {
            running.clear();
            owner = app;
        }
        ServiceController<? extends Service> controller = running.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            running.put(cls, controller);
        }
        return cls.cast(controller.get());
    }

    /**
     * Delivers the service starts made so far, and those they make in turn, and runs the main
     * looper in between.
     */
    static void settle() {
        Application app = RuntimeEnvironment.getApplication();
        boolean busy = true;
        // Loops because a delivered start can post to the looper, and looper work can start more
        // services.
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                busy = true;
                start(intent);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void start(Intent intent) {
        try {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Service service = service(cls);
            // Start ids keep increasing with each delivery, across all services.
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                // The worker stops the service once its queue is empty.
                Field field = IntentService.class.getDeclaredField("mServiceLooper");
                field.setAccessible(true);
                shadowOf((Looper) field.get(service)).idle();
                // Removed, so the next start creates a fresh instance, as after a real stop.
                running.remove(cls).destroy();
            }
        } catch (ReflectiveOperationException e) {
            // A missing class or field becomes a test failure.
            throw new AssertionError(e);
        }
    }
}
