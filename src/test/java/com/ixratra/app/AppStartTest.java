/*
 * Checks that the application exposes both managers before any activity exists, then launches the
 * launcher activity. It verifies that the bridge's WebView is the layout's webview view, that the
 * Camera and LiveOrientation plugins are registered, and that portrait orientation and the bar
 * colours are applied.
 */
package com.ixratra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.pm.ActivityInfo;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
  @Test
  public void launcherStartsTheBridgeWithItsPlugins() throws Exception {
    IxratraApplication application = AppHost.application();
    assertNotNull(application.getNetworkCompatibilityManager());
    assertNotNull(application.getApiDomainManager());

    MainActivity activity = AppHost.launch().get();

    assertSame(activity.findViewById(com.getcapacitor.android.R.id.webview), activity.getBridge().getWebView());
    assertNotNull(activity.getBridge().getPlugin("Camera"));
    assertNotNull(activity.getBridge().getPlugin("LiveOrientation"));
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    // Color.rgb(0, 107, 45) packs to 0xFF006B2D.
    assertEquals(Color.rgb(0, 107, 45), activity.getWindow().getStatusBarColor());
    assertEquals(Color.BLACK, activity.getWindow().getNavigationBarColor());
  }
}
