/*
 * Drives the EmailAuth account actions through the NMGEmailAuthUnity bridge against a fresh
 * StandInServer for each test, and checks the JSON response Unity receives. Sign-up is completed
 * by following the mail link that the server recorded. Each test then checks resultCode and
 * resultData for one feature: mail status polling, sign-in and the kept token, user lookup,
 * profile and refresh, password change, stored values, or the request checks.
 */
package com.zalvovan;

import static com.zalvovan.EmailAuthBridge.account;
import static com.zalvovan.EmailAuthBridge.execute;
import static com.zalvovan.example.EmailAuthExample.startGame;
import static com.zalvovan.example.EmailAuthExample.unity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityPlayer;
import com.zalvovan.standin.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The account API (actions 11 to 17) from the Unity bridge to the message Unity receives. */
@RunWith(RobolectricTestRunner.class)
public class AccountApiTest {
    private static final String ADDRESS = "player@example.com";
    private static final String PASSWORD = "secret123";
    private StandInServer server;

    @Before
    public void start() throws Exception {
        server = new StandInServer();
        // EmailAuthBridge.execute computes handlerNum as the message count plus 1 and reads the
        // message at handlerNum minus 1. Messages left over from an earlier test would shift that
        // index.
        UnityPlayer.messages.clear();
        startGame(server, null);
    }

    @After
    public void stop() {
        // Frees the server after each test so the next test's server starts from nothing.
        server.stop();
    }

    /**
     * The params are built by string concatenation, so the code and the address must not contain
     * quotes. Only resultData is returned.
     */
    private JSONObject status(String code, int mailType) throws Exception {
        return execute(EmailAuth.GET_EMAIL_STATUS, "{\"mailAddress\":\"" + ADDRESS + "\",\"authorizationCode\":\"" + code + "\",\"mailType\":" + mailType + "}")
                .getJSONObject("resultData");
    }

    private JSONObject signUp() throws Exception {
        // Unlike a bare SIGN_UP, this also follows the mail link, so the account is verified
        // before sign-in.
        return EmailAuthBridge.signUp(server, ADDRESS, PASSWORD);
    }

    private JSONObject signIn(String password) throws Exception {
        return execute(EmailAuth.SIGN_IN, account(ADDRESS, password));
    }

    @Test
    public void signUpMailIsWaitingUntilItsLinkIsFollowed() throws Exception {
        JSONObject codes = execute(EmailAuth.SIGN_UP, account(ADDRESS, PASSWORD));
        assertEquals(0, codes.getInt("resultCode"));
        String code = codes.getJSONObject("resultData").getString("authorizationCode");
        // The authorization code comes with an expiredInterval of 600.
        assertEquals(600, codes.getJSONObject("resultData").getInt("expiredInterval"));
        assertEquals("WAIT", status(code, EmailAuth.MAIL_TYPE_REGISTRATION).getString("authorizationStatus"));
        // The same code polled as a modification mail answers NONE, because only a registration
        // mail was sent.
        assertEquals("NONE", status(code, EmailAuth.MAIL_TYPE_MODIFICATION).getString("authorizationStatus"));
        server.follow(server.lastMailLink(ADDRESS));
        assertEquals("DONE", status(code, EmailAuth.MAIL_TYPE_REGISTRATION).getString("verificationStatus"));
    }

    @Test
    public void signInKeepsTheTokenAndAWrongPasswordAnswersTheServersCode() throws Exception {
        signUp();
        JSONObject data = signIn(PASSWORD).getJSONObject("resultData");
        // nmg_emailauth_getToken answers synchronously with the kept token as a JSON string.
        JSONObject token = new JSONObject((String) unity("NMGEmailAuthUnity", "nmg_emailauth_getToken"));
        assertEquals(data.getString("accessToken"), token.getString("accessToken"));
        assertEquals(data.getString("userKey"), token.getString("userKey"));
        // expiresIn is compared with epoch seconds, so it is an absolute time and not a duration.
        assertTrue(token.getLong("expiresIn") > System.currentTimeMillis() / 1000);

        // The server's code for a wrong password, 20003, reaches Unity unchanged as resultCode.
        assertEquals(20003, signIn("wrongpass1").getInt("resultCode"));
    }

