/*
 * Runs one email-authentication request per instance. execute picks a method from the request's
 * action; that method checks configuration values from ExecutorProtocol and the caller's params,
 * then either calls a REST endpoint through HttpAsyncTask or opens a web dialog on the UI thread.
 * Results go out through finish, which hands a Response to the request's callback, releases the
 * executor through the protocol and clears both fields, so an instance serves a single request.
 * The EmailAuthToken from the protocol is shared mutable state that sign-in, dialog login and
 * internal refresh write into and other calls compare against. The UI actions chain nested
 * executors for internal actions 99 and 98 on the same protocol.
 */
package com.zalvovan.emailauth;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;

import com.zalvovan.Configuration;
import com.zalvovan.EmailAuth;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.emailauth.uiview.EmailAuthDialog;
import com.zalvovan.emailauth.uiview.RecoveryEmailDialog;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.util.CookieHelper;
import com.zalvovan.util.Utils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

// 21(AUTHENTICATE)
// 22(ACCOUNT_SETTINGS)
// 23(SET_RECOVERY_EMAIL)
public class Executor {

    private static final String TAG = "EmailAuthExecutor";
    /**
     * Marker that getValues may return in place of a value. Every configuration check here treats
     * it the same as null, so a setting whose text equals this marker never counts as configured.
     */
    private static final String NOT_FOUND = "NotFound";
    private static final String FORMAT_MAIL_ADDRESS = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@[a-zA-Z0-9-]+(?:\\.[a-zA-Z0-9-]+)*$";
    /**
     * Passwords must be 8 to 12 characters, each an ASCII letter, digit or one of the listed
     * marks; the doubled escapes make backslash, double quote, [ and ] legal. "abcd1234" passes,
     * while "abc 1234" (space), "abc123" (too short) and any 13-character value fail.
     */
    private static final String FORMAT_PASSWORD = "^[0-9a-zA-Z!\\\\\"$%&'()*+,-./:;<>=?@#^_`{|}~\\[\\]]{8,12}$";
    /**
     * Exactly ten characters of lowercase letters and digits. An uppercase letter, or a length of
     * 9 or 11, fails. The same rule applies to codes sent by callers and to codes returned by the
     * server.
     */
    private static final String FORMAT_AUTHORIZATION_CODE = "^[0-9a-z]{10}$";
    /**
     * Pattern.matches must cover the whole input, so this alternation accepts exactly one of the
     * four words. "WAIT" passes; "wait", "DONE " and "DONEWAIT" fail.
     */
    private static final String FORMAT_STATUS = "DONE|WAIT|NONE|EXPIRED";

    /**
     * Three underscore-separated alphanumeric parts of 3–20, 1–10 and exactly 3 characters.
     * "abc_1_xyz" matches; "ab_1_xyz" (first part too short) and "abc_1_xy" (last part too short)
     * do not.
     */
    private static final String FORMAT_CLIENT_ID = "^[0-9a-zA-Z]{3,20}_[0-9a-zA-Z]{1,10}_[0-9a-zA-Z]{3}$";

    /**
     * User keys must be exactly 32 ASCII letters or digits. Server replies and stored tokens whose
     * key fails this are rejected.
     */
    private static final String FORMAT_USER_KEY = "^[0-9a-zA-Z]{32}$";
    /**
     * A single Y or N in either case: "y" passes, "yes" and "" fail.
     */
    private static final String FORMAT_PASSWORD_YN = "^[YyNn]{1}$";
    private static final String FORMAT_NMDEVICE_KEY = "^[0-9a-zA-Z]{1,32}$";

    /**
     * Lifetime in seconds given to tokens from signIn: 60 × 60 × 24 × 60 = 5,184,000, which is 60
     * days. It is added to the current time in seconds to form an absolute expiry.
     */
    private static final long EXPIRES_IN = 60 * 60 * 24 * 60;
    /**
     * Fallback of 600 seconds, used when the server's expiredInterval is below 1 after integer
     * division by 1000 (for example a reply of 999 or 0).
     */
    private static final int DEFAULT_EXPIRED_INTERVAL = 10 * 60;
    /**
     * These bounds apply after the server's refreshInterval is multiplied by 60. Results from 0 to
     * 120 inclusive are kept; anything else, such as 180 from a reply of 3 or -60 from -1, becomes
     * this 60 default.
     */
    private static final int DEFAULT_REFRESH_INTERVAL = 1 * 60;
    private static final int MIN_REFRESH_INTERVAL = 0;
    private static final int MAX_REFRESH_INTERVAL = 2 * 60;

    /**
     * Services an Executor needs from its owner. getValues returns configuration entries for the
     * requested keys; the checks here treat a null entry and the NOT_FOUND marker alike. getToken
     * returns the token object whose fields sign-in and refresh paths overwrite in place.
     * getApplicationContext feeds EmailAuthDataManager storage. finish is called after the
     * response has been handed to the callback, just before this executor clears its own
     * references.
     */
    interface ExecutorProtocol {
        @NonNull
        Map<String, Object> getValues(Set<String> keySet);
        @NonNull
        EmailAuthToken getToken();
        @Nullable
        Context getApplicationContext();
        int finish(Executor executor);
    }

    /**
     * Receives the outcome of a dialog opened by this class. The listeners created here treat
     * resultCode 0 as success or confirmation and any other value as the user backing out.
     */
    public interface EmailAuthViewListener {
        void onResult(Response res);
    }

    /**
     * The request being served: action selects the method in execute, params carries caller input,
     * and callback receives the Response. finish sets it to null, so it may only be read before
     * the response is delivered.
     */
    Request request;
    /**
     * Also cleared by finish. The HTTP and dialog callbacks built here read it, so they rely on
     * finish not having run yet on this instance.
     */
    ExecutorProtocol protocol;

    /**
     * Stores both references without checks. Nothing runs until execute, and each request needs a
     * new instance because finish clears both fields.
     */
    Executor(@NonNull Request request, @NonNull ExecutorProtocol protocol) {
        this.request = request;
        this.protocol = protocol;
    }

    /**
     * Returns 1 for every known action, even when that action later fails, because outcomes arrive
     * through the callback. Only an unknown action returns -6, after reporting and finishing with
     * -2099006. Actions 99 and 98 have no named constant here and are issued by the UI flows
     * through nested executors.
     */
    public int execute() {
        Log.d(TAG, "[execute] action: " + request.action);
        int rv = 1;
        switch (request.action) {
            case EmailAuth.GET_USER:
                getUser();
                break;
            case EmailAuth.SIGN_IN:
                signIn();
                break;
            case EmailAuth.SEND_PASSWORD_CHANGE_EMAIL:
                sendPasswordChangeEmail();
                break;
            case EmailAuth.GET_EMAIL_STATUS:
                checkStatus();
                break;
            case EmailAuth.GET_PROFILE:
                getProfile();
                break;
            case EmailAuth.REFRESH_ACCESS_TOKEN:
                refreshAccessToken();
                break;
            case EmailAuth.SIGN_UP:
                signUp();
                break;
            case EmailAuth.AUTHENTICATE:
                authenticateWithUI();
                break;
            case EmailAuth.ACCOUNT_SETTING:
                setAccountWithUI();
                break;
            case EmailAuth.SET_RECOVERY_EMAIL:
                setRecoveryEmailWithUI();
                break;
            // refreshToken takes nothing from request.params; it works from the shared token and
            // the stored refresh token, so a caller only needs to set action and callback.
            case 99:
                refreshToken();
                break;
            // getAccount also ignores params and posts the shared token's access token.
            case 98:
                getAccount();
                break;
            // request.action was already read for the switch and the log, so finish clearing
            // request does no harm here. The return value -6 is separate from the -2099006 code
            // given to the callback.
            default:
                rv = -6;
                Response res = new Response();
                res.resultCode = -2099006;
                res.resultMessage = "unknown action";
                reportResult("execute", res);
                finish(res);
                break;
        }
        return rv;
    }

