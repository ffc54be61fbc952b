/*
 * Calls Capacitor plugins through the bridge's androidBridge JavaScript interface with hand-built
 * messages, then reads the answer script the bridge evaluates in the WebView. The LiveOrientation
 * test also blanks the bridge's context field to force the rejection path, and restores it
 * afterwards. The Camera test checks both a permission answer and the app's FileProvider mapping.
 */
package com.ixratra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {
  /**
   * Counts calls so each message gets its own callbackId, which lets find match this call's answer
   * and not an earlier one.
   */
  private int calls;

  /** Calls a plugin method the way the web layer does and returns the bridge's answer script. */
  private String webCall(MainActivity activity, String pluginId, String methodName) throws InterruptedException {
    AppHost.WebViewShadow web = AppHost.web(activity);
    // The pre-increment makes the first id "1".
    String callbackId = "\"callbackId\":\"" + ++calls + "\"";
    ((MessageHandler) web.getJavascriptInterface("androidBridge")).postMessage(
      "{\"type\":\"message\"," + callbackId + ",\"pluginId\":\"" + pluginId + "\",\"methodName\":\"" + methodName + "\",\"options\":{}}");
    // The answer arrives asynchronously, so the main looper runs until a script carrying this
    // callbackId is evaluated.
    assertTrue(AppHost.runUntil(() -> web.find(callbackId) != null));
    return web.find(callbackId);
  }

  @Test
  public void liveOrientationTurnsTheScreenOrRejectsWithoutAnActivity() throws Exception {
    MainActivity activity = AppHost.launch().get();
    assertTrue(webCall(activity, "LiveOrientation", "landscape").contains("\"success\":true"));
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    assertTrue(webCall(activity, "LiveOrientation", "portrait").contains("\"success\":true"));
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

    Field context = Bridge.class.getDeclaredField("context");
    context.setAccessible(true);
    // With no context on the bridge, the plugin has no activity to turn. The field is restored
    // right after the call so the activity keeps working.
    context.set(activity.getBridge(), null);
    String rejected = webCall(activity, "LiveOrientation", "landscape");
    context.set(activity.getBridge(), activity);
    assertTrue(rejected.contains("\"success\":false"));
    // The rejection carries this user-facing message.
    assertTrue(rejected.contains("直播全屏暂时打不开"));
  }

  @Test
  public void cameraAnswersTheWebLayerAndHasItsFileProvider() throws Exception {
    MainActivity activity = AppHost.launch().get();
    String permissions = webCall(activity, "Camera", "checkPermissions");
    assertTrue(permissions.contains("\"success\":true"));
    // The answer reports a camera permission state, whatever its value.
    assertTrue(permissions.contains("\"camera\":"));
    Uri photo = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider",
      new File(activity.getCacheDir(), "photo.jpg"));
    assertNotNull(photo);
    // The authority is the package name plus ".fileprovider", and the cache file appears under the
    // my_cache_images path name.
    assertEquals("content://com.ixratra.app.fileprovider/my_cache_images/photo.jpg", photo.toString());
  }
}
