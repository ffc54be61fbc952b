package com.ixratra.app;

import android.os.Build;
import android.view.WindowManager;

import androidx.annotation.RequiresApi;

/**
 * Sets the display cutout mode, which only exists on API 28 and later.
 */
final class DisplayCutoutModeHelper {
    private DisplayCutoutModeHelper() {
    }

    /**
     * Caller must pass these attributes to Window.setAttributes afterwards for them to take
     * effect.
     */
    @RequiresApi(Build.VERSION_CODES.P)
    static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams attributes, int mode) {
        attributes.layoutInDisplayCutoutMode = mode;
    }
}
