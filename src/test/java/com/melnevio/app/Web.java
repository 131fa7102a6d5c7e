package com.melnevio.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.MessageHandler;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

/** The web layer's side of the bridge in tests: plugin calls posted and answers read as the web layer does. */
final class Web {
  private static int calls;
  private static String seen;

  private Web() {}

  /** Calls a plugin method and waits for its answer: {success, data} or {success, error}. */
  static JSONObject call(BridgeActivity activity, String plugin, String method, String options) throws Exception {
    return answer(activity, post(activity, plugin, method, options));
  }

  /** Waits until the plugin thread has handled what was posted to it. */
  static void settle(BridgeActivity activity) throws Exception {
    CountDownLatch handled = new CountDownLatch(1);
    activity.getBridge().execute(handled::countDown);
    assertTrue(handled.await(10, TimeUnit.SECONDS));
  }

  /** Waits up to 10 s for a condition, letting the main looper's clock run meanwhile. */
  static void await(Callable<Boolean> done) throws Exception {
    for (long end = System.nanoTime() + 10_000_000_000L; !done.call(); Thread.sleep(20)) {
      assertTrue("timed out", System.nanoTime() < end);
      ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }
  }

  /** Posts a plugin call and gives its callback id. */
  static String post(BridgeActivity activity, String plugin, String method, String options) {
    String id = "test" + ++calls;
    ((MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge")).postMessage(
        "{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    return id;
  }

  /** Waits up to 10 s for the next answer to the callback id, running the main looper's due tasks one by one. */
  static JSONObject answer(BridgeActivity activity, String id) throws Exception {
    ShadowLooper main = shadowOf(Looper.getMainLooper());
    for (long end = System.nanoTime() + 10_000_000_000L; System.nanoTime() < end; Thread.sleep(5)) {
      while (true) {
        String script = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
        if (script != null && script != seen && script.startsWith("window.Capacitor.fromNative(")) {
          JSONObject answer = new JSONObject(script.substring(28, script.length() - 1));
          if (id.equals(answer.getString("callbackId"))) {
            seen = script;
            return answer;
          }
        }
        if (main.isIdle()) break;
        main.runOneTask();
      }
    }
    return null;
  }
}
