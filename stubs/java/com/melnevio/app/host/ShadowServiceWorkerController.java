/*
 * Stand-in for the WebView's service worker controller, which Robolectric has no WebView provider for:
 * it keeps the client that the bridge sets.
 */
package com.melnevio.app.host;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
  private static final ServiceWorkerController CONTROLLER = new ServiceWorkerController() {
    private ServiceWorkerClient client;

    @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }

    @Override public void setServiceWorkerClient(ServiceWorkerClient value) { client = value; }
  };

  @Implementation
  protected static ServiceWorkerController getInstance() {
    return CONTROLLER;
  }
}
