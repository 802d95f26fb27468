package mobi.almenex.notificationsaver.tool.SplashExit.activities;

import android.content.Intent;

import mobi.almenex.notificationsaver.tool.Start_Activity;

/**
 * Stand-in second splash screen (see SplashExitActivity). Its button opens the start screen.
 */
public class SecondSplashActivity extends SplashExitActivity {

    @Override
    protected void onButtonClick() {
        startActivity(new Intent(this, Start_Activity.class));
    }
}
