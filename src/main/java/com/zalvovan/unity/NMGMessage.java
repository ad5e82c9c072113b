package com.zalvovan.unity;

import com.zalvovan.Result;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message to Unity: the handler number that Unity waits on, the result, and named values as
 * JSON.
 */
public class NMGMessage {
    private final JSONObject json = new JSONObject();

    public NMGMessage(int handlerNum) {
        put("handlerNum", handlerNum);
    }

    public NMGMessage(int handlerNum, Result result) {
        this(handlerNum);
        JSONObject resultJson = new JSONObject();
        try {
            resultJson.put("domain", result.getDomain());
            resultJson.put("code", result.getCode());
            resultJson.put("detailCode", result.getDetailCode());
            resultJson.put("message", result.getMessage());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        put("result", resultJson);
    }

    /**
     * Maps become objects, lists arrays, and null JSON null.
     */
    public void put(String key, Object value) {
        try {
            json.put(key, JSONObject.wrap(value));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
