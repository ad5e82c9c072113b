package com.zalvovan.util;

import android.content.Context;
import android.webkit.CookieManager;

import java.util.Map;

/**
 * Puts the session's cookies into the web views' cookie store.
 */
public class CookieHelper {

    /**
     * @param cookies URL to cookie string ("name=value; name2=value2")
     */
    public static void setZalvovanCookies(Context context, Map<String, String> cookies) {
        if (cookies == null) {
            return;
        }
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        for (Map.Entry<String, String> entry : cookies.entrySet()) {
            for (String cookie : entry.getValue().split(";")) {
                if (!cookie.trim().isEmpty()) {
                    cookieManager.setCookie(entry.getKey(), cookie.trim());
                }
            }
        }
        cookieManager.flush();
    }
}
