/*
 * Brings up the launcher screen while the token server runs and waits up to about five seconds for
 * the token preference. It then draws the window into a bitmap, writes it as PNG, and prints which
 * screen was shown and what the server received.
 */
package mobi.almenex.notificationsaver.tool;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.net.URL;

import mobi.almenex.notificationsaver.tool.SplashExit.Global.Globals;
import stubs.TokenServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start, not part of the test run: with the token stand-in listening where
 * Globals.url_gcm points, it launches the manifest's MAIN/LAUNCHER activity under Robolectric and
 * saves its screen as target/launcher.png. Run: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        // The server takes its port from Globals.url_gcm, so it listens where the token request is
        // sent.
        TokenServer tokenServer = new TokenServer(new URL(Globals.url_gcm).getPort());
        try {
            Context context = RuntimeEnvironment.getApplication();
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // The class is loaded by the name the manifest resolves to, so this code names no
            // screen class.
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
            // At most 50 rounds of 100 ms; idling the main looper each round lets work posted back
            // to it run.
            for (int i = 0; i < 50 && !Globals.getPrefBoolean(context, "token"); i++) {
                Thread.sleep(100);
                shadowOf(activity.getMainLooper()).idle();
            }
            View screen = activity.getWindow().getDecorView();
            // The decor view must already have a width and height from setup, since createBitmap
            // rejects a zero size.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println(intent.getComponent().getShortClassName() + " shown in target/launcher.png; "
                    + "token registered: " + Globals.getPrefBoolean(context, "token") + " " + tokenServer.tokens);
        } finally {
            // Stopped in finally, so the port is freed even when launching or saving fails.
            tokenServer.stop();
        }
    }
}
