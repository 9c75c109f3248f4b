/*
 * Builds a two-button exit confirmation for the given activity and hands the shown dialog to
 * ActivityCleanup so that release can dismiss it.
 */
package velsaren.fastcharger.batterydoctor.batterydoctor.util;

import android.app.Activity;
import android.app.AlertDialog;

import velsaren.fastcharger.batterydoctor.batterydoctor.R;
import velsaren.fastcharger.batterydoctor.batterydoctor.core.ActivityCleanup;

/** Asks whether to leave: exit finishes the activity, cancel stays. */
public class ExitDialog {
    private final Activity activity;

    public ExitDialog(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        // show() returns the displayed dialog, which replaces any dialog tracked before; cancel
        // has no listener and only closes the dialog.
        ActivityCleanup.track(new AlertDialog.Builder(activity)
                .setMessage(R.string.exit_message)
                .setPositiveButton(R.string.exit, (dialog, which) -> activity.finish())
                .setNegativeButton(R.string.cancel, null)
                .show());
    }
}
