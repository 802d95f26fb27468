package mobi.almenex.notificationsaver.tool.SplashExit.activities;

import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import mobi.almenex.notificationsaver.tool.R;
import mobi.almenex.notificationsaver.tool.SplashExit.Receiver.NetworkChangeReceiver;

/**
 * Stand-in base of the splash and exit screens. The real screens promote an ad service, which is
 * not rebuilt here; these show only whether the device is online and one button. A
 * NetworkChangeReceiver is registered while the screen lives and calls setNetworkdetail on each
 * connectivity change.
 */
abstract class SplashExitActivity extends AppCompatActivity {
    protected Button button;
    private TextView mNetworkState;
    private NetworkChangeReceiver mNetworkChangeReceiver;

    protected abstract void onButtonClick();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        mNetworkState = (TextView) findViewById(R.id.network_state);
        button = (Button) findViewById(R.id.btn_next);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonClick();
            }
        });
        mNetworkChangeReceiver = new NetworkChangeReceiver(this);
        registerReceiver(mNetworkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        setNetworkdetail();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mNetworkChangeReceiver);
        super.onDestroy();
    }

    protected boolean isOnline() {
        NetworkInfo networkInfo = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public void setNetworkdetail() {
        mNetworkState.setText(isOnline() ? R.string.online : R.string.offline);
    }
}
