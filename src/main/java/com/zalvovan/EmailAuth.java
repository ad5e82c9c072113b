/*
 * Forwards the public EmailAuth calls to whichever email-auth implementation is registered with
 * the ChannelManager under CHANNEL_NAME. Each method looks the channel up again on every call and
 * checks its runtime type. A match calls the corresponding EmailAuthImpl or EmailAuthV2Impl
 * singleton, not the looked-up object. A missing or unrecognised channel gives a fallback result:
 * -1, an empty token or an empty map. The channel must therefore be registered before any of these
 * methods can reach an implementation.
 */
package com.zalvovan;

import com.zalvovan.core.ChannelManager;
import com.zalvovan.emailauth.EmailAuthImpl;
import com.zalvovan.emailauth.EmailAuthToken;
import com.zalvovan.emailauth.EmailAuthV2Impl;
import com.zalvovan.emailauth.Request;
import com.zalvovan.plugin.IChannel;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class EmailAuth {
    public static final int MAIL_TYPE_REGISTRATION = 1;
    public static final int MAIL_TYPE_MODIFICATION = 2;

    public static final String NONE = "NONE";
    public static final String WAIT = "WAIT";
    public static final String DONE = "DONE";
    public static final String EXPIRED = "EXPIRED";

    /**
     * Implementation result codes. execute adds its own -1, which is distinct from both SUCCESS
     * and CANCELED.
     */
    public static final int SUCCESS = 0;
    public static final int CANCELED = 4;

    public static final int GET_USER                    = 11;
    public static final int SIGN_IN                     = 12;
    public static final int SEND_PASSWORD_CHANGE_EMAIL  = 13;
    public static final int GET_EMAIL_STATUS            = 14;
    public static final int GET_PROFILE                 = 15;
    public static final int REFRESH_ACCESS_TOKEN        = 16;
    public static final int SIGN_UP                     = 17;

    public static final int AUTHENTICATE                = 21;
    public static final int ACCOUNT_SETTING             = 22;
    public static final int SET_RECOVERY_EMAIL          = 23;


    private static final String TAG = EmailAuth.class.getName();
    public static final String CHANNEL_NAME = "EmailAuth";

    /**
     * Email Auth 채널 실행
     *
     * @param request 채널 실행 요청
     * @return 채널 실행 결과
     */
    public static int execute(Request request) {
        Log.APICalled("int EmailAuth.execute()", "");
        // Fetched per call, so a channel registered or replaced later is picked up without
        // caching.
        final IChannel channel = ChannelManager.getInstance().getChannel(CHANNEL_NAME);
        // Stays -1 only when neither implementation is found.
        int resultCode = -1;

        if (channel == null) {
            Log.e(TAG, "execute: " + CHANNEL_NAME + " is not initialized");
        } else if (channel instanceof EmailAuthImpl) {
            // The instanceof test only chooses the class, and the call goes to that class's
            // singleton.
            resultCode = EmailAuthImpl.getInstance().execute(request);
        } else if (channel instanceof EmailAuthV2Impl) {
            resultCode = EmailAuthV2Impl.getInstance().execute(request);
        } else {
            Log.e(TAG, "execute: " + CHANNEL_NAME + " is not initialized");
        }

        return resultCode;
    }

    /**
     * Email Auth 채널 토큰 정보 조회
     *
     * @return 토큰정보
     */
    public static EmailAuthToken getToken() {
        Log.APICalled("EmailAuthToken EmailAuth.getToken()", "");
        final IChannel channel = ChannelManager.getInstance().getChannel(CHANNEL_NAME);
        EmailAuthToken token = null;

        if (channel == null) {
            Log.e(TAG, "execute: " + CHANNEL_NAME + " is not initialized");
            // A fresh empty token is returned instead of null when no implementation is available.
            token = new EmailAuthToken();
        } else if (channel instanceof EmailAuthImpl) {
            token = EmailAuthImpl.getInstance().getToken();
        } else if (channel instanceof EmailAuthV2Impl) {
            token = EmailAuthV2Impl.getInstance().getToken();
        } else {
            Log.e(TAG, "execute: " + CHANNEL_NAME + " is not initialized");
            token = new EmailAuthToken();
        }
        return token;
    }

    /**
     * Email Auth 채널 부가 정보 조회
     *
     * @return 부가 정보
     */
    public static Map<String, Object> getValues(Set<String> keys) {

        Log.APICalled("Map<String, Object> EmailAuth.getValues()", "");

        final IChannel channel = ChannelManager.getInstance().getChannel(CHANNEL_NAME);
        Map<String, Object> values = null;

        if (channel == null) {
            Log.e(TAG, "getValues: " + CHANNEL_NAME + " is not initialized");
            // Returns an empty mutable map whatever keys were requested; the keys are used only by
            // the implementations.
            values = new HashMap<>();
        } else if (channel instanceof EmailAuthImpl) {
            // keys is passed through unchanged.
            values = EmailAuthImpl.getInstance().getValues(keys);
        } else if (channel instanceof EmailAuthV2Impl) {
            values = EmailAuthV2Impl.getInstance().getValues(keys);
        } else {
            Log.e(TAG, "getValues: " + CHANNEL_NAME + " is not initialized");
            values = new HashMap<>();
        }

        return values;
    }
}
