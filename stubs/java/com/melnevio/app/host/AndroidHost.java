/*
 * Stand-in for the Android system's part around the app, under Robolectric: the process start runs the
 * manifest's providers, the device has a WebView installed, and an intent reaches the activity that the
 * manifest resolves it to. The app's own code runs as it is.
 */
package com.melnevio.app.host;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;

import androidx.startup.InitializationProvider;

import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

public final class AndroidHost {
  private AndroidHost() {}

  /** Starts the app's process: its providers, highest initOrder first, and the WebView package. */
  public static void startProcess() {
    Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.melnevio.app.firebaseinitprovider");
    Robolectric.setupContentProvider(InitializationProvider.class, "com.melnevio.app.androidx-startup");
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "131.0.6778.200";
    ShadowWebView.setCurrentWebViewPackage(webView);
  }

  /** Starts the process, then the activity that the manifest resolves the intent to, up to resumed. */
  public static ActivityController<? extends Activity> launch(Intent intent) throws Exception {
    startProcess();
    ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
        .resolveActivity(intent, 0).activityInfo;
    String name = info.targetActivity != null ? info.targetActivity : info.name;
    return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup();
  }

  /** The launcher's intent for this app. */
  public static Intent launcherIntent() {
    return RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage("com.melnevio.app");
  }
}