    /**
     * Asks the server whether an address is registered. It checks serviceCode and the caller's
     * mailAddress, then sends both by GET to emailAuthUrl plus /email/user. A server resultCode of
     * 20000 maps to isExist false and 20001 to isExist true, both delivered as resultCode 0. Any
     * other server code passes through with the server's message. Local error codes here use the
     * -2011 prefix, with the last three digits reused across methods (007 unavailable, 008
     * timeout, 003 parse error).
     */
    private void getUser() {
        Set<String> valueSet = new HashSet<>();
        valueSet.add("serviceCode");
        valueSet.add("emailAuthUrl");

        Map<String, Object> values = this.protocol.getValues(valueSet);

        // check service code
        String serviceCode = (String)values.get("serviceCode");
        // Configuration is checked before params, so a call with a bad serviceCode and a bad
        // address reports only -2011011.
        if (serviceCode == null || serviceCode.equals(NOT_FOUND)) {
            Response res = new Response();
            res.resultCode = -2011011;
            res.resultMessage = "serviceCode is null";
            finish(res);
            return;
        }

        // check mail address is exists
        if (!request.params.containsKey("mailAddress")) {
            Response res = new Response();
            res.resultCode = -2011016;
            res.resultMessage = "mailAddress is null";
            finish(res);
            return;
        }

        // check mail address is valid format
        if (!(request.params.get("mailAddress") instanceof String)) {
            Response res = new Response();
            res.resultCode = -2011036;
            res.resultMessage = "mailAddress is invalid format";
            finish(res);
            return;
        }
        String mailAddress = (String)request.params.get("mailAddress");
        if (!Pattern.matches(FORMAT_MAIL_ADDRESS, mailAddress)) {
            Response res = new Response();
            res.resultCode = -2011036;
            res.resultMessage = "mailAddress is invalid format";
            finish(res);
            return;
        }

        String url = (String)values.get("emailAuthUrl");

        // make API
        url = url + "/email/user";

        Map<String, String> param = new HashMap<>();
        param.put("serviceCode", serviceCode);
        param.put("mailAddress", mailAddress);

        HttpAsyncTask task = new HttpAsyncTask(url, "GET");
        task.addHeader("Accept", "application/json");
        // Runs when the HTTP task completes. Each branch below calls finish exactly once and then
        // returns or falls off the end.
        task.execute(param, new HttpAsyncTask.HttpAsyncTaskListener(){
            @Override
            public void onReceive(@NonNull Result result, String data) {
                // The task's codes 65539 and 65540 are tested before isSuccess and mapped to this
                // method's unavailable and timeout codes. Any other failed request goes to the
                // final else branch.
                if (result.getCode() == 65539) {
                    Response res = new Response();
                    res.resultCode = -2011007;
                    res.resultMessage = "network unavailable";
                    finish(res);
                    return;
                }
                if (result.getCode() == 65540) {
                    Response res = new Response();
                    res.resultCode = -2011008;
                    res.resultMessage = "network timeout";
                    finish(res);
                    return;
                }
                if (result.isSuccess()) {
                    try {
                        // resultCode
                        JSONObject resJson = new JSONObject(data);
                        int resultCode = resJson.getInt("resultCode");
                        if (resultCode == 20000) {
                            Map<String, Object> map = new HashMap<>();
                            map.put("isExist", false);

                            Response res = new Response();
                            res.resultCode = 0;
                            res.resultMessage = "success";
                            res.resultData = map;
                            finish(res);
                        } else if (resultCode == 20001) {
                            Map<String, Object> map = new HashMap<>();
                            map.put("isExist", true);

                            Response res = new Response();
                            res.resultCode = 0;
                            res.resultMessage = "success";
                            res.resultData = map;
                            finish(res);
                        } else {
                            String message = resJson.getString("resultMessage");

                            Response res = new Response();
                            res.resultCode = resultCode;
                            res.resultMessage = message;
                            finish(res);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();

                        // parsing error
                        Response res = new Response();
                        res.resultCode = -2011003;
                        res.resultMessage = e.getMessage();
                        finish(res);
                    }
                } else {
                    Response res = new Response();
                    res.resultCode = result.getHttpStatusCode();
                    res.resultMessage = result.getMessage();
                    finish(res);
                }
            }
        });
    }

    /**
     * Signs in with an address and password. It checks serviceCode, the client id format, the
     * address and the 8–12 character password. It then base64-decodes the configured AES key and
     * IV, encrypts both credentials, and posts them with service, client, game, zone and version
     * values to /login/email. On a 200 reply it checks accessToken and userKey and writes them
     * into the shared token with a fixed 60-day expiry. Codes use the -2012 prefix.
     */
    private void signIn() {
        Set<String> valueSet = new HashSet<>();
        valueSet.add("serviceCode");
        valueSet.add("emailAuthClientId");
        valueSet.add("emailAuthUrl");
        valueSet.add("aesKey");
        valueSet.add("aesIV");
        valueSet.add("gameCode");
        valueSet.add("version");
        valueSet.add("zone");

        Map<String, Object> values = this.protocol.getValues(valueSet);

        String serviceCode;
        String clientId;
        String url;
        String aesIV;
        String aesKey;
        String mailAddress;
        String password;

        // do…while(false) works as a breakable block: each failed check calls finish and breaks,
        // so no later check or request runs.
        do {
            // check service code
            serviceCode = (String) values.get("serviceCode");
            if (serviceCode == null || serviceCode.equals(NOT_FOUND)) {
                Response res = new Response();
                res.resultCode = -2012011;
                res.resultMessage = "serviceCode is null";
                finish(res);
                break;
            }

            // check client id
            clientId = (String) values.get("emailAuthClientId");
            if (clientId == null || clientId.equals(NOT_FOUND)) {
                Response res = new Response();
                res.resultCode = -2012012;
                res.resultMessage = "emailAuthClientId is null";
                // From this check on, every local failure is also sent to EmailAuthLog.signIn with
                // its code; the serviceCode check above finishes without logging.
                EmailAuthLog.signIn(res.resultCode);
                finish(res);
                break;
            }

            // check client id is valid format
            if (!Pattern.matches(FORMAT_CLIENT_ID, clientId)) {
                Response res = new Response();
                res.resultCode = -2012032;
                res.resultMessage = "emailAuthClientId is invalid format";
                EmailAuthLog.signIn(res.resultCode);
                finish(res);
                break;
            }

            // check mail address is exists
            if (!request.params.containsKey("mailAddress")) {
                Response res = new Response();
                res.resultCode = -2012016;
                res.resultMessage = "mailAddress is null";
                EmailAuthLog.signIn(res.resultCode);
                finish(res);
                break;
            }

            // check mail address is valid format
            if (!(request.params.get("mailAddress") instanceof String)) {
                Response res = new Response();
                res.resultCode = -2012036;
                res.resultMessage = "mailAddress is invalid format";
                EmailAuthLog.signIn(res.resultCode);
                finish(res);
                break;
            }
            // The address is validated in plain text. It is replaced by its ciphertext only after
            // the key and IV checks pass.
            mailAddress = (String) request.params.get("mailAddress");
            if (!Pattern.matches(FORMAT_MAIL_ADDRESS, mailAddress)) {
                Response res = new Response();
                res.resultCode = -2012036;
                res.resultMessage = "mailAddress is invalid format";
                EmailAuthLog.signIn(res.resultCode);
                finish(res);
                break;
            }

            // check password is exist
            if (!request.params.containsKey("password")) {
                Response res = new Response();
                res.resultCode = -2012014;
                res.resultMessage = "password is null";
                EmailAuthLog.signIn(res.resultCode);
                finish(res);
                break;
            }

            // check password is valid format
            if (!(request.params.get("password") instanceof String)) {
                Response res = new Response();
                res.resultCode = -2012034;
                res.resultMessage = "password is invalid format";
                EmailAuthLog.signIn(res.resultCode);
                finish(res);
                break;
            }
            password = (String) request.params.get("password");
            if (!Pattern.matches(FORMAT_PASSWORD, password)) {
                Response res = new Response();
                res.resultCode = -2012034;
                res.resultMessage = "password is invalid format";
                EmailAuthLog.signIn(res.resultCode);
                finish(res);
                break;
            }

            // check iv is exists
            aesIV = (String) values.get("aesIV");
            if (aesIV == null || aesIV.equals(NOT_FOUND)) {
                Response res = new Response();
                res.resultCode = -2012301;
                res.resultMessage = "iv is null";
                EmailAuthLog.signIn(res.resultCode);
                finish(res);
                break;
            }

            // check key is exists
            aesKey = (String) values.get("aesKey");
            if (aesKey == null || aesKey.equals(NOT_FOUND)) {
                Response res = new Response();
                res.resultCode = -2012302;
                res.resultMessage = "key is null";
                EmailAuthLog.signIn(res.resultCode);
                finish(res);
                break;
            }

            // Base64.decode throws IllegalArgumentException on malformed input. The catch leaves
            // iv null, so one check reports -2012303 for both malformed and empty values (""
            // decodes to a zero-length array).
            byte[] iv = null;
            try {
                iv = Base64.decode(aesIV, Base64.NO_WRAP);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            if (iv == null || iv.length == 0) {
                Response res = new Response();
                res.resultCode = -2012303;
                res.resultMessage = "iv base64 format error";
                EmailAuthLog.signIn(res.resultCode);
                finish(res);
                break;
            }

            // Same handling as the IV. The decoded length is not checked here, so a length the
            // cipher rejects shows up later as an encrypt failure.
            byte[] key = null;
            try {
                key = Base64.decode(aesKey, Base64.NO_WRAP);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            if (key == null || key.length == 0) {
                Response res = new Response();
                res.resultCode = -2012304;
                res.resultMessage = "key base64 format error";
                EmailAuthLog.signIn(res.resultCode);
                finish(res);
                break;
            }

            // email encrypt
            mailAddress = encrypt(key, iv, mailAddress);
            if (TextUtils.isEmpty(mailAddress)) {
                Response res = new Response();
                res.resultCode = -2012305;
                res.resultMessage = "mailAddress encrypt fail";
                EmailAuthLog.signIn(res.resultCode);
                finish(res);
                break;
            }

            // password encrypt
            password = encrypt(key, iv, password);
            if (TextUtils.isEmpty(password)) {
                Response res = new Response();
                res.resultCode = -2012305;
                res.resultMessage = "password encrypt fail";
                EmailAuthLog.signIn(res.resultCode);
                finish(res);
                break;
            }

            // gameCode, zone and version are sent as returned, without checks; version goes out
            // under the param name core.
            String gameCode = (String)values.get("gameCode");
            String zone = (String)values.get("zone");
            String version = (String)values.get("version");

            url = (String)values.get("emailAuthUrl");

            // make API
            url = url + "/login/email";

            Map<String, String> param = new HashMap<>();
            param.put("serviceCode", serviceCode);
            param.put("mailAddress", mailAddress); // mail Address
            param.put("password", password); // password
            param.put("clientId", clientId);
            param.put("gameCode", gameCode);
            param.put("zone", zone);
            param.put("core", version);

            HttpAsyncTask task = new HttpAsyncTask(url, "POST");
            task.addHeader("Accept", "application/json");
            task.execute(param, new HttpAsyncTask.HttpAsyncTaskListener(){
                @Override
                public void onReceive(@NonNull Result result, String responseData) {
                    if (result.getCode() == 65539) {
                        Response res = new Response();
                        res.resultCode = -2012007;
                        res.resultMessage = "network unavailable";
                        EmailAuthLog.signIn(res.resultCode);
                        finish(res);
                        return;
                    }
                    if (result.getCode() == 65540) {
                        Response res = new Response();
                        res.resultCode = -2012008;
                        res.resultMessage = "network timeout";
                        EmailAuthLog.signIn(res.resultCode);
                        finish(res);
                        return;
                    }
                    if (result.isSuccess()) {
                        try {
                            // resultCode
                            JSONObject resJson = new JSONObject(responseData);
                            int resultCode = resJson.getInt("resultCode");
                            // Only resultCode 200 counts as success for this endpoint. getUser
                            // instead treats 20000 and 20001 as success.
                            if (resultCode == 200) {
                                // get resultData from res
                                JSONObject resultData = resJson.getJSONObject("resultData");
                                String accessToken = resultData.getString("accessToken");
                                String userKey = resultData.getString("userKey");
                                Response res = new Response();
                                // The first failed check leaves its code in res and skips the
                                // token update, so the shared token changes only when all three
                                // checks pass. The log and finish after the block run for every
                                // outcome.
                                do {
                                    if (TextUtils.isEmpty(accessToken)) {
                                        res.resultCode = -2012200;
                                        res.resultMessage = "accessToken is null or empty";
                                        break;
                                    }

                                    if (TextUtils.isEmpty(userKey)) {
                                        res.resultCode = -2012212;
                                        res.resultMessage = "userKey is null or empty";
                                        break;
                                    }

                                    if (!Pattern.matches(FORMAT_USER_KEY, userKey)) {
                                        res.resultCode = -2012213;
                                        res.resultMessage = "userKey is invalid format";
                                        break;
                                    }

                                    // The reply carries no lifetime, so expiry is the current time
                                    // in seconds plus EXPIRES_IN. At 1,000 s it becomes 5,185,000.
                                    long expiresIn = Utils.getCurrentTimeMillis() / 1000 + EXPIRES_IN;

                                    // The fields are assigned in place on the object getToken
                                    // returns; no new token object is created.
                                    EmailAuthToken token = protocol.getToken();
                                    token.accessToken = accessToken;
                                    token.expiresIn = expiresIn;
                                    token.userKey = userKey;
                                    Log.d(TAG, "token hashCode: " + token.hashCode());
                                    Map<String, Object> data = new HashMap<>();
                                    data.put("accessToken", accessToken);
                                    data.put("userKey", userKey);
                                    res.resultData = data;
                                    res.resultCode = 0;
                                    res.resultMessage = "success";
                                } while(false);

                                EmailAuthLog.signIn(res.resultCode);
                                finish(res);
                            } else {
                                String message = resJson.getString("resultMessage");

                                Response res = new Response();
                                res.resultCode = resultCode;
                                res.resultMessage = message;
                                EmailAuthLog.signIn(res.resultCode);
                                finish(res);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                            // parsing error
                            Response res = new Response();
                            res.resultCode = -2012003;
                            res.resultMessage = e.getMessage();
                            EmailAuthLog.signIn(res.resultCode);
                            finish(res);
                        }
                    } else {
                        Response res = new Response();
                        res.resultCode = result.getHttpStatusCode();
                        res.resultMessage = result.getMessage();
                        EmailAuthLog.signIn(res.resultCode);
                        finish(res);
                    }
                }
            });
        } while (false);
    }

    /**
     * Requests a password-change mail. It needs serviceCode, nmDeviceKey and countryCode from
     * configuration, plus a valid mailAddress and a 1–30 character gameName from the caller. These
     * go with the default-locale string and gameCode to /email/send/changePassword. A 200 reply
     * must carry verification and authorization codes, which are returned with normalized expiry
     * and refresh intervals. Codes use the -2013 prefix.
     */
    private void sendPasswordChangeEmail() {
        Set<String> valueSet = new HashSet<>();
        valueSet.add("serviceCode");
        valueSet.add("emailAuthUrl");
        valueSet.add("countryCode");
        valueSet.add("nmDeviceKey");
        valueSet.add("gameCode");

        Map<String, Object> values = this.protocol.getValues(valueSet);

        String serviceCode;
        String language;
        String url;
        String mailAddress;
        String countryCode;
        String nmDeviceKey;

        do {
            // check service code
            serviceCode = (String) values.get("serviceCode");
            if (serviceCode == null || serviceCode.equals(NOT_FOUND)) {
                Response res = new Response();
                res.resultCode = -2013011;
                res.resultMessage = "serviceCode is null";
                finish(res);
                break;
            }

            // get language
            language = Locale.getDefault().toString();
            if (language == null || language.equals(NOT_FOUND)) {
                Response res = new Response();
                res.resultCode = -2013017;
                res.resultMessage = "language is null";
                finish(res);
                break;
            }

            nmDeviceKey = (String) values.get("nmDeviceKey");
            if (nmDeviceKey == null || nmDeviceKey.equals(NOT_FOUND)) {
                Response res = new Response();
                res.resultCode = -2013018;
                res.resultMessage = "nmDeviceKey is null";
                finish(res);
                break;
            }

            // get country code
            countryCode = (String) values.get("countryCode");
            if (countryCode == null || countryCode.equals(NOT_FOUND)) {
                Response res = new Response();
                res.resultCode = -2013019;
                res.resultMessage = "countryCode is null";
                finish(res);
                break;
            }

            // check mail address is exists
            if (!request.params.containsKey("mailAddress")) {
                Response res = new Response();
                res.resultCode = -2013016;
                res.resultMessage = "mailAddress is null";
                finish(res);
                break;
            }

            // check mail address is valid format
            if (!(request.params.get("mailAddress") instanceof String)) {
                Response res = new Response();
                res.resultCode = -2013036;
                res.resultMessage = "mailAddress is invalid format";
                finish(res);
                break;
            }
            mailAddress = (String) request.params.get("mailAddress");
            if (!Pattern.matches(FORMAT_MAIL_ADDRESS, mailAddress)) {
                Response res = new Response();
                res.resultCode = -2013036;
                res.resultMessage = "mailAddress is invalid format";
                finish(res);
                break;
            }

            if (!request.params.containsKey("gameName")) {
                Response res = new Response();
                res.resultCode = -2013023;
                res.resultMessage = "gameName is null";
                finish(res);
                break;
            }
            if (!(request.params.get("gameName") instanceof String)) {
                Response res = new Response();
                res.resultCode = -2013043;
                res.resultMessage = "gameName is invalid format";
                finish(res);
                break;
            }
            String gameName = (String)request.params.get("gameName");

            // Length counts UTF-16 units: "" and any 31-unit name fail with -2013043, and a
            // 30-unit name passes.
            if (gameName.length() == 0 || gameName.length() > 30) {
                Response res = new Response();
                res.resultCode = -2013043;
                res.resultMessage = "gameName is invalid format";
                finish(res);
                break;
            }

            // gameCode is forwarded as returned; only the caller-supplied gameName is validated.
            String gameCode = (String)values.get("gameCode");

            url = (String)values.get("emailAuthUrl");

            // make API
            url = url + "/email/send/changePassword";

            Map<String, String> param = new HashMap<>();
            param.put("serviceCode", serviceCode);
            param.put("mailAddress", mailAddress); // mail Address
            param.put("language", language); // language
            param.put("countryCode", countryCode); // countryCode
            param.put("nmDeviceKey", nmDeviceKey); // device Key
            param.put("gameName", gameName);
            param.put("gameCode", gameCode);

            HttpAsyncTask task = new HttpAsyncTask(url, "POST");
            task.addHeader("Accept", "application/json");
            task.execute(param, new HttpAsyncTask.HttpAsyncTaskListener(){
                @Override
                public void onReceive(@NonNull Result result, String responseData) {
                    if (result.getCode() == 65539) {
                        Response res = new Response();
                        res.resultCode = -2013007;
                        res.resultMessage = "network unavailable";
                        finish(res);
                        return;
                    }
                    if (result.getCode() == 65540) {
                        Response res = new Response();
                        res.resultCode = -2013008;
                        res.resultMessage = "network timeout";
                        finish(res);
                        return;
                    }
                    if (result.isSuccess()) {
                        try {
                            // resultCode
                            JSONObject resJson = new JSONObject(responseData);
                            int resultCode = resJson.getInt("resultCode");
                            if (resultCode == 200) {
                                // check resultData value valid or not
                                // resultData
                                JSONObject resultData = resJson.getJSONObject("resultData");

                                int expiredInterval = resultData.getInt("expiredInterval");
                                int refreshInterval = resultData.getInt("refreshInterval");
                                String verificationCode = resultData.getString("verificationCode");
                                String authorizationCode = resultData.getString("authorizationCode");
                                // Integer division by 1000 truncates: 600000 becomes 600, and 999
                                // becomes 0, which is then replaced by the 600-second default.
                                expiredInterval = expiredInterval / 1000;
                                if (expiredInterval < 1) {
                                    expiredInterval = DEFAULT_EXPIRED_INTERVAL;
                                }
                                // The value is scaled by 60 before the range test. 1 gives 60 and
                                // 2 gives 120 (both kept); 3 gives 180 and is reset to 60; 0 stays
                                // 0 because the lower bound is inclusive.
                                refreshInterval = refreshInterval * 60;
                                if (refreshInterval < MIN_REFRESH_INTERVAL || refreshInterval > MAX_REFRESH_INTERVAL) {
                                    refreshInterval = DEFAULT_REFRESH_INTERVAL;
                                }

                                Response res = new Response();
                                // The intervals are normalized before these checks, but resultData
                                // is attached only when all three checks pass, so a failing reply
                                // returns code and message with no data.
                                do {
                                    if (TextUtils.isEmpty(verificationCode)) {
                                        res.resultCode = -2013204;
                                        res.resultMessage = "verificationCode is null or empty";
                                        break;
                                    }

                                    if (TextUtils.isEmpty(authorizationCode)) {
                                        res.resultCode = -2013220;
                                        res.resultMessage = "authorizationCode is null or empty";
                                        break;
                                    }

                                    if (!Pattern.matches(FORMAT_AUTHORIZATION_CODE, authorizationCode)) {
                                        res.resultCode = -2013221;
                                        res.resultMessage = "authorizationCode is invalid format";
                                        break;
                                    }

                                    Map<String, Object> data = new HashMap<>();
                                    data.put("expiredInterval", expiredInterval);
                                    data.put("refreshInterval", refreshInterval);
                                    data.put("verificationCode", verificationCode);
                                    data.put("authorizationCode", authorizationCode);
                                    res.resultData = data;
                                    res.resultCode = 0;
                                    res.resultMessage = "success";
                                } while (false);

                                // Runs after the block whatever its outcome, logging type 2 with
                                // the server's authorizationCode even when that code failed
                                // validation.
                                EmailAuthLog.sendEmail(2, authorizationCode);
                                finish(res);
                            } else {
                                String message = resJson.getString("resultMessage");

                                Response res = new Response();
                                res.resultCode = resultCode;
                                res.resultMessage = message;
                                finish(res);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                            // parsing error
                            Response res = new Response();
                            res.resultCode = -2013003;
                            res.resultMessage = e.getMessage();
                            finish(res);
                        }
                    } else {
                        Response res = new Response();
                        res.resultCode = result.getHttpStatusCode();
                        res.resultMessage = result.getMessage();
                        finish(res);
                    }
                }
            });
        } while (false);
    }

    /**
     * Checks the verification state for an address and a 10-character authorization code,
     * optionally narrowed by mailType, by POST to /email/check. A 200 reply must carry
     * authorizationStatus and verificationStatus, each exactly one of DONE, WAIT, NONE or EXPIRED.
     * The result echoes both statuses plus any authorization code. Codes use the -2014 prefix.
     */
    private void checkStatus() {
        Set<String> valueSet = new HashSet<>();
        valueSet.add("serviceCode");
        valueSet.add("emailAuthUrl");

        Map<String, Object> values = this.protocol.getValues(valueSet);

        String serviceCode;
        String url;
        String mailAddress;
        String authorizationCode;

        do {
            // check service code
            serviceCode = (String)values.get("serviceCode");
            if (serviceCode == null || serviceCode.equals(NOT_FOUND)) {
                Response res = new Response();
                res.resultCode = -2014011;
                res.resultMessage = "serviceCode is null";
                finish(res);
                break;
            }

            // check mail address is exists
            if (!request.params.containsKey("mailAddress")) {
                Response res = new Response();
                res.resultCode = -2014016;
                res.resultMessage = "mailAddress is null";
                finish(res);
                break;
            }

            // check mail address is valid format
            if (!(request.params.get("mailAddress") instanceof String)) {
                Response res = new Response();
                res.resultCode = -2014036;
                res.resultMessage = "mailAddress is invalid format";
                finish(res);
                break;
            }
            mailAddress = (String)request.params.get("mailAddress");
            if (!Pattern.matches(FORMAT_MAIL_ADDRESS, mailAddress)) {
                Response res = new Response();
                res.resultCode = -2014036;
                res.resultMessage = "mailAddress is invalid format";
                finish(res);
                break;
            }

            // check authorizationCode is exists
            if (!request.params.containsKey("authorizationCode")) {
                Response res = new Response();
                res.resultCode = -2014013;
                res.resultMessage = "authorizationCode is null";
                finish(res);
                break;
            }

            // check authorizationCode is valid format
            if (!(request.params.get("authorizationCode") instanceof String)) {
                Response res = new Response();
                res.resultCode = -2014033;
                res.resultMessage = "authorizationCode is invalid format";
                finish(res);
                break;
            }
            // Held to the same 10-character format that sendPasswordChangeEmail and signUp apply
            // to the codes they return.
            authorizationCode = (String)request.params.get("authorizationCode");
            if (!Pattern.matches(FORMAT_AUTHORIZATION_CODE, authorizationCode)) {
                Response res = new Response();
                res.resultCode = -2014033;
                res.resultMessage = "authorizationCode is invalid format";
                finish(res);
                break;
            }

            // mailType is optional parameter
            String mailTypeStr = null;
            // mailType is optional, and the (int) cast unboxes the stored value. Only the two
            // EmailAuth mail-type constants produce a string; any other int leaves mailTypeStr
            // null, so the param is left out rather than rejected.
            if (request.params.containsKey("mailType")) {
                int mailType = (int)request.params.get("mailType");
                if (mailType == EmailAuth.MAIL_TYPE_REGISTRATION) {
                    mailTypeStr = "REGISTRATION";
                } else if (mailType == EmailAuth.MAIL_TYPE_MODIFICATION) {
                    mailTypeStr = "MODIFICATION";
                }
            }
            url = (String)values.get("emailAuthUrl");

            // make API
            url = url + "/email/check";

            Map<String, String> param = new HashMap<>();
            param.put("serviceCode", serviceCode); // service code
            param.put("mailAddress", mailAddress); // mail address
            param.put("authorizationCode", authorizationCode); // authorizationCode
            if (!TextUtils.isEmpty(mailTypeStr)) {
                param.put("mailType", mailTypeStr); // mailType
            }

            HttpAsyncTask task = new HttpAsyncTask(url, "POST");
            task.addHeader("Accept", "application/json");
            task.execute(param, new HttpAsyncTask.HttpAsyncTaskListener(){
                @Override
                public void onReceive(@NonNull Result result, String responseData) {
                    if (result.getCode() == 65539) {
                        Response res = new Response();
                        res.resultCode = -2014007;
                        res.resultMessage = "network unavailable";
                        finish(res);
                        return;
                    }
                    if (result.getCode() == 65540) {
                        Response res = new Response();
                        res.resultCode = -2014008;
                        res.resultMessage = "network timeout";
                        finish(res);
                        return;
                    }
                    if (result.isSuccess()) {
                        try {
                            // resultCode
                            JSONObject resJson = new JSONObject(responseData);
                            int resultCode = resJson.getInt("resultCode");
                            if (resultCode == 200) {
                                // check resultData value valid or not
                                JSONObject resultData = resJson.getJSONObject("resultData");
                                String authorizationStatus = resultData.getString("authorizationStatus");
                                String verificationStatus = resultData.getString("verificationStatus");
                                // optString returns "" instead of throwing when the key is absent,
                                // because the reply may leave it out. Whether the code is required
                                // is decided below from the two statuses.
                                String authorizationCode = resultData.optString("authorizationCode");

                                Response res = new Response();
                                do {
                                    if (TextUtils.isEmpty(authorizationStatus)) {
                                        res.resultCode = -2014202;
                                        res.resultMessage = "authorizationStatus is null or empty";
                                        break;
                                    }

                                    if (!Pattern.matches(FORMAT_STATUS, authorizationStatus)) {
                                        res.resultCode = -2014203;
                                        res.resultMessage = "authorizationStatus is invalid format";
                                        break;
                                    }

                                    if (TextUtils.isEmpty(verificationStatus)) {
                                        res.resultCode = -2014204;
                                        res.resultMessage = "verificationStatus is null or empty";
                                        break;
                                    }

                                    if (!Pattern.matches(FORMAT_STATUS, verificationStatus)) {
                                        res.resultCode = -2014205;
                                        res.resultMessage = "verificationStatus is invalid format";
                                        break;
                                    }

                                    // The code is required unless both statuses are NONE.
                                    // NONE/NONE passes with no code, while WAIT/NONE or NONE/DONE
                                    // needs a valid 10-character code, or fails with -2014220 or
                                    // -2014221.
                                    if (!authorizationStatus.equals("NONE") || !verificationStatus.equals("NONE")) {
                                        if (TextUtils.isEmpty(authorizationCode)) {
                                            res.resultCode = -2014220;
                                            res.resultMessage = "authorizationCode is null or empty";
                                            break;
                                        }
                                        if (!Pattern.matches(FORMAT_AUTHORIZATION_CODE, authorizationCode)) {
                                            res.resultCode = -2014221;
                                            res.resultMessage = "authorizationCode is invalid format";
                                            break;
                                        }
                                    }

                                    Map<String, Object> data = new HashMap<>();
                                    data.put("authorizationStatus", authorizationStatus);
                                    data.put("verificationStatus", verificationStatus);
                                    // An empty code is left out of the result map, so callers see
                                    // the key only when the server sent a value.
                                    if (!TextUtils.isEmpty(authorizationCode)) {
                                        data.put("authorizationCode", authorizationCode);
                                    }
                                    res.resultData = data;
                                    res.resultCode = 0;
                                    res.resultMessage = "success";
                                } while (false);

                                finish(res);
                            } else {
                                String message = resJson.getString("resultMessage");

                                Response res = new Response();
                                res.resultCode = resultCode;
                                res.resultMessage = message;
                                finish(res);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                            // parsing error
                            Response res = new Response();
                            res.resultCode = -2014003;
                            res.resultMessage = e.getMessage();
                            finish(res);
                        }
                    } else {
                        Response res = new Response();
                        res.resultCode = result.getHttpStatusCode();
                        res.resultMessage = result.getMessage();
                        finish(res);
                    }
                }
            });
        } while (false);
    }

    /**
     * Fetches a profile from /email/profile for the access token given in params, not the stored
     * one. The reply's userKey must equal the shared token's userKey, its serviceCode must equal
     * the configured one, and the address and passwordYn must be well formed before all four are
     * returned. Codes use the -2015 prefix, and both userKey failures share -2015213.
     */
    private void getProfile() {
        Set<String> valueSet = new HashSet<>();
        valueSet.add("serviceCode");
        valueSet.add("emailAuthUrl");

        Map<String, Object> values = this.protocol.getValues(valueSet);

        String serviceCode;
        String url;
        String accessToken;

        do {
            // check service code
            serviceCode = (String)values.get("serviceCode");
            if (serviceCode == null || serviceCode.equals(NOT_FOUND)) {
                Response res = new Response();
                res.resultCode = -2015011;
                res.resultMessage = "serviceCode is null";
                finish(res);
                break;
            }

            // check access token is exists
            if (!request.params.containsKey("accessToken")) {
                Response res = new Response();
                res.resultCode = -2015104;
                res.resultMessage = "accessToken is null";
                finish(res);
                break;
            }

            // check access token is string format
            if (!(request.params.get("accessToken") instanceof String)) {
                Response res = new Response();
                res.resultCode = -2015111;
                res.resultMessage = "accessToken is invalid format";
                finish(res);
                break;
            }

            accessToken = (String)request.params.get("accessToken");

            // A key that is present with "" fails here, reusing -2015104 with a different message.
            if (TextUtils.isEmpty(accessToken)) {
                Response res = new Response();
                res.resultCode = -2015104;
                res.resultMessage = "accessToken is empty";
                finish(res);
                break;
            }

            url = (String)values.get("emailAuthUrl");

            // make API
            url = url + "/email/profile";

            Map<String, String> param = new HashMap<>();
            param.put("accessToken", accessToken);

            // Final copy captured by the response callback, which compares the server's
            // serviceCode against it.
            final String serviceCodeWeekCopy = serviceCode;
            HttpAsyncTask task = new HttpAsyncTask(url, "POST");
            task.addHeader("Accept", "application/json");
            task.execute(param, new HttpAsyncTask.HttpAsyncTaskListener(){
                @Override
                public void onReceive(@NonNull Result result, String responseData) {
                    if (result.getCode() == 65539) {
                        Response res = new Response();
                        res.resultCode = -2015007;
                        res.resultMessage = "network unavailable";
                        finish(res);
                        return;
                    }
                    if (result.getCode() == 65540) {
                        Response res = new Response();
                        res.resultCode = -2015008;
                        res.resultMessage = "network timeout";
                        finish(res);
                        return;
                    }
                    if (result.isSuccess()) {
                        try {
                            // resultCode
                            JSONObject resJson = new JSONObject(responseData);
                            int resultCode = resJson.getInt("resultCode");
                            if (resultCode == 200) {
                                // get resultData from res
                                JSONObject resultData = resJson.getJSONObject("resultData");
                                String res_userKey = resultData.getString("userKey");
                                String res_serviceCode = resultData.getString("serviceCode");
                                String res_mailAddress = resultData.getString("mailAddress");
                                // All four fields use getString, so a missing one throws and ends
                                // as -2015003 before the emptiness checks run.
                                String res_passwordYn = resultData.getString("passwordYn");

                                Response res = new Response();
                                do {
                                    if (TextUtils.isEmpty(res_userKey)) {
                                        res.resultCode = -2015212;
                                        res.resultMessage = "userKey is null or empty";
                                        break;
                                    }

                                    if (!Pattern.matches(FORMAT_USER_KEY, res_userKey)) {
                                        res.resultCode = -2015213;
                                        res.resultMessage = "userKey is invalid format";
                                        break;
                                    }

                                    // Compared against the token the protocol holds when the reply
                                    // arrives. If no userKey is stored, equals(null) is false and
                                    // the reply is rejected.
                                    if (!res_userKey.equals(protocol.getToken().userKey)) {
                                        res.resultCode = -2015213;
                                        res.resultMessage = "userKey is not match with current userKey";
                                        break;
                                    }

                                    if (TextUtils.isEmpty(res_serviceCode)) {
                                        res.resultCode = -2015214;
                                        res.resultMessage = "serviceCode is null or empty";
                                        break;
                                    }

                                    // equals is case-sensitive, so a reply differing only in
                                    // letter case fails with -2015215.
                                    if (!res_serviceCode.equals(serviceCodeWeekCopy)) {
                                        res.resultCode = -2015215;
                                        res.resultMessage = "serviceCode is not match with current serviceCode";
                                        break;
                                    }

                                    if (TextUtils.isEmpty(res_mailAddress)) {
                                        res.resultCode = -2015216;
                                        res.resultMessage = "mailAddress is null or empty";
                                        break;
                                    }

                                    if (!Pattern.matches(FORMAT_MAIL_ADDRESS, res_mailAddress)) {
                                        res.resultCode = -2015217;
                                        res.resultMessage = "mailAddress is invalid format";
                                        break;
                                    }

                                    if (TextUtils.isEmpty(res_passwordYn)) {
                                        res.resultCode = -2015206;
                                        res.resultMessage = "passwordYn is null or empty";
                                        break;
                                    }

                                    if (!Pattern.matches(FORMAT_PASSWORD_YN, res_passwordYn)) {
                                        res.resultCode = -2015207;
                                        res.resultMessage = "passwordYn is invalid format";
                                        break;
                                    }

                                    Map<String, Object> data = new HashMap<>();
                                    data.put("userKey", res_userKey); // userKey
                                    data.put("serviceCode", res_serviceCode); // service code
                                    data.put("mailAddress", res_mailAddress); // user mail Address
                                    data.put("passwordYn", res_passwordYn); // password Y/N
                                    res.resultData = data;
                                    res.resultCode = 0;
                                    res.resultMessage = "success";
                                } while (false);

                                finish(res);
                            } else {
                                String message = resJson.getString("resultMessage");

                                Response res = new Response();
                                res.resultCode = resultCode;
                                res.resultMessage = message;
                                finish(res);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                            // parsing error
                            Response res = new Response();
                            res.resultCode = -2015003;
                            res.resultMessage = e.getMessage();
                            finish(res);
                        }
                    } else {
                        Response res = new Response();
                        res.resultCode = result.getHttpStatusCode();
                        res.resultMessage = result.getMessage();
                        finish(res);
                    }
                }
            });
        } while (false);
    }

    /**
     * Exchanges a caller-supplied access token for a new one by posting it with the validated
     * client id to /email/token/refresh. The reply's userKey must match the shared token's. Unlike
     * signIn and refreshToken, this method does not write the new token back; it only returns
     * accessToken and userKey. Codes use the -2016 prefix.
     */
    private void refreshAccessToken() {
        Set<String> valueSet = new HashSet<>();
        valueSet.add("emailAuthClientId");
        valueSet.add("emailAuthUrl");

        Map<String, Object> values = this.protocol.getValues(valueSet);

        String clientId;
        String url;
        String accessToken;

        do {
            // check client id
            clientId = (String)values.get("emailAuthClientId");
            if (clientId == null || clientId.equals(NOT_FOUND)) {
                Response res = new Response();
                res.resultCode = -2016012;
                res.resultMessage = "emailAuthClientId is null";
                finish(res);
                break;
            }

            // check client id is valid format
            if (!Pattern.matches(FORMAT_CLIENT_ID, clientId)) {
                Response res = new Response();
                res.resultCode = -2016032;
                res.resultMessage = "emailAuthClientId is invalid format";
                finish(res);
                break;
            }

            // check accessToken is exists
            if (!request.params.containsKey("accessToken")) {
                Response res = new Response();
                res.resultCode = -2016104;
                res.resultMessage = "accessToken is null";
                finish(res);
                break;
            }

            // check accessToken is string type
            if (!(request.params.get("accessToken") instanceof String)) {
                Response res = new Response();
                res.resultCode = -2016111;
                res.resultMessage = "accessToken is invalid format";
                finish(res);
                break;
            }

            accessToken = (String)request.params.get("accessToken");

            if (TextUtils.isEmpty(accessToken)) {
                Response res = new Response();
                res.resultCode = -2016104;
                res.resultMessage = "accessToken is empty";
                finish(res);
                break;
            }

            url = (String)values.get("emailAuthUrl");

            // make API
            url = url + "/email/token/refresh";

            Map<String, String> param = new HashMap<>();
            param.put("accessToken", accessToken); // access token
            param.put("clientId", clientId); // client id

            HttpAsyncTask task = new HttpAsyncTask(url, "POST");
            task.addHeader("Accept", "application/json");
            task.execute(param, new HttpAsyncTask.HttpAsyncTaskListener(){
                @Override
                public void onReceive(@NonNull Result result, String responseData) {
                    if (result.getCode() == 65539) {
                        Response res = new Response();
                        res.resultCode = -2016007;
                        res.resultMessage = "network unavailable";
                        finish(res);
                        return;
                    }
                    if (result.getCode() == 65540) {
                        Response res = new Response();
                        res.resultCode = -2016008;
                        res.resultMessage = "network timeout";
                        finish(res);
                        return;
                    }
                    if (result.isSuccess()) {
                        try {
                            // resultCode
                            JSONObject resJson = new JSONObject(responseData);
                            int resultCode = resJson.getInt("resultCode");
                            if (resultCode == 200) {
                                // get resultData from res
                                JSONObject resultData = resJson.getJSONObject("resultData");
                                // These callback locals hide the outer accessToken inside the
                                // listener, so the values checked below are the server's new ones.
                                String accessToken = resultData.getString("accessToken");
                                String userKey = resultData.getString("userKey");

                                Response res = new Response();
                                do {
                                    if (TextUtils.isEmpty(accessToken)) {
                                        res.resultCode = -2016200;
                                        res.resultMessage = "accessToken is null or empty";
                                        break;
                                    }

                                    if (TextUtils.isEmpty(userKey)) {
                                        res.resultCode = -2016212;
                                        res.resultMessage = "userKey is null or empty";
                                        break;
                                    }

                                    if (!Pattern.matches(FORMAT_USER_KEY, userKey)) {
                                        res.resultCode = -2016213;
                                        res.resultMessage = "userKey is invalid format";
                                        break;
                                    }

                                    // With no userKey stored, equals(null) is false, so this fails
                                    // whenever no session has been recorded.
                                    if (!userKey.equals(protocol.getToken().userKey)) {
                                        res.resultCode = -2016213;
                                        res.resultMessage = "userKey is not match with current userKey";
                                        break;
                                    }

                                    Map<String, Object> data = new HashMap<String, Object>();
                                    data.put("userKey", userKey);
                                    data.put("accessToken", accessToken);
                                    res.resultData = data;
                                    res.resultCode = 0;
                                    res.resultMessage = "success";
                                } while (false);

                                finish(res);
                            } else {
                                String message = resJson.getString("resultMessage");

                                Response res = new Response();
                                res.resultCode = resultCode;
                                res.resultMessage = message;
                                finish(res);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                            // parsing error
                            Response res = new Response();
                            res.resultCode = -2016003;
                            res.resultMessage = e.getMessage();
                            finish(res);
                        }
                    } else {
                        Response res = new Response();
                        res.resultCode = result.getHttpStatusCode();
                        res.resultMessage = result.getMessage();
                        finish(res);
                    }
                }
            });
        } while (false);
    }

    /**
     * Registers an account. It combines the password-change checks (service, device key, country,
     * address, 1–30 character gameName) with signIn's password format and AES encryption of
     * address and password. Everything is then posted with game, zone and version to
     * /email/signup. A 200 reply is handled as in sendPasswordChangeEmail: normalized intervals
     * plus verification and authorization codes. Codes use the -2017 prefix.
     */
    private void signUp() {
        Set<String> valueSet = new HashSet<>();
        valueSet.add("serviceCode");
        valueSet.add("emailAuthUrl");
        valueSet.add("countryCode");
        valueSet.add("nmDeviceKey");
        valueSet.add("aesKey");
        valueSet.add("aesIV");
        valueSet.add("gameCode");
        valueSet.add("zone");
        valueSet.add("version");

        Map<String, Object> values = this.protocol.getValues(valueSet);

        String serviceCode;
        String language;
        String url;
        String mailAddress;
        String password;
        String countryCode;
        String nmDeviceKey;

        do {
            // check service code
            serviceCode = (String) values.get("serviceCode");
            if (serviceCode == null || serviceCode.equals(NOT_FOUND)) {
                Response res = new Response();
                res.resultCode = -2017011;
                res.resultMessage = "serviceCode is null";
                finish(res);
                break;
            }

            // get language
            language = Locale.getDefault().toString();
            if (language == null || language.equals(NOT_FOUND)) {
                Response res = new Response();
                res.resultCode = -2017017;
                res.resultMessage = "language is null";
                finish(res);
                break;
            }

            nmDeviceKey = (String) values.get("nmDeviceKey");
            if (nmDeviceKey == null || nmDeviceKey.equals(NOT_FOUND)) {
                Response res = new Response();
                res.resultCode = -2017018;
                res.resultMessage = "nmDeviceKey is null";
                finish(res);
                break;
            }

            // get country code
            countryCode = (String) values.get("countryCode");
            if (countryCode == null || countryCode.equals(NOT_FOUND)) {
                Response res = new Response();
                res.resultCode = -2017019;
                res.resultMessage = "countryCode is null";
                finish(res);
                break;
            }

            // check mail address is exists
            if (!request.params.containsKey("mailAddress")) {
                Response res = new Response();
                res.resultCode = -2017016;
                res.resultMessage = "mailAddress is null";
                finish(res);
                break;
            }

            // check mail address is valid format
            if (!(request.params.get("mailAddress") instanceof String)) {
                Response res = new Response();
                res.resultCode = -2017036;
                res.resultMessage = "mailAddress is invalid format";
                finish(res);
                break;
            }
            mailAddress = (String) request.params.get("mailAddress");
            if (!Pattern.matches(FORMAT_MAIL_ADDRESS, mailAddress)) {
                Response res = new Response();
                res.resultCode = -2017036;
                res.resultMessage = "mailAddress is invalid format";
                finish(res);
                break;
            }

            // check password is exist
            if (!request.params.containsKey("password")) {
                Response res = new Response();
                res.resultCode = -2017014;
                res.resultMessage = "password is null";
                finish(res);
                break;
            }

            // check password is valid format
            if (!(request.params.get("password") instanceof String)) {
                Response res = new Response();
                res.resultCode = -2017034;
                res.resultMessage = "password is invalid format";
                finish(res);
                break;
            }
            password = (String) request.params.get("password");
            if (!Pattern.matches(FORMAT_PASSWORD, password)) {
                Response res = new Response();
                res.resultCode = -2017034;
                res.resultMessage = "password is invalid format";
                finish(res);
                break;
            }

            if (!request.params.containsKey("gameName")) {
                Response res = new Response();
                res.resultCode = -2017023;
                res.resultMessage = "gameName is null";
                finish(res);
                break;
            }
            if (!(request.params.get("gameName") instanceof String)) {
                Response res = new Response();
                res.resultCode = -2017043;
                res.resultMessage = "gameName is invalid format";
                finish(res);
                break;
            }
            String gameName = (String)request.params.get("gameName");

            if (gameName.length() == 0 || gameName.length() > 30) {
                Response res = new Response();
                res.resultCode = -2017043;
                res.resultMessage = "gameName is invalid format";
                finish(res);
                break;
            }

            // The cipher settings are read last, after gameName, so any caller-input error is
            // reported before a configuration error.
            String aesIV = (String) values.get("aesIV");
            if (aesIV == null || aesIV.equals(NOT_FOUND)) {
                Response res = new Response();
                res.resultCode = -2017301;
                res.resultMessage = "iv is null";
                finish(res);
                break;
            }

            // check key is exists
            String aesKey = (String) values.get("aesKey");
            if (aesKey == null || aesKey.equals(NOT_FOUND)) {
                Response res = new Response();
                res.resultCode = -2017302;
                res.resultMessage = "key is null";
                finish(res);
                break;
            }

            byte[] iv = null;
            try {
                iv = Base64.decode(aesIV, Base64.NO_WRAP);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            if (iv == null || iv.length == 0) {
                Response res = new Response();
                res.resultCode = -2017303;
                res.resultMessage = "iv base64 format error";
                finish(res);
                break;
            }

            byte[] key = null;
            try {
                key = Base64.decode(aesKey, Base64.NO_WRAP);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            if (key == null || key.length == 0) {
                Response res = new Response();
                res.resultCode = -2017304;
                res.resultMessage = "key base64 format error";
                finish(res);
                break;
            }

            // email encrypt
            mailAddress = encrypt(key, iv, mailAddress);
            if (TextUtils.isEmpty(mailAddress)) {
                Response res = new Response();
                res.resultCode = -2017305;
                res.resultMessage = "mailAddress encrypt fail";
                finish(res);
                break;
            }

            // password encrypt
            password = encrypt(key, iv, password);
            if (TextUtils.isEmpty(password)) {
                Response res = new Response();
                res.resultCode = -2017305;
                res.resultMessage = "password encrypt fail";
                finish(res);
                break;
            }

            String gameCode = (String)values.get("gameCode");
            String zone = (String)values.get("zone");
            String version = (String)values.get("version");

            url = (String)values.get("emailAuthUrl");

            // make API
            url = url + "/email/signup";

            Map<String, String> param = new HashMap<>();
            param.put("serviceCode", serviceCode); // service code
            param.put("mailAddress", mailAddress); // mail Address
            param.put("language", language); // language
            param.put("countryCode", countryCode); // countryCode
            param.put("nmDeviceKey", nmDeviceKey); // device Key
            param.put("gameName", gameName);
            param.put("password", password); // password
            param.put("gameCode", gameCode);
            param.put("zone", zone);
            param.put("core", version);

            HttpAsyncTask task = new HttpAsyncTask(url, "POST");
            task.addHeader("Accept", "application/json");
            task.execute(param, new HttpAsyncTask.HttpAsyncTaskListener(){
                @Override
                public void onReceive(@NonNull Result result, String responseData) {
                    if (result.getCode() == 65539) {
                        Response res = new Response();
                        res.resultCode = -2017007;
                        res.resultMessage = "network unavailable";
                        finish(res);
                        return;
                    }
                    if (result.getCode() == 65540) {
                        Response res = new Response();
                        res.resultCode = -2017008;
                        res.resultMessage = "network timeout";
                        finish(res);
                        return;
                    }
                    if (result.isSuccess()) {
                        try {
                            // resultCode
                            JSONObject resJson = new JSONObject(responseData);
                            int resultCode = resJson.getInt("resultCode");
                            if (resultCode == 200) {
                                // check resultData value valid or not
                                // resultData
                                JSONObject resultData = resJson.getJSONObject("resultData");

                                int expiredInterval = resultData.getInt("expiredInterval");
                                int refreshInterval = resultData.getInt("refreshInterval");
                                String verificationCode = resultData.getString("verificationCode");
                                String authorizationCode = resultData.getString("authorizationCode");
                                // Same normalization as for the password-change mail: replies of
                                // 300000 and 2 become 300 and 120.
                                expiredInterval = expiredInterval / 1000;
                                if (expiredInterval < 1) {
                                    expiredInterval = DEFAULT_EXPIRED_INTERVAL;
                                }
                                refreshInterval = refreshInterval * 60;
                                if (refreshInterval < MIN_REFRESH_INTERVAL || refreshInterval > MAX_REFRESH_INTERVAL) {
                                    refreshInterval = DEFAULT_REFRESH_INTERVAL;
                                }

                                Response res = new Response();
                                do {
                                    if (TextUtils.isEmpty(verificationCode)) {
                                        res.resultCode = -2017204;
                                        res.resultMessage = "verificationCode is null or empty";
                                        break;
                                    }

                                    if (TextUtils.isEmpty(authorizationCode)) {
                                        res.resultCode = -2017220;
                                        res.resultMessage = "authorizationCode is null or empty";
                                        break;
                                    }

                                    if (!Pattern.matches(FORMAT_AUTHORIZATION_CODE, authorizationCode)) {
                                        res.resultCode = -2017221;
                                        res.resultMessage = "authorizationCode is invalid format";
                                        break;
                                    }

                                    Map<String, Object> data = new HashMap<>();
                                    data.put("expiredInterval", expiredInterval);
                                    data.put("refreshInterval", refreshInterval);
                                    data.put("verificationCode", verificationCode);
                                    data.put("authorizationCode", authorizationCode);
                                    res.resultData = data;
                                    res.resultCode = 0;
                                    res.resultMessage = "success";
                                } while (false);

                                // Logged with mail type 1 here and type 2 for the password-change
                                // mail, in both cases regardless of whether validation passed.
                                EmailAuthLog.sendEmail(1, authorizationCode);
                                finish(res);
                            } else {
                                String message = resJson.getString("resultMessage");

                                Response res = new Response();
                                res.resultCode = resultCode;
                                res.resultMessage = message;
                                finish(res);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                            // parsing error
                            Response res = new Response();
                            res.resultCode = -2017003;
                            res.resultMessage = e.getMessage();
                            finish(res);
                        }
                    } else {
                        Response res = new Response();
                        res.resultCode = result.getHttpStatusCode();
                        res.resultMessage = result.getMessage();
                        finish(res);
                    }
                }
            });
        } while (false);
    }

    /**
     * Opens the login web dialog. The work is posted to the current activity's UI thread. Common
     * session cookies are applied first so the page at url can use them. A listener is then built,
     * registered with EmailAuthV2Impl along with the dialog, and the dialog is shown. When the
     * page reports back, the listener checks the reply; on success it saves the address and
     * refresh token, updates the shared token and finishes the request.
     */
    private void showAuthenticate(final String url, final String trackingId)
    {
        // Posting to the UI thread matters because this method is reached from the refresh
        // callback in authenticateWithUI as well as from execute.
        final Activity activity = ActivityManager.getInstance().getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final EmailAuthDialog emailAuthDialog;
                int theme = Configuration.UIVIEW_DEFAULT_THEME;
                // Cookies are set before the dialog is built so its first page load can include
                // them.
                Map<String, String> cookie = SessionImpl.getInstance().getCommonCookies();
                CookieHelper.setZalvovanCookies(activity, cookie);
                EmailAuthViewListener emailAuthViewListener = new EmailAuthViewListener() {
                    @Override
                    public void onResult(Response res) {
                        if (res.resultCode == 0) {
                            String emailAddress = (String) res.resultData.get("emailAddress");
                            String accessToken = (String) res.resultData.get("accessToken");
                            String refreshToken = (String) res.resultData.get("refreshToken");
                            String userKey = (String) res.resultData.get("userKey");
                            String loginType = (String)res.resultData.get("loginType");
                            // expiresIn arrives as text. It stays -1 when missing or not numeric
                            // (parseInt also throws NumberFormatException for null), and the
                            // positive check below then reports -2021223.
                            int expiresIn = -1;
                            try {
                                expiresIn = Integer.parseInt((String)res.resultData.get("expiresIn"));
                            } catch (NumberFormatException ne) {
                            }
                            //반드시 필요한 정보
                            //ACCESSTOKEN, USERKEY, refresh_token
                            do {
                                if (TextUtils.isEmpty(accessToken)) {
                                    res = new Response();
                                    res.resultCode = -2021200;
                                    res.resultMessage = "accessToken is null or empty";
                                    // loginType is parsed only for logging. If it is not an
                                    // integer the log entry is skipped, but the failure is still
                                    // reported and finished.
                                    try {
                                        EmailAuthLog.signIn(res.resultCode, Integer.parseInt(loginType), trackingId);
                                    } catch(NumberFormatException ne) {
                                        ne.printStackTrace();
                                    }
                                    reportResult("AUTHENTICATE", res);
                                    finish(res);
                                    break;
                                }

                                if (TextUtils.isEmpty(refreshToken)) {
                                    res = new Response();
                                    res.resultCode = -2021222;
                                    res.resultMessage = "refreshToken is null or empty";
                                    try {
                                        EmailAuthLog.signIn(res.resultCode, Integer.parseInt(loginType), trackingId);
                                    } catch(NumberFormatException ne) {
                                        ne.printStackTrace();
                                    }
                                    reportResult("AUTHENTICATE", res);
                                    finish(res);
                                    break;
                                }

                                if (TextUtils.isEmpty(userKey)) {
                                    res = new Response();
                                    res.resultCode = -2021212;
                                    res.resultMessage = "userKey is null or empty";
                                    try {
                                        EmailAuthLog.signIn(res.resultCode, Integer.parseInt(loginType), trackingId);
                                    } catch(NumberFormatException ne) {
                                        ne.printStackTrace();
                                    }
                                    reportResult("AUTHENTICATE", res);
                                    finish(res);
                                    break;
                                }

                                if (!Pattern.matches(FORMAT_USER_KEY, userKey)) {
                                    res = new Response();
                                    res.resultCode = -2021213;
                                    res.resultMessage = "userKey is invalid format";
                                    try {
                                        EmailAuthLog.signIn(res.resultCode, Integer.parseInt(loginType), trackingId);
                                    } catch(NumberFormatException ne) {
                                        ne.printStackTrace();
                                    }
                                    reportResult("AUTHENTICATE", res);
                                    finish(res);
                                    break;
                                }

                                if (TextUtils.isEmpty(emailAddress)) {
                                    res = new Response();
                                    res.resultCode = -2021216;
                                    res.resultMessage = "mailAddress is null or empty";
                                    try {
                                        EmailAuthLog.signIn(res.resultCode, Integer.parseInt(loginType), trackingId);
                                    } catch(NumberFormatException ne) {
                                        ne.printStackTrace();
                                    }
                                    reportResult("AUTHENTICATE", res);
                                    finish(res);
                                    break;
                                }

                                if (!Pattern.matches(FORMAT_MAIL_ADDRESS, emailAddress)) {
                                    res = new Response();
                                    res.resultCode = -2021217;
                                    res.resultMessage = "mailAddress is invalid format";
                                    try {
                                        EmailAuthLog.signIn(res.resultCode, Integer.parseInt(loginType), trackingId);
                                    } catch(NumberFormatException ne) {
                                        ne.printStackTrace();
                                    }
                                    reportResult("AUTHENTICATE", res);
                                    finish(res);
                                    break;
                                }

                                // Zero or negative lifetimes are refused because the value becomes
                                // an absolute expiry below.
                                if (expiresIn <= 0) {
                                    res = new Response();
                                    res.resultCode = -2021223;
                                    res.resultMessage = "expiresIn is invalid format";
                                    try {
                                        EmailAuthLog.signIn(res.resultCode, Integer.parseInt(loginType), trackingId);
                                    } catch(NumberFormatException ne) {
                                        ne.printStackTrace();
                                    }
                                    reportResult("AUTHENTICATE", res);
                                    finish(res);
                                    break;
                                }

                                // Saved only after every check passes, so a rejected reply leaves
                                // an earlier stored address and refresh token in place.
                                EmailAuthDataManager.setEmailAddress(protocol.getApplicationContext(), emailAddress);
                                EmailAuthDataManager.setRefreshToken(protocol.getApplicationContext(), refreshToken);
                                EmailAuthToken token = protocol.getToken();
                                token.accessToken = accessToken;
                                // Turns the relative lifetime into absolute seconds: at 1,000 s
                                // with expiresIn 3600 the token expires at 4,600. That absolute
                                // value is also what the caller receives as expiresIn.
                                token.expiresIn = Utils.getCurrentTimeMillis()/1000 + expiresIn;
                                token.userKey = userKey;

                                Map<String, Object> data = new HashMap<>();
                                data.put("accessToken", token.accessToken);
                                data.put("userKey", token.userKey);
                                data.put("expiresIn", token.expiresIn);
                                res = new Response();
                                res.resultCode = 0;
                                res.resultMessage = "success";
                                res.resultData = data;
                                try {
                                    EmailAuthLog.signIn(res.resultCode, Integer.parseInt(loginType), trackingId);
                                } catch(NumberFormatException ne) {
                                    ne.printStackTrace();
                                }
                                finish(res);
                            } while(false);
                        } else {
                            // Any non-zero dialog result is reported as a user cancel with login
                            // type 4; this branch does not call reportResult.
                            res = new Response();
                            res.resultCode = -2021004;
                            res.resultMessage = "user cancel";
                            EmailAuthLog.signIn(res.resultCode, 4, trackingId);
                            finish(res);
                        }
                    }
                };

                // Registering before show makes the dialog and listener available through
                // EmailAuthV2Impl while the dialog is visible.
                emailAuthDialog = new EmailAuthDialog(activity, theme, url, trackingId, emailAuthViewListener);
                EmailAuthV2Impl.getInstance().setEmailAuthDialog(emailAuthDialog);
                EmailAuthV2Impl.getInstance().setEmailAuthViewListener(emailAuthViewListener);
                emailAuthDialog.show();
            }
        });
    }

    /**
     * Handles AUTHENTICATE. It needs a non-empty game session token, a well-formed client id, the
     * default locale, device key, country code and game code, from which it builds the login page
     * URL. Without a valid email session it opens the login dialog directly. Otherwise it first
     * tries a silent refresh through a nested action-99 executor and opens the dialog only if that
     * fails. A per-call tracking id links log entries and the page. Codes use the -2021 prefix.
     */
    private void authenticateWithUI() {
        // Random UUID with hyphens removed and upper-cased with a fixed locale, giving 32
        // hexadecimal characters whose case mapping does not depend on the device language.
        final String trackingId = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
        Set<String> valueSet = new HashSet<>();
        valueSet.add("serviceCode");
        valueSet.add("emailAuthClientId");
        valueSet.add("emailAuthViewUrl");
        valueSet.add("gameCode");
        valueSet.add("countryCode");
        valueSet.add("nmDeviceKey");
        Map<String, Object> values = this.protocol.getValues(valueSet);
        String gameToken = SessionImpl.getInstance().getGameToken();
        if (TextUtils.isEmpty(gameToken)) {
            Response res = new Response();
            res.resultCode = -2021002;
            res.resultMessage = "not authenticated";
            // Outcomes decided here rather than by the page's reply are logged with login type 4.
            EmailAuthLog.signIn(res.resultCode, 4, trackingId);
            reportResult("AUTHENTICATE", res);
            finish(res);
            return;
        }
        String clientId;
        String serviceCode;
        String language;
        String nmDeviceKey;
        String emailAuthViewUrl;
        String countryCode;
        String gameCode;
        do
        {
            clientId = (String)values.get("emailAuthClientId");
            if (clientId == null || clientId.equals(NOT_FOUND)) {
                Response res = new Response();
                res.resultCode = -2021012;
                res.resultMessage = "emailAuthClientId is null";
                EmailAuthLog.signIn(res.resultCode, 4, trackingId);
                reportResult("AUTHENTICATE", res);
                finish(res);
                break;
            }
            // check client id is valid format
            if (!Pattern.matches(FORMAT_CLIENT_ID, clientId)) {
                Response res = new Response();
                res.resultCode = -2021032;
                res.resultMessage = "emailAuthClientId is invalid format";
                EmailAuthLog.signIn(res.resultCode, 4, trackingId);
                reportResult("AUTHENTICATE", res);
                finish(res);
                break;
            }

            // language
            language = Locale.getDefault().toString();
            if (TextUtils.isEmpty(language)) {
                Response res = new Response();
                res.resultCode = -2021017;
                res.resultMessage = "language is null or empty";
                EmailAuthLog.signIn(res.resultCode, 4, trackingId);
                reportResult("AUTHENTICATE", res);
                finish(res);
                break;
            }
            nmDeviceKey = (String) values.get("nmDeviceKey");
            if (nmDeviceKey == null || nmDeviceKey.equals(NOT_FOUND)) {
                Response res = new Response();
                res.resultCode = -2021018;
                res.resultMessage = "nmDeviceKey is null";
                EmailAuthLog.signIn(res.resultCode, 4, trackingId);
                reportResult("AUTHENTICATE", res);
                finish(res);
                break;
            }
            // country code
            countryCode = (String) values.get("countryCode");
            if (countryCode == null || countryCode.equals(NOT_FOUND)) {
                Response res = new Response();
                res.resultCode = -2021019;
                res.resultMessage = "countryCode is null";
                EmailAuthLog.signIn(res.resultCode, 4, trackingId);
                reportResult("AUTHENTICATE", res);
                finish(res);
                break;
            }

            // game code
            gameCode = (String) values.get("gameCode");
            if (gameCode == null || gameCode.equals(NOT_FOUND)) {
                Response res = new Response();
                res.resultCode = -2021020;
                res.resultMessage = "gameCode is null";
                EmailAuthLog.signIn(res.resultCode, 4, trackingId);
                reportResult("AUTHENTICATE", res);
                finish(res);
                break;
            }

            serviceCode = (String) values.get("serviceCode");
            emailAuthViewUrl = (String) values.get("emailAuthViewUrl");
            // Each query value goes through urlEncoding, so characters such as spaces or & are
            // escaped ("a b&c" becomes "a+b%26c"); "en_US" and the hex tracking id pass through
            // unchanged.
            final String url = emailAuthViewUrl +
                    "/emailauth/login" +
                    "?language=" + urlEncoding(language) +
                    "&serviceCode=" + urlEncoding(serviceCode) +
                    "&gameCode=" + urlEncoding(gameCode) +
                    "&nmDeviceKey=" + urlEncoding(nmDeviceKey) +
                    "&clientId=" + urlEncoding(clientId) +
                    "&countryCode=" + urlEncoding(countryCode) +
                    "&trackingId=" + urlEncoding(trackingId);

            final EmailAuthToken emailAuthToken = protocol.getToken();
            // The refresh path is tried only when the current session is considered valid;
            // otherwise the dialog opens at once.
            if (!emailAuthToken.isSessionValid()) {
                Log.d(TAG, "emailAuthToken is invalid. show Login UI");
                showAuthenticate(url, trackingId);
            }
            else
            {
                Request request = new Request();
                request.action = 99;
                // Called from the nested executor's finish. The outer executor has not finished
                // yet, so its protocol is still usable, and it finishes either here or later from
                // the dialog listener.
                request.callback = new Callback() {
                    @Override
                    public void onReceived(Response res) {
                        if (res.resultCode == 0) {
                            //token refreshed. no login UI needed.
                            EmailAuthLog.signIn(res.resultCode, 4, trackingId);
                            // On refresh success the outer caller receives the refresh Response
                            // itself, with userKey and accessToken but no expiresIn, unlike a
                            // dialog login.
                            finish(res);
                        } else {
                            //refresh failed. clear token and open login webView.
                            EmailAuthToken token = protocol.getToken();
                            // The shared token is blanked before the dialog opens. Until the login
                            // completes, refreshToken would reject it, since an empty accessToken
                            // gives -2099104.
                            token.accessToken = "";
                            token.expiresIn = 0L;
                            token.userKey = "";
                            showAuthenticate(url, trackingId);
                        }
                    }
                };
                // The nested executor shares this protocol, but its finish releases only itself
                // and leaves this instance active.
                Executor executor = new Executor(request, protocol);
                executor.execute();
            }
        } while(false);
    }

    /**
     * Shows the account-management page in the same dialog type on the UI thread, setting cookies
     * first and registering the dialog and listener with EmailAuthV2Impl. The listener discards
     * whatever the dialog returns and finishes with code 0 and message closed, so callers learn
     * only that the page was dismissed.
     */
    private void showSetAccount(final String url, final String trackingId)
    {
        final Activity activity = ActivityManager.getInstance().getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final EmailAuthDialog emailAuthDialog;
                int theme = Configuration.UIVIEW_DEFAULT_THEME;
                Map<String, String> cookie = SessionImpl.getInstance().getCommonCookies();
                CookieHelper.setZalvovanCookies(activity, cookie);
                EmailAuthViewListener emailAuthViewListener = new EmailAuthViewListener() {
                    @Override
                    public void onResult(Response res) {
                        do {
                            // The incoming res is replaced unconditionally, so no value from the
                            // page reaches the caller.
                            res = new Response();
                            res.resultCode = 0;
                            res.resultMessage = "closed";
                            finish(res);
                        } while(false);
                    }
                };
                emailAuthDialog = new EmailAuthDialog(activity, theme, url, trackingId, emailAuthViewListener);
                EmailAuthV2Impl.getInstance().setEmailAuthDialog(emailAuthDialog);
                EmailAuthV2Impl.getInstance().setEmailAuthViewListener(emailAuthViewListener);
                emailAuthDialog.show();
            }
        });
    }

    /**
     * Handles ACCOUNT_SETTING. After the game-token, locale, device-key and game-code checks it
     * requires a valid email session, because the page URL carries the stored access token, then
     * opens the manage page via showSetAccount. Every failure is passed to reportResult, and codes
     * use the -2022 prefix.
     */
    private void setAccountWithUI() {
        // Generated as in authenticateWithUI and placed in the page URL and dialog, but this flow
        // writes no EmailAuthLog entries.
        final String trackingId = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
        Set<String> valueSet = new HashSet<>();
        valueSet.add("serviceCode");
        valueSet.add("emailAuthViewUrl");
        valueSet.add("gameCode");
        valueSet.add("nmDeviceKey");
        Map<String, Object> values = this.protocol.getValues(valueSet);
        String gameToken = SessionImpl.getInstance().getGameToken();
        if (TextUtils.isEmpty(gameToken)) {
            Response res = new Response();
            res.resultCode = -2022002;
            res.resultMessage = "not authenticated";
            reportResult("ACCOUNT_SETTING", res);
            finish(res);
            return;
        }
        String serviceCode;
        String language;
        String nmDeviceKey;
        String emailAuthViewUrl;
        String gameCode;
        do
        {
            // language
            language = Locale.getDefault().toString();
            if (TextUtils.isEmpty(language)) {
                Response res = new Response();
                res.resultCode = -2022017;
                res.resultMessage = "language is null or empty";
                reportResult("ACCOUNT_SETTING", res);
                finish(res);
                break;
            }
            nmDeviceKey = (String) values.get("nmDeviceKey");
            if (nmDeviceKey == null || nmDeviceKey.equals(NOT_FOUND)) {
                Response res = new Response();
                res.resultCode = -2022018;
                res.resultMessage = "nmDeviceKey is null";
                reportResult("ACCOUNT_SETTING", res);
                finish(res);
                break;
            }
            // game code
            gameCode = (String) values.get("gameCode");
            if (gameCode == null || gameCode.equals(NOT_FOUND)) {
                Response res = new Response();
                res.resultCode = -2022020;
                res.resultMessage = "gameCode is null";
                reportResult("ACCOUNT_SETTING", res);
                finish(res);
                break;
            }

            // No refresh is attempted here, unlike authenticateWithUI; an invalid session fails at
            // once with -2022104.
            final EmailAuthToken emailAuthToken = protocol.getToken();
            //EmailAuth token not available.
            if (!emailAuthToken.isSessionValid())
            {
                Response res = new Response();
                res.resultCode = -2022104;
                res.resultMessage = "not authenticated EmailAuth";
                reportResult("ACCOUNT_SETTING", res);
                finish(res);
                break;
            }

            serviceCode = (String) values.get("serviceCode");
            emailAuthViewUrl = (String) values.get("emailAuthViewUrl");
            // The access token travels form-encoded as a query parameter of the page URL.
            final String url = emailAuthViewUrl +
                    "/emailauth/manage" +
                    "?language=" + urlEncoding(language) +
                    "&serviceCode=" + urlEncoding(serviceCode) +
                    "&nmDeviceKey=" + urlEncoding(nmDeviceKey) +
                    "&accessToken=" + urlEncoding(emailAuthToken.accessToken) +
                    "&gameCode=" + urlEncoding(gameCode) +
                    "&trackingId=" + urlEncoding(trackingId);
            showSetAccount(url, trackingId);
        } while(false);
    }

    /**
     * Shows a RecoveryEmailDialog on the UI thread, prefilled with the stored login address.
     * Result 0 continues to the manage page through showSetAccount, whose listener finishes the
     * request. Any other result finishes at once with code 0 and message closed, so a decline is
     * not reported as an error.
     */
    private void showSetRecoveryEmail(final String url, final String trackingId)
    {
        final Activity activity = ActivityManager.getInstance().getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int theme = Configuration.UIVIEW_DEFAULT_THEME;
                // Reads the address saved by the successful dialog login in showAuthenticate.
                String mailAddress = EmailAuthDataManager.getEmailAddress(protocol.getApplicationContext());

                RecoveryEmailDialog recoveryEmailDialog = new RecoveryEmailDialog(activity, theme, mailAddress, new EmailAuthViewListener() {
                    @Override
                    public void onResult(Response result) {
                        do {
                            if (result.resultCode == 0) {
                                //recoveryEmail confirm
                                showSetAccount(url, trackingId);
                            } else {
                                //recoveryEmail cancel
                                Response res = new Response();
                                res.resultCode = 0;
                                res.resultMessage = "closed";
                                finish(res);
                            }
                        } while (false);
                    }
                });
                recoveryEmailDialog.show();
            }
        });
    }
    /**
     * Handles SET_RECOVERY_EMAIL. It checks the game token, the showRecoveryEmail switch, locale,
     * device key, game code and a valid email session, and stops early if a recovery address is
     * already recorded locally for this userKey. Otherwise a nested action-98 account lookup
     * decides: a server-side recovery address is cached and reported, a prompt shown within
     * recoveryEmailIntervalHour is refused, and otherwise the time is recorded and the prompt
     * opens. Codes use the -2023 prefix.
     */
    private void setRecoveryEmailWithUI() {
        final String trackingId = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
        Set<String> valueSet = new HashSet<>();
        valueSet.add("serviceCode");
        valueSet.add("emailAuthUrl");
        valueSet.add("emailAuthViewUrl");
        valueSet.add("nmDeviceKey");
        valueSet.add("gameCode");
        valueSet.add("showRecoveryEmail");
        valueSet.add("recoveryEmailIntervalHour");

        // Final because the nested callback later reads the interval and URL values from it.
        final Map<String, Object> values = this.protocol.getValues(valueSet);

        String gameToken = SessionImpl.getInstance().getGameToken();
        if (TextUtils.isEmpty(gameToken)) {
            Response res = new Response();
            res.resultCode = -2023002;
            res.resultMessage = "not authenticated";
            reportResult("SET_RECOVERY_EMAIL", res);
            finish(res);
            return;
        }
        // The flag is unboxed to boolean; false ends the call with -2023403 before any other
        // check.
        boolean showRecoveryEmail = (boolean)values.get("showRecoveryEmail");
        if (showRecoveryEmail == false) {
            Response res = new Response();
            res.resultCode = -2023403;
            res.resultMessage = "showRecoveryEmail setting is false";
            reportResult("SET_RECOVERY_EMAIL", res);
            finish(res);
            return;
        }
        String language;
        String nmDeviceKey;
        String gameCode;
        do
        {
            // language
            language = Locale.getDefault().toString();
            if (TextUtils.isEmpty(language)) {
                Response res = new Response();
                res.resultCode = -2023017;
                res.resultMessage = "language is null or empty";
                reportResult("SET_RECOVERY_EMAIL", res);
                finish(res);
                break;
            }
            nmDeviceKey = (String) values.get("nmDeviceKey");
            if (nmDeviceKey == null || nmDeviceKey.equals(NOT_FOUND)) {
                Response res = new Response();
                res.resultCode = -2023018;
                res.resultMessage = "nmDeviceKey is null";
                reportResult("SET_RECOVERY_EMAIL", res);
                finish(res);
                break;
            }

            // game code
            gameCode = (String) values.get("gameCode");
            if (gameCode == null || gameCode.equals(NOT_FOUND)) {
                Response res = new Response();
                res.resultCode = -2023020;
                res.resultMessage = "gameCode is null";
                reportResult("SET_RECOVERY_EMAIL", res);
                finish(res);
                break;
            }

            final EmailAuthToken emailAuthToken = protocol.getToken();
            //EmailAuth token not available.
            if (!emailAuthToken.isSessionValid())
            {
                Response res = new Response();
                res.resultCode = -2023104;
                res.resultMessage = "not authenticated EmailAuth";
                reportResult("SET_RECOVERY_EMAIL", res);
                finish(res);
                break;
            }

            // Per-userKey local flag, set below once the server reports a recovery address. When
            // it is set, no account request is made.
            boolean isSaved = EmailAuthDataManager.getRecoveryEmailStatus(protocol.getApplicationContext(), emailAuthToken.userKey);
            if (isSaved)
            {
                Response res = new Response();
                res.resultCode = -2023401;
                res.resultMessage = "recovery email already registered";
                reportResult("SET_RECOVERY_EMAIL", res);
                finish(res);
                break;
            }

            // Action 98 is getAccount, which checks the session again and posts the shared token's
            // access token.
            Request request = new Request();
            request.action = 98;
            request.callback = new Callback() {
                @Override
                public void onReceived(Response res) {
                    Response checkRes;
                    do {
                        if (res.resultCode == 0) {
                            // getAccount fills missing fields with "", so an absent subMailAddress
                            // counts as not registered.
                            String subMailAddress = (String) res.resultData.get("subMailAddress");
                            if (!TextUtils.isEmpty(subMailAddress))
                            {
                                // Caching true makes later calls stop at the isSaved check without
                                // a network round trip.
                                EmailAuthDataManager.setRecoveryEmailStatus(protocol.getApplicationContext(), emailAuthToken.userKey, true);
                                checkRes = new Response();
                                checkRes.resultCode = -2023401;
                                checkRes.resultMessage = "recovery email already registered";
                                reportResult("SET_RECOVERY_EMAIL", checkRes);
                                finish(checkRes);
                                break;
                            }

                            int recoveryEmailIntervalHour = (int)values.get("recoveryEmailIntervalHour");
                            long lastShownRecoveryEmailTime = EmailAuthDataManager.getLastShownRecoveryEmail(protocol.getApplicationContext(), emailAuthToken.userKey);
                            long currentTime = Utils.getCurrentTimeMillis()/1000;
                            // Multiplying by 60L promotes the arithmetic to long, so the int hour
                            // count cannot overflow. With 24 hours and a last showing at 1,000 s,
                            // the prompt is refused until 87,400 s.
                            if (currentTime < lastShownRecoveryEmailTime + recoveryEmailIntervalHour*60L*60L)
                            {
                                checkRes = new Response();
                                checkRes.resultCode = -2023402;
                                checkRes.resultMessage = "it's not accessible time";
                                reportResult("SET_RECOVERY_EMAIL", checkRes);
                                finish(checkRes);
                                break;
                            }
                            // The time is recorded before the dialog opens, so the waiting
                            // interval starts even if the user declines.
                            EmailAuthDataManager.setLastShownRecoveryEmail(protocol.getApplicationContext(), emailAuthToken.userKey, currentTime);

                            String serviceCode = (String) values.get("serviceCode");
                            String emailAuthViewUrl = (String) values.get("emailAuthViewUrl");
                            final String url = emailAuthViewUrl +
                                    "/emailauth/manage" +
                                    "?language=" + urlEncoding(language) +
                                    "&serviceCode=" + urlEncoding(serviceCode) +
                                    "&nmDeviceKey=" + urlEncoding(nmDeviceKey) +
                                    "&gameCode=" + urlEncoding(gameCode) +
                                    "&accessToken=" + urlEncoding(emailAuthToken.accessToken) +
                                    "&trackingId=" + urlEncoding(trackingId);
                            showSetRecoveryEmail(url, trackingId);
                        }
                        else if (res.resultCode < 0) {
                            //get account failure
                            checkRes = new Response();
                            // Negative lookup codes are moved into this action's range by keeping
                            // their last three digits. Java's % keeps the dividend's sign, so
                            // -2098104 % 1000 is -104, giving -2023104; -2098007 likewise becomes
                            // -2023007.
                            checkRes.resultCode = -2023000 + res.resultCode%1000;
                            checkRes.resultMessage = res.resultMessage;
                            reportResult("SET_RECOVERY_EMAIL", checkRes);
                            finish(checkRes);
                        } else {
                            reportResult("SET_RECOVERY_EMAIL", res);
                            finish(res);
                        }
                    }while(false);
                }
            };
            // The outer executor stays unfinished until the callback above, or a dialog it opens,
            // finishes it.
            Executor executor = new Executor(request, protocol);
            executor.execute();
        } while(false);
    }

    /**
     * Internal action 99: renews the shared token at emailAuthTokenUrl plus
     * /oauth/email/access_token. It checks client id and device key, then requires the shared
     * token to hold an access token, a well-formed userKey and a positive expiry not yet passed.
     * It sends the stored refresh token, or the access token marked jwt if none is stored. On
     * success it overwrites the shared token and saves the new refresh token. Codes use the -2099
     * prefix.
     */
    private void refreshToken()
    {
        Set<String> valueSet = new HashSet<>();
        valueSet.add("emailAuthClientId");
        valueSet.add("emailAuthUrl");
        valueSet.add("nmDeviceKey");
        valueSet.add("emailAuthTokenUrl");

        Map<String, Object> values = this.protocol.getValues(valueSet);

        String nmDeviceKey;
        String refreshToken;
        do
        {
            String clientId = (String)values.get("emailAuthClientId");
            if (clientId == null || clientId.equals(NOT_FOUND)) {
                Response res = new Response();
                res.resultCode = -2099012;
                res.resultMessage = "emailAuthClientId is null";
                reportResult("INTERNAL_REFRESH_TOKEN", res);
                finish(res);
                break;
            }
            // check client id is valid format
            if (!Pattern.matches(FORMAT_CLIENT_ID, clientId)) {
                Response res = new Response();
                res.resultCode = -2099032;
                res.resultMessage = "emailAuthClientId is invalid format";
                reportResult("INTERNAL_REFRESH_TOKEN", res);
                finish(res);
                break;
            }
            nmDeviceKey = (String) values.get("nmDeviceKey");
            if (nmDeviceKey == null || nmDeviceKey.equals(NOT_FOUND)) {
                Response res = new Response();
                res.resultCode = -2099018;
                res.resultMessage = "nmDeviceKey is null";
                reportResult("INTERNAL_REFRESH_TOKEN", res);
                finish(res);
                break;
            }
            // EmailAuthToken
            EmailAuthToken token = protocol.getToken();
            {
                //accessToken
                if (TextUtils.isEmpty(token.accessToken)) {
                    Response res = new Response();
                    res.resultCode = -2099104;
                    res.resultMessage = "accessToken is null or empty";
                    reportResult("INTERNAL_REFRESH_TOKEN", res);
                    finish(res);
                    break;
                }
                //userKey
                if (TextUtils.isEmpty(token.userKey)) {
                    Response res = new Response();
                    res.resultCode = -2099105;
                    res.resultMessage = "userKey is null or empty";
                    reportResult("INTERNAL_REFRESH_TOKEN", res);
                    finish(res);
                    break;
                }
                if (!Pattern.matches(FORMAT_USER_KEY, token.userKey)) {
                    Response res = new Response();
                    res.resultCode = -2099112;
                    res.resultMessage = "userKey is invalid format";
                    reportResult("INTERNAL_REFRESH_TOKEN", res);
                    finish(res);
                    break;
                }
                //expiresIn
                if (token.expiresIn <= 0) {
                    Response res = new Response();
                    res.resultCode = -2099113;
                    res.resultMessage = "expiresIn is invalid format";
                    reportResult("INTERNAL_REFRESH_TOKEN", res);
                    finish(res);
                    break;
                }
                // Whole seconds are compared: with expiresIn 4,600 a refresh at 4,600 s proceeds
                // and one at 4,601 s fails with -2099114. Only a token that has not yet expired
                // can be renewed here.
                if (Utils.getCurrentTimeMillis() / 1000 > token.expiresIn) {
                    Response res = new Response();
                    res.resultCode = -2099114;
                    res.resultMessage = "EmailAuthToken expired";
                    reportResult("INTERNAL_REFRESH_TOKEN", res);
                    finish(res);
                    break;
                }
            }
            // Loaded from the store written by showAuthenticate and by the success branch below.
            refreshToken = EmailAuthDataManager.getRefreshToken(protocol.getApplicationContext());
            String url = (String)values.get("emailAuthTokenUrl");
            url = url + "/oauth/email/access_token";

            Map<String, String> param = new HashMap<>();
            param.put("client_id", clientId);
            param.put("device_key", nmDeviceKey);
            param.put("grant_type", "refresh_token");
            // With nothing stored, the current access token is offered instead and token_type jwt
            // is added; a stored refresh token is sent without token_type.
            if (TextUtils.isEmpty(refreshToken)) {
                //no stored refresh token. try with access token.
                Log.d(TAG, "refreshToken is null or empty. use accessToken.");
                param.put("token", token.accessToken);
                param.put("token_type", "jwt");
            }
            else
            {
                param.put("token", refreshToken); // refreshToken
            }
            HttpAsyncTask task = new HttpAsyncTask(url, "POST");
            task.addHeader("Accept", "application/json");
            task.execute(param, new HttpAsyncTask.HttpAsyncTaskListener(){
                @Override
                public void onReceive(@NonNull Result result, String responseData) {
                    if (result.getCode() == 65539) {
                        Response res = new Response();
                        res.resultCode = -2099007;
                        res.resultMessage = "network unavailable";
                        finish(res);
                        return;
                    }
                    if (result.getCode() == 65540) {
                        Response res = new Response();
                        res.resultCode = -2099008;
                        res.resultMessage = "network timeout";
                        finish(res);
                        return;
                    }
                    if (result.isSuccess()) {
                        try {
                            Response res;
                            // resultCode
                            JSONObject resJson = new JSONObject(responseData);
                            // This endpoint signals errors through an optional errorCode rather
                            // than resultCode. A missing key reads as 0 and is treated as success,
                            // so the four token fields must then be present or getString/getInt
                            // throws into the parse-error branch.
                            int errorCode = resJson.optInt("errorCode", 0);
                            if (errorCode == 0) {
                                // These field names are snake_case, unlike the camelCase
                                // resultData of the other endpoints.
                                String accessToken = resJson.getString("access_token");
                                String refreshToken = resJson.getString("refresh_token");
                                String userKey = resJson.getString("user_key");
                                int expiresIn = resJson.getInt("expires_in");

                                do {
                                    if (TextUtils.isEmpty(accessToken)) {
                                        res = new Response();
                                        res.resultCode = -2099200;
                                        res.resultMessage = "accessToken is null or empty";
                                        finish(res);
                                        break;
                                    }

                                    if (TextUtils.isEmpty(refreshToken)) {
                                        res = new Response();
                                        res.resultCode = -2099222;
                                        res.resultMessage = "refreshToken is null or empty";
                                        finish(res);
                                        break;
                                    }

                                    if (TextUtils.isEmpty(userKey)) {
                                        res = new Response();
                                        res.resultCode = -2099212;
                                        res.resultMessage = "userKey is null or empty";
                                        finish(res);
                                        break;
                                    }

                                    if (!Pattern.matches(FORMAT_USER_KEY, userKey)) {
                                        res = new Response();
                                        res.resultCode = -2099213;
                                        res.resultMessage = "userKey is invalid format";
                                        finish(res);
                                        break;
                                    }

                                    // The renewed token must belong to the current user. A
                                    // different userKey is refused and the shared token keeps its
                                    // old values.
                                    if (!userKey.equals(protocol.getToken().userKey)) {
                                        res = new Response();
                                        res.resultCode = -2099213;
                                        res.resultMessage = "userKey is not match with current userKey";
                                        finish(res);
                                        break;
                                    }

                                    if (expiresIn <= 0) {
                                        res = new Response();
                                        res.resultCode = -2099223;
                                        res.resultMessage = "expiresIn is invalid";
                                        finish(res);
                                        break;
                                    }

                                    EmailAuthToken token = protocol.getToken();
                                    token.accessToken = accessToken;
                                    // Stores an absolute expiry as in showAuthenticate. The new
                                    // refresh token replaces the stored one, so the next renewal
                                    // uses it.
                                    token.expiresIn = Utils.getCurrentTimeMillis() / 1000 + expiresIn;
                                    token.userKey = userKey;
                                    EmailAuthDataManager.setRefreshToken(protocol.getApplicationContext(), refreshToken);

                                    //response value
                                    Map<String, Object> data = new HashMap<>();
                                    data.put("userKey", userKey);
                                    data.put("accessToken", accessToken);
                                    res = new Response();
                                    res.resultData = data;
                                    res.resultCode = 0;
                                    res.resultMessage = "success";
                                    finish(res);
                                } while (false);
                            } else {
                                // Error replies must include error_description; the server's
                                // errorCode becomes resultCode unchanged.
                                String message = resJson.getString("error_description");

                                res = new Response();
                                res.resultCode = errorCode;
                                res.resultMessage = message;
                                finish(res);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                            // parsing error
                            Response res = new Response();
                            res.resultCode = -2099003;
                            res.resultMessage = e.getMessage();
                            finish(res);
                        }
                    } else {
                        Response res = new Response();
                        res.resultCode = result.getHttpStatusCode();
                        res.resultMessage = result.getMessage();
                        finish(res);
                    }
                }
            });
        } while (false);
    }

    //simple getProfile
    private void getAccount()
    {
        // Internal action 98 behind the recovery-email flow. With a valid shared session it posts
        // the shared access token to /1.1/email/user/get-profile and returns userKey, mailAddress,
        // subMailAddress and passwordYn. Fields are read with optString, so missing ones come back
        // as "", and none is format-checked, unlike getProfile. Codes use the -2098 prefix.
        Set<String> valueSet = new HashSet<>();
        valueSet.add("emailAuthUrl");

        // EmailAuthToken
        EmailAuthToken token = protocol.getToken();
        // The session check runs before getValues, so an unauthenticated call reads no
        // configuration.
        if (!token.isSessionValid())
        {
            Response res = new Response();
            res.resultCode = -2098104;
            res.resultMessage = "not authenticated EmailAuth";
            finish(res);
            return;
        }

        @NonNull Map<String, Object> values = this.protocol.getValues(valueSet);
        String url = (String)values.get("emailAuthUrl");
        url = url + "/1.1/email/user/get-profile";

        Map<String, String> param = new HashMap<>();
        param.put("accessToken", protocol.getToken().accessToken);

        HttpAsyncTask task = new HttpAsyncTask(url, "POST");
        task.addHeader("Accept", "application/json");
        task.execute(param, new HttpAsyncTask.HttpAsyncTaskListener(){
            @Override
            public void onReceive(@NonNull Result result, String responseData) {
                if (result.getCode() == 65539) {
                    Response res = new Response();
                    res.resultCode = -2098007;
                    res.resultMessage = "network unavailable";
                    finish(res);
                    return;
                }
                if (result.getCode() == 65540) {
                    Response res = new Response();
                    res.resultCode = -2098008;
                    res.resultMessage = "network timeout";
                    finish(res);
                    return;
                }
                if (result.isSuccess()) {
                    try {
                        // resultCode
                        JSONObject resJson = new JSONObject(responseData);
                        // Only resultCode 200 yields data; other codes pass through with the
                        // server's resultMessage.
                        int resultCode = resJson.getInt("resultCode");
                        if (resultCode == 200) {
                            // get resultData from res
                            JSONObject resultData = resJson.getJSONObject("resultData");
                            String userKey      = resultData.optString("userKey");
                            String mailAddress = resultData.optString("mailAddress");
                            String subMailAddress = resultData.optString("subMailAddress");
                            String passwordYn = resultData.optString("passwordYn");

                            // Every key is present in the map, possibly as "", so callers can test
                            // emptiness without checking for null.
                            Map<String, Object> data = new HashMap<>();
                            data.put("userKey", userKey); // userKey
                            data.put("mailAddress", mailAddress); // user mail Address
                            data.put("subMailAddress", subMailAddress);
                            data.put("passwordYn", passwordYn); // password Y/N
                            Response res = new Response();
                            res.resultData = data;
                            res.resultCode = 0;
                            res.resultMessage = "success";
                            finish(res);
                        } else {
                            String message = resJson.getString("resultMessage");

                            Response res = new Response();
                            res.resultCode = resultCode;
                            res.resultMessage = message;
                            finish(res);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();

                        // parsing error
                        Response res = new Response();
                        res.resultCode = -2098003;
                        res.resultMessage = e.getMessage();
                        finish(res);
                    }
                } else {
                    Response res = new Response();
                    res.resultCode = result.getHttpStatusCode();
                    res.resultMessage = result.getMessage();
                    finish(res);
                }
            }
        });
    }

    /**
     * AES in CBC mode with PKCS7 padding under the given key and IV, returning unwrapped base64
     * ciphertext. Any failure is printed and turned into null, which callers detect with
     * TextUtils.isEmpty; this includes a key not 16, 24 or 32 bytes long, or an IV not 16 bytes
     * long. A 16-byte key with a 16-byte IV succeeds. The plaintext is converted with
     * String.getBytes, the platform default charset.
     */
    private String encrypt(final byte[] key, final byte[] initVector, final String value) {
        String encrypted = null;
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
            final String CIPHER_ALGORITHM = "AES/CBC/PKCS7Padding";
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(initVector));

            byte[] values = cipher.doFinal(value.getBytes());
            encrypted = Base64.encodeToString(values, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encrypted;
    }

    /**
     * Form-encodes a query value as UTF-8 with URLEncoder: spaces become +, & becomes %26, and
     * letters, digits and _ stay, so "en_US" is unchanged. The exception branch returns "" rather
     * than null, so string concatenation never inserts the text null.
     */
    private String urlEncoding(String parameter) {
        String parameterEncoded = null;
        try {
            parameterEncoded = URLEncoder.encode(parameter, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            parameterEncoded = "";
        }
        return parameterEncoded;
    }

    /**
     * Hands over the result: the callback runs first if present, then protocol.finish releases the
     * executor, then both fields are cleared. A second call on the same instance would dereference
     * the null request, so every path calls this once and then breaks or returns. With no callback
     * the result is only logged as a warning, but the executor is still released.
     */
    private void finish(@NonNull Response res) {
        if (request.callback == null) {
            Log.w(TAG, "callback is null");
        } else {
            Log.d(TAG, "[finish] Response code: " + res.resultCode + ", message: " + res.resultMessage);

            request.callback.onReceived(res);
        }
        protocol.finish(this);

        request = null;
        protocol = null;
    }

    /**
     * Sends non-zero results to an optional crash-reporting class found by name through
     * reflection. Its static four-argument reportPlatformLog receives the API label, a fixed
     * domain tag, the code and the message. Success results, a blank label or a null result send
     * nothing. Every exception, including the class being absent, is swallowed, so reporting never
     * changes a request's outcome.
     */
    private void reportResult(String api, Response result) {
        if (!TextUtils.isEmpty(api) && result != null) {
            if (result.resultCode != 0) {
                try {
                    Class<?> crashReporterClazz = Class.forName("net.zalvovan.crash.CrashReporter");
                    if (crashReporterClazz != null) {
                        Method reportMethod = crashReporterClazz.getDeclaredMethod("reportPlatformLog", String.class, String.class, int.class, String.class);
                        reportMethod.invoke(null, api, "EMAILAUTH_DOMAIN", result.resultCode, result.resultMessage);
                    }
                } catch (Exception e) {
                }
            }
        }
    }
}
