package ir.caldabex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsMessage;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Reads incoming bank SMS and posts a notification that opens the booking
// screen with the parsed amount. Only acts if the user enabled the
// 'ktb-sms-consent' toggle.
public class SmsReceiver extends BroadcastReceiver {
  private static final String CHANNEL = "pado_bank";

  @Override public void onReceive(Context ctx, Intent intent) {
    try {
      SharedPreferences prefs = ctx.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
      // The toggle is stored as the string "true". A missing or any other value means off.
      if (!"true".equals(prefs.getString("ktb-sms-consent", "false"))) return;
      Bundle b = intent.getExtras(); if (b == null) return;
      Object[] pdus = (Object[]) b.get("pdus"); if (pdus == null) return;
      String body = "", sender = "";
      // A long SMS arrives as several PDUs. Their bodies are joined in order, and the sender comes
      // from the last one.
      for (Object pdu : pdus) {
        SmsMessage sms = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
          ? SmsMessage.createFromPdu((byte[]) pdu, intent.getStringExtra("format"))
          : SmsMessage.createFromPdu((byte[]) pdu);
        body += sms.getMessageBody(); sender = sms.getOriginatingAddress();
      }
      if (!looksBankish(sender, body)) return;

      // A body matching both word lists counts as incoming.
      boolean incoming = body.contains("واریز") || body.contains("افزایش") || body.contains("شارژ") || body.contains("اعتبار");
      boolean outgoing = body.contains("برداشت") || body.contains("کسر") || body.contains("خرج") || body.contains("پرداخت");
      if (!incoming && !outgoing) return;
      // Matches runs of five or more characters (digits, commas or dots) starting with a digit.
      // The first run that does not directly follow a balance, account or card label wins:
      // "حساب 0101234567 واریز 12,500,000 مانده 45,000,000" gives 12500000.
      Matcher m = Pattern.compile("[0-9][0-9,\\.]{4,}").matcher(body);
      long amount = 0;
      while (amount <= 0 && m.find()) {
        if (!body.substring(0, m.start()).matches("(?s).*(مانده|موجودی|حساب|کارت)[\\s:]*")) amount = parseNum(m.group());
      }
      if (amount <= 0) return;

      String bank = detectBank(sender, body);
      String kind = incoming ? "درآمد" : "هزینه";
      String type = incoming ? "افزایش" : "کاهش";
      String hint = incoming ? "در پادو درآمد یا فاکتور ثبت کنید" : "در پادو هزینه ثبت کنید";
      // The balance is stored per bank name. When none is stored it is empty and mismatchHint adds
      // nothing.
      String bal = prefs.getString("ktb-bank-balance-" + bank, "");
      String payload = bank + "|" + kind + "|" + amount + "|" + bal;
      String path = "/finance/book?banksms=" + URLEncoder.encode(payload, "UTF-8");

      // Notification that deep-links (VIEW intent with a path) into the app
      Intent open = new Intent(ctx, MainActivity.class);
      open.setAction(Intent.ACTION_VIEW); open.putExtra("path", path);
      open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      // The request code depends on the whole payload, so only notifications with the same bank,
      // kind, amount and balance share one PendingIntent.
      PendingIntent pi = PendingIntent.getActivity(ctx, ("sms" + payload).hashCode(), open,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        nm.createNotificationChannel(new NotificationChannel(CHANNEL, "پیامک بانک بازارگردان", NotificationManager.IMPORTANCE_DEFAULT));
      Notification.Builder nb = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(ctx, CHANNEL) : new Notification.Builder(ctx);
      String amt = String.format("%,d", amount);
      nb.setContentTitle("بانک: " + type + " مبلغ — " + amt + " ریال از " + bank)
        .setContentText(hint + mismatchHint(bal))
        .setStyle(new Notification.BigTextStyle().bigText(hint + " — " + amt + " ریال از " + bank + mismatchHint(bal)))
        .setSmallIcon(android.R.drawable.stat_sys_download_done)
        .setAutoCancel(true).setContentIntent(pi);
      // The id comes from the amount and the body, so an identical message replaces its earlier
      // notification instead of stacking.
      nm.notify(("bank" + amount + body.hashCode()).hashCode(), nb.build());
    } catch (Exception e) {}
  }

  /**
   * All non-digits are stripped, so "1.5" becomes 15. An empty string, or a number too large for a
   * long, yields 0.
   */
  private static long parseNum(String s) { s = s.replaceAll("[^0-9]", ""); if (s.isEmpty()) return 0; try { return Long.parseLong(s); } catch (Exception e) { return 0; } }
  private static String mismatchHint(String bal) {
    if (bal == null || bal.isEmpty()) return "";
    return " — ماند\u0647\u0654 اپ: " + bal + " ریال (در صورت مغایرت در اپ تصحیح کنید)";
  }

  private static boolean looksBankish(String sender, String body) {
    // A sender made only of 3–8 digits is taken as a bank without checking the body.
    if (sender.matches("\\d{3,8}")) return true;
    String[] kw = {"بانک","bank","واریز","برداشت","حساب","کارت"};
    for (String k : kw) if (body.contains(k)) return true;
    return false;
  }
  private static String detectBank(String sender, String body) {
    String[] names = {"ملت","ملی","سپه","رفاه","سامان","پارسیان","پاسارگاد","کارآفرین","سینا","تجارت","صادرات","کشاورزی","مسکن","آینده","شهر","دی","اقتصاد نوین","مهر ایران"};
    // The first name in list order that appears as a whole word in the body or the sender wins, so
    // "دی" in "موجودی" is not a bank. Otherwise the generic word is returned.
    for (String n : names) {
      Pattern word = Pattern.compile("(?<!\\p{L})" + n + "(?!\\p{L})");
      if (word.matcher(body).find() || word.matcher(sender).find()) return n;
    }
    return "بانک";
  }
}
