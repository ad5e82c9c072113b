package com.zalvovan.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Extra key and value pairs that links to the game's servers carry.
 */
public class NetworkExtensionCache {
    private static final NetworkExtensionCache instance = new NetworkExtensionCache();
    private final Map<String, String> values = new HashMap<String, String>();

    public static NetworkExtensionCache getInstance() {
        return instance;
    }

    public Set<String> keySet() {
        return values.keySet();
    }

    public String get(String key) {
        return values.get(key);
    }
}
