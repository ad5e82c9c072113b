package com.zalvovan.uiview;

/**
 * The channel connect view: its popup kinds and the configuration it is shown with.
 */
public class ChannelConnect {
    public static final int DEFAULT_POPUP = 0;
    public static final int GUEST_POPUP = 1;
    public static final int LINK_POPUP = 2;

    private static ChannelConnectConfiguration viewConfiguration = new ChannelConnectConfiguration.Builder().build();

    public static void setViewConfiguration(ChannelConnectConfiguration configuration) {
        viewConfiguration = configuration;
    }

    public static ChannelConnectConfiguration getViewConfiguration() {
        return viewConfiguration;
    }
}
