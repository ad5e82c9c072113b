/*
 * Builds a string-keyed context map of client, device, session and service settings once, at
 * construction. It then hands each request to an Executor created with this object as its
 * protocol. execute tracks each executor in a set and starts it, and finish removes it from that
 * set. getValues and setValues read and overwrite entries of the same context map, so a value set
 * later is seen by any later read. getToken returns the single EmailAuthToken created in the
 * constructor on every call.
 */
package com.zalvovan.emailauth;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.util.Utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class EmailAuthAPI implements Executor.ExecutorProtocol
{
    private final static String TAG = EmailAuthAPI.class.getName();
    Context applicationContext;
    EmailAuthToken emailAuthToken;
    /**
     * Executors started by execute and not yet passed to finish. It is a HashSet, so membership
     * depends on Executor's equals and hashCode.
     */
    Set<Executor> executors;
    /**
     * Settings handed out by getValues. Client id, game code, device key, country code, version,
     * aesKey and aesIV are added only when their source is non-empty, so a missing one reads back
     * as "NotFound". Zone, the URLs and the recovery settings always get a value.
     */
    private Map<String, Object> emailAuthContext;
    public EmailAuthAPI(Context context, String clientId) {
        applicationContext = context;
        emailAuthToken = new EmailAuthToken();
        executors = new HashSet<Executor>();

        emailAuthContext = new HashMap<String, Object>();


        //Parameters
        //Common
        emailAuthContext.put("serviceCode", "zalvovan");

        if(!TextUtils.isEmpty(clientId)) {
            emailAuthContext.put("emailAuthClientId", clientId);
        }

        String gameCode = ConfigurationImpl.getInstance().getGameCode();
        if(!TextUtils.isEmpty(gameCode)) {
            emailAuthContext.put("gameCode", gameCode);
        }

        String deviceId = Utils.getAndroidID(context);
        if(!TextUtils.isEmpty(deviceId)) {
            emailAuthContext.put("nmDeviceKey", deviceId);
        }

        String countryCode = SessionImpl.getInstance().getCountryCode();
        if(!TextUtils.isEmpty(countryCode)) {
            emailAuthContext.put("countryCode", countryCode);
        }

        String version = Configuration.getMajorVersion();
        if(!TextUtils.isEmpty(version)) {
            emailAuthContext.put("version", version);
        }

        String aesKey = SessionImpl.getInstance().getUrl("KEY_1");
        if(!TextUtils.isEmpty(aesKey)) {
            emailAuthContext.put("aesKey", aesKey);
        }

        String aesIv = SessionImpl.getInstance().getUrl("IV_1");
        if(!TextUtils.isEmpty(aesIv)) {
            emailAuthContext.put("aesIV", aesIv);
        }

        String zone = ConfigurationImpl.getInstance().getZone();

        // An empty or null zone falls back to "real", so the zone key is always present.
        if(!TextUtils.isEmpty(zone)) {
            emailAuthContext.put("zone", zone);
        } else {
            emailAuthContext.put("zone", "real");
        }

        //Service
        String emailAuthUrl = SessionImpl.getInstance().getUrl("emailAuthUrl");
        String policyUrl = SessionImpl.getInstance().getUrl("emailPrivacyPolicyUrl");
        String tosUrl = SessionImpl.getInstance().getUrl("emailTOSUrl");

        // Each service URL takes the session value when it is non-empty and a fixed default
        // otherwise.
        if(!TextUtils.isEmpty(emailAuthUrl)) {
            emailAuthContext.put("emailAuthUrl", emailAuthUrl);
        } else {
            emailAuthContext.put("emailAuthUrl", "https://accounts.service.example");
        }

        // For country code KR, matched case-insensitively, "?locale=ko" is appended to the session
        // URL, or the Korean default is used when there is none. For example, countryCode "kr"
        // with session URL U stores U?locale=ko.
        if(!TextUtils.isEmpty(policyUrl)) {
            if(!TextUtils.isEmpty(countryCode) && countryCode.equalsIgnoreCase("KR")) {
                policyUrl += "?locale=ko";
            }
            emailAuthContext.put("emailPrivacyPolicyUrl", policyUrl);
        } else {
            if(!TextUtils.isEmpty(countryCode) && countryCode.equalsIgnoreCase("KR")) {
                emailAuthContext.put("emailPrivacyPolicyUrl", "http://help.service.example/policy/privacy_policy.asp?locale=ko");
            } else {
                emailAuthContext.put("emailPrivacyPolicyUrl", "http://help.service.example/policy/privacy_policy.asp");
            }
        }

        // Terms-of-service URL follows the same KR locale rule as the privacy policy URL.
        if(!TextUtils.isEmpty(tosUrl)) {
            if(!TextUtils.isEmpty(countryCode) && countryCode.equalsIgnoreCase("KR")) {
                tosUrl += "?locale=ko";
            }
            emailAuthContext.put("emailTOSUrl", tosUrl);
        } else {
            if(!TextUtils.isEmpty(countryCode) && countryCode.equalsIgnoreCase("KR")) {
                emailAuthContext.put("emailTOSUrl", "http://help.service.example/policy/terms_of_service.asp?locale=ko");
            } else {
                emailAuthContext.put("emailTOSUrl", "http://help.service.example/policy/terms_of_service.asp");
            }
        }

        //URL
        String viewUrl = SessionImpl.getInstance().getUrl("emailAuthViewUrl");
        String tokenUrl = SessionImpl.getInstance().getUrl("emailAuthTokenUrl");

        if(!TextUtils.isEmpty(viewUrl)) {
            emailAuthContext.put("emailAuthViewUrl", viewUrl);
        } else {
            emailAuthContext.put("emailAuthViewUrl", "https://mobileauth-view.service.example");
        }

        if(!TextUtils.isEmpty(tokenUrl)) {
            emailAuthContext.put("emailAuthTokenUrl", tokenUrl);
        } else {
            emailAuthContext.put("emailAuthTokenUrl", "https://auth.service.example");
        }


        String showRecoveryEmail = SessionImpl.getInstance().getUrl("showRecoveryEmail");
        // Only the text "true", in any letter case, stores Boolean true; null, empty or any other
        // text stores false.
        if(!TextUtils.isEmpty(showRecoveryEmail) && showRecoveryEmail.equalsIgnoreCase("true")) {
            emailAuthContext.put("showRecoveryEmail", true);
        } else {
            emailAuthContext.put("showRecoveryEmail", false);
        }

        // Interval in hours, clamped to 1..720, with 72 used when the session value cannot be
        // parsed.
        final int DEFAULT_RECOVERY_EMAIL_INTERVAL_HOUR = 72;
        final int MIN_RECOVERY_EMAIL_INTERVAL_HOUR = 1;
        final int MAX_RECOVERY_EMAIL_INTERVAL_HOUR = 720;

        String recoveryEmailIntervalHour = SessionImpl.getInstance().getUrl("recoveryEmailIntervalHour");

        // Examples: "0" stores 1, "1000" stores 720 and "24" stores 24. Null or "abc" makes
        // parseInt throw NumberFormatException, which stores 72. The value is stored as an
        // Integer, not a String.
        try{
            int intervalHour = Integer.parseInt(recoveryEmailIntervalHour);
            if(intervalHour < MIN_RECOVERY_EMAIL_INTERVAL_HOUR) {
                emailAuthContext.put("recoveryEmailIntervalHour", MIN_RECOVERY_EMAIL_INTERVAL_HOUR);
            } else if(intervalHour > MAX_RECOVERY_EMAIL_INTERVAL_HOUR) {
                emailAuthContext.put("recoveryEmailIntervalHour", MAX_RECOVERY_EMAIL_INTERVAL_HOUR);
            } else {
                emailAuthContext.put("recoveryEmailIntervalHour", intervalHour);
            }
        } catch (NumberFormatException ignored) {
            emailAuthContext.put("recoveryEmailIntervalHour", DEFAULT_RECOVERY_EMAIL_INTERVAL_HOUR);
        }
    }

    /**
     * Returns 1 once the executor has been started, or -2 for a null request, in which case no
     * executor is created.
     */
    public int execute(Request request) {
        int ret = 1;
        if (request != null) {
            Executor executor = new Executor(request, this);
            // Added before execute, so the executor is already tracked if finish is called for it
            // during execution.
            executors.add(executor);
            executor.execute();
        } else {
            Log.e(TAG, "execute: request is null");
            ret = -2;
        }

        return ret;
    }

    @Nullable
    @Override
    public Context getApplicationContext() {
        return applicationContext;
    }

    @NonNull
    @Override
    public EmailAuthToken getToken() {
        return emailAuthToken;
    }

    @NonNull
    @Override
    public Map<String, Object> getValues(Set<String> keys) {
        Map<String, Object> map = null;
        if(null != keys) {
            map = new HashMap<>();
            for(String key: keys) {
                if(emailAuthContext.containsKey(key)) {
                    map.put(key, emailAuthContext.get(key));
                } else {
                    map.put(key, "NotFound");
                }
            }
        } else {
            map = new HashMap<>();
        }
        return map;
    }

    @NonNull
    public Map<String, Object> setValues(Map<String, Object> values) {
        Map<String, Object> map = new HashMap<>();

        if(null != values && values.size() > 0) {
            for(String key : values.keySet()) {
                if(!TextUtils.isEmpty(key)) {
                    if (null != values.get(key)) {
                        emailAuthContext.put(key, values.get(key));
                    } else {
                        map.put(key, "InvalidValue");
                    }
                } else {
                    map.put(key, "InvalidKey");
                }
            }
        }

        return map;
    }

    @Override
    public int finish(Executor executor) {
        int ret = 1;
        if(null == executor) {
            ret = -1;
        } else {
            if(executors.contains(executor)) {
                executors.remove(executor);
            } else {
                ret = 2;
            }
        }
        return ret;
    }
}
