/*
 * Holds the email channel's access token, user key and expiry time, and decides whether together
 * they form a usable session.
 */
package com.zalvovan.emailauth;

import android.text.TextUtils;

import com.zalvovan.util.Utils;

import java.util.regex.Pattern;

public class EmailAuthToken {
    private static final String FORMAT_USER_KEY = "^[0-9a-zA-Z]{32}$";

    public String accessToken = "";
    public long expiresIn = 0;
    public String userKey = "";

    /*
        @return a boolean that specifies whether a session is valid
    */
    public boolean isSessionValid() {
        if (TextUtils.isEmpty(accessToken) || expiresIn <= 0 || TextUtils.isEmpty(userKey)) {
            return false;
        }

        if (!Pattern.matches(FORMAT_USER_KEY, userKey)) {
            return false;
        }

        // expiresIn is an absolute time in seconds; for example 1700 stays valid until the clock
        // reads 1700999 ms.
        return (Utils.getCurrentTimeMillis() / 1000) <= expiresIn;
    }
}
