package com.cyteLin.notify;

import androidx.lifecycle.LiveData;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Pairs a lifecycle holder, fixed at construction, with a public set of LiveData objects.
 */
public class LiveDataTracker {
    /**
     * Identity-backed set: two LiveData instances count as distinct unless they are the same
     * object, whatever their equals says.
     */
    public final Set<LiveData> activeLiveData = Collections.newSetFromMap(new IdentityHashMap<>());
    public final LifecycleHolder lifecycleOwner;

    public LiveDataTracker(LifecycleHolder persistedLifecycle) {
        this.lifecycleOwner = persistedLifecycle;
    }

}
