/*
 * onCreate wires the row's tap once. onResume runs on the first show and on every return, and sets
 * the text from MainActivity.isUsageStatsDenied, so leaving for the system screen and coming back
 * refreshes it.
 */
package com.torridex.eyeprotection;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

// Shows whether usage access is allowed; a tap on the row opens the system's usage-access screen.
public class SettingsActivity extends Activity {

    /**
     * Kept so that onResume can update the row found in onCreate.
     */
    private TextView usageAccessRow = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        usageAccessRow = findViewById(R.id.UsageAccessRow);
        usageAccessRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read again on every return, as from the system screen.
        usageAccessRow.setText(MainActivity.isUsageStatsDenied(this)
                ? R.string.usage_access_not_allowed : R.string.usage_access_allowed);
    }
}
