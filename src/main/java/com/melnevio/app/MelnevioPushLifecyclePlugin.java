/*
 * Exposes two Capacitor calls over Firebase Messaging. unregister turns off automatic
 * initialization and deletes the device's push token, and currentToken returns the current token
 * as value. Each call races the Firebase task against a 10-second timeout posted on the main
 * looper, and an AtomicBoolean lets whichever finishes first settle the call exactly once.
 */
package com.melnevio.app;

import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.atomic.AtomicBoolean;

@CapacitorPlugin(name = "MelnevioPushLifecycle")
public class MelnevioPushLifecyclePlugin extends Plugin {
  /**
   * The most recent token deletion, shared by overlapping unregister calls and read and written
   * only through the synchronized accessor.
   */
  private Task<Void> pendingDeletion;

  // Reuses a token deletion that is still in progress.
  private synchronized Task<Void> retirementTask(FirebaseMessaging messaging) {
    if (pendingDeletion == null || pendingDeletion.isComplete()) pendingDeletion = messaging.deleteToken();
    return pendingDeletion;
  }

  @PluginMethod
  public void unregister(PluginCall call) {
    AtomicBoolean settled = new AtomicBoolean(false);
    Handler handler = new Handler(Looper.getMainLooper());
    Runnable timeout = () -> {
      if (settled.compareAndSet(false, true)) {
        call.reject("NATIVE_PUSH_RETIREMENT_TIMEOUT");
      }
    };
    handler.postDelayed(timeout, 10_000);
    try {
      FirebaseMessaging messaging = FirebaseMessaging.getInstance();
      // Auto-init is switched off before the deletion so the library does not generate a new token
      // by itself afterwards.
      messaging.setAutoInitEnabled(false);
      retirementTask(messaging).addOnCompleteListener(task -> {
        // The timer is removed first; if the timeout has already rejected the call, the late
        // result is ignored.
        handler.removeCallbacks(timeout);
        if (!settled.compareAndSet(false, true)) return;
        if (task.isSuccessful()) call.resolve();
        else call.reject("NATIVE_PUSH_RETIREMENT_FAILED");
      });
    } catch (Exception ignored) {
      // A synchronous throw cancels the timer and rejects at once, unless the call was already
      // settled.
      handler.removeCallbacks(timeout);
      if (settled.compareAndSet(false, true)) {
        call.reject("NATIVE_PUSH_RETIREMENT_FAILED");
      }
    }
  }

  @PluginMethod
  public void currentToken(PluginCall call) {
    AtomicBoolean settled = new AtomicBoolean(false);
    Handler handler = new Handler(Looper.getMainLooper());
    Runnable timeout = () -> {
      if (settled.compareAndSet(false, true)) {
        call.reject("NATIVE_PUSH_TOKEN_TIMEOUT");
      }
    };
    handler.postDelayed(timeout, 10_000);
    try {
      FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
        handler.removeCallbacks(timeout);
        if (!settled.compareAndSet(false, true)) {
          return;
        }
        if (task.isSuccessful()) {
          JSObject value = new JSObject();
          value.put("value", task.getResult());
          call.resolve(value);
        } else {
          call.reject("NATIVE_PUSH_TOKEN_FAILED");
        }
      });
    } catch (Exception ignored) {
      handler.removeCallbacks(timeout);
      if (settled.compareAndSet(false, true)) {
        call.reject("NATIVE_PUSH_TOKEN_FAILED");
      }
    }
  }
}
