/*
 * Plays calls to the NMGKakaov2Unity, NMGProfileUnity and NMGChannelConnectUnity bridges the way
 * Unity would make them, and checks the JSON message each call posts back. Setup gives a fresh
 * StandInServer four users: k1 is linked to the current player, k2 and k3 to other players, and k4
 * to none, with k1 befriended to the other three. call() relies on the message count, so calls
 * within a test run one after another.
 */
package com.zalvovan;

import static com.zalvovan.example.EmailAuthExample.startGame;
import static com.zalvovan.example.EmailAuthExample.unity;
import static com.zalvovan.example.EmailAuthExample.waitFor;
import static com.zalvovan.example.EmailAuthExample.waitForUnity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.unity3d.player.UnityPlayer;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.emailauth.EmailAuthLog;
import com.zalvovan.standin.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/** The Kakao, Profile and ChannelConnect bridges, from Unity's call to the message it receives. */
@RunWith(RobolectricTestRunner.class)
public class BridgesTest {
    private StandInServer server;
    private String playerID;

    @Before
    public void start() throws Exception {
        server = new StandInServer();
        UnityPlayer.messages.clear();
        startGame(server, null);
        // The player ID is read after startGame, so k1 is linked to this session's player.
        playerID = SessionImpl.getInstance().getPlayerID();
        server.addKakaoUser("k1", "Me", playerID, false);
        server.addKakaoUser("k2", "Friend", "PLAYER2", false);
        // The true flag gives k3, whose messages the send test sees refused with detailCode 403.
        server.addKakaoUser("k3", "Quiet", "PLAYER3", true);
        // With no player ID, k4 shows up among the non-app friends.
        server.addKakaoUser("k4", "Outsider", null, false);
        server.addKakaoFriends("k1", "k2");
        server.addKakaoFriends("k1", "k3");
        server.addKakaoFriends("k1", "k4");
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Calls the bridge with the next handlerNum and answers the message Unity receives. */
    private JSONObject call(String bridge, String method, Object... args) throws Exception {
        // The handler number is the count of messages plus 1, which works because start() clears
        // the list.
        int handlerNum = UnityPlayer.messages.size() + 1;
        // copyOf adds one empty slot, and the next line fills it with the handler number as the
        // bridge's last argument.
        Object[] withHandler = java.util.Arrays.copyOf(args, args.length + 1);
        withHandler[args.length] = handlerNum;
        unity(bridge, method, withHandler);
        waitForUnity(handlerNum);
        // Reading by index assumes the messages arrive in call order and that nothing else posts a
        // message in between.
        JSONObject message = new JSONObject(UnityPlayer.messages.get(handlerNum - 1));
        assertEquals(handlerNum, message.getInt("handlerNum"));
        return message;
    }

    private static int code(JSONObject message) throws Exception {
        return message.getJSONObject("result").getInt("code");
    }

    @Test
    public void myAndTalkProfileUntilUnregistered() throws Exception {
        JSONObject me = call("NMGKakaov2Unity", "nmg_kakao_requestMyProfile");
        assertEquals(0, code(me));
        assertEquals("k1", me.getJSONObject("kakaoProfile").getString("kakaoId"));
        assertEquals(playerID, me.getJSONObject("kakaoProfile").getString("playerId"));
        assertEquals("Me", call("NMGKakaov2Unity", "nmg_kakao_requestTalkProfile").getJSONObject("kakaoProfile").getString("nickname"));

        assertEquals(0, code(call("NMGKakaov2Unity", "nmg_kakao_unregister")));
        JSONObject after = call("NMGKakaov2Unity", "nmg_kakao_requestMyProfile");
        // After unregister, the profile request answers detailCode 404 and a null profile instead
        // of failing the call.
        assertEquals(404, after.getJSONObject("result").getInt("detailCode"));
        assertTrue(after.isNull("kakaoProfile"));
    }

    @Test
    public void messagesGoOnlyToKnownFriendsThatAcceptThem() throws Exception {
        JSONObject early = call("NMGKakaov2Unity", "nmg_kakao_sendMessage", "k2", "t1", "{}");
        // A send before requestFriends has loaded the friends answers 196610. The unknown k9 gets
        // the same code further down.
        assertEquals(196610, code(early));

        JSONObject friends = call("NMGKakaov2Unity", "nmg_kakao_requestFriends");
        JSONArray app = friends.getJSONArray("appFriendProfileList");
        JSONArray nonApp = friends.getJSONArray("nonAppFriendProfileList");
        // k2 and k3 both have player IDs, so both count as app friends, with PLAYER2 listed first.
        assertEquals(2, app.length());
        assertEquals("PLAYER2", app.getJSONObject(0).getString("playerId"));
        assertEquals("k4", nonApp.getJSONObject(0).getString("kakaoId"));
        assertTrue(nonApp.getJSONObject(0).isNull("playerId"));

        assertEquals(0, code(call("NMGKakaov2Unity", "nmg_kakao_sendMessage", "k2", "t1", "{\"name\":\"Me\"}")));
        assertEquals("k2", server.kakaoMessages.get(0).get("kakaoId"));
        // The tags string reaches the server exactly as it was given.
        assertEquals("{\"name\":\"Me\"}", server.kakaoMessages.get(0).get("tags"));

        File image = File.createTempFile("gift", ".png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // Writes a 4x4 PNG to a temp file. Its path is what the bitmap send hands to the
            // bridge.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The non-app friend k4 can still receive a message with an image.
        assertEquals(0, code(call("NMGKakaov2Unity", "nmg_kakao_sendMessageWithBitmap", "k4", "t2", image.getPath(), "")));
        assertFalse(server.kakaoMessages.get(1).get("image").isEmpty());

        assertEquals(403, call("NMGKakaov2Unity", "nmg_kakao_sendMessage", "k3", "t1", "").getJSONObject("result").getInt("detailCode"));
        assertEquals(196610, code(call("NMGKakaov2Unity", "nmg_kakao_sendMessage", "k9", "t1", "")));
        // Only the two successful sends reached the server. The refused and unknown recipients
        // added nothing.
        assertEquals(2, server.kakaoMessages.size());
    }

    @Test
    public void storyIsPosted() throws Exception {
        assertEquals(0, code(call("NMGKakaov2Unity", "nmg_kakao_postStory", "s1", "Level 10!")));
        assertEquals("Level 10!", server.kakaoStories.get(0).get("message"));
        // The story is posted as k1, the user linked to this player.
        assertEquals("k1", server.kakaoStories.get(0).get("from"));
    }

    @Test
    public void tagsAreKeptPerPlayerAndPerCharacter() throws Exception {
        assertEquals(0, code(call("NMGProfileUnity", "nmg_profile_setPlayerIDTag", "vip")));
        assertEquals(0, code(call("NMGProfileUnity", "nmg_profile_setCharacterIDTag", "tank", "C1")));
        assertEquals("[\"vip\"]", call("NMGProfileUnity", "nmg_profile_requestMyPlayerIDTag").getJSONArray("tagList").toString());
        assertEquals("[\"tank\"]", call("NMGProfileUnity", "nmg_profile_requestMyCharacterIDTag", "C1").getJSONArray("tagList").toString());
        // Tags are kept per character ID, so an untagged C2 answers an empty list.
        assertEquals("[]", call("NMGProfileUnity", "nmg_profile_requestMyCharacterIDTag", "C2").getJSONArray("tagList").toString());
    }

    @Test
    public void characterIDGoesWithPlatformLogs() throws Exception {
        // setCharacterID posts no message. The next platform log, sent by EmailAuthLog.signIn,
        // carries the ID.
        unity("NMGProfileUnity", "nmg_profile_setCharacterID", "C7");
        EmailAuthLog.signIn(0);
        // Logs reach the server asynchronously, so the test waits for the first one.
        waitFor(() -> !server.logs.isEmpty());
        assertEquals("C7", server.logs.get(0).getString("characterID"));
    }

    @Test
    public void handlerZeroSendsNothingOnSuccess() throws Exception {
        // Handler number 0 asks for no message on success.
        unity("NMGProfileUnity", "nmg_profile_setPlayerIDTag", "quiet", 0);
        unity("NMGKakaov2Unity", "nmg_kakao_postStory", "s1", "silent", 0);
        waitFor(() -> !server.kakaoStories.isEmpty());
        // After the story arrives, the test waits another 500 ms so that any late message would
        // have been posted before the emptiness check.
        long settled = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > settled);
        assertTrue(UnityPlayer.messages.isEmpty());
        // The message list is still empty, so this call uses handler 1 and confirms that the
        // silent tag was stored.
        JSONObject tags = call("NMGProfileUnity", "nmg_profile_requestMyPlayerIDTag");
        assertEquals("[\"quiet\"]", tags.getJSONArray("tagList").toString());
    }

    @Test
    public void channelConnectSettings() throws Exception {
        assertEquals(0, unity("NMGChannelConnectUnity", "nmg_channel_connect_get_default_popup"));
        assertEquals(1, unity("NMGChannelConnectUnity", "nmg_channel_connect_get_guest_popup"));
        assertEquals(2, unity("NMGChannelConnectUnity", "nmg_channel_connect_get_link_popup"));
        String defaults = (String) unity("NMGChannelConnectUnity", "nmg_channel_connect_getDefaultValue");
        assertTrue(new JSONObject(defaults).getBoolean("titlebar"));

        // A partial configuration is merged over the defaults, so controller stays true.
        unity("NMGChannelConnectUnity", "nmg_channel_connect_setViewConfiguration", "{\"titlebar\":false,\"floating_back\":true}");
        JSONObject kept = com.zalvovan.uiview.ChannelConnect.getViewConfiguration().toJSONObject();
        assertFalse(kept.getBoolean("titlebar"));
        assertTrue(kept.getBoolean("floating_back"));
        assertTrue(kept.getBoolean("controller"));
        // Malformed JSON resets the configuration to exactly the defaults read earlier.
        unity("NMGChannelConnectUnity", "nmg_channel_connect_setViewConfiguration", "{broken");
        assertEquals(defaults, com.zalvovan.uiview.ChannelConnect.getViewConfiguration().toJSONObject().toString());

        assertEquals(true, unity("NMGChannelConnectUnity", "nmg_channel_connect_getGmc2Rotation"));
        // The gate is read at startGame, so each change needs a restart. Either value put here
        // turns the rotation off.
        server.gate.put("channel_connect_rotation", "");
        startGame(server, null);
        assertEquals(false, unity("NMGChannelConnectUnity", "nmg_channel_connect_getGmc2Rotation"));
        server.gate.put("channel_connect_rotation", "false");
        startGame(server, null);
        assertEquals(false, unity("NMGChannelConnectUnity", "nmg_channel_connect_getGmc2Rotation"));
    }
}
