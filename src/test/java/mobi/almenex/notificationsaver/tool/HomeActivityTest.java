/*
 * Checks the home list under Robolectric. Three events for packages a and b are stored, then the
 * test verifies the rows, their counts and newest time, the tap into a timeline and the rebuild
 * after a restart.
 */
package mobi.almenex.notificationsaver.tool;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.DateFormat;
import java.util.Date;

import static mobi.almenex.notificationsaver.tool.TimelineActivityTest.text;
import static mobi.almenex.notificationsaver.tool.TimelineDBOperationsTest.event;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @After
    public void tearDown() {
        // Drops the shared GlobalValues instance so the next test creates a fresh one.
        GlobalValues.voidInstance();
    }

    @Test
    public void listsAllAppsThenEachAppAndOpensItsTimeline() {
        TimelineDBOperations operations = GlobalValues.getInstance(RuntimeEnvironment.getApplication(), false)
                .getTimelineDBOperations();
        operations.addTimelineEvent(event("a", "Alpha", "one", 1000L));
        operations.addTimelineEvent(event("a", "Alpha", "two", 3000L));
        operations.addTimelineEvent(event("b", "Beta", "three", 2000L));

        // setup runs create, start and resume, so the adapter is already built from the three
        // stored events.
        ActivityController<Home_Activity> controller = Robolectric.buildActivity(Home_Activity.class).setup();
        ListView list = controller.get().findViewById(R.id.sub_listview);
        // One all-apps row plus one row per package: 1 + 2 = 3.
        assertEquals(3, list.getAdapter().getCount());
        View all = list.getAdapter().getView(0, null, list);
        assertEquals("All Apps", text(all, R.id.title));
        assertEquals("3", text(all, R.id.detail));
        // The all-apps row counts all three events and is dated by the newest one, at 3000 ms.
        assertEquals(DateFormat.getDateTimeInstance().format(new Date(3000L)), text(all, R.id.sub_title));
        View alpha = list.getAdapter().getView(1, null, list);
        assertEquals("Alpha", text(alpha, R.id.title));
        assertEquals("2", text(alpha, R.id.detail));

        list.performItemClick(alpha, 1, list.getAdapter().getItemId(1));
        Intent timeline = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(TimelineActivity.class.getName(), timeline.getComponent().getClassName());
        assertEquals("a", timeline.getStringExtra("PACKAGE_NAME"));
        assertEquals("Alpha", timeline.getStringExtra("APP_LABEL"));

        // Removing package a leaves only b, whose single event is then all the all-apps row
        // counts.
        operations.deleteTimelineEventsByPackageName("a", "");
        // Passing through stop and restart calls onRestart, which sets a new adapter read from the
        // changed database.
        controller.pause().stop().restart().resume();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("1", text(list.getAdapter().getView(0, null, list), R.id.detail));
    }
}
