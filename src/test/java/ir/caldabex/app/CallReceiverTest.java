/*
 * Checks the app's call broadcast handling under Robolectric. Each test sends a broadcast, drains
 * the main looper so receivers run, and collects the "path" extra of every posted notification,
 * each of which must open MainActivity. consent() writes "ktb-call-consent" into the
 * CapacitorStorage preferences before each test. The tests expect a notification opening
 * "/calls?aftercall=" followed by the number.
 */
package ir.caldabex.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallReceiverTest {
    private Application app;

    @Before
    public void consent() {
        app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the value is in place before the first broadcast reads
        // it.
        app.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).edit().putString("ktb-call-consent", "true").commit();
    }

    /** The paths that the posted call notifications open, as the system delivers the broadcast. */
    private List<String> broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> paths = new ArrayList<>();
        // Notifications add up within one test, so the list also holds those of earlier
        // broadcasts.
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            Intent open = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
            paths.add(open.getStringExtra("path"));
        }
        return paths;
    }

    private static Intent phoneState(String state) {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
    }

    @Test
    public void outgoingCallOpensCallsWithItsNumber() {
        List<String> paths = broadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL)
            .putExtra(Intent.EXTRA_PHONE_NUMBER, "09121234567"));
        assertEquals(List.of("/calls?aftercall=09121234567"), paths);
    }

    @Test
    public void ringingTakesIncomingNumberAndIdleTheNewestInCallLog() {
        // Ringing gets its number from the intent's extra; no call log cursor is set at this
        // point.
        assertEquals(List.of("/calls?aftercall=02188776655"), broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING)
            .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "02188776655")));

        // The call log's answer to a query sorted by DATE DESC: the newest call first.
        shadowOf(app.getContentResolver()).setCursor(CallLog.Calls.CONTENT_URI, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public String getString(int column) { return "09350001122"; }
            @Override public void close() {}
        });
        // Without READ_CALL_LOG the log is not read.
        assertEquals(1, broadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE)).size());
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        // With the permission, idle adds a second notification for the number the cursor gives,
        // after the ringing one.
        assertEquals(List.of("/calls?aftercall=02188776655", "/calls?aftercall=09350001122"),
            broadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE)));
    }

    @Test
    public void nothingWithoutConsentOrWithAShortNumber() {
        // A three-digit number posts nothing, even with consent.
        assertEquals(0, broadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "112")).size());
        // Removing the consent key stops even a full-length number.
        app.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).edit().remove("ktb-call-consent").commit();
        assertEquals(0, broadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL)
            .putExtra(Intent.EXTRA_PHONE_NUMBER, "09121234567")).size());
    }
}
