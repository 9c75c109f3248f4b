/*
 * Boots the app the way the launcher would, under Robolectric with native graphics. It seeds a
 * sticky battery broadcast, resolves the launch activity from the manifest and prints the text of
 * the main readout views. It then writes a PNG of the drawn window.
 */
package velsaren.fastcharger.batterydoctor.batterydoctor.view;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import velsaren.fastcharger.batterydoctor.batterydoctor.R;

/** The start (mvn -q test -Dtest=Launch): the phone's battery state, the launcher intent, the screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Must be posted before the activity is built so that the first readout sees it; values
        // are raw broadcast units, temperature in tenths of a degree and voltage in millivolts.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", 73).putExtra("temperature", 315).putExtra("voltage", 4123)
                .putExtra("health", BatteryManager.BATTERY_HEALTH_GOOD)
                .putExtra("status", BatteryManager.BATTERY_STATUS_CHARGING));
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The component is loaded by name, so the run follows whichever activity the manifest
        // marks as the launcher.
        Class<? extends Activity> start = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start, post-create, resume and visible, so the views are laid out
        // before they are read and drawn.
        Activity activity = Robolectric.buildActivity(start, launcher).setup().get();

        int[] ids = {R.id.tv_battery_percent, R.id.tvTemp, R.id.tvVoltage, R.id.tvHealth, R.id.tv_status, R.id.bt_optimize};
        for (int id : ids) {
            // Every listed id must be a TextView (a Button is one), or the assignment fails.
            TextView text = activity.findViewById(id);
            System.out.println(activity.getResources().getResourceEntryName(id) + ": " + text.getText());
        }
        View root = activity.getWindow().getDecorView();
        // Uses the decor view's laid-out size; a zero width or height would make createBitmap
        // throw.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        System.out.println("screenshot: target/screen.png");
        // The path is relative to the working directory, so the target folder must exist; PNG is
        // lossless, so the quality of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
