package mobi.almenex.notificationsaver.tool;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Target of the restart alarms that MainService and NotificationListenerService set when they are
 * destroyed. Either alarm starts MainService again.
 */
public class MainServiceStarter extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, MainService.class));
    }
}
