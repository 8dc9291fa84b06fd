/*
 * Capacitor host activity that registers the two native plugins and stamps each newly delivered
 * intent with its arrival time.
 */
package at.norvilio.gemeindecockpit;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Each delivery carries a fresh open_track_at, and setIntent makes getIntent() return this
        // intent instead of the first one.
        intent.putExtra("open_track_at", System.currentTimeMillis());
        setIntent(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(WinterTrackingPlugin.class);
        registerPlugin(OfflinePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
