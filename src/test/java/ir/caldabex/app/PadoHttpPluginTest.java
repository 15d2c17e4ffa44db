/*
 * Drives PadoHttpPlugin through the Capacitor bridge the way the web front end does. post writes a
 * message to the WebView's "androidBridge" interface, and answer waits until the WebView evaluates
 * a script carrying that callback id. The get tests run against PortalServer from stubs, started
 * once per class in its own JVM with a temporary content folder and the test JVM's trust store
 * path. The scanBarcode tests fake the cameras through CameraManager's shadow and hand
 * ScanActivity's result back to MainActivity by hand, since Robolectric only records a started
 * activity and never runs it.
 */
package ir.caldabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Size;
import android.view.TextureView;
import android.view.ViewGroup;

import com.getcapacitor.MessageHandler;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.ShadowServiceWorkerController.class, PadoHttpPluginTest.ShadowPreview.class})
public class PadoHttpPluginTest {
    // One server process serves every test of the class; stopPortal destroys it.
    private static Process portal;
    private MainActivity app;
    // Counts calls to give unique callback ids; each new test instance, with its own new activity,
    // starts again at cb1.
    private int calls;

    @BeforeClass
    public static void startPortal() throws Exception {
        Path content = Files.createTempDirectory("portal");
        // This text is what getFetchesPortalRestUrl expects back as the body, byte for byte.
        Files.write(content.resolve("items.json"), "{\"items\":[\"کالا\"]}".getBytes(StandardCharsets.UTF_8));
        portal = AppHost.startStub("stubs.PortalServer", content.toString(), System.getProperty("javax.net.ssl.trustStore"));
    }

    @AfterClass
    public static void stopPortal() {
        portal.destroy();
    }

