/*
 * Shows live battery level, temperature, voltage and health, lets the user change several system
 * settings, and runs a start/stop low-power mode while charging. Battery data comes in through the
 * receiver for ACTION_BATTERY_CHANGED, registered in onCreate. A second broadcast, guarded by a
 * permission, reports charge changes; when it reports not charging, low-power mode ends. Starting
 * the mode records settings, writes low-power values through SettingsUtils and starts
 * VelsaRenService; stopping reads the saved values back from prefs and sends the service a stop
 * action. The click handler, both receivers, applyOptimization and restoreSettings all share the
 * optimizing flag, settingsOverridden and the saved fields.
 */
package velsaren.fastcharger.batterydoctor.batterydoctor.view;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.shimmer.ShimmerFrameLayout;

import velsaren.fastcharger.batterydoctor.batterydoctor.R;
import velsaren.fastcharger.batterydoctor.batterydoctor.core.ActivityCleanup;
import velsaren.fastcharger.batterydoctor.batterydoctor.util.NotChargingDialog;
import velsaren.fastcharger.batterydoctor.batterydoctor.util.ChargingUtils;
import velsaren.fastcharger.batterydoctor.batterydoctor.util.ExitDialog;
import velsaren.fastcharger.batterydoctor.batterydoctor.util.SettingsUtils;
import velsaren.fastcharger.batterydoctor.batterydoctor.util.PrefsUtils;
import velsaren.fastcharger.batterydoctor.batterydoctor.service.VelsaRenService;

