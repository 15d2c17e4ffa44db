/*
 * Test support shared by the Robolectric tests. launch sets an installed WebView package and
 * builds MainActivity through setup(), and ShadowServiceWorkerController gives the bridge a
 * service worker controller that does nothing. startStub runs a main class from stubs/ in a child
 * JVM and returns only after that process prints a line starting with "listening".
 */
package ir.caldabex.app;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

// The host's part that Robolectric lacks (a WebView provider for Capacitor's bridge), and the start of the
// stand-in servers of stubs/, each in a JVM of its own as it runs beside the app.
public final class AppHost {
    private AppHost() {}

    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // Each call returns a new controller whose settings are null and which drops any
            // client it is given.
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /** Starts MainActivity as Android launches it, with the given intent. */
    public static ActivityController<MainActivity> launch(Intent intent) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        // Set before setup(), which runs onCreate and so builds the bridge with its WebView.
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Starts a server of stubs/ and returns once it prints that it listens. */
    public static Process startStub(String mainClass, String... args) throws IOException {
        // The child uses the same java binary and class path as the test JVM, so the stubs classes
        // built with the tests are found.
        List<String> cmd = new ArrayList<>(Arrays.asList(
            Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), mainClass));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        // A stub that exits before printing ends the stream with null and reaches the exception;
        // one that neither prints nor exits keeps this loop blocked.
        for (String line; (line = out.readLine()) != null; ) {
            if (line.startsWith("listening")) return p;
        }
        throw new IllegalStateException(mainClass + " did not start");
    }
}
