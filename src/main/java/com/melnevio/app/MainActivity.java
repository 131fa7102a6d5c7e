/*
 * Hosts the Capacitor web app. It registers the native plugins and asks for microphone, camera and
 * audio-settings permissions. Web media permission requests are granted only for the app's own
 * origin. Shared text arriving through onCreate or onNewIntent becomes a prompt for the sabi page,
 * delivered by injecting script repeatedly until the page reports that it navigated.
 */
package com.melnevio.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
  private static final int RUNTIME_PERMISSIONS_REQUEST = 1001;
  private static final int SHARE_NAVIGATION_MAX_ATTEMPTS = 6;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins are registered before super.onCreate so the bridge created there includes them.
    registerPlugin(MelnevioPushLifecyclePlugin.class);
    registerPlugin(MelnevioHealthConnectPlugin.class);
    registerPlugin(MelnevioMessageNotificationsPlugin.class);
    super.onCreate(savedInstanceState);
    requestRuntimePermissionsIfNeeded();
    bridge.getWebView().setWebChromeClient(new BridgeWebChromeClient(bridge) {
      @Override
      public void onPermissionRequest(PermissionRequest request) {
        // Requests from any other scheme or authority are denied; matching ones are granted every
        // resource they asked for.
        if (!isAppOrigin(request.getOrigin())) {
          runOnUiThread(request::deny);
          return;
        }
        runOnUiThread(() -> request.grant(request.getResources()));
      }
    });
    handleSharedTextIntent(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes later getIntent calls see this intent rather than the one that launched the
    // activity.
    setIntent(intent);
    handleSharedTextIntent(intent);
  }

  private boolean isAppOrigin(Uri origin) {
    // Without a loaded bridge URL there is nothing to compare against, so the origin is refused.
    if (origin == null || bridge == null || bridge.getLocalUrl() == null) return false;
    Uri app = Uri.parse(bridge.getLocalUrl());
    return origin.getScheme() != null && origin.getScheme().equalsIgnoreCase(app.getScheme())
      && origin.getAuthority() != null && origin.getAuthority().equalsIgnoreCase(app.getAuthority());
  }

  private void requestRuntimePermissionsIfNeeded() {
    String[] permissions = new String[] {
      Manifest.permission.RECORD_AUDIO,
      Manifest.permission.CAMERA,
      Manifest.permission.MODIFY_AUDIO_SETTINGS
    };
    List<String> needed = new ArrayList<>();
    for (String permission : permissions) {
      if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
        needed.add(permission);
      }
    }
    if (!needed.isEmpty()) {
      ActivityCompat.requestPermissions(this, needed.toArray(new String[0]), RUNTIME_PERMISSIONS_REQUEST);
    }
  }

  private void handleSharedTextIntent(Intent intent) {
    if (intent == null || !Intent.ACTION_SEND.equals(intent.getAction())) return;
    String type = intent.getType();
    if (type == null || !type.startsWith("text/")) return;
    CharSequence sharedText = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
    CharSequence sharedSubject = intent.getCharSequenceExtra(Intent.EXTRA_SUBJECT);
    String text = sharedText == null ? "" : sharedText.toString().trim();
    String subject = sharedSubject == null ? "" : sharedSubject.toString().trim();
    // Both empty means there is nothing to import; a subject alone still builds a prompt.
    if (text.isEmpty() && subject.isEmpty()) return;
    String prompt = "Importa esta receta desde este enlace compartido:\n"
      + (subject.isEmpty() ? "" : subject + "\n")
      + text;
    // The prompt is URI-encoded so newlines and ampersands in it stay inside the ask parameter.
    String target = "/sabi?autosend=1&ask=" + Uri.encode(prompt);
    navigateWebViewToRelativePath(target, 0);
  }

  private void navigateWebViewToRelativePath(String target, int attempt) {
    if (bridge == null || bridge.getWebView() == null) return;
    WebView webView = bridge.getWebView();
    // The first try waits 700 ms and each retry 800 ms, so with six attempts the last one runs
    // about 4.7 seconds after the share.
    int delay = attempt == 0 ? 700 : 800;
    webView.postDelayed(() -> {
      String script =
        "(function(){if(!window.location||window.location.origin==='null'){return 'pending';}"
          + "window.location.assign(" + JSONObject.quote(target) + ");return 'done';})();";
      webView.evaluateJavascript(script, value -> {
        // The script result arrives JSON-encoded, hence the quoted done; a pending page is retried
        // until the attempt numbered 5 has run.
        if ("\"done\"".equals(value) || attempt + 1 >= SHARE_NAVIGATION_MAX_ATTEMPTS) return;
        navigateWebViewToRelativePath(target, attempt + 1);
      });
    }, delay);
  }
}
