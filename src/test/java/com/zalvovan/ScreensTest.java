/*
 * Drives AUTHENTICATE, ACCOUNT_SETTING and SET_RECOVERY_EMAIL from the Unity bridge. These actions
 * answer only after a dialog closes. startAction records the handler number, calls the bridge and
 * waits for the dialog. page hands a link to the dialog's web view client as if the page had
 * navigated there. answer waits for the message with the recorded number. Each test starts with a
 * signed-up, verified account, and ChannelTest reuses ADDRESS, PASSWORD and page.
 */
package com.zalvovan;

import static com.zalvovan.EmailAuthBridge.execute;
import static com.zalvovan.example.EmailAuthExample.startGame;
import static com.zalvovan.example.EmailAuthExample.unity;
import static com.zalvovan.example.EmailAuthExample.waitFor;
import static com.zalvovan.example.EmailAuthExample.waitForUnity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.emailauth.EmailAuthDataManager;
import com.zalvovan.emailauth.uiview.EmailAuthDialog;
import com.zalvovan.emailauth.uiview.RecoveryEmailDialog;
import com.zalvovan.standin.StandInServer;
import com.zalvovan.util.Utils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Actions 21 to 23 from the Unity bridge, with the pages played through the web view's client. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    static final String ADDRESS = "player@example.com";
    static final String PASSWORD = "secret123";
    private StandInServer server;
    /**
     * The handler number of the action in flight. answer reads it, so only one dialog action may
     * be pending at a time.
     */
    private int pending;

    @Before
    public void start() throws Exception {
        server = new StandInServer();
        UnityPlayer.messages.clear();
        startGame(server, null);
        EmailAuthBridge.signUp(server, ADDRESS, PASSWORD);
    }

    @After
    public void stop() {
        server.stop();
    }

    static View view(Dialog dialog, String name) {
        // The id is looked up by name in the app's package.
        return dialog.findViewById(Utils.getViewId(dialog.getContext(), name));
    }

    static WebView webView(Dialog dialog) {
        return (WebView) view(dialog, "nm_email_auth_webview");
    }

    /** Plays the page: it opens the link, which the web view hands to its client. */
    static void page(Dialog dialog, String link) {
        WebView webView = webView(dialog);
        // The client must take the link itself (return true), so the web view does not load it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));
    }

    /** Starts an action whose answer comes after a dialog; answers that dialog. */
    private Dialog startAction(int action) throws Exception {
        // Set before the call so that answer knows which message belongs to this action.
        pending = UnityPlayer.messages.size() + 1;
        unity("NMGEmailAuthUnity", "nmg_emailauth_execute", action, "{}", pending);
        // The dialog is shown asynchronously.
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** The answer to the action started last. */
    private JSONObject answer() throws Exception {
        waitForUnity(pending);
        return new JSONObject(UnityPlayer.messages.get(pending - 1)).getJSONObject("response");
    }

    private JSONObject authenticate() throws Exception {
        Dialog dialog = startAction(EmailAuth.AUTHENTICATE);
        page(dialog, server.loginPage("sample", ADDRESS, PASSWORD));
        // A successful login page closes the dialog before the answer is posted.
        assertFalse(dialog.isShowing());
        return answer();
    }

    @Test
    public void authenticateThroughTheLoginPageKeepsTheToken() throws Exception {
        Dialog dialog = startAction(EmailAuth.AUTHENTICATE);
        assertTrue(dialog instanceof EmailAuthDialog);
        String url = shadowOf(webView(dialog)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server.getBaseUrl() + "/emailauth/login?"));
        assertTrue(url, url.contains("clientId=sample_aos_k01") && url.contains("gameCode=sample"));

        page(dialog, server.loginPage("sample", ADDRESS, PASSWORD));
        JSONObject response = answer();
        assertEquals(0, response.getInt("resultCode"));
        JSONObject data = response.getJSONObject("resultData");
        JSONObject token = new JSONObject((String) unity("NMGEmailAuthUnity", "nmg_emailauth_getToken"));
        assertEquals(data.getString("accessToken"), token.getString("accessToken"));
        assertEquals(data.getString("userKey"), token.getString("userKey"));
        assertEquals(data.getLong("expiresIn"), token.getLong("expiresIn"));
        Context context = ActivityManager.getInstance().getApplicationContext();
        // Signing in through the page also stores the address.
        assertEquals(ADDRESS, EmailAuthDataManager.getEmailAddress(context));

        Dialog before = ShadowDialog.getLatestDialog();
        // With a valid token, AUTHENTICATE answers without a dialog but with a new access token.
        JSONObject refreshed = execute(EmailAuth.AUTHENTICATE, "{}");
        assertEquals(0, refreshed.getInt("resultCode"));
        assertSame("no dialog for a valid token", before, ShadowDialog.getLatestDialog());
        assertFalse(data.getString("accessToken").equals(refreshed.getJSONObject("resultData").getString("accessToken")));
    }

    @Test
    public void authenticateAnswersCancelOnBackAndAFailedPageKeepsTheDialog() throws Exception {
        Dialog dialog = startAction(EmailAuth.AUTHENTICATE);
        page(dialog, server.loginPage("sample", ADDRESS, "wrongpass1"));
        // A failed login page leaves the dialog open.
        assertTrue(dialog.isShowing());
        dialog.onBackPressed();
        // The back key cancels with -2021004 and closes the dialog.
        assertEquals(-2021004, answer().getInt("resultCode"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void accountSettingNeedsTheEmailSignInAndAnswersClosed() throws Exception {
        // Without an email sign-in, ACCOUNT_SETTING answers -2022104 at once, with no dialog.
        assertEquals(-2022104, execute(EmailAuth.ACCOUNT_SETTING, "{}").getInt("resultCode"));
        String accessToken = authenticate().getJSONObject("resultData").getString("accessToken");

        Dialog dialog = startAction(EmailAuth.ACCOUNT_SETTING);
        String url = shadowOf(webView(dialog)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server.getBaseUrl() + "/emailauth/manage?"));
        // The manage page URL carries the current access token.
        assertTrue(url, url.contains("accessToken=" + accessToken));
        dialog.onBackPressed();
        JSONObject closed = answer();
        assertEquals(0, closed.getInt("resultCode"));
        // Closing the account page counts as success, with resultMessage "closed".
        assertEquals("closed", closed.getString("resultMessage"));
    }

    @Test
    public void recoveryEmailIsOfferedOncePerIntervalUntilSet() throws Exception {
        String accessToken = authenticate().getJSONObject("resultData").getString("accessToken");
        String userKey = new JSONObject((String) unity("NMGEmailAuthUnity", "nmg_emailauth_getToken")).getString("userKey");
        Context context = ActivityManager.getInstance().getApplicationContext();

        Dialog offer = startAction(EmailAuth.SET_RECOVERY_EMAIL);
        assertTrue(offer instanceof RecoveryEmailDialog);
        assertEquals(ADDRESS, ((TextView) view(offer, "nm_email_auth_recovery_email_address")).getText().toString());
        view(offer, "nm_email_auth_recovery_close").performClick();
        assertEquals("closed", answer().getString("resultMessage"));
        // Asking again within the interval answers -2023402, with no dialog.
        assertEquals(-2023402, execute(EmailAuth.SET_RECOVERY_EMAIL, "{}").getInt("resultCode"));

        // Setting the last-shown time for this user key to 0 puts it outside the interval, so the
        // offer shows again.
        EmailAuthDataManager.setLastShownRecoveryEmail(context, userKey, 0);
        offer = startAction(EmailAuth.SET_RECOVERY_EMAIL);
        // Confirming opens a second dialog that shows the manage page.
        view(offer, "nm_email_auth_recovery_confirm").performClick();
        Dialog account = ShadowDialog.getLatestDialog();
        assertNotSame(offer, account);
        assertTrue(shadowOf(webView(account)).getLastLoadedUrl().contains("/emailauth/manage?"));
        // The server records a recovery address for this token, as if it had been entered on the
        // page.
        assertTrue(server.accountPage(accessToken, "backup@example.com"));
        account.onBackPressed();
        assertEquals("closed", answer().getString("resultMessage"));

        EmailAuthDataManager.setLastShownRecoveryEmail(context, userKey, 0);
        // Once a recovery address is set, the action answers -2023401 and the stored status for
        // this user key is true.
        assertEquals(-2023401, execute(EmailAuth.SET_RECOVERY_EMAIL, "{}").getInt("resultCode"));
        assertTrue(EmailAuthDataManager.getRecoveryEmailStatus(context, userKey));

        // The gate is read at startGame, so the restart is needed. With the offer turned off, the
        // action answers -2023403.
        server.gate.put("showRecoveryEmail", "false");
        startGame(server, null);
        assertEquals(-2023403, execute(EmailAuth.SET_RECOVERY_EMAIL, "{}").getInt("resultCode"));
    }
}
