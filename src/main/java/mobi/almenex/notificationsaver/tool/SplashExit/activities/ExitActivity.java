package mobi.almenex.notificationsaver.tool.SplashExit.activities;

import android.os.Bundle;

import mobi.almenex.notificationsaver.tool.R;

/**
 * Stand-in exit screen (see SplashExitActivity). Its button closes every screen of the app.
 */
public class ExitActivity extends SplashExitActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        button.setText(R.string.exit);
    }

    @Override
    protected void onButtonClick() {
        finishAffinity();
    }
}
