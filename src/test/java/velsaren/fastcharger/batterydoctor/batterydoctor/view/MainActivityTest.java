/*
 * Exercises MainActivity end to end under Robolectric. Each test starts from a charging phone with
 * full brightness, a one-minute timeout, Wi-Fi off, Bluetooth on and auto-sync on. It launches the
 * activity through the launcher intent with a "flag" extra, then drives clicks and broadcasts. It
 * asserts the views, system settings, saved preferences and the activities or services started.
 * The optimize tests expect the values saved on start to be restored on every way of ending.
 */
package velsaren.fastcharger.batterydoctor.batterydoctor.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.shimmer.ShimmerFrameLayout;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import velsaren.fastcharger.batterydoctor.batterydoctor.R;
import velsaren.fastcharger.batterydoctor.batterydoctor.service.VelsaRenService;
import velsaren.fastcharger.batterydoctor.batterydoctor.util.PrefsUtils;
import velsaren.fastcharger.batterydoctor.batterydoctor.util.SettingsUtils;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Runs before every test; the sticky battery intent must exist before launch so that the
     * activity starts in the charging state.
     */
    @Before
    public void phone() {
        battery(BatteryManager.BATTERY_STATUS_CHARGING);
        SettingsUtils.setBrightnessLevel(app, 2);
        SettingsUtils.setTimeoutLevel(app, 2);
        app.getSystemService(WifiManager.class).setWifiEnabled(false);
        BluetoothAdapter.getDefaultAdapter().enable();
        ContentResolver.setMasterSyncAutomatically(true);
    }

    /**
     * Replaces the sticky battery intent; level 73, 315 tenths of a degree and 4123 mV are the
     * values the readout test expects to see as 73, 31°C and 4.12V.
     */
    private void battery(int status) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 73)
                .putExtra("temperature", 315).putExtra("voltage", 4123)
                .putExtra("health", BatteryManager.BATTERY_HEALTH_GOOD).putExtra("status", status));
    }

    /**
     * Uses the real launcher intent plus the "flag" extra (true selects the compact mode tested
     * near the end), and setup leaves the activity resumed.
     */
    private void launch(boolean flag) {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launcher.putExtra("flag", flag)).setup();
        activity = controller.get();
    }

    /**
     * Idling the main looper delivers the broadcast to registered receivers before the next
     * assertion.
     */
    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(app.getMainLooper()).idle();
    }

    /**
     * Sets the shadow state that SettingsUtils.isLocationEnabled reads on resume.
     */
    private void location(boolean on) {
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(on);
    }

    private void click(int id) {
        view(id).performClick();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Removes and returns the next started activity intent, or null when none is queued, so each
     * call consumes one.
     */
    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * The tests treat a running shimmer as the sign that optimizing is on.
     */
    private boolean shimmering() {
        return ((ShimmerFrameLayout) view(R.id.shimmer_view_container)).isShimmerStarted();
    }

    @Test
    public void batteryReadoutFollowsEveryBroadcast() {
        launch(false);
        // Temperature 315 shows as whole degrees and voltage 4123 mV as volts to two places.
        assertEquals("73 31°C 4.12V Good", text(R.id.tv_battery_percent) + " " + text(R.id.tvTemp) + " "
                + text(R.id.tvVoltage) + " " + text(R.id.tvHealth));
        // A broadcast with only level and health still updates those two views, and is not sticky,
        // so it reaches only the registered receiver.
        broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 20)
                .putExtra("health", BatteryManager.BATTERY_HEALTH_OVERHEAT));
        assertEquals("20", text(R.id.tv_battery_percent));
        assertEquals("Overheat", text(R.id.tvHealth));
        // Level 20 percent appears as drawable level 2000, percent times 100 in the 0–10000
        // drawable range, on both battery images.
        assertEquals(2000, view(R.id.ivBatteryPercent1).getBackground().getLevel());
        assertEquals(2000, view(R.id.ivBatteryPercent2).getBackground().getLevel());
    }

    @Test
    public void chargingStatusFollowsLaunchAndMessages() throws Exception {
        launch(false);
        assertEquals("Charging", text(R.id.tv_status));
        // Installs a second package and sends "myMsg" from its context; the status must not
        // change, so the activity has to ignore the action from any other package.
        PackageInfo other = new PackageInfo();
        other.packageName = "other.app";
        other.applicationInfo = new ApplicationInfo(app.getApplicationInfo());
        other.applicationInfo.packageName = "other.app";
        shadowOf(app.getPackageManager()).installPackage(other);
        app.createPackageContext("other.app", 0).sendBroadcast(new Intent("myMsg").putExtra("message", 0));
        shadowOf(app.getMainLooper()).idle();
        assertEquals("Charging", text(R.id.tv_status));
        // The same action from this package: 0 means not charging and 1 charging, as the service
        // relays them.
        broadcast(new Intent("myMsg").putExtra("message", 0));
        assertEquals("Not charging", text(R.id.tv_status));
        broadcast(new Intent("myMsg").putExtra("message", 1));
        assertEquals("Charging", text(R.id.tv_status));
    }

    @Test
    public void withoutWriteSettingsClicksOpenThePermissionScreenAndChangeNothing() {
        // Denies the write-settings app-op, so canWriteSettings is false at launch.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        launch(false);
        // Launching alone is expected to open the permission screen for this package.
        Intent request = next();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.getAction());
        assertEquals("package:" + app.getPackageName(), request.getDataString());
        click(R.id.ll_setting_timeout);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, next().getAction());
        // The timeout stays at the level 2 set in setUp, so the click wrote nothing.
        assertEquals(2, SettingsUtils.getTimeoutLevel(app));
    }

    @Test
    public void resumeShowsEachSettingAndTheTipsBadge() {
        location(true);
        // Location on and sync off, with Wi-Fi off from setUp, give the expected alphas: 0.5 marks
        // an off or low row and 1 an on one.
        ContentResolver.setMasterSyncAutomatically(false);
        launch(false);
        int[] rows = {R.id.ll_setting_wifi, R.id.ll_setting_bluetooth, R.id.ll_setting_location,
                R.id.ll_setting_autosync, R.id.ll_setting_brightness, R.id.ll_setting_timeout};
        float[] alphas = {0.5f, 1, 1, 0.5f, 1, 1};
        for (int i = 0; i < rows.length; i++) {
            assertEquals(alphas[i], view(rows[i]).getAlpha(), 0);
        }
        // Brightness level 2 is expected as image level 2, and timeout level 2 as the text "1m".
        assertEquals(2, ((ImageView) view(R.id.iv_setting_brightness)).getDrawable().getLevel());
        assertEquals("1m", text(R.id.iv_setting_timeout));
        // The badge counts two tips, location on and screen not battery friendly, the same two
        // that TipsActivity shows.
        assertEquals("2", text(R.id.tv_notice));

        // With both tip conditions cleared, a pause and resume must hide the badge container.
        SettingsUtils.setBrightnessLevel(app, 0);
        SettingsUtils.setTimeoutLevel(app, 0);
        location(false);
        controller.pause().resume();
        assertEquals(View.GONE, view(R.id.ll_notice_container).getVisibility());
    }

    @Test
    public void switchesFlipTheSystemSettingAndTheRow() {
        launch(false);
        // From Wi-Fi off, Bluetooth on and sync on, one click each flips all three, and the row
        // alphas follow.
        click(R.id.ll_setting_wifi);
        click(R.id.ll_setting_bluetooth);
        click(R.id.ll_setting_autosync);
        assertTrue(app.getSystemService(WifiManager.class).isWifiEnabled());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertFalse(ContentResolver.getMasterSyncAutomatically());
        assertEquals(1f, view(R.id.ll_setting_wifi).getAlpha(), 0);
        assertEquals(0.5f, view(R.id.ll_setting_bluetooth).getAlpha(), 0);
        assertEquals(0.5f, view(R.id.ll_setting_autosync).getAlpha(), 0);
    }

    @Test
    public void brightnessAndTimeoutClicksWriteTheNextStep() {
        launch(false);
        // From level 2 the first click moves to 3 (automatic) and the second wraps to 0: manual
        // mode, image level 0 and a dimmed row.
        click(R.id.ll_setting_brightness);
        assertEquals(3, SettingsUtils.getBrightnessLevel(app));
        click(R.id.ll_setting_brightness);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, SettingsUtils.getBrightnessMode(app));
        assertEquals(0, ((ImageView) view(R.id.iv_setting_brightness)).getDrawable().getLevel());
        assertEquals(0.5f, view(R.id.ll_setting_brightness).getAlpha(), 0);

        // Timeout level 2 advances to 3, which is 120000 ms and shows as "2m".
        click(R.id.ll_setting_timeout);
        assertEquals(120000, SettingsUtils.getScreenTimeout(app));
        assertEquals("2m", text(R.id.iv_setting_timeout));
    }

    @Test
    public void locationClickOpensTheLocationScreen() {
        launch(false);
        click(R.id.ll_setting_location);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, next().getAction());
    }

    @Test
    public void optimizeWhileChargingSavesAndAppliesLowPowerSettings() {
        launch(false);
        click(R.id.bt_optimize);
        // The saved values are the ones from before optimizing: brightness 255, manual mode 0 and
        // a 60000 ms timeout, under these keys.
        assertEquals(255, PrefsUtils.getInt(app, "key_bright", -1));
        assertEquals(0, PrefsUtils.getInt(app, "key_bright+mode", -1));
        assertEquals(60000, PrefsUtils.getInt(app, "time_out", -1));
        // After the click, brightness and timeout are at level 0 and Bluetooth is off.
        assertTrue(SettingsUtils.isBatteryFriendly(app));
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // The service is started without an action, so it takes its normal start path and does not
        // stop.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(VelsaRenService.class.getName(), service.getComponent().getClassName());
        assertNull(service.getAction());
        // The status and button texts switch to the optimizing state, and the shimmer runs.
        assertEquals("Optimizing Stop", text(R.id.tv_status) + " " + text(R.id.bt_optimize));
        assertTrue(shimmering());
    }

    @Test
    public void optimizeWhileNotChargingOnlyShowsTheDialog() {
        // Discharging before launch, so optimize only shows the not-charging dialog and changes no
        // setting, service or button.
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING);
        launch(false);
        click(R.id.bt_optimize);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(2, SettingsUtils.getBrightnessLevel(app));
        assertEquals("Start", text(R.id.bt_optimize));
    }

    /**
     * Shared flow: start optimizing, clear the started-service queue so that only the stop intent
     * can follow, run the ending step, then expect the level 2 values back, ACTION_STOP sent to
     * the service and the idle button state.
     */
    private void optimizeThenEnd(Runnable end) {
        launch(false);
        click(R.id.bt_optimize);
        shadowOf(app).clearStartedServices();
        end.run();
        assertEquals(2, SettingsUtils.getBrightnessLevel(app));
        assertEquals(2, SettingsUtils.getTimeoutLevel(app));
        assertEquals(VelsaRenService.ACTION_STOP, shadowOf(app).getNextStartedService().getAction());
        assertEquals("Start", text(R.id.bt_optimize));
        assertFalse(shimmering());
    }

    @Test
    public void stopOptimizingRestoresTheSavedSettings() {
        // Clicking the button again is the manual stop; Bluetooth and sync must also come back on,
        // and the status goes back to charging.
        optimizeThenEnd(() -> view(R.id.bt_optimize).performClick());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertTrue(ContentResolver.getMasterSyncAutomatically());
        assertEquals("Charging", text(R.id.tv_status));
    }

    @Test
    public void chargerPulledWhileOptimizingRestoresThroughTheService() {
        // The real service relays the disconnect as "myMsg" 0, and the activity is expected to end
        // optimizing by itself.
        optimizeThenEnd(() -> {
            Robolectric.buildService(VelsaRenService.class).create().startCommand(0, 1);
            broadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        });
        assertEquals("Not charging", text(R.id.tv_status));
    }

    @Test
    public void reopeningWhileTheServiceRunsFollowsTheCharger() {
        // Listing the service as running makes the launch show the optimizing state, though
        // optimize was never clicked.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, VelsaRenService.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        launch(false);
        assertEquals("Optimizing Stop", text(R.id.tv_status) + " " + text(R.id.bt_optimize));

        // A second launch while discharging, with the service still listed, is expected to send
        // ACTION_STOP and show Start.
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING);
        shadowOf(app).clearStartedServices();
        launch(false);
        assertEquals(VelsaRenService.ACTION_STOP, shadowOf(app).getNextStartedService().getAction());
        assertEquals("Start", text(R.id.bt_optimize));
    }

    @Test
    public void shareMenuOffersRateAndPrivacy() {
        launch(false);
        // The share icon opens a popup, and the test reaches its menu through the activity's
        // moreMenu field.
        click(R.id.iv_share_container);
        assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
        // With checkActivities off, Robolectric records the market URI as started even though
        // nothing handles it.
        activity.moreMenu.getMenu().performIdentifierAction(R.id.menu_rate, 0);
        assertEquals("market://details?id=" + app.getPackageName(), next().getDataString());

        // With checkActivities on, unresolved intents throw, so the market URI fails; a fake
        // browser that accepts http VIEW intents lets the fallback resolve.
        shadowOf(app).checkActivities(true);
        ComponentName browser = new ComponentName("browser", "browser.Main");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        activity.moreMenu.getMenu().performIdentifierAction(R.id.menu_rate, 0);
        assertEquals("http://play.google.com/store/apps/details?id=" + app.getPackageName(), next().getDataString());
        // The privacy item starts no activity here, and a toast is expected instead.
        activity.moreMenu.getMenu().performIdentifierAction(R.id.menu_privacy, 0);
        assertNull(next());
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rateOpensTheStorePage() {
        launch(false);
        // This button goes straight to the https store page, unlike the menu's market-first path.
        click(R.id.bt_rate);
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(), next().getDataString());
    }

    @Test
    public void moreAppsOpensPromotionAndItsStoreList() {
        launch(false);
        click(R.id.iv_more_container);
        // Builds PromotionActivity from the intent the click started, following the real
        // navigation.
        PromotionActivity promotion = Robolectric.buildActivity(PromotionActivity.class, next()).setup().get();
        promotion.findViewById(R.id.bt_more_apps).performClick();
        assertEquals("market://search?q=pub:Studio Example", next().getDataString());
    }

    @Test
    public void tipsListWhatTheBadgeCounts() {
        // Location on plus full brightness from setUp gives both tips; the tips screen is built
        // from the intent the badge click started.
        location(true);
        launch(false);
        click(R.id.ll_notice_container);
        TipsActivity tips = Robolectric.buildActivity(TipsActivity.class, next()).setup().get();
        assertEquals(View.VISIBLE, tips.findViewById(R.id.tv_tip_location).getVisibility());
        assertEquals(View.VISIBLE, tips.findViewById(R.id.tv_tip_screen).getVisibility());
        assertEquals(View.GONE, tips.findViewById(R.id.tv_tip_none).getVisibility());
        tips.findViewById(R.id.tv_tip_location).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, next().getAction());
    }

    @Test
    public void backAsksBeforeLeaving() {
        launch(false);
        // Cancel must leave the activity running; exit finishes it once the looper has run the
        // click.
        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(app.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void compactModeHidesSharingAndSettingsAndLeavesAtOnce() {
        // With the flag set, share and settings are hidden, and back finishes at once without a
        // dialog.
        launch(true);
        assertEquals(View.GONE, view(R.id.iv_share_container).getVisibility());
        assertEquals(View.GONE, view(R.id.setting_container).getVisibility());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void destroyUnregistersReceiversAndDismissesTheDialog() {
        launch(false);
        activity.onBackPressed();
        // Destroying with the exit dialog still open must dismiss it through ActivityCleanup and
        // leave no registered receivers.
        controller.pause().stop().destroy();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }
}
