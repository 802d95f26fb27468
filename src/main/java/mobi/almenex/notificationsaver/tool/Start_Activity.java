/*
 * Entry screen with one button that opens Home_Activity; the back key opens ExitActivity instead
 * of closing this screen.
 */
package mobi.almenex.notificationsaver.tool;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import mobi.almenex.notificationsaver.tool.SplashExit.activities.ExitActivity;

public class Start_Activity extends AppCompatActivity {

    Button button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_);

        button = (Button) findViewById(R.id.btn_start);

        button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(Start_Activity.this, Home_Activity.class);
                startActivity(intent);
            }
        });

    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so this activity stays on the back stack beneath
        // ExitActivity.
        startActivity(new Intent(this, ExitActivity.class));
    }
}
