/*
 * Shows a tip row for each battery concern, and a fallback row when there are none; the location
 * row also opens the system location settings.
 */
package velsaren.fastcharger.batterydoctor.batterydoctor.view;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import velsaren.fastcharger.batterydoctor.batterydoctor.R;
import velsaren.fastcharger.batterydoctor.batterydoctor.util.SettingsUtils;

/** Lists the tips that MainActivity's badge counts. */
public class TipsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tips);
        findViewById(R.id.tv_tip_location).setOnClickListener(v -> SettingsUtils.openLocationSettings(this));
    }

    @Override
    protected void onResume() {
        // Visibility is recomputed on every resume, so returning from the settings screen hides a
        // tip the user has just resolved.
        super.onResume();
        boolean location = SettingsUtils.isLocationEnabled(this);
        // The screen tip shows unless brightness and timeout are both at level 0.
        boolean screen = !SettingsUtils.isBatteryFriendly(this);
        findViewById(R.id.tv_tip_location).setVisibility(location ? View.VISIBLE : View.GONE);
        findViewById(R.id.tv_tip_screen).setVisibility(screen ? View.VISIBLE : View.GONE);
        // The fallback row appears only when both tips are hidden.
        findViewById(R.id.tv_tip_none).setVisibility(location || screen ? View.GONE : View.VISIBLE);
    }
}
