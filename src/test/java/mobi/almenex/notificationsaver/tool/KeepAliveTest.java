/*
 * Verifies the restart path. Destroying MainService or NotificationListenerService schedules an
 * alarm whose broadcast starts MainService again, and a newly created listener cancels its pending
 * alarm.
 */
package mobi.almenex.notificationsaver.tool;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    @After
    public void tearDown() {
        // The listener test never creates GlobalValues, so the instance is dropped only when one
        // exists.
        if (GlobalValues.mValues != null) GlobalValues.voidInstance();
    }

    private void assertMainServiceStarted() {
        // Takes the next recorded service start, so each check consumes one start.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MainService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void destroyedMainServiceIsStartedAgainByItsAlarm() {
        // Getting the instance with true starts MainService; that start is consumed here before
        // the restart is checked.
        GlobalValues.getInstance(app, true);
        assertMainServiceStarted();

        Robolectric.buildService(MainService.class).create().destroy();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals("ACTION.RESTART.MainService", shadowOf(alarm.operation).getSavedIntent().getAction());
        alarms.fireAlarm(alarm);
        // Firing only queues the broadcast; idling the main looper delivers it to the receiver,
        // which starts the service.
        shadowOf(app.getMainLooper()).idle();
        assertMainServiceStarted();
    }

    @Test
    public void destroyedListenerSetsARepeatingAlarmThatItsNextStartCancels() {
        Robolectric.buildService(NotificationListenerService.class).create().destroy();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The listener's alarm repeats every 1000 ms on elapsed real time and wakes the device.
        assertEquals(1000, alarm.interval);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        // Clears earlier starts, so only a start caused by the alarm can pass the check.
        shadowOf(app).clearStartedServices();
        alarms.fireAlarm(alarm);
        shadowOf(app.getMainLooper()).idle();
        assertMainServiceStarted();

        Robolectric.buildService(NotificationListenerService.class).create();
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
