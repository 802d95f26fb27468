/*
 * Wraps the TimelineDB helper with the insert, delete, query and parse operations for Timeline
 * rows. open must be called before any of them, because mSqlite stays null until it runs. Each
 * insert and delete synchronously calls TimelineDBChanged on every registered callback, on the
 * caller's thread. Query methods return cursors that the caller has to close. A fixed all-packages
 * name stands for "no package filter" throughout.
 */
package mobi.almenex.notificationsaver.tool;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Iterator;

public class TimelineDBOperations {
    private TimelineDB mDB;
    private SQLiteDatabase mSqlite;
    private Boolean mCleared = false;
    private Long mLastClearedDate = System.currentTimeMillis();
    /**
     * Duplicates are allowed: each setCallBack adds an entry, and removeCallBack removes only the
     * first match, so a callback registered twice is notified twice.
     */
    private ArrayList<BVTimelineDBOperationsCallBack> mCallBacks = new ArrayList<>();

    public interface BVTimelineDBOperationsCallBack {
        void TimelineDBChanged();
    }

    /**
     * Only builds the helper. The database file is not opened until open is called.
     */
    public TimelineDBOperations(Context context, BVTimelineDBOperationsCallBack callBack) {
        mDB = new TimelineDB(context);
        if (callBack != null) mCallBacks.add(callBack);
    }

    /**
     * SQLiteDatabase.insert returns -1 instead of throwing when a NOT NULL column gets null. The
     * callbacks below are notified either way.
     */
    public void addTimelineEvent(TimelineEvent timelineEvent) {
        ContentValues values = new ContentValues();
        values.put(TimelineDB.PACKAGE_NAME, timelineEvent.getPackageName());
        values.put(TimelineDB.APP_LABLE, timelineEvent.getAppLable());
        values.put(TimelineDB.EVENT_ID, timelineEvent.getEventId());
        values.put(TimelineDB.EVENT_EXTRA, timelineEvent.getEventExtra());
        values.put(TimelineDB.EVENT_DETAIL, timelineEvent.getEventDetail());
        values.put(TimelineDB.MEMO, timelineEvent.getMemo());
        values.put(TimelineDB.OCCURRED_DATE, timelineEvent.getOccurredDate());
        mSqlite.insert("Timeline", null, values);
        Iterator<BVTimelineDBOperationsCallBack> iterator = mCallBacks.iterator();
        while (iterator.hasNext()) {
            BVTimelineDBOperationsCallBack callBack = iterator.next();
            if (callBack != null) callBack
                    .TimelineDBChanged();
        }
    }

    public void close() {
        mDB.close();
    }

    public void deleteTimelineEvent(TimelineEvent timelineEvent) {
        // Matches the single row by its autoincrement id. An event that was never read from the
        // database has no id and matches nothing.
        mSqlite.delete("Timeline", "_id = " + timelineEvent.getId(), null);
        Iterator<BVTimelineDBOperationsCallBack> iterator = mCallBacks.iterator();
        while (iterator.hasNext()) {
            BVTimelineDBOperationsCallBack callBack = iterator.next();
            if (callBack != null) callBack
                    .TimelineDBChanged();
        }
    }

    /**
     * Package "a.b" with word "x" runs DELETE FROM Timeline WHERE _packageName='a.b' AND
     * _eventDetail LIKE ? bound to "%x%". The all-packages name with an empty word runs a bare
     * DELETE FROM Timeline, which removes every row. A % or _ inside the word also acts as a LIKE
     * wildcard.
     */
    public void deleteTimelineEventsByPackageName(String packageName, String searchWord) {
        String detailFilter = "";
        String packageFilter = "";
        Object[] bindArgs = new Object[0];
        if (!packageName.equals("com.codococo.timeline.allpackages")) {
            packageFilter = " WHERE _packageName=" + DatabaseUtils.sqlEscapeString(packageName);
            if ((searchWord != null) && (!searchWord.isEmpty())) {
                detailFilter = " AND _eventDetail LIKE ?";
                bindArgs = new Object[]{"%" + searchWord + "%"};
            }
        } else {
            if ((searchWord != null) && (!searchWord.isEmpty())) {
                detailFilter = " WHERE _eventDetail LIKE ?";
                bindArgs = new Object[]{"%" + searchWord + "%"};
            }
        }

        mSqlite.execSQL("DELETE FROM Timeline" + packageFilter + detailFilter, bindArgs);
        Iterator<BVTimelineDBOperationsCallBack> iterator = mCallBacks.iterator();
        while (iterator.hasNext()) {
            BVTimelineDBOperationsCallBack callBack = iterator.next();
            if (callBack != null) callBack
                    .TimelineDBChanged();
        }
    }

