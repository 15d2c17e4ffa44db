/*
 * Checks the app's SMS broadcast handling. receive builds one raw PDU per part, all from the same
 * sender, and sends them in one SMS_RECEIVED_ACTION broadcast with format "3gpp". It then returns
 * every notification posted so far in the test. consent() stores "ktb-sms-consent" first. The
 * tests expect a notification opening "/finance/book?banksms=" with bank, kind, amount and balance
 * joined by "|" and URL-encoded.
 */
package ir.caldabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmsReceiverTest {
    private Application app;

    @Before
    public void consent() {
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).edit().putString("ktb-sms-consent", "true").commit();
    }

    /** A received SMS as the radio hands it over: a 3GPP SMS-DELIVER PDU with a digit sender and a UCS-2 body. */
    private static byte[] pdu(String sender, String body) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // A zero-length service centre address field.
        o.write(0);
        // The first octet marks an SMS-DELIVER with no more messages waiting.
        o.write(0x04);
        // The sender length counts digits, not octets.
        o.write(sender.length());
        // Type of address 0x81: unknown number type, telephone numbering plan.
        o.write(0x81);
        String digits = sender.length() % 2 == 0 ? sender : sender + "F";
        // Digits go in swapped pairs, with an odd count padded by F; for example "9830" gives 0x89
        // 0x03.
        for (int i = 0; i < digits.length(); i += 2) o.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        o.write(0);
        // After protocol identifier 0, data coding 0x08 marks a UCS-2 body.
        o.write(0x08);
        o.writeBytes(new byte[] {0x52, 0x21, 0x61, 0x01, 0x00, 0x00, 0x00});
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        // For UCS-2 the length counts octets, two per character, so a part holds at most 70
        // characters.
        o.write(text.length);
        o.writeBytes(text);
        return o.toByteArray();
    }

    private List<Notification> receive(String sender, String... parts) {
        Object[] pdus = new Object[parts.length];
        for (int i = 0; i < parts.length; i++) pdus[i] = pdu(sender, parts[i]);
        // The parts carry no concatenation header; they form one message only because they arrive
        // in one broadcast.
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", pdus).putExtra("format", "3gpp"));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private static String path(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent().getStringExtra("path");
    }

    @Test
    public void depositSmsOpensBookingWithBankKindAmountAndBalance() throws Exception {
        // A balance stored for the bank under "ktb-bank-balance-" plus its name; the notification
        // text must carry it.
        app.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).edit()
            .putString("ktb-bank-balance-ملت", "45000000").commit();
        // Two parts of one message: the amount is whole only once they are joined; the account and the balance are not amounts.
        List<Notification> shown = receive("9830", "بانک ملت حساب 0101234567 واریز 12,500,", "000 ریال مانده 45,000,000");
        assertEquals(1, shown.size());
        Notification n = shown.get(0);
        assertEquals("بانک: افزایش مبلغ — 12,500,000 ریال از ملت", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(n.extras.getString(Notification.EXTRA_TEXT).contains("45000000"));
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("/finance/book?banksms=" + URLEncoder.encode("ملت|درآمد|12500000|45000000", "UTF-8"), path(n));
    }

    @Test
    public void withdrawalSmsBooksAnExpense() throws Exception {
        // A mobile sender with no bank name in the text yields the generic word for bank as the
        // name, and no balance.
        Notification n = receive("09121234567", "کارت شما: برداشت 2,000,000").get(0);
        // The same amount from a bank named after "دی", whose body has "موجودی", keeps both notifications' own data.
        List<Notification> shown = receive("9830", "بانک مهر ایران: برداشت 2,000,000 موجودی 7,000,000");
        assertEquals(2, shown.size());
        // Notifications add up within the test, so the second message's notification is whichever
        // one is not n, compared by identity.
        Notification other = shown.get(shown.get(0) == n ? 1 : 0);
        assertEquals("بانک: کاهش مبلغ — 2,000,000 ریال از بانک", n.extras.getString(Notification.EXTRA_TITLE));
        // With no balance, the last field after its "|" is empty.
        assertEquals("/finance/book?banksms=" + URLEncoder.encode("بانک|هزینه|2000000|", "UTF-8"), path(n));
        assertEquals("/finance/book?banksms=" + URLEncoder.encode("مهر ایران|هزینه|2000000|", "UTF-8"), path(other));
    }

    @Test
    public void nothingForOtherMessagesOrWithoutConsent() {
        // A personal message, a balance with no deposit or withdrawal, a deposit word without an
        // amount, and a full deposit without consent each post nothing.
        assertEquals(0, receive("09121234567", "سلام، افزایش 12,000,000 تومان").size());
        assertEquals(0, receive("9830", "بانک ملت موجودی 5,000,000").size());
        assertEquals(0, receive("9830", "بانک ملت واریز انجام شد").size());
        app.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).edit().remove("ktb-sms-consent").commit();
        assertEquals(0, receive("9830", "بانک ملت واریز 12,500,000").size());
    }
}
