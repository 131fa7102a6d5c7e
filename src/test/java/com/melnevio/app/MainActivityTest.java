/*
 * Launches MainActivity under Robolectric and checks how it behaves as the web app's host. It
 * covers plugin registration, the start URL, runtime permission requests, WebView media grants,
 * the Health Connect rationale screen, and share intents turned into an assistant navigation
 * script with retries. navigation advances the main looper by a delay and then reads the last
 * script evaluated in the WebView, so null means nothing had been sent by then.
 */
package com.melnevio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melnevio.app.host.AndroidHost;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static MainActivity launch(Intent intent) throws Exception {
    return (MainActivity) AndroidHost.launch(intent).get();
  }

  private static Intent share(String text, String subject) {
    // A plain-text share; a null subject is stored as a null extra.
    return new Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, text).putExtra(Intent.EXTRA_SUBJECT, subject);
  }

  private static String navigation(MainActivity activity, long delayMs) {
    // Advances the main looper by the given delay, so timed posts of up to that delay run first.
    ShadowLooper.idleMainLooper(delayMs, TimeUnit.MILLISECONDS);
    return shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
  }

  @Test public void startLoadsThePluginsAndAsksForMissingPermissions() throws Exception {
    // Camera is granted up front, so only the two audio permissions are left to request.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    MainActivity activity = launch(AndroidHost.launcherIntent());
    for (String plugin : new String[] {"MelnevioPushLifecycle", "MelnevioHealthConnect",
        "MelnevioMessageNotifications", "PushNotifications"}) {
      assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
    }
    assertEquals("https://localhost", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
    assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS},
        shadowOf(activity).getLastRequestedPermission().requestedPermissions);
  }

  @Test public void webMediaIsGrantedToTheAppOriginOnly() throws Exception {
    MainActivity activity = launch(AndroidHost.launcherIntent());
    WebView webView = activity.getBridge().getWebView();
    // An upper-case host still counts as the app origin, so the origin check ignores host case.
    Request app = new Request("https://LOCALHOST");
    Request other = new Request("https://other.example");
    shadowOf(webView).getWebChromeClient().onPermissionRequest(app);
    shadowOf(webView).getWebChromeClient().onPermissionRequest(other);
    // The app origin receives exactly the resources it asked for; the other origin is denied and
    // grant is never called for it.
    assertArrayEquals(app.getResources(), app.granted);
    assertTrue(other.denied);
    assertNull(other.granted);
  }

  @Test public void sharedTextBecomesAnEncodedAssistantPrompt() throws Exception {
    // The script appears after 700 ms. It carries a path with autosend=1 and an ask parameter: a
    // fixed lead line plus the shared text, percent-encoded with Uri.encode. The path's slash is
    // escaped as in a JSON string.
    String script = navigation(launch(share("Tarta & fresas\nhttps://r.example/1", null)), 700);
    assertTrue(script, script.contains("\"\\/sabi?autosend=1&ask=" + Uri.encode(
        "Importa esta receta desde este enlace compartido:\nTarta & fresas\nhttps://r.example/1") + "\""));
    // Blank text falls back to the subject, which goes after the lead line.
    script = navigation(launch(share(" ", "Receta de pan")), 700);
    assertTrue(script, script.contains(Uri.encode("compartido:\nReceta de pan\n")));
    // A blank text and subject send no script even after 5 seconds, and neither does a share of
    // another type aimed at this activity.
    assertNull(navigation(launch(share(" ", " ")), 5000));
    assertNull(navigation(launch(share("texto", null).setType("image/png").setClassName("com.melnevio.app", MainActivity.class.getName())), 5000));
  }

  @Test public void aShareIntoTheRunningActivityIsRetriedWhileThePageIsPending() throws Exception {
    ActivityController<? extends Activity> controller = AndroidHost.launch(AndroidHost.launcherIntent());
    MainActivity activity = (MainActivity) controller.get();
    // The share reaches the activity that is already running, through onNewIntent.
    controller.newIntent(share("pan", null));
    // Nothing is evaluated at 699 ms; the script goes out on the next millisecond, at the 700 ms
    // mark.
    String script = navigation(activity, 699);
    assertNull(script);
    script = navigation(activity, 1);
    assertTrue(script, script.contains("ask=" + Uri.encode("Importa esta receta desde este enlace compartido:\npan")));
    ValueCallback<String> first = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascriptCallback();
    // When the page answers pending, the script is evaluated again within 800 ms with a new
    // callback.
    first.onReceiveValue("\"pending\"");
    navigation(activity, 800);
    ValueCallback<String> second = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascriptCallback();
    assertNotSame(first, second);
    // Answering done ends the retries; five seconds later the last callback is still the same one.
    second.onReceiveValue("\"done\"");
    navigation(activity, 5000);
    assertSame(second, shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascriptCallback());
  }

  @Test public void healthRationaleShowsTheExplanationInAScrollView() throws Exception {
    // Both the Health Connect rationale action and the health-permissions usage view open the same
    // explanation screen.
    for (Intent intent : new Intent[] {new Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE"),
        new Intent("android.intent.action.VIEW_PERMISSION_USAGE").addCategory("android.intent.category.HEALTH_PERMISSIONS")}) {
      Activity activity = AndroidHost.launch(intent).get();
      // The explanation text is the first child of a ScrollView, which is itself the first child
      // of the content view.
      ScrollView scroll = (ScrollView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
      assertTrue(((TextView) scroll.getChildAt(0)).getText().toString().startsWith("Salud conectada en Melnevio\n\n"));
    }
  }

  /**
   * A PermissionRequest that records the answer it is given; granted stays null and denied stays
   * false until the activity calls them.
   */
  private static final class Request extends PermissionRequest {
    private final Uri origin;
    String[] granted;
    boolean denied;

    Request(String origin) { this.origin = Uri.parse(origin); }

    @Override public Uri getOrigin() { return origin; }

    @Override public String[] getResources() {
      // Every instance asks for both audio and video capture.
      return new String[] {RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE};
    }

    @Override public void grant(String[] resources) { granted = resources; }

    @Override public void deny() { denied = true; }
  }
}