public class MainActivity extends AppCompatActivity {
    private TextView batteryPercentText;
    private LinearLayout wifiContainer, bluetoothContainer, brightnessContainer, locationContainer, timeoutContainer;
    private TextView wifiLabel, bluetoothLabel, brightnessLabel, locationLabel, timeoutLabel;
    private ImageView wifiIcon, bluetoothIcon, brightnessIcon, locationIcon;
    private TextView temperatureText, voltageText, healthText, timeoutValue;
    /**
     * The two clip drawables are filled by setBatteryLevel. They are the backgrounds of the two
     * percent icons, cast in initViews.
     */
    private ClipDrawable batteryLevelDrawable1;
    private ClipDrawable batteryLevelDrawable2;
    private TextView statusText;
    private ShimmerFrameLayout shimmerContainer;
    private ImageView batteryPercentIcon1, batteryPercentIcon2;
    private LinearLayout autoSyncContainer;
    private ImageView autoSyncIcon;
    private TextView autoSyncLabel;
    /**
     * Built on the first share tap and reused after that, so it stays anchored to the view that
     * was tapped first.
     */
    PopupMenu moreMenu;
    private View batteryInfoContainer;
    private View settingContainer;
    private LinearLayout noticeContainer;
    private TextView noticeText;
    /**
     * True only when applyOptimization ran with override in this instance, meaning the saved
     * Bluetooth and auto-sync fields hold a real snapshot.
     */
    private boolean settingsOverridden;
    /**
     * Snapshot fields filled by applyOptimization(true). Only brightness, timeout and brightness
     * mode also go to prefs.
     */
    private boolean savedWifi;
    private boolean savedBluetooth;
    private boolean savedAutoSync;
    private int savedTimeout;
    private int savedBrightnessMode;
    private int savedBrightness;
    /**
     * Static, so every instance of this activity shares it. When true it hides the share and
     * settings areas, and back closes the screen instead of showing the exit dialog.
     */
    public static boolean flagExtra = false;
    /**
     * Cached copy of the write-settings permission. It is refreshed in each onResume and read by
     * ensureWriteSettings, and stays false until the first onResume.
     */
    private boolean canWriteSettings;
    private Button optimizeButton;
    /**
     * True while low-power mode is active. It decides whether the optimize button stops or starts
     * the mode.
     */
    private boolean optimizing = false;
    /**
     * Opened by the privacy item in the popup menu.
     */
    private String privacyPolicyUrl = "https://studio.example/privacy-policy/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra is read before the views are set up, because the hiding step below depends on
        // it.
        Intent i = getIntent();
        if (i != null) {
            flagExtra = i.getBooleanExtra("flag", false);
        }
        setContentView(R.layout.activity_main);
        initViews();
        setupExtras();
        // May open the system write-settings screen on top of this activity as soon as it is
        // created.
        checkWriteSettings();
        if (flagExtra) {
            findViewById(R.id.iv_share_container).setVisibility(View.GONE);
            settingContainer.setVisibility(View.GONE);
        }
        try {
            // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
            // values at once and fills the battery views without waiting for a change.
            registerReceiver(this.batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            // Only senders holding this package's MY_MSG permission can reach chargingReceiver.
            // Both registrations share one try block, so if the first one throws, the second is
            // skipped and the activity runs without live updates.
            registerReceiver(this.chargingReceiver, new IntentFilter("myMsg"), getPackageName() + ".permission.MY_MSG", null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Sets the starting status from the current charge state. The block below may replace it.
        if (ChargingUtils.isCharging(this)) {
            statusText.setText(getString(R.string.status_charging));
        } else {
            statusText.setText(getString(R.string.status_not_charge));
        }
        // A service still running from an earlier visit puts the screen back into low-power mode.
        // applyOptimization(false) writes the low-power values again without a new snapshot, so
        // the prefs saved when the mode first started are the ones restored later.
        if (isServiceRunning(VelsaRenService.class)) {
            if (ChargingUtils.isCharging(this)) {
                statusText.setText(getString(R.string.status_on));
                optimizing = true;
                optimizeButton.setText(getString(R.string.stop));
                applyOptimization(false);
                Animation anim_charging = AnimationUtils.loadAnimation(this, R.anim.charging_anim);
                View view = findViewById(R.id.iv_battery_bg_out_charging);
                view.animate().alpha(1f);
                view.setVisibility(View.VISIBLE);
                view.startAnimation(anim_charging);
            } else {
                // Service running but no longer charging: it is sent the stop action instead of
                // the screen taking up the mode.
                stopChargingService();
            }

        }
    }

    private void initViews() {
        // Loaded from the app's assets; both percent text views use this font.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/digital.ttf");
        batteryPercentText = findViewById(R.id.tv_battery_percent);
        batteryPercentText.setTypeface(typeface);
        ((TextView) findViewById(R.id.tv_battery_percent_second)).setTypeface(typeface);
        wifiContainer = findViewById(R.id.ll_setting_wifi);
        bluetoothContainer = findViewById(R.id.ll_setting_bluetooth);
        brightnessContainer = findViewById(R.id.ll_setting_brightness);
        locationContainer = findViewById(R.id.ll_setting_location);
        timeoutContainer = findViewById(R.id.ll_setting_timeout);
        autoSyncContainer = findViewById(R.id.ll_setting_autosync);
        wifiLabel = findViewById(R.id.tv_setting_wifi);
        bluetoothLabel = findViewById(R.id.tv_setting_bluetooth);
        brightnessLabel = findViewById(R.id.tv_setting_brightness);
        locationLabel = findViewById(R.id.tv_setting_location);
        timeoutLabel = findViewById(R.id.tv_setting_timeout);
        autoSyncLabel = findViewById(R.id.tv_setting_autosync);
        wifiIcon = findViewById(R.id.iv_setting_wifi);
        bluetoothIcon = findViewById(R.id.iv_setting_bluetooth);
        brightnessIcon = findViewById(R.id.iv_setting_brightness);
        locationIcon = findViewById(R.id.iv_setting_location);
        timeoutValue = findViewById(R.id.iv_setting_timeout);
        autoSyncIcon = findViewById(R.id.iv_setting_autosync);
        noticeContainer = findViewById(R.id.ll_notice_container);
        noticeText = findViewById(R.id.tv_notice);
        temperatureText = findViewById(R.id.tvTemp);
        voltageText = findViewById(R.id.tvVoltage);
        healthText = findViewById(R.id.tvHealth);
        optimizeButton = findViewById(R.id.bt_optimize);
        statusText = findViewById(R.id.tv_status);
        batteryInfoContainer = findViewById(R.id.battery_info_container);
        settingContainer = findViewById(R.id.setting_container);
        View img_notice = findViewById(R.id.iv_notice);
        Animation anim_zoom =  AnimationUtils.loadAnimation(this, R.anim.scale_in_out);
        img_notice.startAnimation(anim_zoom);
        shimmerContainer = findViewById(R.id.shimmer_view_container);
        batteryPercentIcon1 = findViewById(R.id.ivBatteryPercent1);
        // The layout must give both percent icons a ClipDrawable background, or these casts throw.
        batteryLevelDrawable1 = (ClipDrawable) batteryPercentIcon1.getBackground();
        batteryPercentIcon2 = findViewById(R.id.ivBatteryPercent2);
        batteryLevelDrawable2 = (ClipDrawable) batteryPercentIcon2.getBackground();
        Animation anim_shake = AnimationUtils.loadAnimation(MainActivity.this, R.anim.circle_battery_percent_shake_2);
        batteryPercentIcon2.startAnimation(anim_shake);
        Animation heart_beat = AnimationUtils.loadAnimation(MainActivity.this, R.anim.heart_beat);
        findViewById(R.id.iv_more_background).startAnimation(heart_beat);
        Animation heart_beat_in = AnimationUtils.loadAnimation(MainActivity.this, R.anim.heart_beat_in);
        findViewById(R.id.iv_more_background_in).startAnimation(heart_beat_in);
    }

    /**
     * Reads current system state and dims each container to half alpha when its setting is off or
     * at level 0. It also counts tips for the notice badge.
     */
    private void refreshSettingsUi() {
        // number of battery tips shown on the notice badge
        int tipCount = 0;
        if (SettingsUtils.isWifiEnabled(this)) {
            wifiContainer.setAlpha(1f);
        } else {
            wifiContainer.setAlpha(0.5f);
        }

        if (SettingsUtils.isBluetoothEnabled(this)) {
            bluetoothContainer.setAlpha(1f);
        } else {
            bluetoothContainer.setAlpha(0.5f);
        }

        // An enabled location setting counts as one tip.
        if (SettingsUtils.isLocationEnabled(this)) {
            locationContainer.setAlpha(1f);
            tipCount++;
        } else {
            locationContainer.setAlpha(0.5f);
        }

        if (SettingsUtils.isAutoSyncEnabled()) {
            autoSyncContainer.setAlpha(1f);
        } else {
            autoSyncContainer.setAlpha(0.5f);
        }

        // The count covers two conditions. With location on and a non-friendly state the badge
        // shows "2"; with neither, the badge is hidden.
        if (!SettingsUtils.isBatteryFriendly(this)) {
            tipCount++;
        }
        if (tipCount > 0) {
            noticeContainer.setVisibility(View.VISIBLE);
            noticeText.setText("" + tipCount);
        } else {
            noticeContainer.setVisibility(View.GONE);
        }

        timeoutValue.setText(SettingsUtils.getTimeoutText(this));
        if (SettingsUtils.getTimeoutLevel(this) == 0) {
            timeoutContainer.setAlpha(0.5f);
        } else {
            timeoutContainer.setAlpha(1f);
        }

        // The same brightness level decides the dimming and sets the icon's image level, which
        // picks the icon's drawable state.
        int brightnessValue = SettingsUtils.getBrightnessLevel(this);
        if (brightnessValue == 0) {
            brightnessContainer.setAlpha(0.5f);
        } else {
            brightnessContainer.setAlpha(1f);
        }
        brightnessIcon.setImageLevel(brightnessValue);
    }

    private void setupExtras() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityCleanup.release();
        try {
            // Both receivers are removed in one try block. An exception from the first call skips
            // the second and is only logged.
            unregisterReceiver(this.batteryReceiver);
            unregisterReceiver(this.chargingReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked again here because the user may come back from the write-settings screen after
        // granting the permission. The UI is refreshed because settings may have changed while the
        // screen was away.
        canWriteSettings = SettingsUtils.canWriteSettings(this);
        refreshSettingsUi();
    }

    /**
     * Handles taps by view id. Every branch that writes a system setting first goes through
     * ensureWriteSettings and does nothing if the permission is missing.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_setting_brightness:
                if (ensureWriteSettings()) {
                    // cycleBrightness returns the new level. Level 0 dims the container, and the
                    // level also drives the icon.
                    int brightnessLevel = SettingsUtils.cycleBrightness(this);
                    if (brightnessLevel == 0) {
                        brightnessContainer.setAlpha(0.5f);
                    } else {
                        brightnessContainer.setAlpha(1f);
                    }
                    brightnessIcon.setImageLevel(brightnessLevel);
                }
                break;
            // Three different share views all open the same popup menu.
            case R.id.bt_share:
            case R.id.bt_share_container:
            case R.id.iv_share_container:
                showMoreMenu(view);
                break;
            case R.id.iv_more_container:
                Intent otherAppIntent = new Intent(this, PromotionActivity.class);
                startActivity(otherAppIntent);
                break;
            case R.id.bt_rate_container:
            case R.id.bt_rate:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                break;
            case R.id.bt_optimize:
                if (ensureWriteSettings()) {
                    // Stopping: status goes back to charging or not charging, the saved settings
                    // are restored, and the glow fades to alpha 0 without being hidden.
                    if (optimizing) {
                        if (ChargingUtils.isCharging(this)) {
                            statusText.setText(getString(R.string.status_charging));
                        } else {
                            statusText.setText(getString(R.string.status_not_charge));
                        }
                        optimizing = false;
                        optimizeButton.setText(getString(R.string.start));
                        restoreSettings();
                        View v = findViewById(R.id.iv_battery_bg_out_charging);
                        v.animate().alpha(0f);
                    } else {
                        // Low-power mode can only start while charging; otherwise a dialog
                        // explains why nothing happened.
                        if (ChargingUtils.isCharging(this)) {
                            statusText.setText(getString(R.string.status_on));
                            optimizing = true;
                            optimizeButton.setText(getString(R.string.stop));
                            // Passing true records the current settings before the low-power
                            // values overwrite them.
                            applyOptimization(true);
                            final Animation anim_charging = AnimationUtils.loadAnimation(this, R.anim.charging_anim);
                            final View v = findViewById(R.id.iv_battery_bg_out_charging);
                            v.animate().alpha(1f);
                            v.setVisibility(View.VISIBLE);
                            v.startAnimation(anim_charging);

                        } else {
                            new NotChargingDialog(this).show();
                        }
                    }
                }
                break;
            case R.id.ll_setting_location:
                // Location is handed to the system settings screen, so no write permission is
                // checked.
                SettingsUtils.openLocationSettings(this);
                break;
            case R.id.ll_setting_timeout:
                if (ensureWriteSettings()) {
                    // cycleTimeout returns the display text for the new timeout. The level is read
                    // again to decide the dimming.
                    timeoutValue.setText(SettingsUtils.cycleTimeout(this));
                    if (SettingsUtils.getTimeoutLevel(this) == 0) {
                        timeoutContainer.setAlpha(0.5f);
                    } else {
                        timeoutContainer.setAlpha(1f);
                    }
                }
                break;
            case R.id.ll_setting_wifi:
                if (ensureWriteSettings()) {
                    // The toggle methods return the new on or off state, which sets the container
                    // alpha directly.
                    if (SettingsUtils.toggleWifi(this)) {
                        wifiContainer.setAlpha(1f);
                    } else {
                        wifiContainer.setAlpha(0.5f);
                    }
                }
                break;
            case R.id.ll_setting_bluetooth:
                if (ensureWriteSettings()) {
                    if (SettingsUtils.toggleBluetooth(this)) {
                        bluetoothContainer.setAlpha(1f);
                    } else {
                        bluetoothContainer.setAlpha(0.5f);
                    }
                }
                break;
            case R.id.ll_setting_autosync:
                if (ensureWriteSettings()) {
                    if (SettingsUtils.toggleAutoSync()) {
                        autoSyncContainer.setAlpha(1f);
                    } else {
                        autoSyncContainer.setAlpha(0.5f);
                    }
                }
                break;
            case R.id.ll_notice_container:
                // The notice badge opens the tips screen.
                Intent i_tips = new Intent(MainActivity.this, TipsActivity.class);
                startActivity(i_tips);
                break;
        }
    }

    private void showMoreMenu(View anchorView) {
        // The listener is attached once, together with the menu; later taps only call show().
        if (moreMenu == null) {
            moreMenu = new PopupMenu(MainActivity.this, anchorView);
            moreMenu.getMenuInflater().inflate(R.menu.poupup_menu, moreMenu.getMenu());
            moreMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.menu_rate:
                            try {
                                // Tries the store app's market scheme first. If no app handles it,
                                // the web store page opens instead.
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=" + getPackageName())));
                            } catch (ActivityNotFoundException e) {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("http://play.google.com/store/apps/details?id="
                                                + getPackageName())));
                            }

                            break;
                        case R.id.menu_privacy:
                            try {
                                // If no app can open web links, a toast is shown and nothing
                                // opens.
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(privacyPolicyUrl));
                                startActivity(browserIntent);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(MainActivity.this, "No application can handle this request. Please install a web browser", Toast.LENGTH_LONG).show();
                                e.printStackTrace();
                            }
                            break;
                    }
                    // Returns true for every item, including ids not handled above, so the menu
                    // treats each click as consumed.
                    return true;
                }
            });
        }
        moreMenu.show();
    }

    /**
     * Used once at creation and queries the system directly, unlike ensureWriteSettings, which
     * uses the cached flag.
     */
    private void checkWriteSettings() {
        if (!SettingsUtils.canWriteSettings(this)) {
            requestWriteSettings();
        }
    }

    /**
     * Returns false after sending the user to the permission screen, so callers skip their setting
     * change. onResume then updates the cached flag when the user comes back.
     */
    private boolean ensureWriteSettings() {
        if (canWriteSettings) {
            return true;
        } else {
            requestWriteSettings();
            return false;
        }
    }

    private void requestWriteSettings() {
        // The package URI opens this app's own entry on the write-settings permission screen.
        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Switches to low-power settings and starts VelsaRenService. When override is true, it
     * first records the current brightness, timeout, brightness mode, Wi-Fi, Bluetooth and
     * auto-sync. Only brightness, timeout and mode also go to prefs, so only those can be read
     * back by restoreSettings in a later instance. settingsOverridden tells restoreSettings
     * whether the Bluetooth and auto-sync fields hold a snapshot from this instance. Wi-Fi is
     * recorded but never changed here.
     */
    public void applyOptimization(boolean override) {
        // Kept so restoreSettings knows whether to put Bluetooth and auto-sync back.
        settingsOverridden = override;
        if (override) {
            savedBrightness = SettingsUtils.getBrightness(this);
            savedTimeout = SettingsUtils.getScreenTimeout(this);
            savedWifi = SettingsUtils.isWifiEnabled(this);
            savedBluetooth = SettingsUtils.isBluetoothEnabled(this);
            savedAutoSync = SettingsUtils.isAutoSyncEnabled();
            savedBrightnessMode = SettingsUtils.getBrightnessMode(this);
            PrefsUtils.putInt(this, "key_bright", savedBrightness);
            PrefsUtils.putInt(this, "time_out", savedTimeout);
            PrefsUtils.putInt(this, "key_bright+mode", savedBrightnessMode);
        }
        shimmerContainer.startShimmer();
        startChargingService();
        // Manual mode is set before the level, so automatic adjustment does not replace the fixed
        // low brightness.
        SettingsUtils.setBrightnessMode(this, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        SettingsUtils.setBrightnessLevel(this, 0);
        SettingsUtils.setTimeoutLevel(this, 0);
        SettingsUtils.setBluetoothEnabled(this, false);
        SettingsUtils.setAutoSyncEnabled(false);

        // The widgets are set straight to match the values just written, instead of reading system
        // state again.
        brightnessIcon.setImageLevel(0);
        timeoutValue.setText("10s");
        bluetoothContainer.setAlpha(0.5f);
        brightnessContainer.setAlpha(0.5f);
        autoSyncContainer.setAlpha(0.5f);
        timeoutContainer.setAlpha(0.5f);

    }

    /**
     * Reads brightness, mode and timeout back from prefs, then writes them to the system. If
     * nothing was stored, it uses brightness 100, automatic mode and a timeout of 30000 ms.
     */
    public void restoreSettings() {
        // Stops the shimmer and the service before any settings are written back.
        shimmerContainer.stopShimmer();
        stopChargingService();
        // Values come from prefs rather than the fields, so a stop in a later instance still
        // restores what was saved when the mode started.
        savedBrightness = PrefsUtils.getInt(this, "key_bright", 100);
        savedBrightnessMode = PrefsUtils.getInt(this, "key_bright+mode", Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        savedTimeout = PrefsUtils.getInt(this, "time_out", 30000);
        // The mode is restored before the brightness value, the same order applyOptimization uses
        // when writing.
        SettingsUtils.setBrightnessMode(this, savedBrightnessMode);
        SettingsUtils.setBrightness(this, savedBrightness);
        // The level is read back from the system after writing, so the icon and dimming show the
        // restored brightness.
        int brightnessLevel = SettingsUtils.getBrightnessLevel(this);
        if (brightnessLevel == 0) {
            brightnessContainer.setAlpha(0.5f);
        } else {
            brightnessContainer.setAlpha(1f);
        }
        brightnessIcon.setImageLevel(brightnessLevel);
        SettingsUtils.setScreenTimeout(this, savedTimeout);
        timeoutValue.setText(SettingsUtils.getTimeoutText(this));
        if (SettingsUtils.getTimeoutLevel(this) == 0) {
            timeoutContainer.setAlpha(0.5f);
        } else {
            timeoutContainer.setAlpha(1f);
        }
        // Bluetooth and auto-sync are restored only if this instance took the snapshot. Otherwise
        // they keep the low-power state. Wi-Fi is not touched in either case.
        if (settingsOverridden) {
            SettingsUtils.setBluetoothEnabled(this, savedBluetooth);
            SettingsUtils.setAutoSyncEnabled(savedAutoSync);
            if (savedBluetooth) {
                bluetoothContainer.setAlpha(1f);
            } else {
                bluetoothContainer.setAlpha(0.5f);
            }
            if (savedAutoSync) {
                autoSyncContainer.setAlpha(1f);
            } else {
                autoSyncContainer.setAlpha(0.5f);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // When launched with the flag, back closes the screen without the exit dialog.
        if (flagExtra) {
            finish();
        } else {
            new ExitDialog(this).show();
        }
    }

    private void startChargingService() {
        Intent launchIntent = new Intent(this, VelsaRenService.class);
        // Sent with no action, which starts the service. The stop path uses the same call with
        // ACTION_STOP.
        this.startService(launchIntent);
    }

    private void stopChargingService() {
        Intent stopIntent = new Intent(this, VelsaRenService.class);
        // startService is used for both starting and stopping.
        stopIntent.setAction(VelsaRenService.ACTION_STOP);
        this.startService(stopIntent);
    }

    /**
     * Checks whether any running service has the given class name. Integer.MAX_VALUE asks for the
     * whole list.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("TEST", "BATTERY");
            // If the extra is missing, the level falls back to 50.
            int currentLevel = intent.getIntExtra("level", 50);
            // The temperature extra is in tenths of a degree Celsius, and integer division
            // truncates: 315 becomes 31 and shows "31°C".
            int temp = intent.getIntExtra("temperature", 0) / 10;
            // The voltage extra is in millivolts. For example, 4213 becomes 4.213f and is shown as
            // "4.21V".
            float voltage = intent.getIntExtra("voltage", 5000) / 1000.0f;
            int mHealth = intent.getIntExtra("health", 0);
            // Health codes not listed here leave the previous health text unchanged.
            switch (mHealth) {
                case BatteryManager.BATTERY_HEALTH_COLD:
                    healthText.setText("Cold");
                    break;
                case BatteryManager.BATTERY_HEALTH_DEAD:
                    healthText.setText("Dead");
                    break;
                case BatteryManager.BATTERY_HEALTH_GOOD:
                    healthText.setText("Good");
                    break;
                case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                    healthText.setText("Overheat");
                    break;
                case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                    healthText.setText("Overvoltage");
                    break;
                case BatteryManager.BATTERY_HEALTH_UNKNOWN:
                    healthText.setText("Unknow");
                    break;
            }
            temperatureText.setText(temp + "°C");
            voltageText.setText(String.format("%.2fV", voltage));
            // The raw level extra is used as the percentage for both the drawables and the text.
            setBatteryLevel(currentLevel);
            batteryPercentText.setText("" + currentLevel);
        }
    };

    private BroadcastReceiver chargingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives -1. Any value other than 1 or 0 is ignored.
            int msg = intent.getIntExtra("message", -1);
            switch (msg) {
                // A charging message only updates the status text; it does not restart low-power
                // mode.
                case 1:
                    statusText.setText(getString(R.string.status_charging));
                    break;
                // Not charging ends the mode the same way the stop button does. It resets the flag
                // and button, restores settings, stops the service and fades the glow.
                case 0:
                    statusText.setText(getString(R.string.status_not_charge));
                    optimizing = false;
                    optimizeButton.setText(getString(R.string.start));
                    restoreSettings();
                    View v = findViewById(R.id.iv_battery_bg_out_charging);
                    v.animate().alpha(0f);
                    break;
            }
        }
    };

    /**
     * A ClipDrawable level runs from 0 to 10000, so the percentage is multiplied by 100: 57
     * percent becomes 5700. A null drawable is skipped.
     */
    private void setBatteryLevel(int level) {
        if (batteryLevelDrawable1 != null)
            batteryLevelDrawable1.setLevel(level * 100);

        if (batteryLevelDrawable2 != null)
            batteryLevelDrawable2.setLevel(level * 100);
    }
}
