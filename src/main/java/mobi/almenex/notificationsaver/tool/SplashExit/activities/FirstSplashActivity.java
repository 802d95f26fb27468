package mobi.almenex.notificationsaver.tool.SplashExit.activities;

import android.content.Intent;

import mobi.almenex.notificationsaver.tool.R;
import mobi.almenex.notificationsaver.tool.SplashExit.GCM.SendAppToken;
import mobi.almenex.notificationsaver.tool.SplashExit.Global.Globals;

/**
 * Stand-in launcher screen (see SplashExitActivity). While online it registers the device token
 * once, until the "token" preference is set.
 */
public class FirstSplashActivity extends SplashExitActivity {

    @Override
    protected void onButtonClick() {
        startActivity(new Intent(this, SecondSplashActivity.class));
    }

    @Override
    public void setNetworkdetail() {
        super.setNetworkdetail();
        if (isOnline() && !Globals.getPrefBoolean(this, "token")) {
            new SendAppToken(getApplicationContext()).execute(new String[]{getString(R.string.app_name)});
        }
    }
}
