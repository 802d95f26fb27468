/*
 * Drives TimelineActivity over three stored events: two from package a at 1000 and 3000 ms, and
 * one from b at 2000 ms. It covers listing one app or all apps newest first, a tap launching the
 * row's app, and the empty message. It also covers deleting what is shown after a confirmation,
 * and a long press that blacklists a word and removes matching events of every app.
 */
package mobi.almenex.notificationsaver.tool;

import android.app.Application;
import android.app.QueuedWork;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import static mobi.almenex.notificationsaver.tool.TimelineDBOperationsTest.details;
import static mobi.almenex.notificationsaver.tool.TimelineDBOperationsTest.event;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TimelineActivityTest {
    private static final String ALL = Utils.ALL_NOTIFICATIONS_STRING;
    private final Application app = RuntimeEnvironment.getApplication();
    private TimelineDBOperations operations;

    @Before
    public void setUp() {
        operations = GlobalValues.getInstance(app, false).getTimelineDBOperations();
        operations.addTimelineEvent(event("a", "Alpha", "Ann. hi", 1000L));
        operations.addTimelineEvent(event("a", "Alpha", "Bob. spam offer", 3000L));
        operations.addTimelineEvent(event("b", "Beta", "spam too", 2000L));
    }

    @After
    public void tearDown() {
        GlobalValues.voidInstance();
    }

    /**
     * Opens the screen with the same two extras Home_Activity sends on a tap.
     */
    private TimelineActivity open(String packageName, String appLabel) {
        Intent intent = new Intent(app, TimelineActivity.class)
                .putExtra("PACKAGE_NAME", packageName).putExtra("APP_LABEL", appLabel);
        return Robolectric.buildActivity(TimelineActivity.class, intent).setup().get();
    }

    private static View row(TimelineActivity activity, int position) {
        ListView list = activity.findViewById(R.id.sub_listview);
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Package-visible and static so HomeActivityTest can read row texts the same way.
     */
    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Presses the positive button of the newest dialog, then runs the main looper so the confirmed
     * action completes before the assertions.
     */
    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(app.getMainLooper()).idle();
    }

    @Test
    public void showsOneAppOrAllNewestFirstAndATapLaunchesTheApp() {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = "a";
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = "a";
        // Package a and a launcher activity for it are registered, so a tap on its row can resolve
        // a launch intent.
        shadowOf(app.getPackageManager()).installPackage(packageInfo);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "a";
        launcher.activityInfo.name = "a.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("a"), launcher);

        TimelineActivity one = open("a", "Alpha");
        ListView list = one.findViewById(R.id.sub_listview);
        assertEquals(2, list.getAdapter().getCount());
        View newest = row(one, 0);
        // Newest first: the 3000 ms event comes before the 1000 ms one.
        assertEquals("Bob. spam offer", text(newest, R.id.detail));
        assertEquals(DateFormat.getDateTimeInstance().format(new Date(3000L)), text(newest, R.id.sub_title));
        // Rows of a single-app timeline hide the title but still show an icon.
        assertEquals(View.GONE, newest.findViewById(R.id.title).getVisibility());
        assertNotNull(((ImageView) newest.findViewById(R.id.first_image)).getDrawable());
        list.performItemClick(newest, 0, list.getAdapter().getItemId(0));
        assertEquals("a.Main", shadowOf(one).getNextStartedActivity().getComponent().getClassName());

        TimelineActivity all = open(ALL, "All Apps");
        // In the all-apps view, b's event at 2000 ms falls between a's two, so it is row 1; rows
        // there show the app's label as title.
        View beta = row(all, 1);
        assertEquals("Beta", text(beta, R.id.title));
        assertEquals("spam too", text(beta, R.id.detail));
        assertEquals(View.GONE, beta.findViewById(R.id.last_image).getVisibility());

        TimelineActivity empty = open("c", "Gamma");
        TextView emptyText = empty.findViewById(R.id.nonotification);
        assertEquals(View.VISIBLE, emptyText.getVisibility());
        // The empty message names the app label passed in the intent.
        assertEquals("No Notification In Gamma", emptyText.getText().toString());
    }

    @Test
    public void deleteAsksThenRemovesWhatIsShownAndReloads() {
        TimelineActivity one = open("a", "Alpha");
        one.findViewById(R.id.delete).performClick();
        confirm();
        // Deleting in a's timeline removes only a's events, and the reload then shows the empty
        // message.
        assertEquals(Arrays.asList("spam too"), details(operations, ALL, ""));
        assertEquals(View.VISIBLE, one.findViewById(R.id.nonotification).getVisibility());

        TimelineActivity all = open(ALL, "All Apps");
        // In the all-apps view the remove menu item deletes every event after confirmation.
        all.onOptionsItemSelected(new RoboMenuItem(R.id.remove));
        confirm();
        assertEquals(0, details(operations, ALL, "").size());
    }

    @Test
    public void deleteWithNothingShownOnlySaysSo() {
        open("c", "Gamma").findViewById(R.id.delete).performClick();
        // With nothing listed, delete shows a toast and opens no dialog.
        assertEquals("No Notification", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    private EditText longPressFirstRow(TimelineActivity activity) {
        ListView list = activity.findViewById(R.id.sub_listview);
        // Calls the long-click listener directly with a freshly built view of row 0.
        list.getOnItemLongClickListener().onItemLongClick(list, row(activity, 0), 0, list.getAdapter().getItemId(0));
        return ShadowDialog.getLatestDialog().findViewById(R.id.adding_word);
    }

    @Test
    public void longPressBlacklistsTheTrimmedWordAndDeletesItsEventsOfAllApps() throws Exception {
        EditText word = longPressFirstRow(open("a", "Alpha"));
        // The dialog's field starts with the row's detail text.
        assertEquals("Bob. spam offer", word.getText().toString());
        // Surrounding spaces must be trimmed, so spam is what gets stored and matched.
        word.setText("  spam ");
        confirm();
        assertEquals(Collections.singleton("spam"),
                app.getSharedPreferences("Blacklist", Context.MODE_PRIVATE).getStringSet("Blacklist", null));
        // Events containing spam are gone from both apps, leaving only Ann. hi.
        assertEquals(Arrays.asList("Ann. hi"), details(operations, ALL, ""));

        // Row 0 is now Ann. hi; adding hi must keep spam in the stored set.
        longPressFirstRow(open("a", "Alpha")).setText("hi");
        confirm();
        // Waits for queued preference writes, so the file on disk holds the latest set.
        QueuedWork.waitToFinish();
        String stored = new String(Files.readAllBytes(new File(app.getDataDir(), "shared_prefs/Blacklist.xml").toPath()));
        // The file must list both words: spam from the first press and hi from the second.
        assertTrue(stored, stored.contains(">spam<") && stored.contains(">hi<"));
    }

    @Test
    public void longPressWithAnEmptyWordChangesNothing() {
        // A word of only spaces trims to empty, so no blacklist is created and all three events
        // stay.
        longPressFirstRow(open("a", "Alpha")).setText("   ");
        confirm();
        assertNull(app.getSharedPreferences("Blacklist", Context.MODE_PRIVATE).getStringSet("Blacklist", null));
        assertEquals(3, details(operations, ALL, "").size());
    }
}
