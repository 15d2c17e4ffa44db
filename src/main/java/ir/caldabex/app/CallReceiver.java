/*
 * Reacts to outgoing-call and phone-state broadcasts by choosing one phone number and posting a
 * tappable notification for it. The number comes from the broadcast extras, or from the newest
 * call-log row when the line goes idle. onReceive only decides which number applies and then hands
 * it to showCallNotification. That method sets up the channel, the launch intent and the
 * notification itself. Nothing happens unless the consent key in the CapacitorStorage preferences
 * file holds exactly "true".
 */
package ir.caldabex.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

// اعلان تماس: در صورت رضایت کاربر، برای تماس خروجی، تماس ورودی یا تماسِ
// تمام‌شده اعلانی می‌سازد که با لمس آن صفحهٔ تماس‌ها با همان شماره باز می‌شود.
public class CallReceiver extends BroadcastReceiver {

    /**
     * Used both to create the channel and to build the notification on API 26 and up, so the two
     * must stay the same string.
     */
    private static final String CHANNEL = "pado_calls";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Any exception, such as one from the call-log query or a missing system service, is
        // swallowed, so the broadcast ends without a notification.
        try {
            // کاربر باید رضایت داده باشد.
            SharedPreferences p = ctx.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
            // A missing key defaults to "false", and only the exact string "true" passes, so a
            // value of "TRUE" or "1" blocks everything.
            if (!"true".equals(p.getString("ktb-call-consent", "false"))) return;

            String action = intent.getAction();
            // Stays null for any other action or phone state, such as OFFHOOK, and is then dropped
            // at the length check below.
            String number = null;
            if (Intent.ACTION_NEW_OUTGOING_CALL.equals(action)) {
                // شمارهٔ تماس خروجی.
                number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            } else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
                String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
                    // آخرین تماسِ تمام‌شده را از گزارش تماس‌ها می‌خوانیم.
                    if (ctx.checkSelfPermission(Manifest.permission.READ_CALL_LOG)
                            == PackageManager.PERMISSION_GRANTED) {
                        // Sorting by DATE descending puts the most recent call first; every row is
                        // queried but only the first is read.
                        Cursor c = ctx.getContentResolver().query(
                            CallLog.Calls.CONTENT_URI, new String[]{CallLog.Calls.NUMBER},
                            null, null, CallLog.Calls.DATE + " DESC");
                        if (c != null) {
                            // An empty call log leaves number null.
                            if (c.moveToFirst()) number = c.getString(0);
                            c.close();
                        }
                    }
                } else if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
                    // تماس ورودی — شمارهٔ تماس‌گیرنده.
                    number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                }
            }
            // Drops null and anything under four characters, so "123" or "" produces no
            // notification.
            if (number == null || number.length() < 4) return;

            showCallNotification(ctx, number);
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds the channel, the intent that opens MainActivity at the calls path, and the
     * notification, all keyed by the number.
     */
    private void showCallNotification(Context ctx, String number) {
        NotificationManager nm = (NotificationManager)
            ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(
                CHANNEL, "دستیار تماس بازارگردان", NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent open = new Intent(ctx, MainActivity.class);
        open.setAction(Intent.ACTION_VIEW);
        // مسیر صفحهٔ تماس‌ها همراه با شماره.
        open.putExtra("path", "/calls?aftercall=" + number);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A request code taken from the number's hash gives each number its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes the extras when the same number appears again.
        PendingIntent pi = PendingIntent.getActivity(ctx, number.hashCode(), open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            b = new Notification.Builder(ctx, CHANNEL);
        } else {
            b = new Notification.Builder(ctx);
        }
        b.setContentTitle("دستیار تماس پادو")
            .setContentText("تماس با " + number + " — برای ثبت وظیفه یا قیف فروش لمس کنید")
            .setSmallIcon(android.R.drawable.sym_action_call)
            .setAutoCancel(true)
            .setContentIntent(pi);
        // The id is derived from the number, so a second event for the same number replaces its
        // earlier notification instead of stacking.
        nm.notify(("call" + number).hashCode(), b.build());
    }
}
