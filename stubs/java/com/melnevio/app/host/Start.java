/*
 * The app's start under Robolectric: launches MainActivity from the launcher, or from a share of the text
 * given as the first argument, and prints what came up.
 */
package com.melnevio.app.host;

import android.content.Intent;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {
  public static void main(String[] args) {
    System.setProperty("melnevio.share", args.length > 0 ? args[0] : "");
    System.exit(new JUnitCore().run(Start.class).wasSuccessful() ? 0 : 1);
  }

  @Test public void launch() throws Exception {
    String share = System.getProperty("melnevio.share", "");
    Intent intent = share.isEmpty() ? AndroidHost.launcherIntent()
        : new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, share);
    BridgeActivity activity = (BridgeActivity) AndroidHost.launch(intent).get();
    WebView webView = activity.getBridge().getWebView();
    List<String> plugins = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Capacitor")) {
      if (item.msg.startsWith("Registering plugin instance: ")) plugins.add(item.msg.substring(29));
    }
    System.out.println("Bridge: " + activity.getBridge().getLocalUrl() + " (loaded " + shadowOf(webView).getLastLoadedUrl() + ")");
    System.out.println("Plugins: " + String.join(", ", plugins));
    System.out.println("Permissions asked: " + String.join(", ", shadowOf(activity).getLastRequestedPermission() == null
        ? new String[0] : shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    if (!share.isEmpty()) {
      ShadowLooper.idleMainLooper(700, java.util.concurrent.TimeUnit.MILLISECONDS);
      System.out.println("Share navigation: " + shadowOf(webView).getLastEvaluatedJavascript());
    }
  }
}
