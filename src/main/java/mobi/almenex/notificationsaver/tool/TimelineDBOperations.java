package mobi.almenex.notificationsaver.tool;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Access to the Timeline table. open() must run before any query or write, since mSqlite is only
 * set there. Every insert or delete notifies all callbacks synchronously on the calling thread.
 */
public class TimelineDBOperations {
    private TimelineDB mDB;
    private SQLiteDatabase mSqlite;
    private Boolean mCleared = false;
    private Long mLastClearedDate = Long.valueOf(System.currentTimeMillis());
    private ArrayList<BVTimelineDBOperationsCallBack> mCallBacks = new ArrayList();

    public interface BVTimelineDBOperationsCallBack {
        void TimelineDBChanged();
    }

    public TimelineDBOperations(Context paramContext, BVTimelineDBOperationsCallBack paramCallBack) {
        mDB = new TimelineDB(paramContext);
        // Null callbacks are never stored. Duplicates are, so registering twice means two
        // notifications per change.
        if (paramCallBack != null) mCallBacks.add(paramCallBack);
    }

    public void addTimelineEvent(TimelineEvent paramTimelineEvent) {
        ContentValues localContentValues = new ContentValues();
        localContentValues.put(TimelineDB.PACKAGE_NAME, paramTimelineEvent.getPackageName());
        localContentValues.put(TimelineDB.APP_LABLE, paramTimelineEvent.getAppLable());
        localContentValues.put(TimelineDB.EVENT_ID, paramTimelineEvent.getEventId());
        localContentValues.put(TimelineDB.EVENT_EXTRA, paramTimelineEvent.getEventExtra());
        localContentValues.put(TimelineDB.EVENT_DETAIL, paramTimelineEvent.getEventDetail());
        localContentValues.put(TimelineDB.MEMO, paramTimelineEvent.getMemo());
        localContentValues.put(TimelineDB.OCCURRED_DATE, paramTimelineEvent.getOccurredDate());
        mSqlite.insert("Timeline", null, localContentValues);
        Iterator localIterator = mCallBacks.iterator();
        while (localIterator.hasNext()) {
            BVTimelineDBOperationsCallBack localBVTimelineDBOperationsCallBack = (BVTimelineDBOperationsCallBack) localIterator
                    .next();
            if (localBVTimelineDBOperationsCallBack != null) localBVTimelineDBOperationsCallBack
                    .TimelineDBChanged();
        }
    }

    public void close() {
        mDB.close();
    }

    public void deleteTimelineEvent(TimelineEvent paramTimelineEvent) {
        mSqlite.delete("Timeline", "_id = " + paramTimelineEvent.getId(), null);
        Iterator localIterator = mCallBacks.iterator();
        while (localIterator.hasNext()) {
            BVTimelineDBOperationsCallBack localBVTimelineDBOperationsCallBack = (BVTimelineDBOperationsCallBack) localIterator
                    .next();
            if (localBVTimelineDBOperationsCallBack != null) localBVTimelineDBOperationsCallBack
                    .TimelineDBChanged();
        }
    }

    /**
     * The all-packages sentinel drops the package filter. A null or empty word drops the detail
     * filter, so the sentinel with an empty word deletes every row. The package name is escaped
     * inline. The word is bound and wrapped in % for a substring match, so % and _ inside it act
     * as wildcards.
     */
    public void deleteTimelineEventsByPackageName(String paramString1, String paramString2) {
        String str = "";
        String sub_str = "";
        Object[] bindArgs = new Object[0];
        // The package name must not be null.
        if (!paramString1.equals("com.codococo.timeline.allpackages")) {
            sub_str = " WHERE _packageName=" + DatabaseUtils.sqlEscapeString(paramString1);
            if ((paramString2 != null) && (!paramString2.isEmpty())) {
                str = " AND _eventDetail LIKE ?";
                bindArgs = new Object[]{"%" + paramString2 + "%"};
            }
        } else {
            if ((paramString2 != null) && (!paramString2.isEmpty())) {
                str = " WHERE _eventDetail LIKE ?";
                bindArgs = new Object[]{"%" + paramString2 + "%"};
            }
        }

        mSqlite.execSQL("DELETE FROM Timeline" + sub_str + str, bindArgs);
        Iterator localIterator = mCallBacks.iterator();
        while (localIterator.hasNext()) {
            BVTimelineDBOperationsCallBack localBVTimelineDBOperationsCallBack = (BVTimelineDBOperationsCallBack) localIterator
                    .next();
            if (localBVTimelineDBOperationsCallBack != null) localBVTimelineDBOperationsCallBack
                    .TimelineDBChanged();
        }
    }

