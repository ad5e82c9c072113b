package com.zalvovan.network;

import java.util.HashMap;
import java.util.Map;

/**
 * The game server's channel calls.
 */
public class ChannelNetwork {

    /**
     * Links the channel that the headers' channel token proves to the target player. The
     * listener gets the JSON body: resultCode (200 on success), resultMessage, errorCode.
     */
    public static void setChannel(Map<String, String> headers, String authUrl, String channelCode, String gameToken,
                                  String gameCode, String playerID, String deviceKey, String targetPlayerID,
                                  String nmDeviceKey, HttpAsyncTask.HttpAsyncTaskListener listener) {
        HttpAsyncTask task = new HttpAsyncTask(authUrl + "/channel/link", "POST");
        for (Map.Entry<String, String> header : headers.entrySet()) {
            task.addHeader(header.getKey(), header.getValue());
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("channelCode", channelCode);
        params.put("gameToken", gameToken);
        params.put("gameCode", gameCode);
        params.put("playerID", playerID);
        params.put("deviceKey", deviceKey);
        params.put("targetPlayerID", targetPlayerID);
        params.put("nmDeviceKey", nmDeviceKey);
        task.execute(params, listener);
    }
}
