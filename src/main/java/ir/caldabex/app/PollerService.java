/*
 * Runs as a sticky foreground service that polls on the main looper and shows server notifications
 * newer than the last one recorded. onCreate creates both channels and the ongoing foreground
 * notification before it schedules the loop. If that setup throws, the service stops itself and
 * never polls. Each tick reads the token and server on the main thread, then does the network and
 * JSON work on a fresh thread. Because each tick starts its own thread, a slow request can still
 * be running when the next tick fires. ktb-last-push is the only value that persists between
 * polls, and onDestroy cancels the pending tick.
 */
package ir.caldabex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

// سرویس زمینهٔ سبک: هر ۱۰ دقیقه /api/notifications را می‌زند و اگر
// اعلانِ تازه هست اعلان سینی می‌سازد (کانال «pado_updates»). توکن و
// مبدأ را از CapacitorStorage می‌خواند. زمانِ تازه‌ترین اعلانِ دیده‌شده در
// ktb-last-push ثبت می‌شود تا تکرار نشود.
public class PollerService extends Service {

    /**
     * 600000 ms. The delay is counted from when poll() returns, which is immediate because the
     * request runs on its own thread.
     */
    private static final long INTERVAL_MS = 10 * 60 * 1000L;
    private static final String PREFS = "CapacitorStorage";
    private static final String CHANNEL_POLL = "pado_poll";
    private static final String CHANNEL_UPDATES = "pado_updates";
    /**
     * Both are set in safeInit; the loop posts itself again after each poll, so only one chain of
     * ticks exists per service instance.
     */
    private Handler handler;
    private Runnable loop;

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // The loop is started in onCreate, not here, so repeated start requests do not add extra
        // loops.
        return START_STICKY;
    }

    @Override public void onCreate() {
        super.onCreate();
        try { safeInit(); } catch (Exception e) {
            // اگر راه‌اندازی شکست خورد، سرویس را متوقف کن.
            stopSelf();
        }
    }

    /**
     * The channels must exist before startForeground, because a notification on API 26 and up
     * needs its channel.
     */
    private void safeInit() {
        handler = new Handler(Looper.getMainLooper());
        NotificationManager nm = (NotificationManager)
            getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // سرویسِ پس‌زمینه با اهمیتِ کم — مزاحمِ کاربر نشود.
            nm.createNotificationChannel(new NotificationChannel(
                CHANNEL_POLL, "سرویس اعلان بازارگردان",
                NotificationManager.IMPORTANCE_MIN));
            // کانالِ اعلان‌های تازهٔ سرور.
            nm.createNotificationChannel(new NotificationChannel(
                CHANNEL_UPDATES, "اعلان\u200cهای بازارگردان",
                NotificationManager.IMPORTANCE_DEFAULT));
        }
        Notification n = pollNotification("سرویس اعلان بازارگردان فعال است");
        try {
            // If startForeground throws, the service stops and the loop is never scheduled; the id
            // must be non-zero.
            startForeground(1, n);
        } catch (Exception e) {
            stopSelf();
            return;
        }

        loop = new Runnable() { @Override public void run() {
            poll();
            handler.postDelayed(this, INTERVAL_MS);
        }};
        // The first poll runs on the next pass of the main looper, not after a full interval.
        handler.post(loop);
    }

    private Notification pollNotification(String text) {
        Notification.Builder b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ? new Notification.Builder(this, CHANNEL_POLL)
            : new Notification.Builder(this);
        // setOngoing keeps the service notification from being swiped away.
        return b.setContentTitle("بازارگردان").setContentText(text)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setOngoing(true).build();
    }

    // یک‌بار /api/notifications را بگیر و اعلانِ تازه‌ها را نشان بده.
    private void poll() {
        // Read on every tick, so a login or logout in the app takes effect at the next poll
        // without restarting the service.
        final SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
        final String token = sp.getString("ktb-token", "");
        final String server = sp.getString("ktb-server", "");
        // Skipping a tick does not stop the loop; the next tick checks again.
        if (token.isEmpty() || server.isEmpty()) return; // هنوز وارد نشده
        new Thread(new Runnable() { @Override public void run() {
            try {
                // The stored server is used as a plain prefix, so a value ending in "/" produces
                // "//api/notifications".
                URL url = new URL(server + "/api/notifications");
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setRequestProperty("Authorization", "Bearer " + token);
                c.setConnectTimeout(15000); c.setReadTimeout(15000);
                // A non-200 status ends this tick silently; the next tick simply tries again.
                if (c.getResponseCode() != 200) { c.disconnect(); return; }
                BufferedReader br = new BufferedReader(
                    new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder(); String ln;
                while ((ln = br.readLine()) != null) sb.append(ln);
                br.close();
                // A body without an "unread" array throws, the exception is swallowed, and
                // lastSeen stays unchanged.
                JSONArray unread = new JSONObject(sb.toString()).getJSONArray("unread");
                // The default of 0 means that on the first run every item with a positive tsMs is
                // shown.
                long lastSeen = sp.getLong("ktb-last-push", 0);
                NotificationManager nm = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
                long newest = lastSeen;
                for (int i = 0; i < unread.length(); i++) {
                    JSONObject n = unread.getJSONObject(i);
                    // A missing tsMs becomes 0, which is never above lastSeen, so such items are
                    // always skipped.
                    long ts = n.optLong("tsMs", 0);
                    if (ts <= lastSeen) continue; // قبلاً دیده شده
                    // Every item is compared with the original lastSeen, not the running maximum,
                    // so order does not matter. With lastSeen=100 and items 300 then 200, both are
                    // shown and 300 is saved.
                    if (ts > newest) newest = ts;
                    Notification.Builder b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        ? new Notification.Builder(PollerService.this, CHANNEL_UPDATES)
                        : new Notification.Builder(PollerService.this);
                    // The launch intent opens the app's entry activity; the request code is tsMs
                    // cut down to an int.
                    Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
                    PendingIntent pi = PendingIntent.getActivity(PollerService.this, (int) ts, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    b.setContentTitle("بازارگردان — " + n.optString("title", "اعلان"))
                     .setContentText(n.optString("body", ""))
                     .setSmallIcon(android.R.drawable.ic_dialog_info)
                     .setAutoCancel(true).setContentIntent(pi);
                    // The modulo keeps the id within int range. For example, ts=5000000123 gives
                    // id 123, and two items with equal remainders replace each other.
                    nm.notify((int) (ts % 1000000000L), b.build());
                }
                // Written only when something newer arrived; apply stores it asynchronously.
                if (newest > lastSeen) sp.edit().putLong("ktb-last-push", newest).apply();
            } catch (Exception ignored) {}
        }}).start();
    }

    @Override public void onDestroy() {
        // Cancels only the pending tick; a request thread that has already started still runs to
        // completion.
        if (handler != null && loop != null) handler.removeCallbacks(loop);
        super.onDestroy();
    }
}
