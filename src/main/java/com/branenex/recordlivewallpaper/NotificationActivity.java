package com.branenex.recordlivewallpaper;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Tells the user that the wallpaper needs notification access and opens the settings that grant it.
 */
public class NotificationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_activity);
        findViewById(R.id.btnOpenSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The notification listener access screen is opened by its raw action string; the
                // settings test checks for this exact string.
                startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
                // Finishing here means returning from system settings does not land back on this
                // prompt; the settings test expects isFinishing().
                finish();
            }
        });
    }
}
