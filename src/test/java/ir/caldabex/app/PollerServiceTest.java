/*
 * Runs PollerService against NotificationServer from stubs, which listens on port 18080 and
 * accepts only token-7. unread() rewrites the file the server reads on every request, and run()
 * advances the main looper's clock so the poller's timer fires. await() polls for up to ten
 * seconds, because each request runs on its own thread. The tests expect a poll at start and every
 * ten minutes after, a notification on channel "pado_updates" for each item newer than
 * "ktb-last-push", and that key raised to the newest item's tsMs.
 */
package ir.caldabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PollerServiceTest {
    private static final String ITEM_1 = "{\"title\":\"سفارش تازه\",\"body\":\"سفارش ۱۲ ثبت شد\",\"tsMs\":1700000000000}";
    private static final String ITEM_2 = "{\"title\":\"پرداخت\",\"body\":\"فاکتور ۷ پرداخت شد\",\"tsMs\":1700000600000}";
    /**
     * OLD's tsMs is below the last push stored in the first test, so it must never be shown.
     */
    private static final String OLD = "{\"title\":\"قدیمی\",\"body\":\"\",\"tsMs\":1600000000000}";
    private static Path items;
    private static Process server;

    @BeforeClass
    public static void startServer() throws Exception {
        items = Files.createTempFile("unread", ".json");
        // The arguments are the token, the items file and the port; the port must match the
        // "ktb-server" URL the tests store.
        server = AppHost.startStub("stubs.NotificationServer", "token-7", items.toString(), "18080");
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
    }

    private static void unread(String... list) throws Exception {
        Files.write(items, ("[" + String.join(",", list) + "]").getBytes(StandardCharsets.UTF_8));
    }

    private static List<Notification> updates() {
        List<Notification> out = new ArrayList<>();
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // Filtering by channel leaves out the foreground notification and any other.
            if ("pado_updates".equals(n.getChannelId())) out.add(n);
        }
        return out;
    }

    /** Lets the poller's timer run for the given time; a poll's request runs on a thread of its own. */
    private static void run(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Returns silently after 200 rounds of 50 ms; the assertions that follow then report the
        // failure.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(50);
    }

    @Test
    public void pollsEveryTenMinutesAndShowsWhatIsNew() throws Exception {
        unread(ITEM_1, OLD);
        // The stored last push lies between OLD's and ITEM_1's tsMs, so only ITEM_1 counts as new.
        prefs().edit().putString("ktb-token", "token-7").putString("ktb-server", "http://127.0.0.1:18080")
            .putLong("ktb-last-push", 1650000000000L).commit();
        PollerService service = Robolectric.buildService(PollerService.class).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // Zero time runs only what is already due, which is the first poll.
        run(Duration.ZERO);
        await(() -> prefs().getLong("ktb-last-push", 0) == 1700000000000L);

        List<Notification> shown = updates();
        assertEquals(1, shown.size());
        assertEquals("بازارگردان — سفارش تازه", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("سفارش ۱۲ ثبت شد", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(),
            shadowOf(shown.get(0).contentIntent).getSavedIntent().getComponent().getClassName());

        unread(ITEM_2, ITEM_1, OLD);
        // Nine minutes must not fire a poll; the sleep gives a wrongly started request time to
        // post before the count is checked.
        run(Duration.ofMinutes(9));
        Thread.sleep(1000);
        assertEquals(1, updates().size());
        // The tenth minute polls, and only ITEM_2 is newer than the stored push, so the total
        // becomes two.
        run(Duration.ofMinutes(1));
        await(() -> prefs().getLong("ktb-last-push", 0) == 1700000600000L);
        assertEquals(2, updates().size());
    }

    @Test
    public void wrongTokenOrNoTokenShowsNothingAndKeepsTheSchedule() throws Exception {
        unread(ITEM_1);
        prefs().edit().putString("ktb-token", "stale").putString("ktb-server", "http://127.0.0.1:18080").commit();
        Robolectric.buildService(PollerService.class).create().startCommand(0, 1);
        run(Duration.ZERO);
        Thread.sleep(1000);
        assertEquals(0, updates().size());
        // A 401 leaves the last push unwritten, so it is still the default 0.
        assertEquals(0, prefs().getLong("ktb-last-push", 0));

        prefs().edit().remove("ktb-token").commit();
        run(Duration.ofMinutes(10));
        prefs().edit().putString("ktb-token", "token-7").commit();
        // The timer kept running through the 401 and the missing token, and with last push at 0,
        // ITEM_1 is new.
        run(Duration.ofMinutes(10));
        await(() -> updates().size() == 1);
        assertEquals(1, updates().size());
    }
}
