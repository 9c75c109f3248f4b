/*
 * Inflates the promotion layout and wires its one button to a store search for the publisher named
 * in a string resource.
 */
package velsaren.fastcharger.batterydoctor.batterydoctor.view;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import velsaren.fastcharger.batterydoctor.batterydoctor.R;

/** The "more apps" screen: its button opens the store's list of the publisher's apps. */
public class PromotionActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promotion);
        findViewById(R.id.bt_more_apps).setOnClickListener(v -> {
            // Both URIs share this query, so only the scheme and host differ.
            String query = "search?q=pub:" + getString(R.string.publisher);
            // The market scheme is tried first; when no activity handles it, the same search opens
            // as a web URL.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + query)));
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/" + query)));
            }
        });
    }
}
