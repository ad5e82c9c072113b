/*
 * Tests linking the email account to the current player with Session.connectToChannel, the auto
 * sign-in that a later startGame performs, and the clearing of stored channel data after a refused
 * token or a disconnect. The v2 test starts the game with null and connects through the login page
 * in a dialog. The v1 test starts with "1" and connects after a SIGN_IN. The auto sign-in's
 * outcome is read from the server's logs.
 */
package com.zalvovan;

import static com.zalvovan.example.EmailAuthExample.startGame;
import static com.zalvovan.example.EmailAuthExample.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;

import com.unity3d.player.UnityPlayer;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.emailauth.EmailAuthDataManager;
import com.zalvovan.standin.StandInServer;
import com.zalvovan.storage.ChannelDataManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Session.connectToChannel, the auto sign-in of a later Session.signIn, and disconnect. */
@RunWith(RobolectricTestRunner.class)
public class ChannelTest {
    private StandInServer server;
    /**
     * Holds the connect callback's result and player IDs. awaitConnected polls the first slot.
     */
    private final Object[] connected = new Object[2];

    @Before
    public void start() {
        // Each test assigns server itself, because stop() needs one to exist.
        UnityPlayer.messages.clear();
    }

    @After
    public void stop() {
        server.stop();
    }

    private Result connect() {
        Session.connectToChannel(EmailAuth.CHANNEL_NAME, (result, playerIDs) -> {
            connected[0] = result;
            connected[1] = playerIDs;
        });
        // The callback may not have run yet, so this can answer null. awaitConnected waits for it
        // instead.
        return (Result) connected[0];
    }

    private Result awaitConnected() {
        waitFor(() -> connected[0] != null);
        return (Result) connected[0];
    }

    /** The result of the auto sign-in that the server's logs show (event 53), or null. */
    private static Integer autoSignInResult(StandInServer server) {
        // Scans the logs in arrival order and answers the first event 53 found.
        for (JSONObject log : server.logs) {
            if (log.optInt("logDetailId") == 53) {
                return log.optJSONObject("logDesc").optInt("email_auto_login_result");
            }
        }
        return null;
    }

    private static Context context() {
        return ActivityManager.getInstance().getApplicationContext();
    }

    @Test
    public void v2ConnectsThroughTheLoginPageAndARefusedTokenIsCleared() throws Exception {
        server = new StandInServer();
        startGame(server, null);
        EmailAuthBridge.signUp(server, ScreensTest.ADDRESS, ScreensTest.PASSWORD);
        connect();
        // Connecting in this flow shows a dialog asynchronously, so the test waits until it is
        // showing.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        ScreensTest.page(dialog, server.loginPage("sample", ScreensTest.ADDRESS, ScreensTest.PASSWORD));
        assertTrue(awaitConnected().getMessage(), ((Result) connected[0]).isSuccess());
        String userKey = EmailAuth.getToken().userKey;
        // The server now links this player to the email user key under "20".
        assertEquals(SessionImpl.getInstance().getPlayerID(), server.linkedPlayer("20", userKey));
        String storedToken = ChannelDataManager.getChannelToken(context(), EmailAuth.CHANNEL_NAME);

        // Restarting against the same server auto signs in with result 0, and the stored channel
        // token is replaced by a new one.
        startGame(server, null);
        waitFor(() -> autoSignInResult(server) != null);
        assertEquals(Integer.valueOf(0), autoSignInResult(server));
        assertTrue("refreshed", !storedToken.equals(ChannelDataManager.getChannelToken(context(), EmailAuth.CHANNEL_NAME)));

        // A new server does not know the stored token. The auto sign-in answers 4001 and clears
        // both the connected channel ID and the refresh token.
        StandInServer other = new StandInServer();
        startGame(other, null);
        waitFor(() -> autoSignInResult(other) != null);
        assertEquals(Integer.valueOf(4001), autoSignInResult(other));
        assertNull(ChannelDataManager.getConnectedChannelID(context(), EmailAuth.CHANNEL_NAME));
        assertNull(EmailAuthDataManager.getRefreshToken(context()));
        other.stop();
    }

    @Test
    public void v1ConnectsWithTheSignInTokenAndAutoSignsInUntilDisconnected() throws Exception {
        server = new StandInServer();
        startGame(server, "1");
        EmailAuthBridge.signUp(server, ScreensTest.ADDRESS, ScreensTest.PASSWORD);
        // This flow connects with the token from this sign-in, and no dialog is shown.
        EmailAuthBridge.execute(EmailAuth.SIGN_IN, EmailAuthBridge.account(ScreensTest.ADDRESS, ScreensTest.PASSWORD));
        connect();
        assertTrue(awaitConnected().getMessage(), ((Result) connected[0]).isSuccess());
        String userKey = EmailAuth.getToken().userKey;
        assertEquals(SessionImpl.getInstance().getPlayerID(), server.linkedPlayer("20", userKey));

        startGame(server, "1");
        waitFor(() -> autoSignInResult(server) != null);
        assertEquals(Integer.valueOf(0), autoSignInResult(server));

        Result[] disconnected = new Result[1];
        Session.disconnectFromChannel(EmailAuth.CHANNEL_NAME, result -> disconnected[0] = result);
        // The disconnect callback has already run when disconnectFromChannel returns, so its
        // result is checked without waiting.
        assertTrue(disconnected[0].isSuccess());
        assertNull(ChannelDataManager.getChannelToken(context(), EmailAuth.CHANNEL_NAME));
        assertNull(ChannelDataManager.getConnectedChannelID(context(), EmailAuth.CHANNEL_NAME));
        // The logs are cleared so that the earlier event 53 cannot answer the next check.
        server.logs.clear();
        startGame(server, "1");
        assertNull("no auto sign-in after disconnect", autoSignInResult(server));

        EmailAuthBridge.execute(EmailAuth.SIGN_IN, EmailAuthBridge.account(ScreensTest.ADDRESS, ScreensTest.PASSWORD));
        // Reset so awaitConnected waits for this connect's result and not the earlier one.
        connected[0] = null;
        connect();
        assertTrue(awaitConnected().isSuccess());
        StandInServer other = new StandInServer();
        startGame(other, "1");
        waitFor(() -> autoSignInResult(other) != null);
        // In this flow, a server that does not know the token answers 20007, and the connected
        // channel ID is cleared.
        assertEquals(Integer.valueOf(20007), autoSignInResult(other));
        assertNull(ChannelDataManager.getConnectedChannelID(context(), EmailAuth.CHANNEL_NAME));
        other.stop();
    }
}
