/*
 * Launches MainActivity with a "path" extra and checks startup. The PadoHttp plugin must be on the
 * bridge, PollerService must be the service started, and the WebView must have loaded the path
 * under the bridge's local URL. A later intent to the running activity must load its path too.
 */
package ir.caldabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ShadowServiceWorkerController.class)
public class MainActivityTest {

    @Test
    public void startRegistersPluginStartsPollerAndOpensPathFromIntent() {
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
            .putExtra("path", "/calls?aftercall=09121234567");
        ActivityController<MainActivity> ctl = AppHost.launch(launch);
        MainActivity activity = ctl.get();

        assertNotNull(activity.getBridge().getPlugin("PadoHttp"));
        // Robolectric records startForegroundService calls among the started services, so the
        // poller shows up here.
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(PollerService.class.getName(), service.getComponent().getClassName());
        WebView web = activity.getBridge().getWebView();
        String local = activity.getBridge().getLocalUrl();
        assertEquals(local + "/calls?aftercall=09121234567", shadowOf(web).getLastLoadedUrl());

        // newIntent delivers to onNewIntent of the running activity, which replaces the last
        // loaded URL.
        ctl.newIntent(new Intent(activity, MainActivity.class).putExtra("path", "/finance/book?banksms=x"));
        assertEquals(local + "/finance/book?banksms=x", shadowOf(web).getLastLoadedUrl());
    }
}
