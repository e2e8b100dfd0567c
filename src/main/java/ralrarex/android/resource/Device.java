/*
 * Reads the current Configuration to tell a device with keys from a touch-only one.
 */
package ralrarex.android.resource;

import android.content.res.Configuration;

import ralrarex.android.ui.IApplication;

/**
 * What kind of device the game runs on.
 */
public final class Device {

    private Device() {
    }

    /**
     * 0 on a device with keys (a keyboard, or a trackball or d-pad), -1 on one that is only
     * touched.
     */
    public static int getType() {
        Configuration c = IApplication.getContext().getResources().getConfiguration();
        boolean keyboard = c.keyboard == Configuration.KEYBOARD_QWERTY
                || c.keyboard == Configuration.KEYBOARD_12KEY;
        boolean keys = c.navigation == Configuration.NAVIGATION_DPAD
                || c.navigation == Configuration.NAVIGATION_TRACKBALL;
        // Any other keyboard or navigation type counts as no keys. For example, a phone reporting
        // KEYBOARD_NOKEYS and NAVIGATION_NONAV gives -1.
        return keyboard || keys ? 0 : -1;
    }
}