    @Before
    public void launch() {
        app = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).get();
    }

    /** Calls PadoHttp as the web front end does; returns the call's id. */
    private String post(String method, String options) {
        String id = "cb" + (++calls);
        MessageHandler bridge = (MessageHandler) shadowOf(app.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        // options is pasted in as raw text, so it must already be a JSON object, such as "{}" for
        // no options.
        bridge.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"PadoHttp\",\"methodName\":\"" + method
            + "\",\"options\":" + options + "}");
        return id;
    }

    private JSONObject call(String method, String options) throws Exception {
        return answer(post(method, options));
    }

    /** Waits for the answer that the bridge sends back to the web front end. */
    private JSONObject answer(String id) throws Exception {
        // Runs up to 1000 rounds of idling plus 10 ms sleeps, ten seconds or more in all. Idling
        // runs what the plugin posted to the main thread, and the sleep gives other threads time.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(app.getBridge().getWebView()).getLastEvaluatedJavascript();
            // Only the last evaluated script is looked at, and it is matched by its "callbackId"
            // text.
            if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) {
                // The answer's JSON is taken from between the first "(" and the last ")", so a
                // script of the form f({...}) yields the {...} object.
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer to " + id);
    }

    @Test
    public void getFetchesPortalRestUrl() throws Exception {
        JSONObject r = call("get", "{\"url\":\"https://portal.avanak.ir/Rest/items.json\"}");
        assertTrue(r.toString(), r.getBoolean("success"));
        assertEquals(200, r.getJSONObject("data").getInt("status"));
        assertEquals("{\"items\":[\"کالا\"]}", r.getJSONObject("data").getString("body"));
    }

    @Test
    public void getReturnsErrorStatusWithItsBody() throws Exception {
        // An explicit :443 is accepted like the default port, and an error status still comes back
        // under data, with the server's body as it was sent.
        JSONObject data = call("get", "{\"url\":\"https://portal.avanak.ir:443/Rest/none\"}").getJSONObject("data");
        assertEquals(404, data.getInt("status"));
        assertEquals("{\"error\":\"not found: /Rest/none\"}", data.getString("body"));
    }

    @Test
    public void getRejectsUrlsOutsideThePortalRest() throws Exception {
        // Each address differs from the accepted form in one way: plain http, a subdomain, user
        // info, another port, or a path outside /Rest.
        String[] urls = {"http://portal.avanak.ir/Rest/items.json", "https://x.portal.avanak.ir/Rest/items.json",
            "https://u@portal.avanak.ir/Rest/items.json", "https://portal.avanak.ir:8443/Rest/items.json",
            "https://portal.avanak.ir/Other/items.json"};
        for (String url : urls) {
            JSONObject r = call("get", "{\"url\":\"" + url + "\"}");
            assertFalse(url, r.getBoolean("success"));
            assertEquals(url, "آدرس مجاز نیست", r.getJSONObject("error").getString("message"));
        }
        // A missing url gives the same rejection as a disallowed one.
        assertEquals("آدرس مجاز نیست", call("get", "{}").getJSONObject("error").getString("message"));
    }

    /** The camera's part: the preview hands over the frame that the lens sees. */
    @Implements(TextureView.class)
    public static class ShadowPreview extends ShadowTextureView {
        /**
         * Static so the test can set it while ShadowPreview instances read it. It stays null until
         * the scan test sets it, and getBitmap then returns it whatever the view's size.
         */
        static Bitmap frame;

        @Implementation
        protected Bitmap getBitmap() {
            return frame;
        }
    }

    private static CameraCharacteristics camera(int facing, Size... sizes) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(c).set(CameraCharacteristics.LENS_FACING, facing);
        // Without sizes the camera gets no stream configuration map at all; with sizes, each one
        // is a YUV_420_888 output size.
        if (sizes.length > 0) {
            StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
            for (Size size : sizes) map.addOutputSize(ImageFormat.YUV_420_888, size);
            shadowOf(c).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        }
        return c;
    }

    /** Waits for the plugin to start ScanActivity for a result; other starts (permission requests) are passed over. */
    private ShadowActivity.IntentForResult startedScan() throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Each call takes the next started intent off the queue, so a permission request
            // started first is consumed and the loop moves straight on; it sleeps only when
            // nothing was started.
            ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
            if (started != null && started.intent.getComponent() != null
                && ScanActivity.class.getName().equals(started.intent.getComponent().getClassName())) {
                return started;
            }
            if (started == null) Thread.sleep(10);
        }
        throw new AssertionError("ScanActivity not started");
    }

    private static TextureView preview(ScanActivity scan) {
        // Relies on ScanActivity's layout: the content view's first child is a ViewGroup whose
        // first child is the preview TextureView.
        return (TextureView) ((ViewGroup) ((ViewGroup) scan.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    /** Hands the scan's result back to MainActivity, as Android does when ScanActivity finishes. */
    private JSONObject scanned(ShadowActivity.IntentForResult started, Activity scan, String id) throws Exception {
        // Without this step the plugin never learns the result, and answer(id) times out.
        shadowOf(app).receiveResult(started.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        return answer(id).getJSONObject("data");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scanBarcodeReadsTheBarcodeBeforeTheBackCamera() throws Exception {
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraManager cameras = app.getSystemService(CameraManager.class);
        // The front camera has no stream map: opening it would end the scan with a camera error.
        shadowOf(cameras).addCamera("0", camera(CameraCharacteristics.LENS_FACING_FRONT));
        shadowOf(cameras).addCamera("1", camera(CameraCharacteristics.LENS_FACING_BACK, new Size(1920, 1080), new Size(1280, 720)));
        // A 400 by 160 CODE_128 bit matrix of the text, copied pixel by pixel into an ARGB bitmap
        // as black on white.
        BitMatrix code = new MultiFormatWriter().encode("PADO-4815162342", BarcodeFormat.CODE_128, 400, 160);
        Bitmap frame = Bitmap.createBitmap(code.getWidth(), code.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) frame.setPixel(x, y, code.get(x, y) ? Color.BLACK : Color.WHITE);
        }

        String id = post("scanBarcode", "{}");
        ShadowActivity.IntentForResult started = startedScan();
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, started.intent).setup().get();
        TextureView preview = preview(scan);
        SurfaceTexture surface = new SurfaceTexture(false);
        preview.setSurfaceTexture(surface);
        // Calls the listener as the system would once the preview surface exists; 1280 by 720 is
        // one of the back camera's sizes.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 1280, 720);
        // Set only now, so every preview read from here on returns the barcode.
        ShadowPreview.frame = frame;
        // Each round moves main-looper time on by 400 ms and reports a new preview frame. This
        // repeats up to 500 rounds, or until ScanActivity finishes after a decode.
        for (int i = 0; i < 500 && !scan.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            preview.getSurfaceTextureListener().onSurfaceTextureUpdated(surface);
            Thread.sleep(10);
        }
        JSONObject data = scanned(started, scan, id);
        assertTrue(data.toString(), data.getBoolean("ok"));
        assertEquals("PADO-4815162342", data.getString("text"));
    }

    @Test
    public void scanBarcodeReportsDeniedCameraAndCancel() throws Exception {
        String id = post("scanBarcode", "{}");
        ShadowActivity.IntentForResult started = startedScan();
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, started.intent).setup().get();
        // Without CAMERA granted, ScanActivity asks for it during setup.
        ShadowActivity.PermissionsRequest asked = shadowOf(scan).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        scan.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        // A denied request ends the scan with ok false and the permission message, and nothing
        // else in data.
        assertEquals("{\"ok\":false,\"error\":\"مجوز دوربین داده نشد\"}", scanned(started, scan, id).toString());

        // Back while the camera is still opening: the device that opens after the screen has gone is closed.
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK, new Size(640, 480)));
        id = post("scanBarcode", "{}");
        started = startedScan();
        ActivityController<ScanActivity> screen = Robolectric.buildActivity(ScanActivity.class, started.intent).setup();
        scan = screen.get();
        HandlerThread newest = null;
        // Earlier scans may have left "scan-bg" threads behind, so the one with the highest id is
        // taken as this scan's.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("scan-bg") && (newest == null || t.getId() > newest.getId())) newest = (HandlerThread) t;
        }
        Looper cameraThread = newest.getLooper();
        // Pausing this looper holds back the camera callbacks, so back and destroy happen while
        // the camera is still opening.
        shadowOf(cameraThread).pause();
        preview(scan).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 640, 480);
        scan.onBackPressed();
        screen.pause().stop().destroy();
        // Waits up to 5 s for the camera thread to end before checking the device it opened.
        cameraThread.getThread().join(5000);
        // Reads the device that the shadow camera manager opened last from its private static
        // field; createCaptureRequest throwing IllegalStateException shows that the device was
        // closed.
        CameraDevice device = ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastDevice");
        assertThrows(IllegalStateException.class, () -> device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW));
        assertEquals("{\"ok\":false,\"error\":\"لغو شد\"}", scanned(started, scan, id).toString());

        id = post("scanBarcode", "{}");
        started = startedScan();
        // A plain cancel with no result intent gives the same answer as pressing back.
        shadowOf(app).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals("{\"ok\":false,\"error\":\"لغو شد\"}", answer(id).getJSONObject("data").toString());
    }
}
