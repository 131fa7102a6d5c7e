/*
 * Single-slot holder: claim succeeds only while the slot is empty, cancel clears only the
 * identical call, and complete returns the call and empties the slot.
 */
package com.melnevio.app;

public final class HealthPermissionRequestGate<T> {
    private T pending;
    public synchronized boolean claim(T call) { if (pending != null) return false; pending = call; return true; }
    public synchronized void cancel(T call) { if (pending == call) pending = null; }
    public synchronized T complete() { T call = pending; pending = null; return call; }
}