    @Test
    public void getUserTellsWhetherTheAddressExists() throws Exception {
        signUp();
        // GET_USER gets an empty password, so only the address takes part in the lookup.
        assertTrue(execute(EmailAuth.GET_USER, account(ADDRESS, "")).getJSONObject("resultData").getBoolean("isExist"));
        assertFalse(execute(EmailAuth.GET_USER, account("other@example.com", "")).getJSONObject("resultData").getBoolean("isExist"));
    }

    @Test
    public void profileAndRefreshWorkWithTheSignedInToken() throws Exception {
        signUp();
        JSONObject signedIn = signIn(PASSWORD).getJSONObject("resultData");
        // Profile and refresh receive only the access token from the sign-in.
        String accessToken = "{\"accessToken\":\"" + signedIn.getString("accessToken") + "\"}";
        JSONObject profile = execute(EmailAuth.GET_PROFILE, accessToken);
        assertEquals(0, profile.getInt("resultCode"));
        assertEquals(ADDRESS, profile.getJSONObject("resultData").getString("mailAddress"));
        assertEquals(signedIn.getString("userKey"), profile.getJSONObject("resultData").getString("userKey"));
        JSONObject refreshed = execute(EmailAuth.REFRESH_ACCESS_TOKEN, accessToken);
        assertEquals(0, refreshed.getInt("resultCode"));
        assertEquals(signedIn.getString("userKey"), refreshed.getJSONObject("resultData").getString("userKey"));
        // An access token the server does not know answers 20007.
        assertEquals(20007, execute(EmailAuth.GET_PROFILE, "{\"accessToken\":\"unknown\"}").getInt("resultCode"));
    }

    @Test
    public void passwordChangeMailSetsTheNewPassword() throws Exception {
        signUp();
        JSONObject codes = execute(EmailAuth.SEND_PASSWORD_CHANGE_EMAIL, account(ADDRESS, ""));
        assertEquals(0, codes.getInt("resultCode"));
        String code = codes.getJSONObject("resultData").getString("authorizationCode");
        assertEquals("WAIT", status(code, EmailAuth.MAIL_TYPE_MODIFICATION).getString("authorizationStatus"));
        // The new password is appended to the mail link. Once the link is followed, the old
        // password fails with 20003 and the new one signs in.
        server.follow(server.lastMailLink(ADDRESS) + "newpass456");
        assertEquals("DONE", status(code, EmailAuth.MAIL_TYPE_MODIFICATION).getString("authorizationStatus"));
        assertEquals(20003, signIn(PASSWORD).getInt("resultCode"));
        assertEquals(0, signIn("newpass456").getInt("resultCode"));
    }

    @Test
    public void getValuesAnswersSetKeysAndNotFound() throws Exception {
        // The keys go in as a JSON array. The answer's values come from the settings that
        // startGame gave.
        JSONObject values = new JSONObject((String) unity("NMGEmailAuthUnity", "nmg_emailauth_getValues",
                "[\"serviceCode\",\"emailAuthClientId\",\"zone\",\"nothing\"]"));
        assertEquals("zalvovan", values.getString("serviceCode"));
        assertEquals("sample_aos_k01", values.getString("emailAuthClientId"));
        assertEquals("real", values.getString("zone"));
        // A key with no value answers "NotFound" instead of being left out.
        assertEquals("NotFound", values.getString("nothing"));
    }

    @Test
    public void requestChecksAnswerTheirCodes() throws Exception {
        // Each input check answers its own negative code: a malformed address gives -2011036, the
        // 5-character password "short" gives -2012034, and a 31-character game name gives
        // -2017043.
        assertEquals(-2011036, execute(EmailAuth.GET_USER, account("not-an-address", "")).getInt("resultCode"));
        assertEquals(-2012034, signIn("short").getInt("resultCode"));
        assertEquals(-2017043, execute(EmailAuth.SIGN_UP, "{\"mailAddress\":\"" + ADDRESS + "\",\"password\":\"" + PASSWORD
                + "\",\"gameName\":\"" + "G".repeat(31) + "\"}").getInt("resultCode"));
        // Action 30 is not an account action and answers -2099006.
        assertEquals(-2099006, execute(30, "{}").getInt("resultCode"));
        // Once the server is stopped, the request cannot reach it and answers -2011007.
        server.stop();
        assertEquals(-2011007, execute(EmailAuth.GET_USER, account(ADDRESS, "")).getInt("resultCode"));
    }
}
