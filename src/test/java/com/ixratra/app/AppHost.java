package com.ixratra.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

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

  /**
   * Runs the main looper, its clock keeping pace with the real one, until the condition holds, for
   * at most 15 s; returns the condition.
   */
  static boolean runUntil(BooleanSupplier condition) throws InterruptedException {
    long deadline = System.currentTimeMillis() + 15000;
    while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }
    return condition.getAsBoolean();
  }

  /** The shown view whose text is exactly the given text, or null. */
  static TextView findText(View view, String text) {
    if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
      return (TextView) view;
    }
    if (view instanceof ViewGroup) {
      for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
        TextView found = findText(((ViewGroup) view).getChildAt(index), text);
        if (found != null) return found;
      }
    }
    return null;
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
