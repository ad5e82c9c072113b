package com.zalvovan.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;
import com.zalvovan.EmailAuth;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

/**
 * The example: the game's part (the app's settings, the session created and signed in) and
 * Unity's part (the bridges called by name), against the stand-in server, where the example also
 * sets up a Kakao account and a friend. Unity's stand-in prints
 * every message it receives. Run it with:
 * mvn -q test -Dtest=EmailAuthExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class EmailAuthExample {
    public static final String GAME_CODE = "sample";
    public static final String CLIENT_ID = "sample_aos_k01";

    /** The game's manifest settings and the device's ID; emailAuthVersion null for V2. */
    public static Activity giveSettings(StandInServer server, String emailAuthVersion) {
        Bundle settings = new Bundle();
        settings.putString("com.zalvovan.GameCode", GAME_CODE);
        settings.putString("com.zalvovan.Zone", "real");
        settings.putString("com.zalvovan.Market", "google");
        settings.putString("com.zalvovan.GateUrl", server.getGateUrl());
        settings.putString("com.zalvovan.emailauth.ClientId", CLIENT_ID);
        settings.putString("com.zalvovan.emailauth.Version", emailAuthVersion);
        PackageInfo app = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        app.applicationInfo.metaData = settings;
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The game's start: settings, then the session created and signed in. */
    public static Activity startGame(StandInServer server, String emailAuthVersion) {
        Activity activity = giveSettings(server, emailAuthVersion);
        Result[] answer = new Result[2];
        Session.createSession(activity, result -> answer[0] = result);
        waitFor(() -> answer[0] != null);
        assertTrue(answer[0].getMessage(), answer[0].isSuccess());
        Session.signIn(result -> answer[1] = result);
        waitFor(() -> answer[1] != null);
        assertTrue(answer[1].getMessage(), answer[1].isSuccess());
        return activity;
    }

    /** Runs the app's main thread until the condition holds; fails after ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Calls a bridge's static method by name, as Unity's AndroidJavaClass does. */
    public static Object unity(String bridge, String method, Object... args) throws Exception {
        for (Method candidate : Class.forName("com.zalvovan.unity." + bridge).getMethods()) {
            if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
                Object answer = candidate.invoke(null, args);
                System.out.println(bridge + "." + method + " -> " + answer);
                return answer;
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** Waits until Unity has received that many messages. */
    public static void waitForUnity(int count) {
        waitFor(() -> UnityPlayer.messages.size() >= count);
    }

    @Test
    public void run() throws Exception {
        StandInServer server = new StandInServer();
        startGame(server, null);

        String account = "{\"mailAddress\":\"player@example.com\",\"password\":\"secret123\",\"gameName\":\"Sample\"}";
        unity("NMGEmailAuthUnity", "nmg_emailauth_getValues", "[\"countryCode\",\"emailAuthUrl\",\"gameCode\"]");
        unity("NMGEmailAuthUnity", "nmg_emailauth_execute", EmailAuth.GET_USER, account, 1);
        waitForUnity(1);
        unity("NMGEmailAuthUnity", "nmg_emailauth_execute", EmailAuth.SIGN_UP, account, 2);
        waitForUnity(2);
        System.out.println("the player follows the mail's link: " + server.follow(server.lastMailLink("player@example.com")));
        unity("NMGEmailAuthUnity", "nmg_emailauth_execute", EmailAuth.SIGN_IN, account, 3);
        waitForUnity(3);
        unity("NMGEmailAuthUnity", "nmg_emailauth_getToken");

        unity("NMGProfileUnity", "nmg_profile_setPlayerIDTag", "vip", 4);
        unity("NMGProfileUnity", "nmg_profile_requestMyPlayerIDTag", 5);
        waitForUnity(5);
        server.addKakaoUser("k1", "Player", SessionImpl.getInstance().getPlayerID(), false);
        server.addKakaoUser("k2", "Friend", null, false);
        server.addKakaoFriends("k1", "k2");
        unity("NMGKakaov2Unity", "nmg_kakao_requestFriends", 6);
        waitForUnity(6);
        unity("NMGChannelConnectUnity", "nmg_channel_connect_getDefaultValue");
        server.stop();
    }
}
