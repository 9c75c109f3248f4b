/*
 * Drives the service under Robolectric through a normal start, two power events and a stop action.
 * It checks the foreground notification, the relayed broadcasts and that destroy leaves no
 * receivers.
 */
package velsaren.fastcharger.batterydoctor.batterydoctor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class VelsaRenServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sends a power intent, idles the main looper so the service receiver fires, and returns the
     * extra of the newest broadcast. That broadcast must be the relay scoped to this package, and
     * -1 means the extra was missing.
     */
    private int relayed(String power) {
        app.sendBroadcast(new Intent(power));
        shadowOf(app.getMainLooper()).idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("myMsg", last.getAction());
        assertEquals(app.getPackageName(), last.getPackage());
        return last.getIntExtra("message", -1);
    }

    @Test
    public void runsInTheForegroundRelaysThePowerStateAndStopsOnItsAction() {
        ServiceController<VelsaRenService> controller = Robolectric.buildService(VelsaRenService.class).create().startCommand(0, 1);
        // The ongoing flag shows that setOngoing reached the posted foreground notification.
        assertTrue((shadowOf(controller.get()).getLastForegroundNotification().flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(1, relayed(Intent.ACTION_POWER_CONNECTED));
        assertEquals(0, relayed(Intent.ACTION_POWER_DISCONNECTED));

        // Reusing the controller sends the stop intent to the same instance, which still holds the
        // registered receiver.
        controller.withIntent(new Intent(VelsaRenService.ACTION_STOP)).startCommand(0, 2);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        controller.destroy();
        // This stays empty only if onDestroy unregistered the power receiver.
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }
}
