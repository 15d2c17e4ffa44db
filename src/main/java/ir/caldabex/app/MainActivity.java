/*
 * Hosts the Capacitor bridge. onCreate registers PadoHttpPlugin, builds the bridge, then starts
 * PollerService as a foreground service, and onNewIntent turns a "path" extra into a page load
 * inside the bridge's WebView.
 */
package ir.caldabex.app;

import android.content.Intent;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

// شروع برنامه: افزونهٔ PadoHttp را ثبت می‌کند، سرویس اعلان را راه می‌اندازد و مسیری را که
// اعلان‌ها در "path" می‌فرستند در نمای وب باز می‌کند.
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before the bridge is built in super.onCreate.
        registerPlugin(PadoHttpPlugin.class);
        super.onCreate(savedInstanceState);
        ContextCompat.startForegroundService(this, new Intent(this, PollerService.class));
    }

    // BridgeActivity passes the launch intent here once the bridge exists, and Android passes the
    // intent of a notification tapped while the activity is open.
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String path = intent.getStringExtra("path");
        // The path is appended to the local URL as it stands, so "/calls?aftercall=09121234567"
        // loads the local URL followed by that text; with no extra, or no bridge yet, nothing
        // loads.
        if (path != null && bridge != null) bridge.getWebView().loadUrl(bridge.getLocalUrl() + path);
    }
}
