/*
 * Creates and upgrades a SQLite file that holds one Timeline table, with one row per saved
 * notification event. Its column-name constants are public and are shared with
 * TimelineDBOperations. Every column except the autoincrement id is NOT NULL. An upgrade drops the
 * table and creates it again, so all saved rows are lost when the version changes.
 */
package mobi.almenex.notificationsaver.tool;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TimelineDB extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "Timeline.db";
	public static final String TABLE_NAME = "Timeline";
	public static final String ID = "_id";
	public static final String PACKAGE_NAME = "_packageName";
	public static final String APP_LABLE = "_appLable";
	public static final String EVENT_ID = "_eventId";
	public static final String EVENT_EXTRA = "_eventExtra";
	public static final String EVENT_DETAIL = "_eventDetail";
	public static final String MEMO = "_memo";
	public static final String OCCURRED_DATE = "_occurredDate";

	/**
	 * The order here matches the select list and the positions that parseTimelineEvent reads, 0
	 * through 7.
	 */
	public static final String[] TIMELINE_EVENT_COLOUMS = { ID, PACKAGE_NAME,
			APP_LABLE, EVENT_ID, EVENT_EXTRA, EVENT_DETAIL, MEMO,
			OCCURRED_DATE };
	private static final int DATABASE_VERSION = 1;
	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table " + TABLE_NAME
			+ "(" + ID + " integer primary key autoincrement, " + PACKAGE_NAME
			+ " varchar(" + 255 + ") not null, " + APP_LABLE + " varchar("
			+ 255 + ") not null, " + EVENT_ID + " varchar(" + 255 + ") not null, "
			+ EVENT_EXTRA + " varchar(" + 255 + ") not null, "
			+ EVENT_DETAIL + " text" + " not null, " + MEMO + " text" + " not null, "
			+ OCCURRED_DATE + " long" + " not null" + ");";

	public TimelineDB(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE);
	}

	/**
	 * Any version change wipes the events, because the table is dropped and then rebuilt through
	 * onCreate.
	 */
	public void onUpgrade(SQLiteDatabase db,
			int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}
}
