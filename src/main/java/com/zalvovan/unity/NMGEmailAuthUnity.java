/*
 * Bridges email authentication to the game engine side by turning JSON text into EmailAuth calls
 * and turning their results back into JSON strings. nmg_emailauth_execute returns
 * EmailAuth.execute's value directly. Its callback later sends the response through
 * NMGUnityPlayer.sendMessage, tagged with the caller's handler number. getToken and getValues
 * answer directly with JSON strings.
 */
package com.zalvovan.unity;

import com.zalvovan.EmailAuth;
import com.zalvovan.Log;
import com.zalvovan.emailauth.Callback;
import com.zalvovan.emailauth.EmailAuthToken;
import com.zalvovan.emailauth.Request;
import com.zalvovan.emailauth.Response;
import com.zalvovan.util.Utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NMGEmailAuthUnity {

    public static final String VERSION = "1.1.0.4101.1";
    private static final String TAG = NMGEmailAuthUnity.class.getSimpleName();

    static public int nmg_emailauth_execute(int action, String jsonParams, final int handlerNum) {
        Log.i(TAG, "nmg_emailauth_execute. action: " + action + ", params: " + jsonParams);

                // Starts as an empty map, so malformed JSON still yields a request with no
                // parameters.
                Map<String, Object> params = new HashMap<String, Object>();
                try {
                    JSONObject jsonObject = new JSONObject(jsonParams);
                    params = Utils.toMap(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Request request = new Request();
                request.action = action;
                request.params = params;

                // Unlike the other bridge classes, this one attaches a callback for every handler
                // number, including 0.
                request.callback = new Callback() {
                    @Override
                    public void onReceived(Response response) {
                        // A null response sends nothing back to the caller.
                        if (response != null) {
                            JSONObject output = new JSONObject();
                            try {
                                output.put("resultCode", response.resultCode);
                                output.put("resultMessage", response.resultMessage);

                                // resultData is copied key by key into a nested object; when it is
                                // null the output holds only resultCode and resultMessage.
                                if (response.resultData != null) {
                                    JSONObject resultData = new JSONObject();
                                    for (String key : response.resultData.keySet()) {
                                        resultData.put(key, response.resultData.get(key));
                                    }

                                    output.put("resultData", resultData);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // The JSON goes under the single key "response", and handlerNum lets
                            // the receiver match it to this call.
                            NMGMessage message = new NMGMessage(handlerNum);
                            message.put("response", output);
                            NMGUnityPlayer.sendMessage(message);
                        }
                    }
                };


                // Returns EmailAuth.execute's integer as is; this method does not interpret it.
                return EmailAuth.execute(request);
    }

    static public String nmg_emailauth_getToken() {
        Log.i(TAG, "nmg_emailauth_getToken");

        EmailAuthToken emailAuthToken = EmailAuth.getToken();

        JSONObject output = new JSONObject();
        try {
            // The three token fields become the keys accessToken, expiresIn and userKey of one
            // flat JSON object.
            output.put("accessToken", emailAuthToken.accessToken);
            output.put("expiresIn", emailAuthToken.expiresIn);
            output.put("userKey", emailAuthToken.userKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return output.toString();
    }

    static public String nmg_emailauth_getValues(String jsonKeys) {
        Log.i(TAG, "nmg_emailauth_getValues. keys: " + jsonKeys);

        Set<String> keys = new HashSet<String>();
        try {
            JSONArray jsonArray = new JSONArray(jsonKeys);
            for (int i = 0; i < jsonArray.length(); ++i) {
                // Each element is turned into a string and collected in a set, so ["a", "a", 1]
                // yields the keys "a" and "1". Malformed text leaves the set empty.
                keys.add(jsonArray.get(i).toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Map<String, Object> data = EmailAuth.getValues(keys);

        JSONObject output = new JSONObject();
        // A null result from EmailAuth.getValues gives "{}". A value that cannot be added is
        // skipped after its error is printed, and the other keys are kept.
        if (data != null) {
            for (String key : data.keySet()) {
                try {
                    output.put(key, data.get(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        Log.d(TAG, output.toString());

        return output.toString();
    }

}
