/*
 * Robolectric tests that open the email login dialog through the Unity AUTHENTICATE call and then
 * hand links to its web view, checking what each link does: views shown or hidden, other apps
 * started, page scripts run, logs sent to the server and the dialog closed. Every test starts from
 * the same setup: a fresh server, a started game, the dialog showing, the trackingId taken from
 * the first URL the web view loaded, and the server's logs cleared so only logs from the link
 * under test count. The page, view and webView helpers come from ScreensTest. started() consumes
 * one started activity per call, and log and answerCode wait because logs and Unity answers arrive
 * later.
 */
package com.zalvovan;

import static com.zalvovan.ScreensTest.page;
import static com.zalvovan.ScreensTest.view;
import static com.zalvovan.ScreensTest.webView;
import static com.zalvovan.example.EmailAuthExample.startGame;
import static com.zalvovan.example.EmailAuthExample.unity;
import static com.zalvovan.example.EmailAuthExample.waitFor;
import static com.zalvovan.example.EmailAuthExample.waitForUnity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.emailauth.EmailAuthDeepLinkManager;
import com.zalvovan.standin.StandInServer;
import com.zalvovan.util.Utils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The links that the email pages open, handled by EmailAuthWebViewClient in the login dialog. */
@RunWith(RobolectricTestRunner.class)
public class WebViewLinksTest {
    private StandInServer server;
    private Dialog dialog;
    /**
     * Read from the first loaded URL; purchase links and sendlog logs are expected to carry this
     * same value.
     */
    private String trackingId;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void openTheLoginDialog() throws Exception {
        server = new StandInServer();
        UnityPlayer.messages.clear();
        startGame(server, null);
        // AUTHENTICATE with handler number 1 opens the dialog; the tests that close it read this
        // call's answer through answerCode.
        unity("NMGEmailAuthUnity", "nmg_emailauth_execute", EmailAuth.AUTHENTICATE, "{}", 1);
        // The dialog is not asserted to show by the time the call returns, so the setup polls for
        // it before reading it.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        dialog = ShadowDialog.getLatestDialog();
        trackingId = Uri.parse(shadowOf(webView(dialog)).getLastLoadedUrl()).getQueryParameter("trackingId");
        // Drops the logs sent while opening the dialog, so log() sees only those from the link
        // under test.
        server.logs.clear();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Waits until a log with this detail ID has arrived and returns the logDesc of the first such
     * log.
     */
    private JSONObject log(int detailId) {
        waitFor(() -> server.logs.stream().anyMatch(log -> log.optInt("logDetailId") == detailId));
        return server.logs.stream().filter(log -> log.optInt("logDetailId") == detailId).findFirst().get()
                .optJSONObject("logDesc");
    }

    /**
     * Since setup cleared the messages, the first Unity message is the AUTHENTICATE answer.
     */
    private int answerCode() throws Exception {
        waitForUnity(1);
        return new JSONObject(UnityPlayer.messages.get(0)).getJSONObject("response").getInt("resultCode");
    }

    /**
     * Each call removes the intent it returns and gives null once no further activity was started.
     */
    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void progressAndPageErrorDriveTheView() {
        // The inprogress link must show the progress view.
        page(dialog, "nmsample://nmwebview/inprogress");
        assertEquals(View.VISIBLE, view(dialog, "nm_email_auth_inprogress").getVisibility());

        WebView webView = webView(dialog);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A load that fails between start and finish ends with the error view shown, the web view
        // frame hidden and the title set to Zalvovan.
        client.onPageStarted(webView, "http://page", null);
        client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", "http://page");
        client.onPageFinished(webView, "http://page");
        assertEquals(View.VISIBLE, view(dialog, "nm_email_auth_error").getVisibility());
        assertEquals(View.GONE, view(dialog, "nm_email_auth_webview_frame").getVisibility());
        assertEquals("Zalvovan", ((TextView) view(dialog, "nm_email_auth_title")).getText().toString());

        // A later clean load of the page hides the error view and shows the frame again, so the
        // error lasts only for the failed load.
        client.onPageStarted(webView, "http://page", null);
        client.onPageFinished(webView, "http://page");
        assertEquals(View.GONE, view(dialog, "nm_email_auth_error").getVisibility());
        assertEquals(View.VISIBLE, view(dialog, "nm_email_auth_webview_frame").getVisibility());
    }

    @Test
    public void outsideLinksStartOtherApps() {
        // The target URL is encoded so it travels as one query parameter, and the started activity
        // must get it decoded.
        page(dialog, "nmsample://nmwebview/show?url=" + Uri.encode("https://help.example.com/faq"));
        assertEquals("https://help.example.com/faq", started().getDataString());

        // An empty productCode starts nothing: only the second link's intent is taken below, and
        // the later null shows the empty one added none.
        page(dialog, "nmsample://nmwebview/purchase?productCode=");
        page(dialog, "nmsample://nmwebview/purchase?productCode=gem_100");
        Uri purchase = started().getData();
        // The purchase goes out on the nmiapsample scheme with the product code and the dialog's
        // trackingId.
        assertEquals("nmiapsample", purchase.getScheme());
        assertEquals("gem_100", purchase.getQueryParameter("productCode"));
        assertEquals(trackingId, purchase.getQueryParameter("trackingId"));
        assertNull(started());

        page(dialog, "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end");
        Intent intent = started();
        assertEquals("zxing://scan/", intent.getDataString());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));

