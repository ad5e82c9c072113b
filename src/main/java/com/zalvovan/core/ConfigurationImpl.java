/*
 * Reads the game code, zone and market from manifest meta-data on every call, through the
 * application context ActivityManager holds; no value is cached.
 */
package com.zalvovan.core;

import com.zalvovan.util.Utils;

/**
 * The game's settings, read from the app's manifest meta-data.
 */
public class ConfigurationImpl {
    private static final ConfigurationImpl instance = new ConfigurationImpl();

    public static ConfigurationImpl getInstance() {
        return instance;
    }

    public String getGameCode() {
        return get("com.zalvovan.GameCode");
    }

    public String getZone() {
        return get("com.zalvovan.Zone");
    }

    public String getMarket() {
        return get("com.zalvovan.Market");
    }

    private String get(String key) {
        return Utils.getMetaDataString(ActivityManager.getInstance().getApplicationContext(), key);
    }
}
