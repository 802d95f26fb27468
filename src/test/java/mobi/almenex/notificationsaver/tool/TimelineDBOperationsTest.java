/*
 * Robolectric tests of TimelineDBOperations on a database that setUp opens and seeds with three
 * events: package "a" at 1000 and 3000, package "b" at 2000. The details helper runs the
 * package-and-word query and collects event details in cursor order. The tests check filtering by
 * package and by word, newest-first order, deletion, the per-package summary, and when callbacks
 * fire.
 */
package mobi.almenex.notificationsaver.tool;

import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TimelineDBOperationsTest {
    /**
     * Passing this sentinel as the package name lifts the package filter, so queries and deletes
     * cover both "a" and "b".
     */
    private static final String ALL = Utils.ALL_NOTIFICATIONS_STRING;
    private TimelineDBOperations operations;

    /**
     * Id, extra and memo are left empty, so rows differ only in package, label, detail and date.
     */
    static TimelineEvent event(String packageName, String appLabel, String detail, long occurredDate) {
        TimelineEvent event = new TimelineEvent();
        event.setPackageName(packageName);
        event.setAppLable(appLabel);
        event.setEventId("");
        event.setEventExtra("");
        event.setEventDetail(detail);
        event.setMemo("");
        event.setOccurredDate(occurredDate);
        return event;
    }

    /** The details the query gives, in its order. */
    static List<String> details(TimelineDBOperations operations, String packageName, String word) {
        List<String> details = new ArrayList<>();
        Cursor cursor = operations.getTimelineEventsCursorByPackageName(packageName, word);
        while (cursor.moveToNext()) details.add(operations.parseTimelineEvent(cursor).getEventDetail());
        // The cursor is closed after it is read, so each call releases it before the next query
        // runs.
        cursor.close();
        return details;
    }

    @Before
    public void setUp() {
        operations = new TimelineDBOperations(RuntimeEnvironment.getApplication(), null);
        // open must come before the inserts below; tearDown closes the database again.
        operations.open();
        operations.addTimelineEvent(event("a", "Alpha", "x one", 1000L));
        operations.addTimelineEvent(event("a", "Alpha", "y two", 3000L));
        // The dates interleave the packages, so newest-first over all packages gives "y two"
        // (3000), "x three" (2000), "x one" (1000).
        operations.addTimelineEvent(event("b", "Beta", "x three", 2000L));
    }

    @After
    public void tearDown() {
        operations.close();
    }

    @Test
    public void queryFiltersByPackageUnlessSentinelAndByWordNewestFirst() {
        assertEquals(Arrays.asList("y two", "x one"), details(operations, "a", ""));
        assertEquals(Arrays.asList("x one"), details(operations, "a", "x"));
        // A null word behaves like the empty word here: nothing is filtered by text.
        assertEquals(Arrays.asList("y two", "x three", "x one"), details(operations, ALL, null));
        assertEquals(Arrays.asList("x three", "x one"), details(operations, ALL, "x"));
    }

    @Test
    public void deleteFiltersByPackageUnlessSentinelAndByWord() {
        // Only rows of "a" that match "x" go, so "x three" of "b" survives.
        operations.deleteTimelineEventsByPackageName("a", "x");
        assertEquals(Arrays.asList("y two", "x three"), details(operations, ALL, ""));
        operations.deleteTimelineEventsByPackageName("a", "");
        assertEquals(Arrays.asList("x three"), details(operations, ALL, ""));
        operations.addTimelineEvent(event("a", "Alpha", "z four", 4000L));
        // With the sentinel, the word filter spans packages: "x three" is removed and "z four"
        // stays.
        operations.deleteTimelineEventsByPackageName(ALL, "x");
        assertEquals(Arrays.asList("z four"), details(operations, ALL, ""));
        operations.deleteTimelineEventsByPackageName(ALL, "");
        assertEquals(0, details(operations, ALL, "").size());
    }

    @Test
    public void summaryOfOnePackageCountsItsEventsAndTakesTheLatest() {
        assertEquals(Arrays.asList("a", "b"), operations.getPackageNamesInTimeline());
        Cursor summary = operations.getSummaryCursor("a");
        assertEquals(1, summary.getCount());
        summary.moveToFirst();
        assertEquals("Alpha", summary.getString(summary.getColumnIndex("_appLable")));
        // The count of 2 and the latest date of 3000 come from the two "a" rows.
        assertEquals(2, summary.getInt(summary.getColumnIndex("_count")));
        assertEquals(3000L, summary.getLong(summary.getColumnIndex("_lastOccurredDate")));
        summary.close();
    }

    @Test
    public void callbacksFireOnInsertAndDeleteUntilRemoved() {
        // A one-element array lets the lambda change a counter, since captured locals must be
        // effectively final.
        final int[] calls = {0};
        TimelineDBOperations.BVTimelineDBOperationsCallBack callBack = () -> calls[0]++;
        operations.setCallBack(callBack);
        operations.addTimelineEvent(event("c", "Gamma", "new", 5000L));
        operations.deleteTimelineEventsByPackageName("c", "");
        // One insert plus one delete gives two calls.
        assertEquals(2, calls[0]);
        operations.removeCallBack(callBack);
        operations.addTimelineEvent(event("c", "Gamma", "new", 6000L));
        // After removal the insert does not fire, so the count stays at 2.
        assertEquals(2, calls[0]);
    }
}
