package com.welrano.bandams;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

// Hands a bound client its service; the reference is weak, so serviceRef may yield null
public class ServiceBinder<S extends Service> extends Binder {
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
