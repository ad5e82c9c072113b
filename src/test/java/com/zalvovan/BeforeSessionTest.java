/*
 * Checks that EmailAuth answers placeholders before any session exists: execute returns -1, the
 * token's accessToken is empty and getValues is empty. The test gives settings with giveSettings
 * but does not call startGame. It then calls onSignedSession directly.
 */
package com.zalvovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalvovan.emailauth.EmailAuthV2Impl;
import com.zalvovan.emailauth.Request;
import com.zalvovan.example.EmailAuthExample;
import com.zalvovan.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

/** Its own class: the SDK's singletons live for the whole test JVM, and this needs none made. */
@RunWith(RobolectricTestRunner.class)
public class BeforeSessionTest {

    @Test
    public void beforeASessionEmailAuthAnswersItsPlaceholders() throws Exception {
        StandInServer server = new StandInServer();
        EmailAuthExample.giveSettings(server, null);
        assertEquals(-1, EmailAuth.execute(new Request()));
        assertEquals("", EmailAuth.getToken().accessToken);
        assertTrue(EmailAuth.getValues(new HashSet<>(Arrays.asList("gameCode"))).isEmpty());
        EmailAuthV2Impl.getInstance().onSignedSession();
        server.stop();
    }
}