    /**
     * Grouping by app label returns one package name per distinct label, in ascending label order.
     * The result is an empty list when the table is empty.
     */
    public ArrayList<String> getPackageNamesInTimeline() {
        Cursor cursor = mSqlite.query("Timeline", new String[]{"_packageName"},
                null, null, "_appLable", null, "_appLable asc", null);
        ArrayList<String> packageNames = new ArrayList<>();
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    packageNames.add(cursor.getString(0));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return packageNames;
    }

    /**
     * For one package, its rows are grouped into a single row that holds an id, the label, the row
     * count and the latest date. For the all-packages name no grouping is added, so one row comes
     * back per event, each carrying the table-wide count and latest date.
     */
    public Cursor getSummaryCursor(String packageName) {
        String grouping = "";
        String escapedPackageName = DatabaseUtils.sqlEscapeString(packageName);
        String query = "SELECT _id, _appLable, (SELECT count(_id) FROM Timeline WHERE _packageName=" + escapedPackageName + ") AS _count, (SELECT max(_occurredDate) FROM Timeline WHERE _packageName=" + escapedPackageName + ") AS _lastOccurredDate  FROM Timeline" + " WHERE _packageName=" + escapedPackageName;
        if (packageName.equals("com.codococo.timeline.allpackages")) {
            grouping = "";
            query = "SELECT _id, (SELECT count(_id) FROM Timeline) AS _count, (SELECT max(_occurredDate) FROM Timeline) AS _lastOccurredDate  FROM Timeline";
        } else {
            grouping = " GROUP BY _packageName ORDER BY _appLable DESC";
        }
        return mSqlite.rawQuery(query + grouping, null, null);
    }

    /**
     * Uses the same filter rules as deleteTimelineEventsByPackageName and returns rows newest
     * first. The select list is in the column order that parseTimelineEvent expects.
     */
    public Cursor getTimelineEventsCursorByPackageName(String packageName, String searchWord) {
        String packageFilter = "";
        String detailFilter = "";
        String[] selectionArgs = null;
        if (!packageName.equals("com.codococo.timeline.allpackages")) {
            packageFilter = " WHERE _packageName=" + DatabaseUtils.sqlEscapeString(packageName);
            if ((searchWord != null) && (!searchWord.isEmpty())) {
                detailFilter = " AND _eventDetail LIKE ?";
                selectionArgs = new String[]{"%" + searchWord + "%"};
            }
        } else {
            if ((searchWord != null) && (!searchWord.isEmpty())) {
                detailFilter = " WHERE _eventDetail LIKE ?";
                selectionArgs = new String[]{"%" + searchWord + "%"};
            }
        }
        String query = "SELECT _id, _packageName, _appLable, _eventId, _eventExtra, _eventDetail, _memo, _occurredDate FROM Timeline" + packageFilter + detailFilter + " ORDER BY _occurredDate desc";
        return mSqlite.rawQuery(query, selectionArgs, null);
    }

    public void open() {
        // On the first call this creates the table, or upgrades it, through TimelineDB.
        mSqlite = mDB.getWritableDatabase();
    }

    /**
     * Reads by position, so the cursor must list the eight columns in the order id, package,
     * label, event id, extra, detail, memo, date.
     */
    public TimelineEvent parseTimelineEvent(Cursor cursor) {
        TimelineEvent timelineEvent = new TimelineEvent();
        timelineEvent.setId(cursor.getInt(0));
        timelineEvent.setPackageName(cursor.getString(1));
        timelineEvent.setAppLable(cursor.getString(2));
        timelineEvent.setEventId(cursor.getString(3));
        timelineEvent.setEventExtra(cursor.getString(4));
        timelineEvent.setEventDetail(cursor.getString(5));
        timelineEvent.setMemo(cursor.getString(6));
        timelineEvent.setOccurredDate(cursor.getLong(7));
        return timelineEvent;
    }

    public void removeCallBack(BVTimelineDBOperationsCallBack callBack) {
        if (callBack != null) mCallBacks.remove(callBack);
    }

    public void setCallBack(BVTimelineDBOperationsCallBack callBack) {
        if (callBack != null) mCallBacks.add(callBack);
    }
}
