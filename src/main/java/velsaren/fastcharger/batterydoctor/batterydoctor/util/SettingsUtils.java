/*
 * Wraps Wi-Fi, Bluetooth, location, master auto-sync, brightness and screen-timeout system
 * settings in static reads, writes and toggles. Brightness and timeout map to small level numbers
 * through step, which rounds a raw value down to its table entry. The cycle methods read the
 * current level, advance it with wrap-around and write the table value back. Toggles compute the
 * new state from the current one and return what they requested, not a confirmed state. The
 * Settings.System writes need canWriteSettings to be true first, or the platform rejects them.
 */
package velsaren.fastcharger.batterydoctor.batterydoctor.util;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;

/**
 * Reads and writes the phone settings that the settings panel shows. Brightness levels: 0 low,
 * 1 medium, 2 full, 3 automatic. Timeout levels are the steps in TIMEOUTS, 0 being 10 s.
 */
public class SettingsUtils {
    /**
     * Indexed by brightness level 0 to 2; index 1 (128) is also the default when the setting is
     * missing.
     */
    private static final int[] BRIGHTNESS = {25, 128, 255};
    /**
     * Milliseconds in ascending order, which step relies on; index 1 (30000) is the default when
     * the timeout is unset.
     */
    private static final int[] TIMEOUTS = {10000, 30000, 60000, 120000, 300000, 600000};

    public static boolean isWifiEnabled(Context context) {
        return wifi(context).isWifiEnabled();
    }

    /**
     * Reads the current state and writes its opposite; the return value is the requested state.
     */
    public static boolean toggleWifi(Context context) {
        boolean on = !isWifiEnabled(context);
        wifi(context).setWifiEnabled(on);
        return on;
    }

    private static WifiManager wifi(Context context) {
        // Taken from the application context so that the WifiManager is not tied to an activity.
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public static boolean isBluetoothEnabled(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public static boolean toggleBluetooth(Context context) {
        // Without an adapter, on is false and setBluetoothEnabled returns early, so the toggle
        // reports false.
        boolean on = BluetoothAdapter.getDefaultAdapter() != null && !isBluetoothEnabled(context);
        setBluetoothEnabled(context, on);
        return on;
    }

    public static void setBluetoothEnabled(Context context, boolean on) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return;
        }
        if (on) {
            adapter.enable();
        } else {
            adapter.disable();
        }
    }

    public static boolean isLocationEnabled(Context context) {
        return ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).isLocationEnabled();
    }

    public static void openLocationSettings(Context context) {
        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    public static boolean isAutoSyncEnabled() {
        return ContentResolver.getMasterSyncAutomatically();
    }

    public static boolean toggleAutoSync() {
        boolean on = !isAutoSyncEnabled();
        setAutoSyncEnabled(on);
        return on;
    }

    public static void setAutoSyncEnabled(boolean on) {
        ContentResolver.setMasterSyncAutomatically(on);
    }

    public static boolean canWriteSettings(Context context) {
        return Settings.System.canWrite(context);
    }

    public static int getBrightness(Context context) {
        // Returns the raw 0–255 value, even while automatic mode is on.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, BRIGHTNESS[1]);
    }

    public static void setBrightness(Context context, int brightness) {
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
    }

    public static int getBrightnessMode(Context context) {
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
    }

    public static void setBrightnessMode(Context context, int mode) {
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, mode);
    }

    public static int getBrightnessLevel(Context context) {
        // Automatic mode reports level 3 whatever brightness value is stored.
        if (getBrightnessMode(context) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
            return 3;
        }
        // For example, 254 is below 255, so it gives level 1.
        return step(BRIGHTNESS, getBrightness(context));
    }

    public static void setBrightnessLevel(Context context, int level) {
        // Level 3 only switches the mode and leaves the stored brightness as it was; a level
        // outside 0 to 3 throws an index error.
        if (level == 3) {
            setBrightnessMode(context, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        } else {
            setBrightnessMode(context, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            // Manual mode is set before the value so that the new brightness takes effect at once.
            setBrightness(context, BRIGHTNESS[level]);
        }
    }

    public static int cycleBrightness(Context context) {
        // Goes 0, 1, 2, 3 and back to 0; from automatic (3) the next step writes manual mode and
        // 25.
        int level = (getBrightnessLevel(context) + 1) % 4;
        setBrightnessLevel(context, level);
        return level;
    }

    public static int getScreenTimeout(Context context) {
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, TIMEOUTS[1]);
    }

    public static void setScreenTimeout(Context context, int millis) {
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, millis);
    }

    public static int getTimeoutLevel(Context context) {
        return step(TIMEOUTS, getScreenTimeout(context));
    }

    public static String getTimeoutText(Context context) {
        // The text comes from the rounded step, not the raw value: 59999 ms gives level 1 and
        // "30s".
        int millis = TIMEOUTS[getTimeoutLevel(context)];
        // Below one minute the text shows seconds, otherwise whole minutes: 10000 gives "10s",
        // 300000 gives "5m".
        return millis < 60000 ? millis / 1000 + "s" : millis / 60000 + "m";
    }

    public static void setTimeoutLevel(Context context, int level) {
        // A level outside 0 to 5 throws an index error.
        setScreenTimeout(context, TIMEOUTS[level]);
    }

    public static String cycleTimeout(Context context) {
        // After level 5 (600000) the cycle wraps to 10 seconds; the text is read back from the
        // setting just written.
        setTimeoutLevel(context, (getTimeoutLevel(context) + 1) % TIMEOUTS.length);
        return getTimeoutText(context);
    }

    /** True when brightness and timeout stand at the low levels that optimize mode sets. */
    public static boolean isBatteryFriendly(Context context) {
        // Automatic brightness is level 3, so it never counts as battery friendly.
        return getBrightnessLevel(context) == 0 && getTimeoutLevel(context) == 0;
    }

    /** The highest step not above value; 0 when value is below them all. */
    private static int step(int[] steps, int value) {
        int level = 0;
        // steps[0] is never compared, so any value below the second step gives 0; 120000 advances
        // past 30000, 60000 and 120000 and stops at level 3.
        while (level + 1 < steps.length && steps[level + 1] <= value) {
            level++;
        }
        return level;
    }
}
