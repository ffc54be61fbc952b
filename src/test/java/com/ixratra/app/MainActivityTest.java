/*
 * Launches MainActivity under Robolectric and checks what the user sees and what the WebView
 * receives. It covers the system splash hold, navigation gated on a verified API domain, the
 * launch overlay with its video and loading panel, the failure and slow-load messages with retry,
 * injected device scripts, back handling through the page, SDK-dependent cutout and rendering
 * choices, and teardown. Scripts are found or answered through AppHost's WebView shadow, and time
 * moves by running the main looper. Tests that need a reachable domain start ApiServer in
 * try-with-resources.
 */
package com.ixratra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.ixratra.stubs.ApiServer;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.concurrent.RejectedExecutionException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * The loading panel's text. Finding it shown means the overlay's loading panel is up.
   */
  private static final String LOADING = "加载中";

  private static ViewGroup content(MainActivity activity) {
    return activity.findViewById(android.R.id.content);
  }

  private static void awaitNavigation(AppHost.WebViewShadow web) throws InterruptedException {
    // String.valueOf turns a null URL into "null", so the check simply stays false until a
    // navigation happens.
    assertTrue(AppHost.runUntil(() -> String.valueOf(web.getLastLoadedUrl()).startsWith("https://localhost")));
  }

  /** The surface comes up and the one-second launch video plays to its end. */
  private static void playLaunchVideo(MainActivity activity) throws InterruptedException {
    Uri video = Uri.parse("android.resource://" + activity.getPackageName() + "/" + R.raw.splash);
    // Gives the splash resource a 1000 ms duration with no preparation delay, so ShadowMediaPlayer
    // can play it.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, video), new ShadowMediaPlayer.MediaInfo(1000, 0));
    // Handing the activity a surface starts playback, and the loading text appearing marks the
    // video's end.
    activity.onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1920);
    assertTrue(AppHost.runUntil(() -> AppHost.findText(content(activity), LOADING) != null));
  }

  @Test
  public void systemSplashStaysUntilTheOverlayIsUp() throws Exception {
    boolean[] keptDuringCreate = {false};
    // The proxy acts only on onActivityCreated and returns null for the other callbacks, which are
    // all void.
    AppHost.application().registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(
      getClass().getClassLoader(), new Class<?>[] {Application.ActivityLifecycleCallbacks.class}, (proxy, method, args) -> {
        if (method.getName().equals("onActivityCreated")) {
          // dispatchOnPreDraw returns true when a listener cancels the draw, so true here means
          // the splash is still held during create.
          keptDuringCreate[0] = ((Activity) args[0]).findViewById(android.R.id.content).getViewTreeObserver().dispatchOnPreDraw();
        }
        return null;
      }));
    MainActivity activity = AppHost.launch().get();
    assertTrue(keptDuringCreate[0]);
    // After launch completes, nothing cancels drawing any more.
    assertFalse(content(activity).getViewTreeObserver().dispatchOnPreDraw());
  }

  @Test
  public void navigationWaitsForAVerifiedDomainAndCarriesIt() throws Exception {
    MainActivity activity = AppHost.launch().get();
    AppHost.WebViewShadow web = AppHost.web(activity);
    // With no domain verified yet, the WebView stays on about:blank.
    assertEquals("about:blank", web.getLastLoadedUrl());
    try (ApiServer server = ApiServer.start("8443", "8444:300")) {
      awaitNavigation(web);
      // The page loads from the local origin, and the verified domain arrives by script rather
      // than in the URL.
      assertEquals("https://localhost", web.getLastLoadedUrl());
      assertTrue(AppHost.runUntil(() -> web.find("__API_BASE_URL__=\"https:\\/\\/localhost:8443\"") != null));
      // The same script also stores the domain in localStorage. No reload happens because the
      // domain was known before the page loaded.
      assertTrue(web.find("__API_BASE_URL__").contains("localStorage.setItem('rst:api-base',\"https:\\/\\/localhost:8443\")"));
      assertEquals(0, web.getReloadInvocations());

      // Switching to the manual 8444 domain sends a new script, and once that script is answered
      // the page reloads exactly once.
      AppHost.application().getApiDomainManager().retryNow("https://localhost:8444");
      AppHost.answer(web, "__API_BASE_URL__=\"https:\\/\\/localhost:8444\"", null);
      assertEquals(1, web.getReloadInvocations());
    }
  }

  @Test
  public void overlayLeavesOnlyForTheCurrentLaunchOnceDrawn() throws Exception {
    try (ApiServer server = ApiServer.start("8443")) {
      MainActivity activity = AppHost.launch().get();
      AppHost.WebViewShadow web = AppHost.web(activity);
      awaitNavigation(web);
      assertNull(AppHost.findText(content(activity), LOADING));
      playLaunchVideo(activity);

      // An app-ready answer naming another launch is ignored: after one more second the loading
      // panel is still there.
      AppHost.answer(web, "data-app-ready", "\"an-earlier-launch\"");
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
      assertNotNull(AppHost.findText(content(activity), LOADING));

      // An empty id is accepted as this launch's answer, and the overlay then leaves.
      AppHost.answer(web, "data-app-ready", "\"\"");
      assertTrue(AppHost.runUntil(() -> AppHost.findText(content(activity), LOADING) == null));
      // Only the WebView's container remains in content, and the WebView is fully opaque.
      assertEquals(1, content(activity).getChildCount());
      assertEquals(1f, activity.getBridge().getWebView().getAlpha(), 0f);
    }
  }

  @Test
  public void noUsableDomainShowsTheFailureAndStopsTheSpinner() throws Exception {
    MainActivity activity = AppHost.launch().get();
    playLaunchVideo(activity);
    // No ApiServer runs here, so selection finds nothing and the failure message appears after the
    // video.
    assertTrue(AppHost.runUntil(() -> AppHost.findText(content(activity), "网络连接失败，请检查网络后重试。") != null));
    assertNotNull(AppHost.findText(content(activity), "重新加载"));
    // The spinner is the first child of the loading text's parent, and its animating field shows
    // it has stopped.
    View spinner = ((ViewGroup) AppHost.findText(content(activity), LOADING).getParent()).getChildAt(0);
    assertFalse(ReflectionHelpers.<Boolean>getField(spinner, "animating"));
  }

  @Test
  public void slowPageOffersARetryThatStartsANewAttempt() throws Exception {
    try (ApiServer server = ApiServer.start("8443")) {
      MainActivity activity = AppHost.launch().get();
      ApiDomainManager manager = AppHost.application().getApiDomainManager();
      manager.retryNow("https://localhost:8443");
      AppHost.WebViewShadow web = AppHost.web(activity);
      awaitNavigation(web);
      playLaunchVideo(activity);
      // The retry button is absent at 19 s of looper time after the video and present after
      // another 1.2 s, so the limit falls in that window.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
      assertNull(AppHost.findText(content(activity), "重新加载"));
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
      assertNotNull(AppHost.findText(content(activity), "加载时间较长，请检查网络后重试。"));
      // The manual domain set at the start is still saved until retry is pressed.
      assertEquals("https://localhost:8443", manager.getSavedManualDomain());

      // Retry blanks the WebView and clears the saved manual domain, then a new attempt navigates
      // with a 36-character hex-and-dash nativeLaunch id.
      AppHost.findText(content(activity), "重新加载").performClick();
      assertEquals("about:blank", web.getLastLoadedUrl());
      assertEquals("", manager.getSavedManualDomain());
      assertTrue(AppHost.runUntil(() -> web.getLastLoadedUrl().matches("https://localhost/app/index.html\\?nativeLaunch=[0-9a-f-]{36}")));
    }
  }

  @Test
  public void everyPageGetsTheDeviceIdAndPlatform() throws Exception {
    // A known ANDROID_ID, so the injected script can be matched exactly.
    Settings.Secure.putString(AppHost.application().getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f2a9b");
    MainActivity activity = AppHost.launch().get();
    assertNotNull(AppHost.web(activity).find(
      "window.__NATIVE_DEVICE_ID__=\"5e1f2a9b\";window.__NATIVE_DEVICE_PLATFORM__='android';"));
  }

  @Test
  public void backGoesToTheSystemOnlyWhenThePageLeavesItUnhandled() throws Exception {
    MainActivity activity = AppHost.launch().get();
    AppHost.WebViewShadow web = AppHost.web(activity);
    // Each back press sends a native-back script. "handled" keeps the activity, and "unhandled"
    // finishes it.
    activity.onBackPressed();
    AppHost.answer(web, "native-back", "\"handled\"");
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(activity.isFinishing());
    activity.onBackPressed();
    AppHost.answer(web, "native-back", "\"unhandled\"");
    assertTrue(AppHost.runUntil(activity::isFinishing));
  }

  @Test
  public void currentAndroidDrawsOutsideTheCutoutWithoutNotice() throws Exception {
    MainActivity activity = AppHost.launch().get();
    // On the runner's current SDK, the cutout mode is NEVER, no notice dialog is shown, and the
    // WebView keeps no layer type.
    assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER,
      activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    assertEquals(View.LAYER_TYPE_NONE, activity.getBridge().getWebView().getLayerType());
  }

  @Test
  public void android10And11RenderInSoftwareAndOlderGetANotice() throws Exception {
    // SDK_INT is a static field shared with later tests, so it is saved here and restored in
    // finally.
    int sdk = Build.VERSION.SDK_INT;
    try {
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
      // On Q the WebView renders in software without a notice, and on P the launch shows the
      // notice dialog.
      assertEquals(View.LAYER_TYPE_SOFTWARE, AppHost.launch().get().getBridge().getWebView().getLayerType());
      assertNull(ShadowAlertDialog.getLatestAlertDialog());
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
      AppHost.launch();
      assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
      assertNotNull(AppHost.findText(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "系统版本提示"));
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }
  }

  @Test
  public void teardownDetachesTheActivityAndStopsTheManagers() throws Exception {
    ActivityController<MainActivity> controller = AppHost.launch();
    AppHost.WebViewShadow web = AppHost.web(controller.get());
    // After destroy, a domain found later must not navigate the destroyed activity's WebView.
    controller.pause().stop().destroy();
    ApiDomainManager manager = AppHost.application().getApiDomainManager();
    try (ApiServer server = ApiServer.start("8443")) {
      manager.retryNow("https://localhost:8443");
      assertTrue(AppHost.runUntil(() -> manager.getCurrentDomain() != null));
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals("about:blank", web.getLastLoadedUrl());
    }
    // onTerminate unregisters the network callbacks and shuts the manager's executor, so a later
    // retryNow throws RejectedExecutionException.
    AppHost.application().onTerminate();
    ConnectivityManager connectivity = AppHost.application().getSystemService(ConnectivityManager.class);
    assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
    assertThrows(RejectedExecutionException.class, () -> manager.retryNow("https://localhost:8443"));
  }
}
