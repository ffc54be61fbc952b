package com.ixratra.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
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
   * at most 15 s; returns whether it held.
   */
  static boolean runUntil(BooleanSupplier condition) throws InterruptedException {
    long deadline = System.currentTimeMillis() + 15000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > deadline) return false;
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }
    return true;
  }

  /** Runs the main looper's clock on by the given time, lets background threads work, then drains it. */
  static void idleAndWait(long millis) throws InterruptedException {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    Thread.sleep(500);
    shadowOf(Looper.getMainLooper()).idle();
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

  /** The shadow of the launched activity's WebView. */
  static WebViewShadow web(MainActivity activity) {
    return Shadow.extract(activity.getBridge().getWebView());
  }

  /** Runs the main looper until a script containing the text is evaluated, then answers it. */
  @SuppressWarnings("unchecked")
  static void answer(WebViewShadow web, String text, String value) throws InterruptedException {
    ValueCallback<String>[] callback = new ValueCallback[1];
    if (!runUntil(() -> (callback[0] = web.take(text)) != null)) throw new AssertionError("no script with " + text);
    callback[0].onReceiveValue(value);
  }

  /**
   * The host's WebView never draws and keeps only its last script: this one reports the next frame
   * as drawn and keeps every script with its callback.
   */
  @Implements(WebView.class)
  public static class WebViewShadow extends ShadowWebView {
    private final List<String> scripts = new ArrayList<>();
    private final List<ValueCallback<String>> callbacks = new ArrayList<>();

    @Implementation
    protected void postVisualStateCallback(long requestId, WebView.VisualStateCallback callback) {
      new Handler(Looper.getMainLooper()).post(() -> callback.onComplete(requestId));
    }

    @Implementation
    @Override
    protected synchronized void evaluateJavascript(String script, ValueCallback<String> callback) {
      scripts.add(script);
      callbacks.add(callback);
      super.evaluateJavascript(script, callback);
    }

    /** The latest script that contains the text, or null. */
    synchronized String find(String text) {
      for (int index = scripts.size() - 1; index >= 0; index--) {
        if (scripts.get(index).contains(text)) return scripts.get(index);
      }
      return null;
    }

    /** Takes the callback of the latest script that contains the text, or null. */
    synchronized ValueCallback<String> take(String text) {
      String script = find(text);
      if (script == null) return null;
      int index = scripts.lastIndexOf(script);
      scripts.remove(index);
      return callbacks.remove(index);
    }
  }
}
