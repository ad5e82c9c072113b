package com.zalvovan.uiview;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Which parts of the channel connect view show, named after their view ids
 * (nm_channel_connect_titlebar, _controller, _floating_back, _not_show_today). A part that the
 * JSON leaves out keeps its default.
 */
public class ChannelConnectConfiguration {
    private static final String[] PARTS = {"titlebar", "controller", "floating_back", "not_show_today"};
    private static final boolean[] DEFAULTS = {true, true, false, true};

    private final boolean[] shown;

    private ChannelConnectConfiguration(boolean[] shown) {
        this.shown = shown;
    }

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < PARTS.length; i++) {
                json.put(PARTS[i], shown[i]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public static class Builder {
        private final boolean[] shown = DEFAULTS.clone();

        public Builder setJSONObject(JSONObject json) {
            for (int i = 0; json != null && i < PARTS.length; i++) {
                shown[i] = json.optBoolean(PARTS[i], shown[i]);
            }
            return this;
        }

        public ChannelConnectConfiguration build() {
            return new ChannelConnectConfiguration(shown.clone());
        }
    }
}
