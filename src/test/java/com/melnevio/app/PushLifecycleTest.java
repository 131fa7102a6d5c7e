/*
 * Tests the push lifecycle plugin through the bridge. `currentToken` gives the messaging token,
 * and `unregister` turns Firebase auto-init off and deletes the token. ShadowGmsRpc sets how the
 * token service behaves (answers, fails or holds), counts deletions and releases held calls;
 * `start` resets it and launches the activity. A rejection's code is read from the answer's error
 * message, and held calls are checked against a 10-second limit by moving the main looper's clock.
 */
package com.melnevio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.firebase.messaging.FirebaseMessaging;
import com.melnevio.app.host.AndroidHost;
import com.melnevio.app.host.ShadowGmsRpc;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 20 and 21 through the bridge, with the token service's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PushLifecycleTest {
  static final String PLUGIN = "MelnevioPushLifecycle";
  MainActivity activity;

  JSONObject call(String method) throws Exception {
    return Web.call(activity, PLUGIN, method, "{}");
  }

  String token() throws Exception {
    return call("currentToken").getJSONObject("data").getString("value");
  }

  static String error(JSONObject answer) throws Exception {
    return answer.getJSONObject("error").getString("message");
  }

  @Before public void start() throws Exception {
    ShadowGmsRpc.reset();
    activity = (MainActivity) AndroidHost.launch(AndroidHost.launcherIntent()).get();
  }

  @Test public void currentTokenGivesTheServiceToken() throws Exception {
    String token = token();
    assertTrue(token.startsWith("fcm-"));
    // A second call gives the same token rather than a new one.
    assertEquals(token, token());
  }

  @Test public void unregisterTurnsAutoInitOffAndDeletesTheToken() throws Exception {
    String token = token();
    assertTrue(call("unregister").getBoolean("success"));
    assertFalse(FirebaseMessaging.getInstance().isAutoInitEnabled());
    // Exactly one deletion happens, and the next token differs from the old one.
    assertEquals(1, ShadowGmsRpc.deletions());
    assertNotEquals(token, token());
  }

  @Test public void aFailingServiceRejectsWithTheFailureCodes() throws Exception {
    ShadowGmsRpc.service = ShadowGmsRpc.Service.FAILS;
    assertEquals("NATIVE_PUSH_TOKEN_FAILED", error(call("currentToken")));
    ShadowGmsRpc.service = ShadowGmsRpc.Service.ANSWERS;
    token();
    ShadowGmsRpc.service = ShadowGmsRpc.Service.FAILS;
    assertEquals("NATIVE_PUSH_RETIREMENT_FAILED", error(call("unregister")));
  }

  /**
   * Posts without waiting, lets the plugin thread take the call, and moves the clock 9,999 ms. No
   * answer for the id may have reached the WebView by then; 1 ms later, at 10,000 ms, the answer
   * must carry the timeout code.
   */
  void timesOut(String method, String code) throws Exception {
    String id = Web.post(activity, PLUGIN, method, "{}");
    Web.settle(activity);
    ShadowLooper.idleMainLooper(9_999, TimeUnit.MILLISECONDS);
    String last = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
    // A null last script means nothing has been evaluated yet, which also passes.
    assertFalse(last != null && last.contains(id));
    ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
    assertEquals(code, error(Web.answer(activity, id)));
  }

  @Test public void aSilentServiceTimesOutAfter10Seconds() throws Exception {
    ShadowGmsRpc.service = ShadowGmsRpc.Service.HOLDS;
    timesOut("currentToken", "NATIVE_PUSH_TOKEN_TIMEOUT");
    // Releases the held token request before the service is set back to answering.
    ShadowGmsRpc.answerHeld();
    ShadowGmsRpc.service = ShadowGmsRpc.Service.ANSWERS;
    token();
    ShadowGmsRpc.service = ShadowGmsRpc.Service.HOLDS;
    timesOut("unregister", "NATIVE_PUSH_RETIREMENT_TIMEOUT");
  }

  @Test public void overlappingUnregisterCallsShareOneDeletion() throws Exception {
    token();
    ShadowGmsRpc.service = ShadowGmsRpc.Service.HOLDS;
    String first = Web.post(activity, PLUGIN, "unregister", "{}");
    String second = Web.post(activity, PLUGIN, "unregister", "{}");
    Web.settle(activity);
    Web.await(() -> ShadowGmsRpc.deletions() > 0);
    // Once the first deletion is seen, the 100 ms pause gives a second one time to show up; only
    // one appears, yet both calls succeed after it is answered.
    Thread.sleep(100);
    assertEquals(1, ShadowGmsRpc.deletions());
    ShadowGmsRpc.answerHeld();
    assertTrue(Web.answer(activity, first).getBoolean("success"));
    assertTrue(Web.answer(activity, second).getBoolean("success"));
  }
}
