package com.cyteLin.notify;

/**
 * The lifecycle a LiveDataTracker's live data belongs to.
 */
public interface LifecycleHolder {
}
