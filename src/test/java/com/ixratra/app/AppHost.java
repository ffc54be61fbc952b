package com.ixratra.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric as the app's host: supplies the three WebView services the host lacks and starts
 * the launcher activity the way Android does.
 */
final class AppHost {
  private AppHost() {
  }

  static IxratraApplication application() {
    return (IxratraApplication) RuntimeEnvironment.getApplication();
  }

  /** Resolves the launcher activity from the manifest and runs it through create, start and resume. */
  @SuppressWarnings("unchecked")
  static ActivityController<MainActivity> launch() throws ClassNotFoundException {
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "130.0.6723.58";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    Context context = application();
    Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    Class<MainActivity> launcher =
      (Class<MainActivity>) Class.forName(intent.getComponent().getClassName());
    return Robolectric.buildActivity(launcher, intent).setup();
  }

  /** The host's ServiceWorkerController.getInstance() throws; this one accepts a client. */
  @Implements(ServiceWorkerController.class)
  public static class ServiceWorkerControllerShadow {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
        }
      };
    }
  }

  /** The host's WebView never draws; this one reports the next frame as drawn. */
  @Implements(WebView.class)
  public static class VisualStateWebViewShadow extends ShadowWebView {
    @Implementation
    protected void postVisualStateCallback(long requestId, WebView.VisualStateCallback callback) {
      new Handler(Looper.getMainLooper()).post(() -> callback.onComplete(requestId));
    }
  }
}
