/*
 * Covers navigation and the screens' reactions. It checks the launcher chain from the first splash
 * through the second splash and the start screen to home, and the offline text after a
 * connectivity broadcast on each splash and exit screen. It also checks home's notification-access
 * dialog, and that back on start opens an exit screen that finishes the app.
 */
package mobi.almenex.notificationsaver.tool;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import mobi.almenex.notificationsaver.tool.SplashExit.activities.ExitActivity;
import mobi.almenex.notificationsaver.tool.SplashExit.activities.FirstSplashActivity;
import mobi.almenex.notificationsaver.tool.SplashExit.activities.SecondSplashActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @After
    public void tearDown() {
        // Some tests never create GlobalValues, so it is dropped only when present.
        if (GlobalValues.mValues != null) GlobalValues.voidInstance();
    }

    private static Intent clickAndGetNext(Activity activity, int buttonId) {
        activity.findViewById(buttonId).performClick();
        // Clicking only records the next screen's intent; it is returned to build that screen for
        // the next step.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void launcherLeadsThroughSplashesAndStartToHome() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The manifest's launcher entry must be the first splash for the chain to begin there.
        assertEquals(FirstSplashActivity.class.getName(), launch.getComponent().getClassName());

        Activity first = Robolectric.buildActivity(FirstSplashActivity.class, launch).setup().get();
        Intent second = clickAndGetNext(first, R.id.btn_next);
        assertEquals(SecondSplashActivity.class.getName(), second.getComponent().getClassName());

        Activity secondActivity = Robolectric.buildActivity(SecondSplashActivity.class, second).setup().get();
        Intent start = clickAndGetNext(secondActivity, R.id.btn_next);
        assertEquals(Start_Activity.class.getName(), start.getComponent().getClassName());

        Activity startActivity = Robolectric.buildActivity(Start_Activity.class, start).setup().get();
        // The start screen uses its own button, btn_start, while the splash screens share
        // btn_next.
        Intent home = clickAndGetNext(startActivity, R.id.btn_start);
        assertEquals(Home_Activity.class.getName(), home.getComponent().getClassName());
    }

    @Test
    public void connectivityChangeUpdatesEachSplashAndExitScreen() {
        ConnectivityManager connectivityManager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        for (Class<? extends Activity> screen : new Class[]{
                FirstSplashActivity.class, SecondSplashActivity.class, ExitActivity.class}) {
            // setup runs onCreate, which registers each screen's connectivity receiver.
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            TextView state = activity.findViewById(R.id.network_state);
            // With no active network, isOnline is false, so the broadcast must switch the label to
            // the offline text.
            shadowOf(connectivityManager).setActiveNetworkInfo(null);
            activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // The broadcast reaches the receiver only once the main looper runs.
            shadowOf(activity.getMainLooper()).idle();
            assertEquals(activity.getString(R.string.offline), state.getText().toString());
        }
    }

    @Test
    public void homeAsksForNotificationAccessUntilGranted() {
        Activity home = Robolectric.buildActivity(Home_Activity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The positive button asks for the listener settings screen with a result, so its intent
        // is read from the started-for-result record.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(home.getMainLooper()).idle();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(home).getNextStartedActivityForResult().intent.getAction());

        // Forgets the first dialog, so the null check below sees only dialogs from the second home
        // screen.
        ShadowAlertDialog.reset();
        // The enabled listeners setting lists components as package/class; once this app's
        // listener is listed, home shows no dialog.
        Settings.Secure.putString(home.getContentResolver(), "enabled_notification_listeners",
                home.getPackageName() + "/" + NotificationListenerService.class.getName());
        Robolectric.buildActivity(Home_Activity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void backOnStartOpensExitWhoseButtonClosesTheApp() {
        Activity start = Robolectric.buildActivity(Start_Activity.class).setup().get();
        start.onBackPressed();
        Intent exit = shadowOf(start).getNextStartedActivity();
        assertEquals(ExitActivity.class.getName(), exit.getComponent().getClassName());

        Activity exitActivity = Robolectric.buildActivity(ExitActivity.class, exit).setup().get();
        exitActivity.findViewById(R.id.btn_next).performClick();
        // The exit button calls finishAffinity, which leaves the exit screen finishing.
        assertTrue(exitActivity.isFinishing());
    }
}
