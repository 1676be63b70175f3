/*
 * Turns an inventory state JSON into two system notifications: a low-stock notice (id 302, channel
 * "stock") and an expiry notice (id 303, channel "expiry"). check runs only for the state's owner
 * and holds the class lock. run then reads and rewrites three preference entries shared between
 * calls: "alertCursor", "stockNoticeProducts" and "expirySeen". The stock part hands
 * InventoryRules.lowAlerts the stored cursor. The expiry part notifies each product, date and
 * urgency bucket once.
 */
package cl.lordavia.inventario.demo;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class StockNotifications {
    /**
     * The class lock keeps two checks from interleaving their preference reads and writes; any
     * failure, including malformed JSON, is dropped here so the caller never sees an exception.
     */
    static void check(Context c, JSONObject state) {
        try {
            synchronized (StockNotifications.class) {
                String owner = state.optString("username", "");
                // A state with no username skips the owner test and is processed.
                if (!owner.isEmpty() && !owner.equals(PendingStore.owner(c)))
                    return;
                run(c, state);
            }
        } catch (Exception ignored) {
        }
    }

    private static boolean enabled(
            Context c,
            NotificationManager nm,
            String ch) {
        // Returns true only when the runtime permission is held on API 33+, app notifications are
        // on, and the channel exists and is not set to importance NONE.
        if (Build.VERSION.SDK_INT >= 33
                && c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED)
            return false;
        NotificationChannel channel = nm.getNotificationChannel(ch);
        return nm.areNotificationsEnabled()
                && channel != null
                && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    private static void publish(
            Context c,
            NotificationManager nm,
            int id,
            String ch,
            String title,
            String text) {
        // Id 303 (expiry) opens destination 6; any other id opens 2.
        Intent i = new Intent(c, MainActivity.class)
                .putExtra("destination", id == 303 ? 6 : 2);
        // Using the notification id as request code keeps the two PendingIntents distinct, so
        // FLAG_UPDATE_CURRENT on one never rewrites the other's extras.
        PendingIntent p = PendingIntent.getActivity(
                c,
                id,
                i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        nm.notify(
                id,
                new Notification.Builder(c, ch)
                        .setSmallIcon(c.getResources().getIdentifier(
                                "ic_notification",
                                "drawable",
                                c.getPackageName()))
                        .setContentTitle(title)
                        .setContentText(text)
                        .setStyle(new Notification.BigTextStyle().bigText(text))
                        .setContentIntent(p)
                        .setAutoCancel(true)
                        .build());
    }

    private static void run(Context c, JSONObject state) throws Exception {
        SharedPreferences prefs = Api.prefs(c);
        NotificationManager nm = (NotificationManager) c.getSystemService(
                Context.NOTIFICATION_SERVICE);
        nm.createNotificationChannel(new NotificationChannel(
                "stock",
                "Productos por comprar",
                NotificationManager.IMPORTANCE_DEFAULT));
        nm.createNotificationChannel(new NotificationChannel(
                "expiry",
                "Vencimientos",
                NotificationManager.IMPORTANCE_DEFAULT));
        JSONArray products = state.optJSONArray("products"), alerts = state.optJSONArray(
                "alerts");
        // Without both arrays nothing in preferences or the notification shade changes.
        if (products == null || alerts == null)
            return;
        List<InventoryRules.Stock> current = new ArrayList<>();
        List<InventoryRules.Alert> queued = new ArrayList<>();
        for (int i = 0; i < products.length(); i++) {
            JSONObject p = products.getJSONObject(i);
            current.add(new InventoryRules.Stock(
                    p.getInt("id"),
                    p.getString("name"),
                    p.optDouble("qty"),
                    p.optDouble("minimum")));
        }
        // With a stored cursor of 10 and alert ids 8 and 12, old stays 10 for lowAlerts while max
        // becomes 12 for the next run.
        long old = prefs.getLong("alertCursor", 0), max = old;
        for (int i = 0; i < alerts.length(); i++) {
            JSONObject a = alerts.getJSONObject(i);
            max = Math.max(max, a.getLong("id"));
            queued.add(new InventoryRules.Alert(a.getLong("id"), a.getInt("product_id")));
        }
        List<InventoryRules.Stock> low = InventoryRules.lowAlerts(queued, current, old);
        // The cursor advances here or after publishing; when stock notices are disabled it is left
        // alone, so those alerts are offered again on a later run.
        if (low.isEmpty()) {
            prefs.edit().putLong("alertCursor", max).apply();
            // Keep the stock notice only while a previously notified product is still short.
            String[] existing = prefs.getString("stockNoticeProducts", "").split(",");
            boolean shortage = false;
            for (String productId : existing)
                for (InventoryRules.Stock product : current)
                    if (productId.equals("" + product.id) && product.qty <= product.minimum)
                        shortage = true;
            if (!shortage)
                nm.cancel(302);
        } else if (enabled(c, nm, "stock")) {
            InventoryRules.Stock first = low.get(0);
            // A single product is named with its formatted quantity; two or more are only counted.
            String text = low.size() == 1
                    ? first.name + ": quedan " + InventoryRules.format(first.qty)
                    : low.size() + " productos necesitan reposición. Revisa tu lista de compras.";
            publish(
                    c,
                    nm,
                    302,
                    "stock",
                    "Inventario · Stock bajo",
                    text);
            // Products 4 and 9 are stored as "4,9" for the shortage check above.
            StringBuilder ids = new StringBuilder();
            for (InventoryRules.Stock product : low)
                ids.append(ids.length() > 0 ? "," : "").append(product.id);
            prefs.edit().putLong("alertCursor", max)
                    .putString("stockNoticeProducts", ids.toString()).apply();
        }
        JSONObject previous;
        try {
            // Unreadable stored JSON resets to empty, letting every bucket notify again.
            previous = new JSONObject(prefs.getString("expirySeen", "{}"));
        } catch (Exception ignored) {
            previous = new JSONObject();
        }
        // Rebuilt from scratch, so keys for products no longer in stock or with a changed date are
        // dropped when saved.
        JSONObject remembered = new JSONObject();
        LocalDate today = LocalDate.parse(state.optString("today", LocalDate.now(ZoneId
                .of(
                        "America/Santiago"))
                .toString()));
        List<String> newlySeen = new ArrayList<>();
        int urgent = 0;
        String firstUrgent = "";
        boolean urgentStillOpen = false;
        for (int i = 0; i < products.length(); i++) {
            JSONObject p = products.getJSONObject(i);
            String batch = Api.effectiveExpiry(p);
            // Products with no quantity left or no expiry date never notify and lose their
            // remembered keys.
            if (p.optDouble("qty") <= 0 || batch.isEmpty())
                continue;
            // A batch three days after today gives days 3, bucket "soon" and key "id|date|soon".
            long days = ChronoUnit.DAYS.between(today, LocalDate.parse(batch));
            String base = p.getInt("id") + "|" + batch + "|";
            // Carry over keys already notified for this product and expiry date.
            for (String bucket : new String[] { "soon", "today", "expired" })
                if (previous.optBoolean(base + bucket))
                    remembered.put(base + bucket, true);
            // Beyond seven days the remembered keys are kept but nothing is counted.
            if (days > 7)
                continue;
            // Set even for already-notified keys, so an existing expiry notice stays up while any
            // product is within the window.
            urgentStillOpen = true;
            String bucket = days < 0 ? "expired" : days == 0 ? "today" : "soon";
            String key = base + bucket;
            // Moving from "soon" to "today" or "expired" yields a new key, so the same product
            // notifies once per stage.
            if (previous.optBoolean(key))
                continue;
            urgent++;
            newlySeen.add(key);
            if (firstUrgent.isEmpty())
                firstUrgent = p.getString("name") + " · " + (days < 0
                        ? "fecha vencida"
                        : days == 0 ? "vence hoy" : "vence en " + days + " días");
        }
        if (urgent > 0 && enabled(c, nm, "expiry")) {
            publish(
                    c,
                    nm,
                    303,
                    "expiry",
                    "Inventario · Consumir primero",
                    urgent == 1
                            ? firstUrgent
                            : urgent + " productos vencidos o próximos a vencer. " +
                                    "Revisa qué consumir primero.");
            // Keys are remembered only after publishing, so a disabled channel leaves them to
            // notify later.
            for (String key : newlySeen)
                remembered.put(key, true);
        }
        if (!urgentStillOpen)
            nm.cancel(303);
        prefs.edit().putString("expirySeen", remembered.toString()).apply();
    }
}
