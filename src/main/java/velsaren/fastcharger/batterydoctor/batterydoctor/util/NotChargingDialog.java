/*
 * Shows a one-button AlertDialog notice on the given context and registers it with
 * ActivityCleanup.
 */
package velsaren.fastcharger.batterydoctor.batterydoctor.util;

import android.app.AlertDialog;
import android.content.Context;

import velsaren.fastcharger.batterydoctor.batterydoctor.R;
import velsaren.fastcharger.batterydoctor.batterydoctor.core.ActivityCleanup;

/** Tells the user to connect the charger before optimizing. */
public class NotChargingDialog {
    private final Context context;

    public NotChargingDialog(Context context) {
        this.context = context;
    }

    public void show() {
        // Tracking replaces any earlier tracked dialog; OK has no listener, so it only dismisses
        // the notice.
        ActivityCleanup.track(new AlertDialog.Builder(context)
                .setMessage(R.string.not_charging_message)
                .setPositiveButton(R.string.ok, null)
                .show());
    }
}
