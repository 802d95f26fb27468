/*
 * Feeds notifications straight into onNotificationPosted and reads back what the timeline stored.
 * The tests cover the saved label, text and time, exclude-all and per-package exclusion, empty
 * contents, blacklisted words, repeats within ten seconds and the messenger prefix rule. Settings
 * are written with commit, so they are in place before the next post.
 */
package mobi.almenex.notificationsaver.tool;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.text.SpannedString;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationListenerServiceTest {
    private static final String CHAT = "com.example.chat";
    /**
     * A package the service treats specially: as the last test shows, a notification repeating the
     * start of its previous one is dropped.
     */
    private static final String MESSENGER = "com.kakao.talk";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The preferences file holding the exclusions and the on-off switches that the tests below
     * toggle.
     */
    private final SharedPreferences settings = app.getSharedPreferences("ExcludingPackages", Context.MODE_PRIVATE);
    private NotificationListenerService service;
    private GlobalValues globalValues;

    @Before
    public void setUp() {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = CHAT;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = CHAT;
        packageInfo.applicationInfo.nonLocalizedLabel = "Chat";
        // Installing the package with a non-localized label lets the service resolve the label
        // Chat.
        shadowOf(app.getPackageManager()).installPackage(packageInfo);
        service = Robolectric.buildService(NotificationListenerService.class).create().get();
        globalValues = GlobalValues.getInstance(app, false);
    }

    @After
    public void tearDown() {
        GlobalValues.voidInstance();
    }

    private void post(String packageName, CharSequence title, String text) {
        Notification notification = new Notification();
        notification.extras.putCharSequence(Notification.EXTRA_TITLE, title);
        notification.extras.putCharSequence(Notification.EXTRA_TEXT, text);
        service.onNotificationPosted(new StatusBarNotification(packageName, packageName, 1, null, 0, 0,
                notification, Process.myUserHandle(), null, System.currentTimeMillis()));
    }

    private List<String> saved() {
        // Every stored detail over all apps, newest first; the assertions rely on this order.
        return TimelineDBOperationsTest.details(globalValues.getTimelineDBOperations(), Utils.ALL_NOTIFICATIONS_STRING, "");
    }

    /** Moves the last saved notification this many milliseconds into the past. */
    private void age(long millis) {
        // Shifts the remembered time of the last saved notification back, so the next post looks
        // that much later without any waiting.
        globalValues.setPrevMsgDate(new Date(globalValues.getPrevMsgDate().getTime() - millis));
    }

    @Test
    public void postedNotificationIsSavedWithPackageLabelContentsAndTime() {
        long before = System.currentTimeMillis();
        post(CHAT, "Ann", "hi");
        Cursor cursor = globalValues.getTimelineDBOperations().getTimelineEventsCursorByPackageName(CHAT, "");
        assertTrue(cursor.moveToFirst());
        TimelineEvent event = globalValues.getTimelineDBOperations().parseTimelineEvent(cursor);
        cursor.close();
        assertEquals("Chat", event.getAppLable());
        // The detail is the title, a period and a space, then the text: Ann and hi give Ann. hi.
        assertEquals("Ann. hi", event.getEventDetail());
        assertTrue(event.getOccurredDate() >= before && event.getOccurredDate() <= System.currentTimeMillis());

        // A styled title must give the same plain text as a String title.
        post(CHAT, new SpannedString("Bob"), "yo");
        assertEquals(Arrays.asList("Bob. yo", "Ann. hi"), saved());
    }

    @Test
    public void excludeAllSettingRecordsNothing() {
        settings.edit().putBoolean(app.getString(R.string.KeyExcludeAllInstalledAppsFromRecording), true).commit();
        post(CHAT, "Ann", "hi");
        assertEquals(0, saved().size());
    }

    @Test
    public void excludedPackagesFollowThePreference() {
        settings.edit().putStringSet("ExcludingPackages", new HashSet<>(Arrays.asList(CHAT))).commit();
        post(CHAT, "Ann", "hi");
        assertEquals(0, saved().size());
        settings.edit().putStringSet("ExcludingPackages", new HashSet<String>()).commit();
        post(CHAT, "Ann", "hi");
        assertEquals(1, saved().size());
    }

    @Test
    public void emptyAndDotsOnlyContentsAreSkippedUnderTheSetting() {
        // With the default setting, contents that are empty, only a period or only a space are all
        // skipped.
        post(CHAT, "", "");
        post(CHAT, "", ".");
        post(CHAT, "Chat", " ");
        assertEquals(0, saved().size());
        settings.edit().putBoolean(app.getString(R.string.KeyDonotReadEmptyNotifications), false).commit();
        post(CHAT, "", ".");
        // With the setting off, the empty title joined to the text . gives . .
        assertEquals(Arrays.asList(". ."), saved());
    }

    @Test
    public void blacklistWordDropsMatchingNotifications() {
        app.getSharedPreferences("Blacklist", Context.MODE_PRIVATE).edit()
                .putStringSet("Blacklist", Collections.singleton(" sale ")).commit();
        post(CHAT, "Shop", "big sale today");
        post(CHAT, "Ann", "hi");
        assertEquals(Arrays.asList("Ann. hi"), saved());
    }

    @Test
    public void repeatIsDroppedInsideTenSecondsOrOneWithTheSettingOff() {
        post(CHAT, "Ann", "hi");
        // 9 s after the first post the same content is dropped; after a further 10.001 s it is
        // saved again.
        age(9000);
        post(CHAT, "Ann", "hi");
        assertEquals(1, saved().size());
        age(10001);
        post(CHAT, "Ann", "hi");
        assertEquals(2, saved().size());

        // With the ten-second check off, a repeat 1.001 s after the last one is still saved, so
        // the count reaches 3.
        settings.edit().putBoolean(app.getString(R.string.KeyDonotReadSameNotificationsIn10Seconds), false).commit();
        age(1001);
        post(CHAT, "Ann", "hi");
        assertEquals(3, saved().size());
    }

    @Test
    public void messengerDropsAPrefixOfThePreviousTitleAndMessage() {
        post(MESSENGER, "Ann", "hello there");
        // For the messenger, Ann hello repeats the start of the previous Ann and hello there, so
        // it is dropped. The same pair from the other package adds two events: 1 + 2 = 3.
        post(MESSENGER, "Bob", "Ann hello");
        assertEquals(1, saved().size());
        post(CHAT, "Ann", "hello there");
        post(CHAT, "Bob", "Ann hello");
        assertEquals(3, saved().size());
    }
}
