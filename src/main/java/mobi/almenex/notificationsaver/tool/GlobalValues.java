/*
 * Holds process-wide state as a lazily created singleton: the excluded package names mirrored from
 * the "ExcludingPackages" preference file, an open timeline database handle, and the last recorded
 * notification's package, title, message and time used for duplicate suppression. getInstance
 * creates and initializes the instance on first use and may also start MainService.
 * initGlobalValues must run before the database or the package list is used, and voidInstance
 * undoes it by unregistering the listeners and closing the database. The notification listener
 * reads and writes the previous-notification fields for each posted notification and calls
 * saveToTimeline to persist an event.
 */
package mobi.almenex.notificationsaver.tool;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class GlobalValues
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Shared instance; null until the first getInstance call, and null again after voidInstance.
     */
    public static GlobalValues mValues = null;
    /**
     * Static, so every instance sees the same value; getInstance reads it through
     * getMainServiceAlreadyStarted before deciding to start the service.
     */
    public static Boolean mMainServiceAlreadyStarted = false;
    private Context mContext;
    private SharedPreferences mDefaultPrefs;
    private SharedPreferences mExcludingPkgsPrefs;
    private TimelineDBOperations mTimelineDBOperations;
    /**
     * Cached copy of the excluded package names; it is refilled in place, so callers holding the
     * returned reference see later updates.
     */
    private ArrayList<String> mExcludingPackages = new ArrayList<>();
    private Boolean mInitialized = false;
    /**
     * Time of the last saved or suppressed notification, compared in milliseconds against the
     * current time by the duplicate check.
     */
    private Date mPrevMsgDate = new Date(System.currentTimeMillis());
    private String mPrevNotiMsg = null;
    private String mPrevNotiTitle = null;
    private String mPrevPackageName = null;

    /**
     * Creates and initializes the singleton on the first call only, so later calls do not use the
     * context for initialization. When startServiceIfNeeded is true and the flag reads false,
     * MainService is started through the given context on each such call.
     */
    public static GlobalValues getInstance(Context context, Boolean startServiceIfNeeded) {
        if (mValues == null) {
            GlobalValues.mValues = new GlobalValues();
            GlobalValues.mValues.initGlobalValues(context);
        }
        if (GlobalValues.mValues != null && startServiceIfNeeded && !GlobalValues
                .mValues.getMainServiceAlreadyStarted()) {

            context.startService(new Intent(context, MainService.class));
        }
        return GlobalValues.mValues;
    }

    /**
     * Replaces the list contents with the set stored under "ExcludingPackages"; a missing key
     * yields an empty list, and the order follows the set's iteration order.
     */
    private void updateExcludingPackages() {

        Set<String> excludingPackageSet = mExcludingPkgsPrefs.getStringSet("ExcludingPackages", new HashSet<String>());
        mExcludingPackages.clear();
        mExcludingPackages.addAll(excludingPackageSet);
    }

    /**
     * Tears down the instance's listeners and database handle before dropping the reference, so
     * the next getInstance builds a fresh instance.
     */
    public static void voidInstance() {

        GlobalValues.mValues.resetGlobalValues();
        GlobalValues.mValues = null;
    }

    /**
     * Returns the live list, not a copy; it is cleared and refilled whenever the preference
     * changes.
     */
    public ArrayList<String> getExcludingPackages() {

        return mExcludingPackages;
    }

    public Boolean getMainServiceAlreadyStarted() {

        return mMainServiceAlreadyStarted;
    }

    public Date getPrevMsgDate() {

        return mPrevMsgDate;
    }

    public String getPrevNotiMsg() {

        return mPrevNotiMsg;
    }

    public String getPrevNotiTitle() {

        return mPrevNotiTitle;
    }

    public String getPrevPackageName() {

        return mPrevPackageName;
    }

    public TimelineDBOperations getTimelineDBOperations() {

        return mTimelineDBOperations;
    }

    /**
     * The mInitialized guard stops a second call from registering the listeners twice or opening
     * a second database handle. Listeners are on both preference files, but only the
     * "ExcludingPackages" key is acted on.
     */
    public void initGlobalValues(Context context) {
        if (!mInitialized) {
            mContext = context;
            mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            mDefaultPrefs.registerOnSharedPreferenceChangeListener(this);
            mExcludingPkgsPrefs = mContext.getSharedPreferences("ExcludingPackages", Context.MODE_PRIVATE);
            mExcludingPkgsPrefs.registerOnSharedPreferenceChangeListener(this);
            updateExcludingPackages();
            mTimelineDBOperations = new TimelineDBOperations(mContext, null);
            mTimelineDBOperations.open();
            mInitialized = true;
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the exclusion key triggers a reload; changes to any other key in either file are
        // ignored.
        if (key.equals("ExcludingPackages")) {
            updateExcludingPackages();
        }
    }

    /**
     * Reverses initGlobalValues by unregistering both listeners and closing the database; clearing
     * mInitialized lets initGlobalValues run again on this object.
     */
    public void resetGlobalValues() {

        mDefaultPrefs.unregisterOnSharedPreferenceChangeListener(this);
        mExcludingPkgsPrefs.unregisterOnSharedPreferenceChangeListener(this);
        mTimelineDBOperations.close();
        mContext = null;
        mInitialized = false;
    }

    /**
     * Builds a TimelineEvent stamped with the current time in milliseconds and hands it to the
     * open database handle, so initGlobalValues must have run first.
     */
    public void saveToTimeline(Context context, String package_name, String app_label, String event_id
            , String event_extra, String event_detail, String memo) {

        TimelineEvent timelineEvent = new TimelineEvent();
        timelineEvent.setPackageName(package_name);
        timelineEvent.setAppLable(app_label);
        timelineEvent.setEventId(event_id);
        timelineEvent.setEventExtra(event_extra);
        timelineEvent.setEventDetail(event_detail);
        timelineEvent.setMemo(memo);
        timelineEvent.setOccurredDate(System.currentTimeMillis());

        mTimelineDBOperations.addTimelineEvent(timelineEvent);
    }

    public void setPrevMsgDate(Date date) {
        mPrevMsgDate = date;
    }

    public void setPrevNotiMsg(String msg) {
        mPrevNotiMsg = msg;
    }

    public void setPrevNotiTitle(String title) {
        mPrevNotiTitle = title;
    }

    public void setPrevPackageName(String packageName) {
        mPrevPackageName = packageName;
    }
}
