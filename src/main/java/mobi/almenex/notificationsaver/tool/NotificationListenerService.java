/*
 * Listens for posted notifications and records each acceptable one as a timeline event through the
 * shared GlobalValues. A notification is dropped if all apps are excluded, if its package is in
 * the excluded list, if its combined text is empty or only dots while that option is on, or if it
 * contains a blacklisted word. Otherwise it is compared with the previously recorded notification
 * and skipped as a duplicate inside a 1 or 10 second window. Creating the service obtains
 * GlobalValues, which may start MainService, and cancels the repeating restart alarm that
 * destruction sets up.
 */
package mobi.almenex.notificationsaver.tool;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.support.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NotificationListenerService
        extends
        android.service.notification.NotificationListenerService {
    /**
     * Obtained once in onCreate; every notification callback relies on it being set.
     */
    private GlobalValues mGlobalValues;

    /**
     * Schedules a wakeup broadcast to MainServiceStarter that repeats every 1000 ms on the
     * elapsed-realtime clock, which keeps counting through sleep and ignores wall-clock changes.
     * It repeats until unregisterRestartAlarm cancels it.
     */
    private void registerRestartAlarm() {

        Intent intent = new Intent(getApplicationContext(), MainServiceStarter.class);
        intent.setAction("ACTION.RESTART.NotificationReaderService");
        PendingIntent restartIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);

        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        long firstTime = SystemClock.elapsedRealtime();
        firstTime += 1000;  // 1초 후에 알람이벤트 발생

        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                                   firstTime,
                                   1000,
                                   restartIntent);
    }

    /**
     * Rebuilds an intent with the same component, action and request code, so the PendingIntent
     * matches the scheduled one and cancel removes it without anything being stored between
     * service instances.
     */
    private void unregisterRestartAlarm() {

        Intent intent = new Intent(getApplicationContext(), MainServiceStarter.class);
        intent.setAction("ACTION.RESTART.NotificationReaderService");
        PendingIntent restartIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);

        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(restartIntent);
    }

    public void onCreate() {

        super.onCreate();
        // Passing true lets GlobalValues start MainService when its flag says the service is not
        // running.
        mGlobalValues = GlobalValues.getInstance(getApplicationContext(), true);
        unregisterRestartAlarm();
    }

    public void onDestroy() {

        registerRestartAlarm();
        super.onDestroy();
    }

    /**
     * Steps for one notification: check exclusions, build the stored text, apply the empty-text
     * and blacklist filters, run the duplicate check, then persist.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void onNotificationPosted(StatusBarNotification notification) {

        Context context = getApplicationContext();
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInformation = null;

        String packageName = notification.getPackageName();
        // The exclude-all flag and both filter options are read from the "ExcludingPackages"
        // preference file, not the default one; a missing key falls back to a boolean resource.
        SharedPreferences excludedPkgsPrefs = getSharedPreferences("ExcludingPackages", Context.MODE_PRIVATE);
        String keyExcludeAllInstalledAppsFromRecording =
                getString(R.string.KeyExcludeAllInstalledAppsFromRecording);

        boolean valExcludeAllInstalledAppsFromRecording = getResources().getBoolean(R.bool
                .ValExcludeAllInstalledAppsFromRecording);

        Boolean excludeAll = excludedPkgsPrefs
                .getBoolean(keyExcludeAllInstalledAppsFromRecording
                        , valExcludeAllInstalledAppsFromRecording);

        // The package list comes from the GlobalValues cache, which follows the same preference
        // file through a change listener.
        ArrayList<String> excludingPackages = mGlobalValues.getExcludingPackages();
        Boolean found = false;
        if (excludingPackages != null && excludingPackages.size() > 0) {

            if (excludingPackages.contains(packageName)) {
                found = true;
            }
        }

        if (!excludeAll && !found) {

            String appLable = "";
            try {
                // A package that cannot be resolved keeps an empty label, and the label comparison
                // below then treats the app as unlabeled.
                applicationInformation = packageManager.getApplicationInfo(packageName, 0);
                if (applicationInformation != null) {
                    appLable = packageManager.getApplicationLabel(applicationInformation).toString();
                }
            } catch (final PackageManager.NameNotFoundException e) {
            }

            // Styled titles are converted with toString; any other value is cast to String, and
            // null becomes empty.
            Bundle notiExtras = (notification.getNotification()).extras;
            String notificationTitle = "";
            Object objValue = notiExtras.get(Notification.EXTRA_TITLE);
            if (objValue instanceof CharSequence) {

                notificationTitle = objValue.toString();
            } else {

                notificationTitle = (String)objValue;
            }
            if (notificationTitle == null) notificationTitle = "";

            // When EXTRA_TEXT is missing the message stays empty.
            CharSequence c = notiExtras.getCharSequence(Notification.EXTRA_TEXT);

            String notificationMessage = "";
            if (c != null) {
                notificationMessage = c.toString();
            }
            // The title is dropped when it equals the app label, so the label is not repeated in
            // the stored text. Example: with label "Mail", title "Mail" and message "Hi" the text
            // is ". Hi"; with title "Bob" it is "Bob. Hi".
            String contentsInNotification = (appLable.equals(
                    notificationTitle))
                                            ? null
                                            : notificationTitle;
            if (contentsInNotification == null) {
                contentsInNotification = "";
            }

            // When title and message are equal the message is not appended, so title "Hi" with
            // text "Hi" stores just "Hi" (or "" if the title matched the label).
            if (!(notificationTitle.equals(notificationMessage))) {

                contentsInNotification += ". " + notificationMessage;
            }

            String notiHeader = appLable.equals("") ? ""
                                                    : appLable + ". ";

            String keyDonotReadEmptyNotifications = getString(R.string.KeyDonotReadEmptyNotifications);
            boolean valDonotReadEmptyNotifications = getResources().getBoolean(R.bool
                    .ValDonotReadEmptyNotifications);

            Boolean donotReadEmptyNotifications = excludedPkgsPrefs.getBoolean(keyDonotReadEmptyNotifications
                                                                              , valDonotReadEmptyNotifications);

            // Whitespace is removed first, and the text then counts as empty if it is blank or
            // made only of dots. Example: title equal to the label with no message gives ". ",
            // which becomes "." and matches; ". Hi" becomes ".Hi" and does not match.
            String pattern = "^(\\.+)$";
            Pattern r = Pattern.compile(pattern);
            String processedValue = contentsInNotification.trim().replaceAll("\\s+", "");
            Matcher matcher = r.matcher(processedValue);

            Boolean read = true;
            if (donotReadEmptyNotifications && (contentsInNotification.trim().isEmpty() || matcher
                    .matches())) {

                read = false;
            }

            // 무시 단어 처리
            SharedPreferences blacklistPrefs = getSharedPreferences("Blacklist", Context.MODE_PRIVATE);
            // A missing set means there is no blacklist. Each word is trimmed and checked as a
            // case-sensitive substring of the stored text, so a word that is empty after trimming
            // matches every notification.
            Set<String> blacklist = blacklistPrefs.getStringSet("Blacklist", null);

            if (blacklist != null && blacklist.size() > 0) {

                Iterator<String> ItrBL = blacklist.iterator();
                // The loop does not stop at the first hit; any single match leaves read false.
                while (ItrBL.hasNext()) {

                    String word = ItrBL.next();
                    if (contentsInNotification.contains(word.trim())) {

                        read = false;
                    }
                }
            }

            if (!read) return;
            if ((notiHeader + contentsInNotification + "..").equals("")) return;

            // The previous-notification fields live in GlobalValues, so they outlast this service
            // instance for as long as that singleton exists.
            String prevPackageName = mGlobalValues.getPrevPackageName();
            String prevNotiTitle = mGlobalValues.getPrevNotiTitle();
            String prevNotiMsg = mGlobalValues.getPrevNotiMsg();
            Date prevMsgDate = mGlobalValues.getPrevMsgDate();
            Date current = new Date(System.currentTimeMillis());

            Boolean saveToDB = true;

            // All three previous values stay null until the first notification is saved, so that
            // notification skips the duplicate check.
            if (prevPackageName != null &&
                prevNotiTitle != null &&
                prevNotiMsg != null) {

                String keyDonotReadSameNotificationsIn10Seconds =
                        getString(R.string.KeyDonotReadSameNotificationsIn10Seconds);
                boolean valDonotReadSameNotificationsIn10Seconds = getResources().getBoolean(R.bool
                        .ValDonotReadSameNotificationsIn10Seconds);
                Boolean donotReadSameNotificationsIn10Seconds = excludedPkgsPrefs
                        .getBoolean(keyDonotReadSameNotificationsIn10Seconds
                                , valDonotReadSameNotificationsIn10Seconds);
                // The window is 10000 ms when the option is on and 1000 ms otherwise; a difference
                // exactly equal to the limit still counts as a duplicate.
                int timeLimit = (donotReadSameNotificationsIn10Seconds) ? 10000
                                                                        : 1000;

                // For this one package, a new message that is a prefix of the previous title and
                // message joined by a space counts as a duplicate within the window, as does an
                // exact title and message match. Example: previous title "Ann" and message "Hello
                // there" make a new message "Ann Hello" a duplicate.
                if (packageName.equals("com.kakao.talk") &&
                    prevPackageName.equals(packageName)) {

                    if ((prevNotiTitle + " " + prevNotiMsg).startsWith(notificationMessage)) {

                        if ((current.getTime() - prevMsgDate.getTime()) <= timeLimit) {
                            saveToDB = false;
                        }
                    } else if (prevNotiTitle.equals(notificationTitle) &&
                               prevNotiMsg.equals(notificationMessage)) {

                        if ((current.getTime() - prevMsgDate.getTime()) <= timeLimit) {
                            saveToDB = false;
                        }
                    }
                } else if (prevPackageName.equals(packageName) &&
                           prevNotiTitle.equals(notificationTitle) &&
                           prevNotiMsg.equals(notificationMessage)) {

                    if ((current.getTime() - prevMsgDate.getTime()) <= timeLimit) {

                        saveToDB = false;
                    }
                }

                // A suppressed duplicate refreshes only the stored time, not the text, so repeats
                // stay suppressed as long as each one arrives within the window of the one before.
                if (!saveToDB) {
                    mGlobalValues.setPrevMsgDate(current);
                }
            }
            // Saving updates all four previous fields before the write, which makes this
            // notification the reference for the next check. The stored text is the combined title
            // and message without the header, and the event id, extra and memo are empty strings.
            if (saveToDB) {

                mGlobalValues.setPrevPackageName(packageName);
                mGlobalValues.setPrevNotiTitle(notificationTitle);
                mGlobalValues.setPrevNotiMsg(notificationMessage);
                mGlobalValues.setPrevMsgDate(current);

                mGlobalValues.saveToTimeline(getApplicationContext(),
                                             packageName,
                                             appLable,
                                             "",
                                             "",
                                             contentsInNotification,
                                             "");

            }
        }
    }

    public void onNotificationRemoved(StatusBarNotification notification) {


    }
}
