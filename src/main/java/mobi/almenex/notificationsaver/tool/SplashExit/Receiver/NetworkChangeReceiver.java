/*
 * Broadcast receiver that calls setNetworkdetail on the context it was built with, when that
 * context is one of three splash or exit activities. The received intent is never read.
 */
package mobi.almenex.notificationsaver.tool.SplashExit.Receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.content.WakefulBroadcastReceiver;

import mobi.almenex.notificationsaver.tool.SplashExit.activities.ExitActivity;
import mobi.almenex.notificationsaver.tool.SplashExit.activities.FirstSplashActivity;
import mobi.almenex.notificationsaver.tool.SplashExit.activities.SecondSplashActivity;

public class NetworkChangeReceiver extends WakefulBroadcastReceiver {
    Context activity;
    /**
     * With this constructor activity stays null, so no instanceof test in onReceive matches and
     * every broadcast is ignored.
     */
    public NetworkChangeReceiver() {
    }

    public NetworkChangeReceiver(Context context) {
        this.activity=context;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onReceive(Context context,Intent intent) {


        // Each branch checks one activity type; a context of any other type is silently skipped.
        if(activity instanceof FirstSplashActivity) {

            ((FirstSplashActivity) activity).setNetworkdetail();
        }
        else if(activity instanceof SecondSplashActivity)
        {
            ((SecondSplashActivity) activity).setNetworkdetail();

        }
        else if(activity instanceof ExitActivity)
        {
            ((ExitActivity) activity).setNetworkdetail();

        }

    }
}