    /**
     * Grouped by _appLable, so the result has one entry per distinct label, in ascending order.
     * Two packages sharing a label yield one package name, taken from an arbitrary row of that
     * group.
     */
    public ArrayList<String> getPackageNamesInTimeline() {
        Cursor cursor = mSqlite.query("Timeline", new String[]{"_packageName"},
                null, null, "_appLable", null, "_appLable asc", null);
        ArrayList localArrayList = new ArrayList();
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    localArrayList.add(cursor.getString(0));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return localArrayList;
    }

    /**
     * For one package the GROUP BY gives a single row with that package's event count and latest
     * _occurredDate. For the sentinel there is no grouping: every event row is returned, each
     * carrying the same total count and maximum date.
     */
    public Cursor getSummaryCursor(String paramString) {
        String str1 = "";
        String escapedPackageName = DatabaseUtils.sqlEscapeString(paramString);
        String str2 = "SELECT _id, _appLable, (SELECT count(_id) FROM Timeline WHERE _packageName=" + escapedPackageName + ") AS _count, (SELECT max(_occurredDate) FROM Timeline WHERE _packageName=" + escapedPackageName + ") AS _lastOccurredDate  FROM Timeline" + " WHERE _packageName=" + escapedPackageName;
        if (paramString.equals("com.codococo.timeline.allpackages")) {
            str1 = "";
            str2 = "SELECT _id, (SELECT count(_id) FROM Timeline) AS _count, (SELECT max(_occurredDate) FROM Timeline) AS _lastOccurredDate  FROM Timeline";
        } else {
            str1 = " GROUP BY _packageName ORDER BY _appLable DESC";
        }
        return mSqlite.rawQuery(str2 + str1, null, null);
    }

    /**
     * Uses the same filter rules as deleteTimelineEventsByPackageName, newest first. The column
     * order here is what parseTimelineEvent relies on.
     */
    public Cursor getTimelineEventsCursorByPackageName(String paramString1, String paramString2) {
        String str1 = "";
        String str2 = "";
        String str3 = "";
        String[] selectionArgs = null;
        if (!paramString1.equals("com.codococo.timeline.allpackages")) {
            str2 = " WHERE _packageName=" + DatabaseUtils.sqlEscapeString(paramString1);
            if ((paramString2 != null) && (!paramString2.isEmpty())) {
                str3 = " AND _eventDetail LIKE ?";
                selectionArgs = new String[]{"%" + paramString2 + "%"};
            }
        } else {
            if ((paramString2 != null) && (!paramString2.isEmpty())) {
                str3 = " WHERE _eventDetail LIKE ?";
                selectionArgs = new String[]{"%" + paramString2 + "%"};
            }
        }
        String str4 = "SELECT _id, _packageName, _appLable, _eventId, _eventExtra, _eventDetail, _memo, _occurredDate FROM Timeline" + str2 + str3 + str1 + " ORDER BY _occurredDate desc";
        return mSqlite.rawQuery(str4, selectionArgs, null);
    }

    public void open() {
        mSqlite = mDB.getWritableDatabase();
    }

    /**
     * Reads columns 0 to 7 by position, so it only suits cursors that select them in
     * TIMELINE_EVENT_COLOUMS order.
     */
    public TimelineEvent parseTimelineEvent(Cursor paramCursor) {
        TimelineEvent localTimelineEvent = new TimelineEvent();
        localTimelineEvent.setId(Integer.valueOf(paramCursor.getInt(0)));
        localTimelineEvent.setPackageName(paramCursor.getString(1));
        localTimelineEvent.setAppLable(paramCursor.getString(2));
        localTimelineEvent.setEventId(paramCursor.getString(3));
        localTimelineEvent.setEventExtra(paramCursor.getString(4));
        localTimelineEvent.setEventDetail(paramCursor.getString(5));
        localTimelineEvent.setMemo(paramCursor.getString(6));
        localTimelineEvent.setOccurredDate(Long.valueOf(paramCursor.getLong(7)));
        return localTimelineEvent;
    }

    public void removeCallBack(BVTimelineDBOperationsCallBack paramCallBack) {
        // ArrayList.remove drops only the first equal entry, so a callback registered twice stays
        // registered once.
        if (paramCallBack != null) mCallBacks.remove(paramCallBack);
    }

    public void setCallBack(BVTimelineDBOperationsCallBack paramCallBack) {
        if (paramCallBack != null) mCallBacks.add(paramCallBack);
    }
}
