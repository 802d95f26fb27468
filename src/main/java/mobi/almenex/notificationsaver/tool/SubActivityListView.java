/*
 * Base activity for screens that show a single list. It installs the list layout unless a subclass
 * already set its own, routes the list's click and long-click callbacks to the subclass, and fills
 * the list from createAdapter, falling back to createCursorAdapter when that returns null. When
 * the launching intent has DIALOG_MODE set to SHOW_WAITING_DIALOG, the adapter is built on a
 * background thread behind a progress dialog and attached on the UI thread; otherwise it is built
 * and attached synchronously. Pausing or destroying the activity dismisses the tracked dialog, and
 * destroying it also interrupts an unfinished background load.
 */
package mobi.almenex.notificationsaver.tool;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

abstract public class SubActivityListView extends AppCompatActivity
        implements
        AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {
    protected ListView listView;
    protected Dialog dialog;
    /**
     * Subclasses that call setContentView themselves set this to true before super.onCreate; their
     * layout must still contain the sub_listview id, because the list is looked up and given an
     * adapter.
     */
    protected Boolean contentViewAlreadySet = false;

    private Future mLongRunningTaskFuture;

    /**
     * May return null to make the list use createCursorAdapter instead; in dialog mode it runs off
     * the UI thread.
     */
    protected abstract ArrayAdapter<?> createAdapter();

    /**
     * Called only when createAdapter returned null, and always on the UI thread.
     */
    protected abstract CursorAdapter createCursorAdapter();

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (!contentViewAlreadySet) {
            setContentView(R.layout.sub_activity_listview);
        }
        listView = (ListView)findViewById(R.id.sub_listview);
        if (listView != null) {

            listView.setOnItemClickListener(this);
            listView.setOnItemLongClickListener(this);
        }

        String dialogMode = getIntent().getStringExtra("DIALOG_MODE");

        if (dialogMode != null && dialogMode.equals("SHOW_WAITING_DIALOG")) {

            final ProgressDialog progressDialog = ProgressDialog.show(this,
                                                                      getString(R.string.loading_wait),
                                                                      getString(R.string.loading_wait_desc),
                                                                      true);

            // Recorded so that onPause and onDestroy can dismiss it if the activity goes away
            // during the load.
            setShowingDialog(progressDialog);

            // A new single-thread executor is created each time and shut down once the load is
            // submitted, so its thread ends with the load. The Future is kept so onDestroy can
            // interrupt a load that is still running.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            mLongRunningTaskFuture = executor.submit(new Runnable() {
                @Override
                public void run() {

                    // createAdapter runs here off the UI thread; the views are touched only inside
                    // runOnUiThread.
                    final ArrayAdapter<?> adapter = createAdapter();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.cancel();

                            if (adapter != null) {
                                listView.setAdapter(adapter);
                            } else {
                                // Unlike the array adapter, the fallback cursor adapter is created
                                // on the UI thread.
                                listView.setAdapter(createCursorAdapter());
                            }

                        }
                    });
                }
            });
            executor.shutdown();
        } else {

            ArrayAdapter<?> adapter = createAdapter();
            if (adapter != null) {
                listView.setAdapter(adapter);
            } else {
                listView.setAdapter(createCursorAdapter());
            }
        }
    }

    @Override
    protected void onDestroy() {

        if (mLongRunningTaskFuture != null) {
            if (!mLongRunningTaskFuture.isDone()) {
                // cancel(true) interrupts the worker thread if the load is still running.
                mLongRunningTaskFuture.cancel(true);
            }
        }
        if (dialog != null && dialog.isShowing()) {

            dialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {

        // The dialog is dismissed rather than hidden, so it does not reappear when the activity
        // resumes.
        if (dialog != null && dialog.isShowing()) {

            dialog.dismiss();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    protected void setShowingDialog(Dialog dialog) {

        this.dialog = dialog;
    }
}
