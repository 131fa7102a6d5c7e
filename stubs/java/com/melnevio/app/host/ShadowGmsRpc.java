/*
 * Stand-in for Firebase Messaging's token service (Play services and FCM's servers), which this machine
 * lacks: a Robolectric shadow of the client's RPC to it. It issues a token, deletes it and issues a new one
 * afterwards; when a run asks, it fails, or holds its answers until told to give them.
 */
package com.melnevio.app.host;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.google.firebase.messaging.GmsRpc")
public class ShadowGmsRpc {
  /** How the service answers: at once, with a failure, or not until answerHeld. */
  public enum Service { ANSWERS, FAILS, HOLDS }

  public static volatile Service service = Service.ANSWERS;
  private static final List<Runnable> held = new ArrayList<>();
  private static String token;
  private static int deletions;

  @Implementation
  protected Task<String> getToken() {
    TaskCompletionSource<String> answer = new TaskCompletionSource<>();
    respond(() -> {
      synchronized (ShadowGmsRpc.class) {
        if (token == null) token = "fcm-" + UUID.randomUUID();
        answer.setResult(token);
      }
    }, answer);
    return answer.getTask();
  }

  @Implementation
  protected Task<?> deleteToken() {
    TaskCompletionSource<Void> answer = new TaskCompletionSource<>();
    synchronized (ShadowGmsRpc.class) { deletions++; }
    respond(() -> {
      synchronized (ShadowGmsRpc.class) { token = null; }
      answer.setResult(null);
    }, answer);
    return answer.getTask();
  }

  private static void respond(Runnable success, TaskCompletionSource<?> answer) {
    if (service == Service.FAILS) answer.setException(new IOException("SERVICE_NOT_AVAILABLE"));
    else if (service == Service.HOLDS) synchronized (held) { held.add(success); }
    else success.run();
  }

  /** Gives the answers held so far. */
  public static void answerHeld() {
    synchronized (held) {
      held.forEach(Runnable::run);
      held.clear();
    }
  }

  /** How many deletions the service was asked for. */
  public static synchronized int deletions() {
    return deletions;
  }

  /** A service that answers and has issued no token. */
  public static void reset() {
    service = Service.ANSWERS;
    synchronized (held) { held.clear(); }
    synchronized (ShadowGmsRpc.class) { token = null; deletions = 0; }
  }
}
