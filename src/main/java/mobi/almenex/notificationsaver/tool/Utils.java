/*
 * Helpers for notification-listener access, plus a Drawable-to-Bitmap converter. Access counts as
 * granted when the app's package name appears in the secure setting that lists enabled
 * notification listeners. When it does not, a dialog the user cannot cancel is shown, and its OK
 * button opens the system settings screen with startActivityForResult, so the caller's request
 * code comes back in onActivityResult.
 */
package mobi.almenex.notificationsaver.tool;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;

public class Utils {
    public static final String BLACK_LIST = "Blacklist";
    public static final String EXCLUDING_PACKAGES = "ExcludingPackages";
    public static final String ALL_NOTIFICATIONS_STRING = "com.codococo.timeline.allpackages";
    public static final String EXCLUDING_FROM_RECORDING = "SelectAppsToExcludeFromRecording";

    public static final int REQUEST_CODE_NOTIFICATION_ACCESS = 10003;

    /**
     * Returns the dialog, already shown, when access is missing, or null when it is already
     * granted, so callers must check for null.
     */
    public static Dialog checkAndShowNotificationsAccessRightsDialog(Activity activity, Integer requestCode) {
        Resources res = activity.getResources();
        Boolean accessRequired = false;

        if (!Utils.isContainedInNotificationService(activity)) {
            accessRequired = true;
        }

        if (accessRequired) {
            return showNotificationAccessRightsDialog(activity, requestCode, res.getString(R.string.noti_access_required),
                    res.getString(R.string.noti_access_required_desc));
        }

        return null;
    }

    public static Bitmap getBitmap(Drawable drawable) {
        Bitmap bitmap = null;

        // A BitmapDrawable hands back the bitmap it holds; any other drawable is drawn onto a new
        // ARGB_8888 bitmap at its intrinsic size, so a 48x48 drawable yields a 48x48 bitmap.
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            bitmap = bitmapDrawable.getBitmap();
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Bounds must match the canvas, or the drawable would draw at its old bounds and could
            // leave part of the bitmap empty.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }

        return bitmap;
    }

    public static Boolean isContainedInNotificationService(Context context) {
        String listeners = Settings.Secure.getString(context.getContentResolver(),
                "enabled_notification_listeners");
        String myListener = context.getPackageName();
        // A plain substring test on the raw setting; a null setting, meaning no listener is
        // enabled, returns false.
        if (listeners != null && listeners.contains(myListener)) {
            return true;
        }

        return false;
    }

    public static void openNotificationAccessRightsActivity(final Activity activity, final Integer requestCode) {
        Intent intent = null;

        // KitKat and later open the notification-listener settings screen; older versions fall
        // back to the accessibility settings screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
        else
            intent = new Intent("android.settings.ACCESSIBILITY_SETTINGS");

        // The request code lets the calling activity tell this return apart in onActivityResult
        // and check access again.
        activity.startActivityForResult(intent, requestCode);
    }

    public static Dialog showNotificationAccessRightsDialog(final Activity activity, final Integer requestCode, String title, String description) {
        // Not cancelable, so the dialog closes only through the OK button, which always leads to
        // the settings screen.
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setTitle(title)
                .setMessage(description)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        openNotificationAccessRightsActivity(activity, requestCode);
                    }
                }).create();

        // Shown before it is returned, so the caller receives a visible dialog it can keep and
        // dismiss later.
        dialog.show();
        return dialog;
    }
}
