/*
 * Stand-in for the Android system's part around the app, under Robolectric: a process starts fresh and runs
 * the manifest's providers, the device is online and has a WebView installed, an intent reaches the activity
 * that the manifest resolves it to, and the permission dialog answers as the user does. The app's own code
 * runs as it is.
 */
package com.melnevio.app.host;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.startup.InitializationProvider;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

public final class AndroidHost {
  private AndroidHost() {}

  /** Starts the app's process: its providers, highest initOrder first, and the WebView package. */
  public static void startProcess() throws Exception {
    // A process starts without the libraries' singletons; Robolectric keeps them from its last run.
    for (String[] singleton : new String[][] {{"androidx.work.impl.WorkManagerImpl", "sDefaultInstance"},
        {"androidx.work.impl.WorkManagerImpl", "sDelegatedInstance"}, {"androidx.startup.AppInitializer", "sInstance"},
        {"com.google.firebase.messaging.FirebaseMessaging", "store"}}) {
      Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
      field.setAccessible(true);
      field.set(null, null);
    }
    FirebaseApp.clearInstancesForTest();
    // Android names the process of an app without android:process after its package.
    RuntimeEnvironment.getApplication().getApplicationInfo().processName = "com.melnevio.app";
    // The device is online: its network is validated, as WorkManager's network constraint asks.
    ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
    shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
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

  /** The system's permission dialog for the activity's open request: the user allows, or denies, all it asks. */
  public static void answerPermissionRequest(Activity activity, boolean allow) {
    Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
    String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
    int[] results = new int[names.length];
    if (allow) shadowOf(activity.getApplication()).grantPermissions(names);
    else Arrays.fill(results, PackageManager.PERMISSION_DENIED);
    shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
  }

  /** The launcher's intent for this app. */
  public static Intent launcherIntent() {
    return RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage("com.melnevio.app");
  }
}
