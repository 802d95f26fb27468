/*
 * Shows the saved notification events of one package, named by the PACKAGE_NAME and APP_LABEL
 * intent extras, as a newest-first list backed by a cursor from TimelineDBOperations. The activity
 * registers itself as that object's change callback, so each insert or delete posts a
 * CursorReloadTask that re-queries and swaps the cursor on the UI thread. The delete button and
 * the remove menu item share one confirmation listener, which deletes the shown rows and rebuilds
 * the adapter. A long press adds a word to a SharedPreferences blacklist and deletes the matching
 * events of every package. The dialog, the background build, the callback and the cursor are
 * released in onPause and onDestroy.
 */
package mobi.almenex.notificationsaver.tool;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class TimelineActivity extends AppCompatActivity implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, TimelineDBOperations.BVTimelineDBOperationsCallBack {

    /**
     * Only the most recent dialog passed to setDialog is kept here, so onPause and onDestroy
     * dismiss that one alone; an earlier dialog loses its reference when a new one is set.
     */
    protected Dialog dialog;
    protected ListView listView;
    protected Boolean waitingDialogShown = false;

    /**
     * The cursor that currently feeds mCursorAdapter. It is replaced by CursorReloadTask and
     * createCursorAdapter, and the adapter constructor also writes it, so onDestroy closes
     * whichever cursor the adapter last received.
     */
    private Cursor  mCursor;
    private TimelineEventsCursorAdapter  mCursorAdapter;
    private GlobalValues mGlobalValues;
    /**
     * Set only in waiting-dialog mode, so onDestroy can interrupt a build that has not finished.
     */
    private Future<?> mLongRunningTaskFuture;
    private RelativeLayout layout;
    private TextView nonotification;
    private TextView share;
    /**
     * Filled from the APP_LABEL extra and shown in the header and the empty-state text.
     */
    private String mAppLabel = "";
    /**
     * Must be non-null, because the query and delete methods call equals on it. When it equals the
     * all-packages name, the queries drop the package filter and the rows show app labels.
     */
    private String mPackageName = "";
    /**
     * An empty or null word adds no detail filter to the query or the delete. Here it only ever
     * holds the empty string.
     */
    private String mSearchWord = "";

    /**
     * Runs on the UI thread because it swaps the adapter's cursor. swapCursor returns the old
     * cursor without closing it, so the cursor is closed explicitly before the query is run again
     * with the same package and word.
     */
    class CursorReloadTask implements Runnable {

        @Override
        public void run() {
            mCursor.close();
            mCursor = mGlobalValues.getTimelineDBOperations().getTimelineEventsCursorByPackageName(mPackageName, mSearchWord);
            mCursorAdapter.swapCursor(mCursor);
        }
    }

    /**
     * Deletes the rows that match the current package and search word, then clears the word so
     * that later reloads show the full list. After that it rebuilds the adapter and chooses
     * between the list and the empty-state text.
     */
    class DeleteConfirmListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            mGlobalValues.getTimelineDBOperations().deleteTimelineEventsByPackageName(mPackageName, mSearchWord);
            mSearchWord = "";
            // The delete call has already notified every registered callback, so this posts one
            // more reload of the same query.
            TimelineDBChanged();
            String dialogMode = getIntent().getStringExtra("DIALOG_MODE");
            // In waiting-dialog mode the listener stops here, after the reload is posted, and
            // keeps the adapter it already has.
            if (dialogMode != null && dialogMode.equals("SHOW_WAITING_DIALOG")) return;
            ArrayAdapter<?> listAdapter = createListAdapter();
            if (listAdapter != null) {
                listView.setAdapter(listAdapter);
                if (listAdapter.isEmpty()) {
                    listView.setVisibility(View.GONE);
                    nonotification.setVisibility(View.VISIBLE);
                } else {
                    listView.setVisibility(View.VISIBLE);
                    nonotification.setVisibility(View.GONE);
                }
            } else {
                // createCursorAdapter replaces mCursor and mCursorAdapter, so the cursor of the
                // reload above is closed first and the isEmpty check below reads the new adapter.
                mCursor.close();
                listView.setAdapter(createCursorAdapter());
                if (mCursorAdapter.isEmpty()) {
                    listView.setVisibility(View.GONE);
                    nonotification.setVisibility(View.VISIBLE);
                } else {
                    listView.setVisibility(View.VISIBLE);
                    nonotification.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * TimelineDBOperations calls this after every insert and delete, on the caller's thread.
     * Posting the reload with runOnUiThread keeps all cursor swaps on the UI thread.
     */
    @Override
    public void TimelineDBChanged() {
        runOnUiThread(new CursorReloadTask());
    }
    protected void setDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Returns null here. Every caller treats null as "use createCursorAdapter", so the cursor
     * adapter is the one shown unless an override supplies a list adapter.
     */
    protected ArrayAdapter<?> createListAdapter() {
        return null;
    }

    /**
     * Overwrites mCursor and mCursorAdapter without closing the previous cursor, so a caller that
     * already holds a cursor has to close it first, as DeleteConfirmListener does.
     */
    protected CursorAdapter createCursorAdapter() {
        mCursor = mGlobalValues.getTimelineDBOperations().getTimelineEventsCursorByPackageName(mPackageName, mSearchWord);
        mCursorAdapter = new TimelineEventsCursorAdapter(this, mGlobalValues, mCursor);
        return mCursorAdapter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mGlobalValues = GlobalValues.getInstance(
                getApplicationContext(), true);
        // The callback is registered before any cursor or adapter exists, so a change notification
        // that arrives before createCursorAdapter runs finds mCursor still null.
        mGlobalValues.getTimelineDBOperations().setCallBack(this);
        Intent intent = getIntent();
        mAppLabel = intent.getStringExtra("APP_LABEL");
        mPackageName = intent.getStringExtra("PACKAGE_NAME");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_activity);
        share = (TextView) this.findViewById(R.id.share);
        nonotification = (TextView) this.findViewById(R.id.nonotification);
        share.setText(mAppLabel);
        nonotification.setText("No Notification In " + mAppLabel);
        listView = (ListView) findViewById(R.id.sub_listview);
        deleteButton = (ImageView) findViewById(R.id.delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The visible empty-state text is taken as the sign that there is nothing to
                // delete, so the user gets a toast instead of the confirmation dialog.
                if (nonotification.getVisibility() == View.VISIBLE) {
                    Toast.makeText(TimelineActivity.this, "No Notification", Toast.LENGTH_SHORT).show();
                }else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(TimelineActivity.this);
                    builder.setTitle(getString(R.string.remove_title));
                    builder.setMessage(getString(R.string.remove_entries_desc));
                    builder.setPositiveButton("OK", new DeleteConfirmListener());
                    builder.setNegativeButton("CANCLE", null);
                    Dialog dialog = builder.create();
                    setDialog(dialog);
                    dialog.show();
                }
            }
        });
        if (listView != null) {
            listView.setOnItemClickListener(this);
            listView.setOnItemLongClickListener(this);
        }
        String dialogMode = getIntent().getStringExtra("DIALOG_MODE");
        // In waiting mode the adapter is built on a single background thread behind a progress
        // dialog. The executor is shut down once the build is submitted, so its thread ends with
        // it. The Future is kept so onDestroy can cancel it. This branch does not toggle the
        // empty-state text.
        if (dialogMode != null && dialogMode.equals("SHOW_WAITING_DIALOG")) {
            final ProgressDialog waitingDialog = ProgressDialog
                    .show(this, getString(R.string.loading_wait),
                            getString(R.string.loading_wait_desc), true);
            setDialog(waitingDialog);
            ExecutorService executor = Executors
                    .newSingleThreadExecutor();
            mLongRunningTaskFuture = executor.submit(new Runnable() {
                public void run() {
                    // The list adapter is built in the background, then attached on the UI thread
                    final ArrayAdapter<?> adapter = createListAdapter();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            waitingDialog.cancel();
                            // The base createListAdapter returns null, so this branch normally
                            // builds the cursor adapter here, on the UI thread, after the waiting
                            // dialog is closed.
                            if(adapter != null) listView.setAdapter(adapter);
                            else listView.setAdapter(createCursorAdapter());
                        }
                    });
                }
            });
            executor.shutdown();
        } else {
            // In the normal path the adapter is built synchronously, and its emptiness picks which
            // view shows: the list, or the text that reads "No Notification In" followed by the
            // label.
            ArrayAdapter<?> listAdapter = createListAdapter();
            if (listAdapter != null) {
                listView.setAdapter(listAdapter);
                if (listAdapter.isEmpty()){
                    listView.setVisibility(View.GONE);
                    nonotification.setVisibility(View.VISIBLE);
                }else {
                    listView.setVisibility(View.VISIBLE);
                    nonotification.setVisibility(View.GONE);
                }
            }else {
                listView.setAdapter(createCursorAdapter());
                if (mCursorAdapter.isEmpty()){
                    listView.setVisibility(View.GONE);
                    nonotification.setVisibility(View.VISIBLE);
                }else {
                    listView.setVisibility(View.VISIBLE);
                    nonotification.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Assigned in onCreate and used only to open the delete confirmation.
     */
    ImageView deleteButton;

    
    /**
     * The remove item of this menu is made visible in onPrepareOptionsMenu and handled in
     * onOptionsItemSelected.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.timeline_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Interrupts a background build that is still running and dismisses the tracked dialog.
        // The callback is then removed so DB changes no longer reach this activity, and the
        // current cursor is closed.
        if ((mLongRunningTaskFuture != null) && (!mLongRunningTaskFuture.isDone())){
            mLongRunningTaskFuture.cancel(true);
        }
        if (dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }
        mGlobalValues.getTimelineDBOperations().removeCallBack(this);
        if (mCursor != null) mCursor.close();
        super.onDestroy();
    }

    /**
     * Each row is a ListViewImage3lineTextImageItem whose key bindView sets to the event's package
     * name. A click starts that app only when the package manager has a launch intent for it;
     * otherwise nothing happens.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        String key = ((ListViewImage3lineTextImageItem)view).getKey();
        Intent intent = getPackageManager().getLaunchIntentForPackage(key);
        if (intent != null) startActivity(intent);
    }

    /**
     * Offers the row's detail text as a blacklist word. The user can edit it, and a word that is
     * empty after trimming does nothing.
     */
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        final ListViewImage3lineTextImageItem item = (ListViewImage3lineTextImageItem)view;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.add_a_word_to_blacklist));
        View adding_word = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.adding_blacklist_layout, null, false);
        final EditText wordInput = (EditText) adding_word.findViewById(R.id.adding_word);
        wordInput.setText(item.getDetail());
        builder.setView(adding_word);
        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String word = wordInput.getText().toString().trim();
                if (!word.isEmpty()) {
                    SharedPreferences prefs = getSharedPreferences("Blacklist", Context.MODE_PRIVATE);
                    // The key is also "Blacklist". The word is added to a new HashSet, so the set
                    // that getStringSet returned stays unchanged and the commit sees a new value.
                    Set<String> BlackListSet = prefs.getStringSet(Utils.BLACK_LIST, new HashSet<String>());
                    boolean contains = BlackListSet.contains(word);
                    if (!contains){
                        Set<String> list = new HashSet<>();
                        list.addAll(BlackListSet);
                        list.add(word);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putStringSet(Utils.BLACK_LIST, list);
                        editor.apply();
                    }
                    // Runs even when the word was already in the blacklist. It deletes events of
                    // every package whose detail contains the word, and its callback notification
                    // reloads this list.
                    mGlobalValues.getTimelineDBOperations().deleteTimelineEventsByPackageName("com.codococo.timeline.allpackages", word);
                }
            }
        });
        builder.setNegativeButton(getString(android.R.string.cancel), null);
        AlertDialog dialog = builder.create();
        setDialog(dialog);
        dialog.show();
        // Returning true consumes the long press, so onItemClick is not also delivered for it.
        return true;
    }

    
    /**
     * The remove item opens the same confirmation as the delete button. Home finishes the activity
     * and falls through to the final true, and any other item goes to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            default:

                return super.onOptionsItemSelected(item);

            case R.id.remove:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.remove_title));
                builder.setMessage(getString(R.string.remove_entries_desc));
                builder.setPositiveButton("OK",
                        new DeleteConfirmListener());
                builder.setNegativeButton("CANCLE", null);
                Dialog dialog = builder.create();
                setDialog(dialog);
                dialog.show();
                return true;
            case  android.R.id.home:

                finish();

        }
        return true;
    }

    @Override
    public void onPause() {
        // This can dismiss the waiting dialog while the background build keeps running. The build
        // later calls cancel on that dialog, which is already dismissed.
        if(dialog != null && dialog.isShowing()) dialog.dismiss();
        super.onPause();
    }

    
    /**
     * Forces the remove item visible each time the menu is prepared, whatever the layout default
     * is.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.remove).setVisible(true);
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * With FLAG_REGISTER_CONTENT_OBSERVER the adapter observes its cursor for changes. The
     * constructor also stores the cursor in the activity's mCursor field, which keeps that field
     * in step with what the list shows.
     */
    private class TimelineEventsCursorAdapter extends CursorAdapter {
        private GlobalValues mGlobalValues;

        public TimelineEventsCursorAdapter(Context context, GlobalValues pGlobalValues, Cursor c) {
            super(context, c, FLAG_REGISTER_CONTENT_OBSERVER);
            mGlobalValues = pGlobalValues;
            mCursor = c;
        }

        @SuppressLint("WrongConstant")
        @Override
        public void bindView(View pView, Context pContext, Cursor pCursor) {
            // parseTimelineEvent reads by column position, so it relies on this cursor coming from
            // getTimelineEventsCursorByPackageName, whose select list has the matching order.
            TimelineEvent timelineEvent = mGlobalValues.getTimelineDBOperations()
                    .parseTimelineEvent(pCursor);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timelineEvent.getOccurredDate());
            String appPackageName = timelineEvent.getPackageName();
            String occurredDate = DateFormat.getDateTimeInstance()
                    .format(calendar.getTime());
            String eventDetail = timelineEvent.getEventDetail();
            ListViewImage3lineTextImageItem listViewItem = (ListViewImage3lineTextImageItem) pView;

            // The trailing image is shown only for launchable packages, the same test that
            // onItemClick applies before it starts an app.
            Intent intent = getPackageManager().getLaunchIntentForPackage(appPackageName);
            if (intent != null){
                listViewItem.findViewById(R.id.last_image).setVisibility(View.VISIBLE);
            }else {
                listViewItem.findViewById(R.id.last_image).setVisibility(View.GONE);
            }
            // In the all-packages list each row names its app. For a single package the title row
            // is hidden, because the header already shows that app's label.
            if (mPackageName.equals("com.codococo.timeline.allpackages")) {
                listViewItem.setTitle(timelineEvent.getAppLable());
                listViewItem.setSubTitle(occurredDate);
                // The detail column is NOT NULL, so this equals call gets a string. An empty
                // detail hides its view instead of leaving an empty line.
                if (!eventDetail.equals("")){
                    listViewItem.findViewById(R.id.detail).setVisibility(View.VISIBLE);
                    listViewItem.setDetail(timelineEvent.getEventDetail());
                }else {
                    listViewItem.findViewById(R.id.detail).setVisibility(View.GONE);
                }
            } else {
                listViewItem.findViewById(R.id.title).setVisibility(View.GONE);
                listViewItem.setSubTitle(occurredDate);
                if (!eventDetail.equals("")){
                    listViewItem.findViewById(R.id.detail).setVisibility(View.VISIBLE);
                    listViewItem.setDetail(timelineEvent.getEventDetail());
                }else {
                    listViewItem.findViewById(R.id.detail).setVisibility(View.GONE);
                }

            }
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            // Converts 30 dp to pixels, rounded to the nearest pixel. For example, a density of
            // 2.0 gives 60.5, which becomes 60, and 1.5 gives 45.5, which becomes 45.
            int iconSize = (int) (30.0F * displayMetrics.density + 0.5F);
            Drawable icon = null;
            try {
                PackageManager packageManager = getPackageManager();
                ApplicationInfo applicationInfo = packageManager
                        .getApplicationInfo(appPackageName, 0);
                icon = packageManager
                        .getApplicationIcon(applicationInfo);
            } catch (PackageManager.NameNotFoundException e) {
                // For a package that is no longer installed, the first image is cleared below.
                icon = null;
            }
            // The package name is stored as the row key, and onItemClick reads it back.
            listViewItem.setKey(appPackageName);
            // Rows are recycled, so when there is no icon the first image is cleared below;
            // otherwise a reused row would keep the previous row's icon.
            if (icon != null) {
                BitmapDrawable scaledIcon = new BitmapDrawable(
                        getResources(), Bitmap.createScaledBitmap(Utils
                        .getBitmap(icon), iconSize, iconSize, true));
                ((ImageView) pView.findViewById(R.id.first_image))
                        .setImageDrawable(scaledIcon);
            } else {
                ((ImageView) pView.findViewById(R.id.first_image)).setImageDrawable(null);
            }

        }

        /**
         * Inflates without a parent and returns the view; CursorAdapter then calls bindView to
         * fill it for the current row.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return inflater.inflate(R.layout.listview_image_3line_text_image_item, null);
        }

    }
}
