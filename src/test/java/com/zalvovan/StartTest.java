/*
 * Robolectric tests that start the game against a local HTTP server and check that the session
 * settings, the Unity bridge, channel linking, incoming links and email-auth logs come out as that
 * server arranged them. Each test gets a fresh server in startServer, and the static Unity message
 * list is cleared there, so messages.get(0) always means this test's first message. Expected
 * values are read from the server itself, such as the base64 KEY_1 and IV_1 it makes at start and
 * its base URL, rather than written as fixed strings.
 */
package com.zalvovan;

import static com.zalvovan.example.EmailAuthExample.startGame;
import static com.zalvovan.example.EmailAuthExample.unity;
import static com.zalvovan.example.EmailAuthExample.waitFor;
import static com.zalvovan.example.EmailAuthExample.waitForUnity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ChannelManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.emailauth.EmailAuthLog;
import com.zalvovan.emailauth.EmailAuthV2Impl;
import com.zalvovan.emailauth.Response;
import com.zalvovan.standin.StandInServer;
import com.zalvovan.storage.ChannelDataManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = new StandInServer();
        // UnityPlayer.messages is static and outlives each test, so without this clear
        // waitForUnity(1) could be met by an earlier test's message.
        UnityPlayer.messages.clear();
    }

    @After
    public void stopServer() {
        // Shuts the HTTP server so each test leaves no listening server behind.
        server.stop();
    }

    @Test
    public void theStartReachesTheChannelAndUnity() throws Exception {
        startGame(server, null);
        // The values the start stored are read back by name: aesKey and aesIV must equal the
        // base64 key and IV the server put in its gate answer, and emailAuthUrl its base URL,
        // which shows the gate answer reached the client.
        Map<String, Object> values = EmailAuth.getValues(new HashSet<>(Arrays.asList("aesKey", "aesIV", "countryCode", "emailAuthUrl")));
        assertEquals(server.gate.get("KEY_1"), values.get("aesKey"));
        assertEquals(server.gate.get("IV_1"), values.get("aesIV"));
        assertEquals("KR", values.get("countryCode"));
        assertEquals(server.getBaseUrl(), values.get("emailAuthUrl"));
        String playerID = SessionImpl.getInstance().getPlayerID();
        // The server issues a new game token on each device sign-in, and the start is expected to
        // have stored one.
        assertFalse(SessionImpl.getInstance().getGameToken().isEmpty());

        // GET_USER for an address no account holds, with handler number 42, which the answer to
        // Unity must echo back.
        unity("NMGEmailAuthUnity", "nmg_emailauth_execute", EmailAuth.GET_USER, "{\"mailAddress\":\"a@example.com\"}", 42);
        waitForUnity(1);
        JSONObject message = new JSONObject(UnityPlayer.messages.get(0));
        assertEquals(42, message.getInt("handlerNum"));
        assertEquals(0, message.getJSONObject("response").getInt("resultCode"));
        // The server answers 20000 for an address with no verified account, and the test expects
        // that to reach Unity as resultCode 0 with isExist false.
        assertFalse(message.getJSONObject("response").getJSONObject("resultData").getBoolean("isExist"));

        // With emailAuthViewUrl gone from the gate, the second start is expected to fall back to
        // the fixed view URL checked below.
        server.gate.remove("emailAuthViewUrl");
        startGame(server, null);
        // The server keeps one player per device key, so a second sign-in from the same device
        // returns the same playerID.
        assertEquals("the same device keeps its player", playerID, SessionImpl.getInstance().getPlayerID());
        assertEquals("https://mobileauth-view.service.example",
                EmailAuth.getValues(new HashSet<>(Arrays.asList("emailAuthViewUrl"))).get("emailAuthViewUrl"));
    }

    @Test
    public void playerInfoByChannelIDLinksOnceAndRefusesAnotherPlayer() throws Exception {
        startGame(server, "1");
        // Linking needs an account that has signed in; the sign-in's userKey serves as the channel
        // ID below.
        EmailAuthBridge.signUp(server, "link@example.com", "secret123");
        JSONObject signIn = EmailAuthBridge.execute(EmailAuth.SIGN_IN, EmailAuthBridge.account("link@example.com", "secret123"))
                .getJSONObject("resultData");
        String userKey = signIn.getString("userKey");
        Context context = ActivityManager.getInstance().getApplicationContext();
        // The server links a channel ID only when the request carries an access token it issued to
        // that account, so the sign-in's token is stored as the channel token first.
        ChannelDataManager.setChannelToken(context, EmailAuth.CHANNEL_NAME, signIn.getString("accessToken"));
        String playerID = SessionImpl.getInstance().getPlayerID();

        // One-slot holder the lambda can write to; each round resets it to null and waits until
        // the listener fills it.
        Object[][] answer = new Object[1][];
        Session.ConnectToChannelListener listener = (result, playerIDs) -> answer[0] = new Object[]{result, playerIDs};
        ChannelManager.getInstance().requestPlayerInfoByChannelID(EmailAuth.CHANNEL_NAME, userKey, listener);
        waitFor(() -> answer[0] != null);
        assertTrue(((Result) answer[0][0]).isSuccess());
        // The first request finds no holder, so the server records this player under channel code
        // "20" and the userKey.
        assertEquals(playerID, server.linkedPlayer("20", userKey));

        answer[0] = null;
        // A repeat request finds the link already held by this player and succeeds, listing that
        // player alone.
        ChannelManager.getInstance().requestPlayerInfoByChannelID(EmailAuth.CHANNEL_NAME, userKey, listener);
        waitFor(() -> answer[0] != null);
        assertTrue(((Result) answer[0][0]).isSuccess());
        assertEquals(Arrays.asList(playerID), answer[0][1]);

        // Moves the link to another player on the server side; the next request must fail and list
        // both the local player and the holder, in that order.
        server.link("20", userKey, "OTHERPLAYER");
        answer[0] = null;
        ChannelManager.getInstance().requestPlayerInfoByChannelID(EmailAuth.CHANNEL_NAME, userKey, listener);
        waitFor(() -> answer[0] != null);
        assertFalse(((Result) answer[0][0]).isSuccess());
        assertEquals(Arrays.asList(playerID, "OTHERPLAYER"), answer[0][1]);
    }

    @Test
    public void closeAndCallbackLinksReachTheEmailAuthChannel() {
        startGame(server, null);
        Response[] answer = new Response[1];
        EmailAuthV2Impl.getInstance().setEmailAuthViewListener(response -> answer[0] = response);
        // A link naming emailauth for both close and callback must reach the email-auth view
        // listener as resultCode -1 with "user cancel", already by the time onNewIntent returns,
        // since nothing is awaited.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("nmsample://event/page?close=emailauth&callback=emailauth"));
        ActivityManager.getInstance().onNewIntent(intent);
        assertNotNull(answer[0]);
        assertEquals(-1, answer[0].resultCode);
        assertEquals("user cancel", answer[0].resultMessage);
    }

    @Test
    public void emailAuthLogArrivesWithItsGameCode() throws Exception {
        startGame(server, null);
        // Logs arrive over HTTP on the server's thread, hence the wait; signIn(0) is expected as
        // detail 52 with the player's ID and game code "sample" inside logDesc, which the server
        // parses as JSON.
        EmailAuthLog.signIn(0);
        waitFor(() -> !server.logs.isEmpty());
        JSONObject log = server.logs.get(0);
        assertEquals(52, log.getInt("logDetailId"));
        assertEquals(SessionImpl.getInstance().getPlayerID(), log.getString("playerID"));
        assertEquals("sample", log.getJSONObject("logDesc").getString("gameCode"));

        EmailAuthLog.sendNewVersion("EmailAuth", "1.0", "sample");
        // The second log must carry EmailAuthLog's own LOG_ID and SDK_VERSION as its logId and
        // logDetailId.
        waitFor(() -> server.logs.size() == 2);
        assertEquals(EmailAuthLog.LOG_ID, server.logs.get(1).getInt("logId"));
        assertEquals(EmailAuthLog.SDK_VERSION, server.logs.get(1).getInt("logDetailId"));
    }
}
