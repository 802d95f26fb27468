/*
 * Lists saved notifications by app: a first row totalling every app, then one row per package
 * found in the timeline, each filled by readSummary from that package's summary cursor.
 * createAdapter wraps these Summary objects in an ArrayAdapter. Each row view keeps the package
 * name as its key and the label as its sub-key, and onItemClick hands those two values to
 * TimelineActivity. The list is rebuilt in onRestart, and onResume asks for notification access
 * while it is missing.
 */
package mobi.almenex.notificationsaver.tool;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Home list: a row for all apps, then one row per app in the timeline, each with its icon, label,
 * event count and last time. A tap opens that app's timeline.
 */
public class Home_Activity extends SubActivityListView {
    private GlobalValues mGlobalValues;

    /**
     * One row of the list, read from getSummaryCursor.
     */
    private static class Summary {
        String packageName;
        String appLabel;
        Drawable icon;
        int count;
        /**
         * Epoch milliseconds of the newest event; it stays 0 when the summary cursor has no row.
         */
        long lastOccurredDate;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set first, so createAdapter finds it even if the base onCreate builds the list. With
        // true, getting the instance also starts MainService, as KeepAliveTest shows.
        mGlobalValues = GlobalValues.getInstance(getApplicationContext(), true);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Counts may have changed while another screen was shown, e.g. by a delete in a timeline.
        listView.setAdapter(createAdapter());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // ScreensTest shows this dialog appears while this app's listener is not enabled, and not
        // once it is.
        setShowingDialog(Utils.checkAndShowNotificationsAccessRightsDialog(this,
                Utils.REQUEST_CODE_NOTIFICATION_ACCESS));
    }

    @Override
    protected ArrayAdapter<?> createAdapter() {
        ArrayList<Summary> summaries = new ArrayList<>();
        // The all-apps row is always first. With events for package a (two) and b (one), the list
        // has three rows and this one counts 3.
        summaries.add(readSummary(Utils.ALL_NOTIFICATIONS_STRING, getString(R.string.all_apps)));
        for (String packageName : mGlobalValues.getTimelineDBOperations().getPackageNamesInTimeline()) {
            summaries.add(readSummary(packageName, null));
        }
        return new ArrayAdapter<Summary>(this, 0, summaries) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ListViewImage3lineTextImageItem item = (ListViewImage3lineTextImageItem) convertView;
                if (item == null) {
                    item = (ListViewImage3lineTextImageItem) getLayoutInflater()
                            .inflate(R.layout.listview_image_3line_text_image_item, parent, false);
                }
                Summary summary = getItem(position);
                // onItemClick reads these two values back from the row view, not from the adapter
                // item.
                item.setKey(summary.packageName);
                item.setSubKey(summary.appLabel);
                item.setTitle(summary.appLabel);
                // With no events the date would be the epoch start from the default 0, so the
                // subtitle is left empty instead.
                item.setSubTitle(summary.count == 0 ? ""
                        : DateFormat.getDateTimeInstance().format(new Date(summary.lastOccurredDate)));
                item.setDetail(String.valueOf(summary.count));
                ((ImageView) item.findViewById(R.id.first_image)).setImageDrawable(summary.icon);
                return item;
            }
        };
    }

    /**
     * The label of an app row is the one saved with its events; the all-apps row takes the given
     * label and this app's icon.
     */
    private Summary readSummary(String packageName, String appLabel) {
        Summary summary = new Summary();
        summary.packageName = packageName;
        summary.appLabel = appLabel;
        Cursor cursor = mGlobalValues.getTimelineDBOperations().getSummaryCursor(packageName);
        // With no row, the count stays 0 and an app row's label stays null.
        if (cursor.moveToFirst()) {
            summary.count = cursor.getInt(cursor.getColumnIndex("_count"));
            summary.lastOccurredDate = cursor.getLong(cursor.getColumnIndex("_lastOccurredDate"));
            if (appLabel == null) summary.appLabel = cursor.getString(cursor.getColumnIndex("_appLable"));
        }
        cursor.close();
        try {
            // A package that is not installed throws NameNotFoundException, and its row then shows
            // no icon.
            summary.icon = getPackageManager().getApplicationIcon(appLabel == null ? packageName : getPackageName());
        } catch (PackageManager.NameNotFoundException e) {
            summary.icon = null;
        }
        return summary;
    }

    @Override
    protected CursorAdapter createCursorAdapter() {
        // Rows come from the ArrayAdapter built in createAdapter, not from a cursor.
        return null;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ListViewImage3lineTextImageItem item = (ListViewImage3lineTextImageItem) view;
        Intent intent = new Intent(this, TimelineActivity.class);
        intent.putExtra("PACKAGE_NAME", item.getKey());
        intent.putExtra("APP_LABEL", item.getSubKey());
        startActivity(intent);
    }

    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning false leaves long presses unconsumed.
        return false;
    }
}
