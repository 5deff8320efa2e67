package id.galvoro.alkahfi0011010;

import android.os.Binder;

/**
 * The IBinder a service returns from onBind: it hands a client bound in the same process the
 * service itself.
 */
public class ServiceBinder<S> extends Binder {
    private final S service;

    public ServiceBinder(S service) {
        this.service = service;
    }

    public S getService() {
        return service;
    }
}
