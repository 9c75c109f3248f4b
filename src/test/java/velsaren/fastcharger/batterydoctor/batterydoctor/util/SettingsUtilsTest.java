/*
 * Checks that brightness and timeout levels read back as written and wrap when cycled, that values
 * between steps round down, and that charging is read from sticky battery broadcasts.
 */
package velsaren.fastcharger.batterydoctor.batterydoctor.util;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void levelsReadBackWhatWasWrittenAndCyclesWrap() {
        // Level 3 switches to automatic mode, so the last pass also covers the mode branch.
        for (int level = 0; level < 4; level++) {
            SettingsUtils.setBrightnessLevel(app, level);
            assertEquals(level, SettingsUtils.getBrightnessLevel(app));
        }
        // From level 3 the cycle wraps to 0.
        assertEquals(0, SettingsUtils.cycleBrightness(app));
        String[] texts = {"10s", "30s", "1m", "2m", "5m", "10m"};
        for (int level = 0; level < texts.length; level++) {
            SettingsUtils.setTimeoutLevel(app, level);
            assertEquals(texts[level], SettingsUtils.getTimeoutText(app));
        }
        // From level 5 (10 minutes) the cycle wraps to 10 seconds.
        assertEquals("10s", SettingsUtils.cycleTimeout(app));
    }

    @Test
    public void valuesBetweenStepsTakeTheLowerStep() {
        // 59999 is just below 60000, so it rounds down to level 1; 5000 is below every step and
        // gives 0.
        SettingsUtils.setScreenTimeout(app, 59999);
        assertEquals(1, SettingsUtils.getTimeoutLevel(app));
        SettingsUtils.setScreenTimeout(app, 5000);
        assertEquals(0, SettingsUtils.getTimeoutLevel(app));
        // Mode 0 is manual, so the steps apply: 254 is below 255 and gives level 1, which is not
        // friendly.
        SettingsUtils.setBrightnessMode(app, 0);
        SettingsUtils.setBrightness(app, 254);
        assertEquals(1, SettingsUtils.getBrightnessLevel(app));
        assertFalse(SettingsUtils.isBatteryFriendly(app));
        // The timeout is still at level 0 from 5000, so brightness 0 alone makes the state
        // friendly.
        SettingsUtils.setBrightness(app, 0);
        assertTrue(SettingsUtils.isBatteryFriendly(app));
    }

    @Test
    public void chargingOrFullCountsAsCharging() {
        // Before any sticky battery broadcast the check must be false.
        assertFalse(ChargingUtils.isCharging(app));
        int[] statuses = {BatteryManager.BATTERY_STATUS_NOT_CHARGING, BatteryManager.BATTERY_STATUS_FULL};
        for (int status : statuses) {
            // "status" is the raw EXTRA_STATUS key; NOT_CHARGING must read false and FULL must
            // read true.
            app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("status", status));
            assertEquals(status == BatteryManager.BATTERY_STATUS_FULL, ChargingUtils.isCharging(app));
        }
    }
}
