/*
 * Scans a barcode from the camera and returns its text to the calling activity as a result extra.
 * onCreate sets the ZXing hints, builds the full-screen texture and status line, and starts the
 * background handler thread. It then opens the camera at once, or after the permission dialog.
 * openCamera picks a lens and preview size, and cmOpen opens the device and starts a repeating
 * preview request onto the texture's surface. Each texture update calls maybeDecode, which
 * throttles, snapshots the view and queues the bitmap on a single-thread executor; every exit goes
 * through finishWith, whose closed flag lets only the first outcome stand.
 */
package ir.caldabex.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Barcode scanner: camera2 preview into a TextureView. Frames are pulled via
// TextureView.getBitmap() and decoded with ZXing on a background thread.
// The first successful read returns "text"; failures return "err".
public class ScanActivity extends Activity {
  /**
   * Request code that onRequestPermissionsResult matches to recognise the reply to this screen's
   * own camera request.
   */
  private static final int REQ_CAM = 41;
  private static final String TAG = "BZScan";
  private TextureView texture;
  private TextView status;
  /**
   * One worker thread runs decode tasks one after another, so the shared reader and decodeTries
   * are only touched by that thread.
   */
  private final ExecutorService decodeExec = Executors.newSingleThreadExecutor();
  private final MultiFormatReader reader = new MultiFormatReader();
  private final ArrayDeque<byte[]> pending = new ArrayDeque<>();
  /**
   * Defaults that openCamera overwrites with the chosen preview size before cmOpen uses them as
   * the texture buffer size.
   */
  private int previewW = 640, previewH = 480;
  /**
   * Volatile because it is set and read on the main thread, the camera handler thread and the
   * decode thread.
   */
  private volatile boolean closed = false;
  private long decodeTries = 0, lastDecodeMs = 0;
  private final Object decodeLock = new Object();

  protected void onCreate(Bundle b) {
    super.onCreate(b);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    Map<DecodeHintType,Object> hints = new HashMap<>();
    // TRY_HARDER makes ZXing search more thoroughly at the cost of speed, and ALSO_INVERTED also
    // tries light-on-dark codes.
    hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    hints.put(DecodeHintType.ALSO_INVERTED, Boolean.TRUE);
    // Restricts decoding to these retail 1D formats and QR; other symbologies are not reported.
    hints.put(DecodeHintType.POSSIBLE_FORMATS,
      EnumSet.of(BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A,
        BarcodeFormat.UPC_E, BarcodeFormat.CODE_128, BarcodeFormat.CODE_39,
        BarcodeFormat.ITF, BarcodeFormat.QR_CODE));
    reader.setHints(hints);
    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(Color.BLACK);
    texture = new TextureView(this);
    root.addView(texture, new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    status = new TextView(this);
    status.setTextColor(Color.WHITE);
    status.setTextSize(15f);
    status.setGravity(Gravity.CENTER);
    status.setText("در حال باز کردن دوربین…");
    root.addView(status, new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
      Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL)
      );
    setContentView(root);
    // Started before openCamera because the camera callbacks and the repeating request are all
    // delivered through bgHandler.
    bgThread = new HandlerThread("scan-bg");
    bgThread.start();
    bgHandler = new Handler(bgThread.getLooper());
    Log.i(TAG, "onCreate done, texture=" + texture + " status=" + status);
    if (ContextCompat.checkSelfPermission(this, "android.permission.CAMERA")
        != PackageManager.PERMISSION_GRANTED) {
      Log.i(TAG, "camera permission missing -> requesting");
      requestPermissions(new String[] { "android.permission.CAMERA" }, REQ_CAM);
    }
    else {
      Log.i(TAG, "camera permission ok -> openCamera");
      openCamera();
    }
  }

  public void onRequestPermissionsResult(int code, String[] p, int[] r) {
    // An empty results array, as when the dialog is dismissed, counts as a denial and ends the
    // screen with an error.
    if (code == REQ_CAM && r.length > 0 && r[0] == PackageManager.PERMISSION_GRANTED)
      openCamera();
    else finishWith("err", "مجوز دوربین داده نشد");
  }

  private void finishWith(String key, String val) {
    // The first call wins; later calls from camera callbacks, decode hits or back presses are
    // ignored.
    if (closed) return;
    closed = true;
    // RESULT_OK is used for errors too, so the caller tells the outcome apart by whether the extra
    // key is "text" or "err".
    try { setResult(RESULT_OK, new Intent().putExtra(key, val)); } catch (Exception e) {}
    finish();
  }

