/*
 * Checks EmailAuthToken.isSessionValid on tokens whose fields are set directly. Only a non-empty
 * accessToken with a 32-character hex userKey and an expiresIn in epoch seconds later than now is
 * valid.
 */
package com.zalvovan;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalvovan.emailauth.EmailAuthToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmailAuthTokenTest {

    private static EmailAuthToken token(String userKey, long expiresIn) {
        EmailAuthToken token = new EmailAuthToken();
        token.accessToken = "at";
        token.userKey = userKey;
        token.expiresIn = expiresIn;
        return token;
    }

    @Test
    public void sessionIsValidOnlyWithAWellFormedUserKeyBeforeExpiry() {
        long now = System.currentTimeMillis() / 1000;
        // 32 hex characters in both cases.
        String key = "0123456789abcdefABCDEF0123456789";
        assertTrue(token(key, now + 60).isSessionValid());
        assertFalse(token(key, now - 60).isSessionValid());
        // Dropping one character leaves 31, which is refused.
        assertFalse(token(key.substring(1), now + 60).isSessionValid());
        // This key is 32 characters again, but the "-" is not a hex digit.
        assertFalse(token(key.substring(1) + "-", now + 60).isSessionValid());
        assertFalse(token("", now + 60).isSessionValid());
        // An expiresIn of 0 lies in the past.
        assertFalse(token(key, 0).isSessionValid());
        EmailAuthToken noAccessToken = token(key, now + 60);
        noAccessToken.accessToken = "";
        assertFalse(noAccessToken.isSessionValid());
    }
}
