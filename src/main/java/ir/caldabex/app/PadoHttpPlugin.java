/*
 * Offers two methods to the Capacitor JavaScript side. scanBarcode starts ScanActivity, and its
 * result comes back through scanResult, which resolves with an ok flag whether the scan succeeded
 * or was cancelled. get does a single GET on a new thread, only after the URL passes a fixed
 * scheme, host, port and path-prefix check. It reports the status code and the body text, capped
 * near 20000 characters. A rejected URL or any exception during the request ends the call with
 * reject.
 */
package ir.caldabex.app;

import android.content.Intent;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;

// افزونهٔ بومی: اسکن بارکد و درخواست GET محدود به یک میزبان و مسیر مجاز.
@CapacitorPlugin(name = "PadoHttp")
public class PadoHttpPlugin extends Plugin {

    // صفحهٔ اسکن را باز می‌کند؛ نتیجه در scanResult برمی‌گردد.
    @PluginMethod
    public void scanBarcode(PluginCall call) {
        Intent i = new Intent(getContext(), ScanActivity.class);
        // The string must match the name of the @ActivityCallback method below; renaming either
        // one breaks the link.
        startActivityForResult(call, i, "scanResult");
    }

    @ActivityCallback
    private void scanResult(PluginCall call, ActivityResult r) {
        // With no saved call to answer, the result is discarded.
        if (call == null) return;
        Intent data = r.getData();
        String text = data == null ? null : data.getStringExtra("text");
        // No result Intent, for example when the user backs out, counts as a cancellation; data
        // without an "err" extra leaves err null, and the fallback below applies.
        String err  = data == null ? "لغو شد" : data.getStringExtra("err");
        JSObject ret = new JSObject();
        // An empty text is treated the same as a missing one.
        if (text != null && !text.isEmpty()) {
            ret.put("ok", true);
            ret.put("text", text);
        } else {
            ret.put("ok", false);
            ret.put("error", err != null ? err : "لغو شد");
        }
        call.resolve(ret);
    }

    private static final String ALLOWED_HOST = "portal.avanak.ir";
    private static final String ALLOWED_PATH_PREFIX = "/Rest/";

    @PluginMethod
    public void get(final PluginCall call) {
        // A missing url becomes "", which parses to a URI with no scheme and then fails the check.
        final String url = call.getString("url", "");
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    URI uri = new URI(url);
                    // Every condition must hold. The scheme must be lowercase "https", since
                    // getScheme keeps case, and the host must equal ALLOWED_HOST exactly, so
                    // subdomains fail. There must be no user info, the port must be absent or 443,
                    // and the path must start with "/Rest/". For example, port 8443 fails even
                    // when the path is right.
                    boolean ok = "https".equals(uri.getScheme())
                        && ALLOWED_HOST.equals(uri.getHost())
                        && uri.getUserInfo() == null
                        && (uri.getPort() == -1 || uri.getPort() == 443)
                        && uri.getPath() != null
                        && uri.getPath().startsWith(ALLOWED_PATH_PREFIX);
                    if (!ok) {
                        call.reject("آدرس مجاز نیست");
                        return;
                    }
                    HttpURLConnection conn = (HttpURLConnection) uri.toURL().openConnection();
                    // Redirects are not followed, so a 3xx response is returned as its own status
                    // and body instead of being fetched from another location.
                    conn.setInstanceFollowRedirects(false);
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(20000);
                    conn.setRequestMethod("GET");

                    int status = conn.getResponseCode();
                    // For status 400 and up getInputStream would throw, so the error stream is
                    // read instead; it can be null, which leaves the body empty.
                    InputStream is = status >= 400
                        ? conn.getErrorStream()
                        : conn.getInputStream();
                    StringBuilder sb = new StringBuilder();
                    if (is != null) {
                        BufferedReader br = new BufferedReader(
                            new InputStreamReader(is, StandardCharsets.UTF_8));
                        String line;
                        // readLine strips line breaks, so the lines are joined without newlines.
                        // The cap is checked after each append, so the body can pass 20000
                        // characters by up to one line.
                        while ((line = br.readLine()) != null) {
                            sb.append(line);
                            if (sb.length() >= 20000) break;
                        }
                        br.close();
                    }
                    conn.disconnect();

                    final JSObject ret = new JSObject();
                    ret.put("status", status);
                    ret.put("body", sb.toString());
                    // The result is handed back on the main thread through the bridge.
                    getBridge().executeOnMainThread(new Runnable() {
                        @Override public void run() { call.resolve(ret); }
                    });
                } catch (final Exception e) {
                    // An exception without a message is reported as "network".
                    final String msg = e.getMessage() == null ? "network" : e.getMessage();
                    getBridge().executeOnMainThread(new Runnable() {
                        @Override public void run() { call.reject(msg); }
                    });
                }
            }
        }).start();
    }
}