  private void openCamera() {
    try {
      CameraManager mgr = (CameraManager) getSystemService(CAMERA_SERVICE);
      String camId = null;
      // The first back-facing lens is taken; without one, the first listed id is used, and with no
      // cameras at all the screen finishes with an error.
      for (String id : mgr.getCameraIdList()) {
        CameraCharacteristics ch = mgr.getCameraCharacteristics(id);
        Integer facing = ch.get(CameraCharacteristics.LENS_FACING);
        if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) { camId = id; break; }
      }
      if (camId == null) { if (mgr.getCameraIdList().length > 0) camId = mgr.getCameraIdList()[0]; }
      if (camId == null) { finishWith("err", "دوربین یافت نشد"); return; }
      // Pick the largest preview size that fits within 1280x960
      CameraCharacteristics ch = mgr.getCameraCharacteristics(camId);
      // Example: sizes 1920x1080, 1280x720, 960x720 and 640x480 give 1280x720, since 921,600
      // pixels beats 691,200 and 1920 is too wide. If none fit, sizes[0] is used whatever its
      // size.
      Size[] sizes = ch.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        .getOutputSizes(android.graphics.ImageFormat.YUV_420_888);
      Size best = null;
      for (Size s : sizes) {
        if (s.getWidth() <= 1280 && s.getHeight() <= 960)
          if (best == null || s.getWidth() * s.getHeight() > best.getWidth() * best.getHeight()) best = s;
      }
      if (best == null) best = sizes[0];
      previewW = best.getWidth(); previewH = best.getHeight();
      Log.i(TAG, "back camera " + camId + " preview " + previewW + "x" + previewH
        + " textureAvail=" + texture.isAvailable());
      final String camIdF = camId;
      // The listener also drives frame decoding, so it is needed even when the texture is ready
      texture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
        public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) { startSession(camIdF); }
        public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) {}
        // Returning true lets the TextureView release the SurfaceTexture itself.
        public boolean onSurfaceTextureDestroyed(SurfaceTexture st) { return true; }
        public void onSurfaceTextureUpdated(SurfaceTexture st) { maybeDecode(); }
      });
      // When the surface already exists, onSurfaceTextureAvailable will not fire for it, so the
      // session is started directly.
      if (texture.isAvailable()) startSession(camIdF);
    } catch (Exception e) {
      finishWith("err", "خطای دوربین: " + e.getMessage());
    }
  }

  private Handler bgHandler; private HandlerThread bgThread;
  private CameraDevice camera; private CameraCaptureSession session; private ImageReader imageReader;

  private void startSession(String camId) {
    try {
      CameraManager mgr = (CameraManager) getSystemService(CAMERA_SERVICE);
      // Camera and session callbacks run on the background handler;
      // UI updates are posted back to the main thread explicitly.
      cmOpen(mgr, camId);
    } catch (Exception e) {
      // A failure here is only shown on the status line; the screen stays open.
      runOnUiThread(() -> status.setText("دوربین: " + e.getMessage()));
    }
  }

  @SuppressLint("MissingPermission")
  private void cmOpen(final CameraManager mgr, final String camId) throws Exception {
    mgr.openCamera(camId, new CameraDevice.StateCallback() {
        public void onOpened(CameraDevice dev) {
          // A device that opens after the screen has closed is closed again at once.
          if (closed) { dev.close(); return; }
          Log.i(TAG, "camera opened, building session");
          camera = dev;
          try {
            final SurfaceTexture st = texture.getSurfaceTexture();
            // Sets the camera's output size; getBitmap later returns a view-sized bitmap, so the
            // decode input follows the view, not previewW x previewH.
            st.setDefaultBufferSize(previewW, previewH);
            final Surface surface = new Surface(st);
            final CaptureRequest.Builder req = dev.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            req.addTarget(surface);
            // Continuous autofocus keeps refocusing on its own without any explicit focus trigger.
            req.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            dev.createCaptureSession(Collections.singletonList(surface),
              new CameraCaptureSession.StateCallback() {
                public void onConfigured(CameraCaptureSession s) {
                  session = s;
                  try {
                    // No capture callback is needed; the request repeats until the session is
                    // closed in onDestroy.
                    s.setRepeatingRequest(req.build(), null, bgHandler);
                    Log.i(TAG, "session configured, repeating started");
                    // Posted to the UI thread because this callback runs on bgHandler.
                    runOnUiThread(() -> status.setText("بارکد را جلوی دوربین بگیرید…"));
                  } catch (Exception e) { finishWith("err", "خطای نشست دوربین"); }
                }
                public void onConfigureFailed(CameraCaptureSession s) { finishWith("err", "پیکربندی دوربین ناموفق"); }
              }, bgHandler);
          } catch (Exception e) { finishWith("err", "خطای ساخت پیش\u200cنمایش"); }
        }
        // A disconnect closes the device but leaves the screen open with no live preview.
        public void onDisconnected(CameraDevice dev) { dev.close(); }
        public void onError(CameraDevice dev, int err) { dev.close(); finishWith("err", "خطای باز شدن دوربین (" + err + ")"); }
      }, bgHandler);
  }

  private void maybeDecode() {
    if (closed || texture == null) return;
    long now = SystemClock.elapsedRealtime();
    // At 30 updates per second, frames arrive about 33 ms apart, so roughly every tenth one is
    // decoded.
    if (now - lastDecodeMs < 300) return; // throttle: at most one decode every 300 ms
    lastDecodeMs = now;
    final Bitmap bmp;
    try {
      // Downscale the capture to at most 720 px wide
      Bitmap full = texture.getBitmap();
      if (full == null || full.getWidth() < 2) return;
      // Example: a 1080x2160 view is scaled to 720 x round(2160*720/1080) = 720x1440; bitmaps 720
      // px wide or narrower are used as they are.
      bmp = full.getWidth() > 720 ? Bitmap.createScaledBitmap(full, 720, Math.round((float) full.getHeight() * 720 / full.getWidth()), true) : full;
    } catch (Exception e) { return; }
    // The throttle does not wait for the previous decode, so if decoding takes over 300 ms, tasks
    // queue on the executor.
    decodeExec.execute(() -> {
      if (closed) return;
      Result r = null;
      try {
        // Try rotated, then plain
        Matrix rot = new Matrix(); rot.postRotate(90);
        // The 90° rotated copy is tried first, then the original; the loop stops at the first
        // non-null result.
        for (Bitmap b : new Bitmap[] { Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), rot, false), bmp }) {
          int bw = b.getWidth(), bh = b.getHeight();
          int[] px = new int[bw * bh]; b.getPixels(px, 0, bw, 0, 0, bw, bh);
          LuminanceSource src = new RGBLuminanceSource(bw, bh, px);
          // A frame with no readable code throws, and the exception is swallowed so the next
          // orientation is tried.
          try { r = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(src))); }
          catch (Exception ignore) {}
          if (r != null) break;
        }
        // Clears the reader's internal state after each frame's attempts so it does not carry into
        // the next frame.
        reader.reset();
        decodeTries++;
        // Logs attempts 1, 16, 31 and so on, keeping the log to one line per fifteen decodes.
        if (decodeTries % 15 == 1) Log.i(TAG, "decode try#" + decodeTries + " " + bmp.getWidth() + "x" + bmp.getHeight() + (r != null ? " HIT " + r.getText() : " none"));
      } catch (Exception e) { Log.w(TAG, "decode error: " + e.getMessage()); }
      if (r != null) {
        final String text = r.getText();
        // Finishing is posted to the UI thread, and finishWith drops a hit that arrives after the
        // screen was already closed.
        runOnUiThread(() -> finishWith("text", text));
      }
    });
  }

  /**
   * Back is reported as an error result carrying a cancel message rather than as RESULT_CANCELED.
   */
  public void onBackPressed() { finishWith("err", "لغو شد"); }

  @Override protected void onDestroy() {
    // Set first so camera callbacks and queued decodes that run later return early; shutdownNow
    // then drops queued decodes and interrupts the running one.
    closed = true;
    try { if (session != null) session.close(); } catch (Exception e) {}
    try { if (camera != null) camera.close(); } catch (Exception e) {}
    try { if (imageReader != null) imageReader.close(); } catch (Exception e) {}
    if (bgThread != null) bgThread.quitSafely();
    decodeExec.shutdownNow(); super.onDestroy();
  }
}
