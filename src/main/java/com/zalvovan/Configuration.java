package com.zalvovan;

/**
 * The SDK's fixed settings.
 */
public class Configuration {
    /**
     * The theme of the SDK's dialogs: full screen, no title.
     */
    public static final int UIVIEW_DEFAULT_THEME = android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;

    private static final String MAJOR_VERSION = "4.1.0";

    public static String getMajorVersion() {
        return MAJOR_VERSION;
    }
}
