/*
 * Tests SendAppToken against local HTTP servers. The first splash sends the app name as its token
 * while online and sets the token preference, and a direct call sends the token it is given. A
 * false status or an unreachable server leaves the preference unset.
 */
package mobi.almenex.notificationsaver.tool;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import mobi.almenex.notificationsaver.tool.SplashExit.GCM.SendAppToken;
import mobi.almenex.notificationsaver.tool.SplashExit.Global.Globals;
import mobi.almenex.notificationsaver.tool.SplashExit.activities.FirstSplashActivity;
import stubs.TokenServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SendAppTokenTest {
    /**
     * url_gcm is a mutable static shared by all tests, so its starting value is kept here and
     * restored after each test.
     */
    private final String defaultUrl = Globals.url_gcm;
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        Globals.url_gcm = defaultUrl;
    }

    @Test
    public void firstSplashRegistersTheTokenWhileOnline() throws Exception {
        // Port 0 lets the server take any free port, read back with getPort.
        TokenServer tokenServer = new TokenServer(0);
        Globals.url_gcm = "http://127.0.0.1:" + tokenServer.getPort() + "/token";
        // Makes the task's background work run on the calling thread, so the request is made
        // during setup.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try {
            Robolectric.buildActivity(FirstSplashActivity.class).setup();
        } finally {
            tokenServer.stop();
        }
        assertTrue(Globals.getPrefBoolean(context, "token"));
        // The server keeps tokens by app ID, and the splash sends the app name as the token.
        assertEquals(context.getString(R.string.app_name), tokenServer.tokens.get(Globals.APP_ID));
    }

    @Test
    public void theGivenTokenIsSent() throws Exception {
        TokenServer tokenServer = new TokenServer(0);
        Globals.url_gcm = "http://127.0.0.1:" + tokenServer.getPort() + "/token";
        try {
            // get waits up to 10 s for the task, so the server has the token before it stops.
            new SendAppToken(context).execute(new String[]{"device-1"}).get(10, TimeUnit.SECONDS);
        } finally {
            tokenServer.stop();
        }
        assertEquals("device-1", tokenServer.tokens.get(Globals.APP_ID));
    }

    @Test
    public void anyOtherAnswerOrAFailedRequestLeavesTheTokenUnset() throws Exception {
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        refusing.createContext("/", exchange -> {
            // A well-formed reply whose status is false must not set the preference.
            byte[] answer = "{\"status\":false}".getBytes();
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        refusing.start();
        Globals.url_gcm = "http://127.0.0.1:" + refusing.getAddress().getPort() + "/token";
        new SendAppToken(context).execute(new String[]{"token"}).get(10, TimeUnit.SECONDS);
        assertFalse(Globals.getPrefBoolean(context, "token"));

        // With the server stopped the request fails, and the preference must still be unset.
        refusing.stop(0);
        new SendAppToken(context).execute(new String[]{"token"}).get(10, TimeUnit.SECONDS);
        assertFalse(Globals.getPrefBoolean(context, "token"));
    }
}
