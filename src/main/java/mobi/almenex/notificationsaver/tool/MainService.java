/*
 * A started, unbound service that works to keep itself running. It asks to be restarted as sticky,
 * and when destroyed it schedules a one-shot alarm that broadcasts to MainServiceStarter about two
 * seconds later. On creation it registers for default preference changes, which it unregisters on
 * destroy.
 */
package mobi.almenex.notificationsaver.tool;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.util.Calendar;

public class MainService extends Service
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private SharedPreferences mPreferences;
    private PendingIntent mRestartIntent;

    private void checkPermissionsForM() {
        int sdk_int = Build.VERSION.SDK_INT;
    }

    private void registerRestartAlarm() {
        // The action string separates this restart request from the notification listener's
        // request, which targets the same receiver.
        Intent intent = new Intent(getApplicationContext(), MainServiceStarter.class);
        intent.setAction("ACTION.RESTART.MainService");
        // Request code 0 and no flags; the same component, action and code map to the same
        // PendingIntent, so this is the intent that unregisterRestartAlarm cancels.
        mRestartIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);

        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        // Wall-clock base (RTC) plus 2000 ms, e.g. now 1,000,000 gives 1,002,000. Below
        // API 19 set() is used; 19 and 20 use setExact because set() may be deferred there; from
        // 21 setAlarmClock fires exactly.
        long firstTime = Calendar.getInstance().getTimeInMillis();
        firstTime += 2000L;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            alarmManager.set(AlarmManager.RTC,
                              firstTime,
                              mRestartIntent);
        } else if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            alarmManager.setExact(AlarmManager.RTC,
                                   firstTime,
                                   mRestartIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(firstTime,
                                                           mRestartIntent), mRestartIntent);
        }

    }

    /**
     * Cancels only through the PendingIntent kept by registerRestartAlarm; when none is stored it
     * does nothing.
     */
    private void unregisterRestartAlarm() {
        if (mRestartIntent != null) {
            AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

            alarmManager.cancel(mRestartIntent);
            mRestartIntent = null;
        }
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onCreate() {
        super.onCreate();
        unregisterRestartAlarm();
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    public void onDestroy() {

        // Scheduling the restart here means that any orderly stop of the service leads to a
        // broadcast to MainServiceStarter about two seconds later.
        registerRestartAlarm();
        mPreferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {

    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        checkPermissionsForM();
        // START_STICKY asks the system to recreate the service after its process is killed,
        // passing a null intent if no start command is pending.
        return START_STICKY;
    }
}