        // A market link starts the store app and leaves the dialog open.
        page(dialog, "market://details?id=com.example.game");
        assertEquals("market://details?id=com.example.game", started().getDataString());
        assertTrue(dialog.isShowing());

        // With checkActivities on, Robolectric throws when no activity resolves an intent; a link
        // to a package that is not installed must then be handled without closing the dialog.
        shadowOf(app).checkActivities(true);
        page(dialog, "intent://scan/#Intent;scheme=zxing;package=com.example.missing;end");
        assertTrue(dialog.isShowing());
    }

    @Test
    public void runOffersToStartAnInstalledGameOrToDownloadIt() {
        // Game info on the server maps game codes to packages: com.example.other is installed
        // below, com.example.newgame is not.
        server.games.put("other", "com.example.other");
        server.games.put("new", "com.example.newgame");
        // A MAIN/LAUNCHER activity, so the package manager finds a launch intent for the installed
        // game.
        ComponentName main = new ComponentName("com.example.other", "com.example.other.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);

        page(dialog, "nmsample://nmwebview/run?gamecode=other");
        // The confirm dialog appears only after a wait, so the test polls until the latest dialog
        // is a new one.
        waitFor(() -> ShadowDialog.getLatestDialog() != dialog);
        Dialog start = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(Utils.getStringId(app, "nm_uiview_start_game_desc")),
                ((TextView) view(start, "dialog_message_text")).getText().toString());
        // The right button of the start dialog launches the installed game's main activity.
        view(start, "dialog_right_button").performClick();
        assertEquals(main, started().getComponent());

        // For a game with no installed package the dialog offers a download, and its right button
        // opens the store page of the package from game info.
        page(dialog, "nmsample://nmwebview/run?gamecode=new");
        waitFor(() -> ShadowDialog.getLatestDialog() != start);
        Dialog download = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(Utils.getStringId(app, "nm_uiview_download_game_desc")),
                ((TextView) view(download, "dialog_message_text")).getText().toString());
        view(download, "dialog_right_button").performClick();
        assertEquals("market://details?id=com.example.newgame", started().getDataString());
    }

    @Test
    public void rewardAndPasteCallThePagesScript() {
        // reward calls the page function named in callback with no arguments.
        page(dialog, "nmsample://nmwebview/reward?callback=onReward");
        assertEquals("javascript:onReward()", shadowOf(webView(dialog)).getLastLoadedUrl());

        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("code", "it's\nA1"));
        // paste passes the clipboard text as a single-quoted script string, with a backslash
        // before the quote in it's and the newline written as backslash-n.
        page(dialog, "nmsample://nmwebview/paste?callback=onPaste");
        assertEquals("javascript:onPaste('it\\'s\\nA1')", shadowOf(webView(dialog)).getLastLoadedUrl());

        // Callbacks that are not a bare name, such as onReward() or onPaste('A1'), load nothing,
        // so the last loaded URL is still the earlier paste.
        page(dialog, "nmsample://nmwebview/reward?callback=" + Uri.encode("onReward()"));
        page(dialog, "nmsample://nmwebview/paste?callback=" + Uri.encode("onPaste('A1')"));
        assertEquals("javascript:onPaste('it\\'s\\nA1')", shadowOf(webView(dialog)).getLastLoadedUrl());
    }

    @Test
    public void sendlogAndAFailedAuthenticateReachTheLogServer() throws Exception {
        // Each sendlog link becomes a log with its logDetailId, and its fields are renamed inside
        // logDesc, e.g. authorizationCode abcde12345 becomes email_tid, with the dialog's
        // trackingId added as email_ui_tid.
        page(dialog, "nmsample://nmwebview/sendlog?logId=1&logDetailId=54&sendType=1&authorizationCode=abcde12345");
        page(dialog, "nmsample://nmwebview/sendlog?logId=1&logDetailId=56&resultCode=0");
        page(dialog, "nmsample://nmwebview/sendlog?logId=1&logDetailId=57&resultCode=-5");
        // A failed authenticate with 20003 is logged as detail 52 with that result and the game
        // code, and the dialog stays open.
        page(dialog, "nmsample://nmwebview/authenticate?resultCode=20003&loginType=1");
        assertEquals("abcde12345", log(54).getString("email_tid"));
        assertEquals(trackingId, log(54).getString("email_ui_tid"));
        assertEquals(0, log(56).getInt("email_change_password_result"));
        assertEquals(-5, log(57).getInt("email_set_submail_result"));
        assertEquals(20003, log(52).getInt("email_login_result"));
        assertEquals("sample", log(52).getString("gameCode"));
        assertTrue(dialog.isShowing());
    }

    @Test
    public void eventManagerLinkClosesAsUserCancel() throws Exception {
        // An app.event.manager link closes the dialog and answers Unity with -2021004.
        page(dialog, "nmsample://app.event.manager/retrieve?folder=all");
        assertFalse(dialog.isShowing());
        assertEquals(-2021004, answerCode());
    }

    @Test
    public void otherOwnSchemeLinkClosesThroughTheDeepLinks() throws Exception {
        // Any other link on the game's own scheme also closes the dialog, with the same answer
        // code.
        page(dialog, "nmsample://event/page?seq=381");
        assertFalse(dialog.isShowing());
        assertEquals(-2021004, answerCode());
    }

    @Test
    public void deepLinkManagerBuildsTheGamesUris() {
        // The purchase URI holds store type google, game code sample, the product, player ID,
        // trackingId, pMode WV and the encoded callback path, in that order.
        Uri purchase = EmailAuthDeepLinkManager.getPurchaseUri("T1", "gem_10");
        assertEquals("nmiapsample://purchase?storeType=google&gameCode=sample&productCode=gem_10&playerId="
                + SessionImpl.getInstance().getPlayerID() + "&trackingId=T1&pMode=WV&callbackUri=app.event.manager%2Fpurchase",
                purchase.toString());
        // Callback and close URIs use the game's scheme, with the channel name as host.
        assertEquals("nmsample://emailauth/callback", EmailAuthDeepLinkManager.getCallbackUri("emailauth").toString());
        assertEquals("nmsample://emailauth/close", EmailAuthDeepLinkManager.getCloseUri("emailauth").toString());
        // appendClose then appendCallback add close= and callback= after the existing query, both
        // with emailauth.
        assertEquals("http://x/a?b=1&close=emailauth&callback=emailauth", EmailAuthDeepLinkManager.appendCallback(
                EmailAuthDeepLinkManager.appendClose("http://x/a?b=1").toString(), "emailauth").toString());
    }
}
