package com.zalvovan;

import static com.zalvovan.example.EmailAuthExample.unity;
import static com.zalvovan.example.EmailAuthExample.waitForUnity;
import static org.junit.Assert.assertEquals;

import com.unity3d.player.UnityPlayer;
import com.zalvovan.standin.StandInServer;

import org.json.JSONObject;

/** Unity's calls to the EmailAuth bridge in the tests. */
public class EmailAuthBridge {

    /** nmg_emailauth_execute as Unity calls it; answers the response that Unity receives. */
    public static JSONObject execute(int action, String params) throws Exception {
        int handlerNum = UnityPlayer.messages.size() + 1;
        assertEquals(1, unity("NMGEmailAuthUnity", "nmg_emailauth_execute", action, params, handlerNum));
        waitForUnity(handlerNum);
        JSONObject message = new JSONObject(UnityPlayer.messages.get(handlerNum - 1));
        assertEquals(handlerNum, message.getInt("handlerNum"));
        return message.getJSONObject("response");
    }

    public static String account(String address, String password) {
        return "{\"mailAddress\":\"" + address + "\",\"password\":\"" + password + "\",\"gameName\":\"Sample\"}";
    }

    /** SIGN_UP, then the player follows the mail's link. */
    public static JSONObject signUp(StandInServer server, String address, String password) throws Exception {
        JSONObject codes = execute(EmailAuth.SIGN_UP, account(address, password)).getJSONObject("resultData");
        server.follow(server.lastMailLink(address));
        return codes;
    }
}
