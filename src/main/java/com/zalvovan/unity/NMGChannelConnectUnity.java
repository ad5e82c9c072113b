/*
 * Exposes channel connect settings to the game engine side as static calls. The three getters
 * return ChannelConnect's popup constants, and one setter applies a view configuration given as
 * JSON text. Another call returns the builder's default configuration as JSON, and a last one
 * reads a rotation flag from the session's URL table.
 */
package com.zalvovan.unity;

import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.uiview.ChannelConnect;
import com.zalvovan.uiview.ChannelConnectConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

public class NMGChannelConnectUnity {


    public static final String VERSION = "1.0.0.4100.2";
    private static final String TAG = NMGChannelConnectUnity.class.getCanonicalName();

    static public int nmg_channel_connect_get_default_popup() {
        return ChannelConnect.DEFAULT_POPUP;
    }

    static public int nmg_channel_connect_get_guest_popup() {
        return ChannelConnect.GUEST_POPUP;
    }

    static public int nmg_channel_connect_get_link_popup() {
        return ChannelConnect.LINK_POPUP;
    }

    static public void nmg_channel_connect_setViewConfiguration(String jsonConfiguration) {
        Log.i(TAG, "nmg_channel_connect_setViewConfiguration  (configuration: " + jsonConfiguration + ")");

        JSONObject jsonValue = null;
        try {
            // On malformed JSON the exception is only printed and jsonValue stays null; the
            // builder receives that null, and the resulting configuration is still applied.
            jsonValue = new JSONObject(jsonConfiguration);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ChannelConnectConfiguration configuration = new ChannelConnectConfiguration.Builder()
                .setJSONObject(jsonValue)
                .build();

        ChannelConnect.setViewConfiguration(configuration);
    }

    static public String nmg_channel_connect_getDefaultValue() {
        // default configuration
        ChannelConnectConfiguration configuration = new ChannelConnectConfiguration.Builder().build();
        // Serializes a configuration built with no inputs, so callers get the builder's default
        // values as JSON text.
        String jsonConfiguration = configuration.toJSONObject().toString();
        Log.i(TAG, "nmg_channel_connect_getDefaultValue  (configuration: " + jsonConfiguration + ")");
        return jsonConfiguration;
    }

    static public boolean nmg_channel_connect_getGmc2Rotation() {
        // Only the text "true" in any letter case enables rotation: "TRUE" gives true, while "1",
        // "yes", null or "" give false.
        String value = SessionImpl.getInstance().getUrl("channel_connect_rotation");

        if (true == TextUtils.isEmpty(value)) {
            return false;
        }

        if (value.equalsIgnoreCase("true")) {
            return true;
        }

        return false;
    }
}
