/*
 * Keeps a single static dialog reference: track overwrites it, so release dismisses only the
 * latest dialog and then clears the reference.
 */
package velsaren.fastcharger.batterydoctor.batterydoctor.core;

import android.app.Dialog;

/** Keeps the dialog MainActivity shows last, so that onDestroy can dismiss it. */
public class ActivityCleanup {
    private static Dialog dialog;

    public static void track(Dialog shown) {
        dialog = shown;
    }

    public static void release() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }
}
