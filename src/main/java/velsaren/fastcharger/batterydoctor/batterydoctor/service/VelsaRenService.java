/*
 * A started foreground service. Each start command either stops the service, when the intent
 * carries ACTION_STOP, or posts the ongoing notification again and makes sure one power receiver
 * is registered. That receiver turns every charger connect or disconnect into a broadcast scoped
 * to this package, with 1 for connected and 0 otherwise. The receiver lives from the first normal
 * start until onDestroy unregisters it.
 */
package velsaren.fastcharger.batterydoctor.batterydoctor.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import velsaren.fastcharger.batterydoctor.batterydoctor.R;
import velsaren.fastcharger.batterydoctor.batterydoctor.view.MainActivity;

/**
 * Runs in the foreground while optimize mode is on and relays the charger being connected or
 * disconnected to MainActivity as the broadcast "myMsg" with "message" 1 or 0.
 */
public class VelsaRenService extends Service {
    public static final String ACTION_STOP = "com.marothiatechs.foregroundservice.action.stopforeground";
    private static final String CHANNEL = "optimize";

    /**
     * Stays null until the first normal start, which is why onDestroy checks it before
     * unregistering.
     */
    private BroadcastReceiver powerReceiver;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A system restart of this sticky service delivers a null intent, which takes the normal
        // start path.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        // Repeated start commands reuse the receiver, so each power event is relayed once and not
        // once per start.
        if (powerReceiver == null) {
            powerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent power) {
                    // The filter admits only connected and disconnected, so every other action
                    // here is a disconnect and maps to 0.
                    int message = Intent.ACTION_POWER_CONNECTED.equals(power.getAction()) ? 1 : 0;
                    // setPackage limits delivery to receivers inside this app's package.
                    sendBroadcast(new Intent("myMsg").setPackage(getPackageName()).putExtra("message", message));
                }
            };
            IntentFilter filter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
            filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
            registerReceiver(powerReceiver, filter);
        }
        // Creating a channel that already exists does not duplicate it, and the channel must exist
        // before startForeground posts to it.
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        // Tapping the notification opens MainActivity.
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        startForeground(1, new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notification_text))
                .setContentIntent(open)
                .setOngoing(true)
                .build());
        // Asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (powerReceiver != null) {
            unregisterReceiver(powerReceiver);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
