/*
 * Lets the web layer lock the screen to landscape or portrait through Capacitor; each call sets
 * the activity orientation on the UI thread and then resolves, or is rejected with a message when
 * no activity is attached.
 */
package com.ixratra.app;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "LiveOrientation")
public class LiveOrientationPlugin extends Plugin {

  @PluginMethod
  public void landscape(PluginCall call) {
    apply(call, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
  }

  @PluginMethod
  public void portrait(PluginCall call) {
    apply(call, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
  }

  private void apply(PluginCall call, int orientation) {
    final Activity activity = getActivity();
    if (activity == null) {
      call.reject("直播全屏暂时打不开");
      return;
    }
    activity.runOnUiThread(() -> {
      // Resolving only after the orientation request is made means the web caller continues after
      // the request has been issued.
      activity.setRequestedOrientation(orientation);
      call.resolve();
    });
  }
}
