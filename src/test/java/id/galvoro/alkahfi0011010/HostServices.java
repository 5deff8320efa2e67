package id.galvoro.alkahfi0011010;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Starts the services the app asked to start, one instance a service class, as the host does,
 * and runs them with the main looper.
 */
class HostServices {
    private final Map<Class<?>, ServiceController<?>> started = new HashMap<>();

    <S extends Service> S get(Class<S> type) {
        ServiceController<?> service = started.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create();
            started.put(type, service);
        }
        return type.cast(service.get());
    }

    /**
     * Robolectric lists a bindService among the started services: such an intent, with neither
     * action nor extras, only creates the service, as the host does.
     */
    void startRequested() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            get(type);
            if (intent.getAction() != null || intent.getExtras() != null) {
                started.get(type).withIntent(intent).startCommand(0, 1);
            }
        }
    }

    /** Runs the services and the main looper until the condition holds, for 10 s at most. */
    void await(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
            startRequested();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    void destroy(Class<? extends Service> type) {
        started.remove(type).destroy();
    }

    /** So that no receiver of theirs outlives the test in the shared broadcast manager. */
    void destroyAll() {
        started.values().forEach(ServiceController::destroy);
        started.clear();
    }
}
