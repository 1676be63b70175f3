/*
 * Keeps a whole sample inventory in static memory and answers the demo's requests from it. reset()
 * must run first, because it fills db and clears the saved answers. call() splits a path from its
 * query and replays any answer already given for the same request_id. Otherwise it routes to a
 * reader (state, history, insights, deleted, purchases) or a writer (product, checkout, correct).
 * Every product write goes through change(), which snapshots the product, runs the step, raises
 * the revision and appends a history row. buy(), take() and discard() are the steps that move
 * stock and write purchase or waste rows, and each new row's id is its array's length plus one.
 */
package cl.lordavia.inventario.demo;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The demo's own back end, held in memory: products, purchases, waste, history and alerts live in
 * db until Api.clear() drops them. Every reply is computed from db and handed out as a copy.
 */
final class DemoStore {
    /**
     * Null until reset() runs, and every other method reads it through rows() or getJSONArray, so
     * reset() must come first.
     */
    static JSONObject db;
    /** Answers already given, keyed by request_id, so a resent save changes nothing. */
    static final Map<String, JSONObject> requests = new HashMap<>();
    /**
     * Fixes what "today" means for seeded dates, expiries and habit windows, and which local hours
     * at() turns into instants.
     */
    static final ZoneId ZONE = ZoneId.of("America/Santiago");
    /**
     * These are the only keys fill() copies from a request, so id, revision, deleted and
     * shopping_requested can't be set by create or edit.
     */
    static final String[] FIELDS = {"name", "category", "unit", "qty", "minimum", "location", "expiry", "barcode", "photo", "expense_group", "opened_at", "after_open_days"};
    /**
     * A deferred action that may throw checked exceptions, so reset() can queue changes to run
     * later and change() can wrap any edit.
     */
    private interface Step { void run() throws Exception; }

    // name|category|unit|qty when created|minimum|location|expiry in days from today|barcode|expense group
    private static final String[] PRODUCTS = {
            "Arroz|Abarrotes|kilos|1|2|Despensa|300||Alimentos", "Fideos|Abarrotes|paquetes|4|2|Despensa|240||Alimentos",
            "Aceite|Abarrotes|botellas|0|1|Despensa|||Alimentos", "Azúcar|Abarrotes|kilos|2|1|Despensa|||Alimentos",
            "Sal|Abarrotes|kilos|1|0|Despensa|||Alimentos", "Harina|Abarrotes|kilos|2|1|Despensa|150||Alimentos",
            "Porotos|Legumbres|kilos|1|1|Despensa|365||Alimentos", "Lentejas|Legumbres|kilos|2|1|Despensa|365||Alimentos",
            "Atún en lata|Conservas|latas|6|3|Despensa|500||Alimentos", "Café|Desayuno|frascos|1|1|Despensa|200||Alimentos",
            "Té|Desayuno|cajas|2|1|Despensa|400||Alimentos", "Pan de molde|Panadería|bolsas|1|1|Despensa|3||Alimentos",
            "Galletas|Colaciones|paquetes|3|2|Despensa|90||Alimentos", "Leche|Lácteos|litros|4|3|Refrigerador|12|7800000000012|Alimentos",
            "Huevos|Frescos|unidades|12|6|Refrigerador|20||Alimentos", "Yogur natural|Lácteos|unidades|2|4|Refrigerador|-2||Alimentos",
            "Queso gauda|Lácteos|gramos|250|100|Refrigerador|25||Alimentos", "Mantequilla|Lácteos|unidades|1|1|Refrigerador|40||Alimentos",
            "Palta|Frutas y verduras|unidades|3|2|Refrigerador|4||Alimentos", "Tomates|Frutas y verduras|kilos|1|1|Refrigerador|5||Alimentos",
            "Jamón|Fiambres|gramos|200|100|Refrigerador|2||Alimentos", "Lechuga|Frutas y verduras|unidades|2|1|Refrigerador|1||Alimentos",
            "Pollo trozado|Carnes|kilos|2|1|Congelador|60||Alimentos", "Carne molida|Carnes|kilos|1|1|Congelador|45||Alimentos",
            "Arvejas congeladas|Verduras|bolsas|2|1|Congelador|120||Alimentos", "Helado|Postres|litros|1|0|Congelador|90||Alimentos",
            "Papel higiénico|Aseo personal|rollos|4|6|Baño|||Aseo", "Shampoo|Aseo personal|botellas|1|1|Baño|||Aseo",
            "Pasta dental|Aseo personal|tubos|2|1|Baño|||Aseo", "Jabón|Aseo personal|unidades|3|2|Baño|||Aseo",
            "Detergente|Ropa|botellas|1|1|Limpieza|||Limpieza", "Lavaloza|Cocina|botellas|2|1|Limpieza|||Limpieza",
            "Cloro|Desinfección|litros|1|1|Limpieza|||Limpieza", "Esponjas|Cocina|unidades|4|2|Limpieza|||Limpieza"};
    // name|days ago|amount|total paid in CLP, empty when unknown; each is used up three days later
    private static final String[] PURCHASES = {
            "Arroz|95|1|1490", "Aceite|80|1|", "Leche|70|2|2380", "Arroz|65|1|1490", "Papel higiénico|60|12|6990",
            "Leche|56|2|2380", "Huevos|50|12|3990", "Shampoo|45|1|3490", "Leche|42|2|2400", "Detergente|40|1|8990",
            "Arroz|35|1|1590", "Café|33|1|4590", "Huevos|30|12|4190", "Leche|28|2|", "Lavaloza|25|1|1990",
            "Pan de molde|21|1|2290", "Pollo trozado|20|2|5980", "Pan de molde|14|1|2290", "Leche|14|2|2500",
            "Huevos|10|12|4190", "Lechuga|8|2|1800", "Pan de molde|7|1|"};

    private DemoStore() {}

    /**
     * Builds the sample home: the products as created 120 days ago, then their purchases, uses, one
     * opening and one waste in time order, each with its history row, and one alert per low product.
     */
    static void reset() throws Exception {
        // Replacing db drops all earlier rows, and every array starts empty, so ids restart at 1.
        db = new JSONObject().put("products", new JSONArray()).put("purchases", new JSONArray()).put("waste", new JSONArray())
                .put("history", new JSONArray()).put("alerts", new JSONArray());
        // Saved answers describe the old rows, so they are dropped too; otherwise a resent
        // request_id would replay a stale reply.
        requests.clear();
        LocalDate today = LocalDate.now(ZONE);
        for (String line : PRODUCTS) {
            // A blank expiry means no date; any other value is an offset from today, so Yogur
            // natural's -2 is already expired.
            String[] f = line.split("\\|", -1);
            // Creation is stamped 120 days ago at 09:00, before any seeded event, and these create
            // rows take history ids 1 to 34.
            create(new JSONObject().put("name", f[0]).put("category", f[1]).put("unit", f[2]).put("qty", Double.parseDouble(f[3]))
                    .put("minimum", Double.parseDouble(f[4])).put("location", f[5]).put("barcode", f[7]).put("expense_group", f[8])
                    .put("expiry", f[6].isEmpty() ? "" : today.plusDays(Integer.parseInt(f[6])).toString()), at(today, 120, 9));
        }
        // Each event is keyed by its UTC instant string, and its Step body runs only after the
        // list is sorted.
        List<Map.Entry<String, Step>> events = new ArrayList<>();
        for (String line : PURCHASES) {
            // The -1 limit keeps an empty trailing total, as in "Aceite|80|1|", so f[3] exists and
            // becomes a JSON null total.
            String[] f = line.split("\\|", -1);
            JSONObject p = named(f[0]); int days = Integer.parseInt(f[1]); double amount = Double.parseDouble(f[2]);
            // A purchase is bought at noon d days ago and used up at 20:00 three days later, so
            // Arroz|95 is bought on day 95 before today and used on day 92.
            String bought = at(today, days, 12), used = at(today, days - 3, 20);
            // The purchase and the later use move the same amount, so each product's stock ends
            // back at its created qty.
            events.add(new AbstractMap.SimpleEntry<>(bought, () -> change(p, "purchase", bought, () -> buy(p, amount, f[3].isEmpty() ? JSONObject.NULL : Double.parseDouble(f[3]), today.minusDays(days).toString(), "", bought))));
            events.add(new AbstractMap.SimpleEntry<>(used, () -> change(p, "consume", used, () -> take(p, amount))));
        }
        JSONObject cheese = named("Queso gauda"), lettuce = named("Lechuga");
        // The cheese is marked opened three days ago with five days' life. One lettuce is thrown
        // out that evening, after its purchase 8 days ago and its use 5 days ago have left the
        // created 2.
        String opened = at(today, 3, 9), wasted = at(today, 3, 19);
        events.add(new AbstractMap.SimpleEntry<>(opened, () -> change(cheese, "open", opened, () -> cheese.put("opened_at", today.minusDays(3).toString()).put("after_open_days", 5))));
        events.add(new AbstractMap.SimpleEntry<>(wasted, () -> change(lettuce, "waste", wasted, () -> discard(lettuce, 1, "Mal estado", "Hojas mustias", wasted))));
        // All keys are whole hours in one fixed format, so text order is time order, and equal
        // keys keep their list order. The sort puts each purchase before its use, and history ids
        // 35 to 80 follow time.
        events.sort(Map.Entry.comparingByKey());
        for (Map.Entry<String, Step> event : events) event.getValue().run();
        // Raises one alert for each product already at or below its minimum, such as Arroz at 1
        // against 2; after seeding, only product() adds alerts when a product crosses into low.
        for (JSONObject p : rows("products")) if (low(p)) alert(p);
    }

    /**
     * path may carry a query string, as in /purchases?id=5; body is null for reads. A body whose
     * request_id was answered before gets that answer again and changes nothing.
     */
    static JSONObject call(String path, JSONObject body) throws Exception {
        // "/history?before=31&limit=20" gives path "/history" and {before=31, limit=20}; a pair
        // without "=" maps to an empty string.
        String[] parts = path.split("\\?", 2); Map<String, String> query = new HashMap<>();
        if (parts.length > 1) for (String pair : parts[1].split("&")) { String[] kv = pair.split("=", 2); query.put(kv[0], kv.length > 1 ? kv[1] : ""); }
        // Reads send null bodies and so are never deduplicated, and a body without request_id gets
        // an empty id and is not deduplicated either.
        String request = body == null ? "" : body.optString("request_id");
        // A replay returns a fresh copy of the saved answer, so a resent consume doesn't subtract
        // again.
        if (!request.isEmpty() && requests.containsKey(request)) return copy(requests.get(request));
        JSONObject answer;
        switch (parts[0]) {
            case "/state": answer = state(); break;
            // By default before is Long.MAX_VALUE, which starts from the newest row, and limit is
            // 50.
            case "/history": answer = new JSONObject().put("history", history(Long.parseLong(query.getOrDefault("before", "" + Long.MAX_VALUE)), Integer.parseInt(query.getOrDefault("limit", "50")))); break;
            case "/deleted": { JSONArray out = new JSONArray(); for (JSONObject p : rows("products")) if (p.optBoolean("deleted")) out.put(p); answer = new JSONObject().put("products", out); break; }
            // A missing id defaults to 0, which matches no product because ids start at 1, so the
            // answer is 404.
            case "/purchases": { JSONObject p = find(Integer.parseInt(query.getOrDefault("id", "0"))); if (p == null) throw new Api.ApiException(404, "El producto ya no existe");
                // Returns at most the 100 newest purchases, in purchases() order.
                JSONArray out = new JSONArray(); for (JSONObject r : purchases(p.getInt("id"))) if (out.length() < 100) out.put(r); answer = new JSONObject().put("purchases", out); break; }
            case "/product": answer = product(body); break;
            case "/checkout": answer = checkout(body); break;
            case "/purchase": answer = correct(body); break;
            default: throw new Api.ApiException(404, "No disponible en la demo");
        }
        // Reached only on success, so a request that threw isn't saved and the same request_id can
        // be retried.
        if (!request.isEmpty()) requests.put(request, copy(answer));
        // The saved answer and the returned one are separate text copies, so a caller editing the
        // reply changes neither db nor the cache.
        return copy(answer);
    }

    /**
     * One change to one product. Unknown or deleted products (for restore: products not in the
     * trash) are 404, a revision other than the product's is 409, and a product that goes from
     * above its minimum to at or below it raises an alert.
     */
    static JSONObject product(JSONObject b) throws Exception {
        // One timestamp serves the history row and any purchase or waste row that this change
        // writes.
        String action = b.getString("action"), at = now();
        // Create skips the lookup, trash and revision checks, and the new product starts at
        // revision 1.
        if (action.equals("create")) { requireName(b); return new JSONObject().put("product", create(b, at)); }
        JSONObject p = find(b.getInt("id")); boolean restore = action.equals("restore");
        // Restore must find a deleted product and every other action a live one; the != compares
        // the deleted flag with whether this is a restore.
        if (p == null || p.optBoolean("deleted") != restore) throw new Api.ApiException(404, restore ? "El producto no está en la papelera" : "El producto ya no existe");
        // revision is optional. Without it the change applies to whatever is current; with a stale
        // one the reply is 409 before anything changes.
        if (b.has("revision") && b.getInt("revision") != p.getInt("revision")) throw new Api.ApiException(409, "Alguien cambió este producto. Actualiza y vuelve a intentarlo.");
        // The flag is taken before the change, so an alert fires only on the crossing: Leche at 4
        // with minimum 3 stays quiet at 3.5 and alerts at 3.
        boolean wasLow = low(p);
        switch (action) {
            case "edit": requireName(b); change(p, action, at, () -> fill(p, b)); break;
            case "delete": case "restore": change(p, action, at, () -> p.put("deleted", !restore)); break;
            case "purchase": { double amount = amount(b);
                // expiry is replaced only when the request carries one; otherwise the old date
                // stays.
                change(p, action, at, () -> { buy(p, amount, total(b), b.getString("purchased_on"), "", at); if (b.has("expiry")) p.put("expiry", b.getString("expiry")); }); break; }
            case "consume": case "waste": { double amount = amount(b);
                // Taking more than the stock is refused before change(), so 4.001 from a stock of
                // 4 is a 400 and qty stays at or above zero.
                if (amount > p.getDouble("qty")) throw new Api.ApiException(400, "Solo quedan " + InventoryRules.format(p.getDouble("qty")) + " " + p.getString("unit"));
                change(p, action, at, () -> { if (action.equals("waste")) discard(p, amount, b.optString("reason"), b.optString("notes"), at); else take(p, amount); }); break; }
            // Stored as 1 or 0, and any later buy() sets it back to 0.
            case "shopping": change(p, action, at, () -> p.put("shopping_requested", b.getBoolean("needed") ? 1 : 0)); break;
            case "open": change(p, action, at, () -> p.put("opened_at", b.getString("opened_at")).put("after_open_days", b.getInt("after_open_days"))); break;
            default: throw new Api.ApiException(400, "Acción no disponible en la demo");
        }
        // An edit that lowers qty or raises the minimum, or a restore, can also cross into low and
        // alert here.
        if (!wasLow && low(p)) alert(p);
        return new JSONObject().put("product", p);
    }

    /** Checks every item before any is bought, so one bad line leaves the inventory as it was. */
    static JSONObject checkout(JSONObject b) throws Exception {
        // Every line shares purchased_on, receipt_photo and this timestamp.
        JSONArray items = b.getJSONArray("items"); String at = now();
        for (int i = 0; i < items.length(); i++) {
            // amount() is called only for its check, so the second loop can read amount with
            // getDouble.
            JSONObject item = items.getJSONObject(i); amount(item);
            // A line with an id must name a live product; a line without one will create a
            // product, so it needs a name.
            if (item.has("id")) { JSONObject p = find(item.getInt("id")); if (p == null || p.optBoolean("deleted")) throw new Api.ApiException(404, "Un producto de la compra ya no existe"); }
            else requireName(item);
        }
        for (int i = 0; i < items.length(); i++) {
            // A new product takes only FIELDS from the line, and then buy() adds amount, so a line
            // with amount 6 and no qty ends at 6. New ids are given in line order.
            JSONObject item = items.getJSONObject(i), p = item.has("id") ? find(item.getInt("id")) : create(item, at);
            // Each line becomes its own purchase row and its own history row.
            change(p, "purchase", at, () -> buy(p, item.getDouble("amount"), total(item), b.getString("purchased_on"), b.optString("receipt_photo"), at));
        }
        // Counts lines, not units, so two lines give 2 whatever their amounts.
        return new JSONObject().put("bought", items.length());
    }

    /** Corrects a purchase's total or day; the stock stays, and the product's history keeps both values. */
    static JSONObject correct(JSONObject b) throws Exception {
        JSONObject row = null;
        // Scans every purchase, and since purchase ids are unique at most one row matches.
        for (JSONObject r : rows("purchases")) if (r.getInt("id") == b.getInt("id")) row = r;
        if (row == null) throw new Api.ApiException(404, "La compra ya no existe");
        // Here revision is required. A purchase starts at 1, so the first correction must send 1,
        // and resending it afterwards gets 409.
        if (b.getInt("revision") != row.getInt("revision")) throw new Api.ApiException(409, "Alguien corrigió esta compra. Vuelve a abrir el historial de precios.");
        // Keeps the old total, which may be JSON null, and the old day before the row is
        // overwritten.
        JSONObject p = find(row.getInt("product_id")), change = new JSONObject().put("before_total", row.get("total")).put("before_date", row.getString("purchased_on"));
        // Only total, day and revision change; the bought qty and the product's stock are left as
        // they were.
        row.put("total", total(b)).put("purchased_on", b.getString("purchased_on")).put("revision", row.getInt("revision") + 1);
        // The history row's before is the product as it is, and its after is a copy carrying
        // _change with both values. The product and its revision stay unchanged, and the action is
        // "price".
        log(p, p.toString(), copy(p).put("_change", change.put("after_total", row.get("total")).put("after_date", row.getString("purchased_on"))).toString(), "price", now());
        return new JSONObject().put("purchase", row);
    }

    static double amount(JSONObject b) throws Exception {
        // optDouble gives NaN for a missing or non-numeric amount, and NaN > 0 is false, so
        // missing, zero, negative and NaN amounts all get 400.
        double amount = b.optDouble("amount");
        if (!(amount > 0)) throw new Api.ApiException(400, "La cantidad debe ser mayor que cero");
        return amount;
    }

    /**
     * optString gives "" when name is absent, and trim makes a name of only spaces count as empty.
     */
    static void requireName(JSONObject b) throws Exception { if (b.optString("name").trim().isEmpty()) throw new Api.ApiException(400, "Escribe el nombre del producto"); }

    static JSONObject state() throws Exception {
        JSONArray products = new JSONArray();
        // Lists only live products. Alerts are returned whole, and history is the first page, the
        // same as /history with no query.
        for (JSONObject p : rows("products")) if (!p.optBoolean("deleted")) products.put(p);
        return new JSONObject().put("username", "demo").put("name", "Visitante demo").put("products", products)
                .put("alerts", db.getJSONArray("alerts")).put("history", history(Long.MAX_VALUE, 50)).put("insights", insights());
    }

    /** History rows with an id below before, newest first, at most limit. */
    static JSONArray history(long before, int limit) {
        JSONArray out = new JSONArray(); List<JSONObject> all = rows("history");
        // Rows are appended in id order, so walking from the end gives newest first. before is
        // exclusive: before=31 with limit 20 yields 30 down to 11, and before=1 yields nothing.
        for (int i = all.size() - 1; i >= 0 && out.length() < limit; i--) if (all.get(i).optLong("id") < before) out.put(all.get(i));
        return out;
    }

    /**
     * months: priced totals per month and expense group, newest first. waste: newest first, costed
     * at the product's last known unit price. habits: products bought on 3 or more days in the last
     * 6 months, shown while their stock is low or the next purchase is at most 7 days away.
     */
    static JSONObject insights() throws Exception {
        // Keys are "YYYY-MM", which sort by time as text, and the reversed TreeMap puts the newest
        // month first.
        TreeMap<String, JSONObject> months = new TreeMap<>(Collections.reverseOrder());
        for (JSONObject r : rows("purchases")) {
            String key = r.getString("purchased_on").substring(0, 7); JSONObject m = months.get(key);
            // The label becomes "MM/YYYY", and all four groups start at 0 so every month lists
            // them even when unused.
            if (m == null) months.put(key, m = new JSONObject().put("month", key.substring(5) + "/" + key.substring(0, 4)).put("total", 0).put("without_price", 0)
                    .put("groups", new JSONObject().put("Alimentos", 0).put("Aseo", 0).put("Limpieza", 0).put("Otros", 0)));
            // Unpriced purchases are counted but add nothing to the totals.
            if (r.isNull("total")) { m.put("without_price", m.getInt("without_price") + 1); continue; }
            // The group comes from the purchase row, fixed at buy time, so editing a product's
            // group doesn't move past spending. A row without one falls into Otros, and an
            // unlisted group gets its own key.
            JSONObject groups = m.getJSONObject("groups"); String group = r.optString("expense_group", "Otros");
            m.put("total", m.getDouble("total") + r.getDouble("total")); groups.put(group, groups.optDouble(group, 0) + r.getDouble("total"));
        }
        JSONArray waste = new JSONArray(); List<JSONObject> wasted = rows("waste");
        // Walks waste from the end for newest first, and costs copies so db rows don't gain
        // estimated_cost.
        for (int i = wasted.size() - 1; i >= 0; i--) {
            JSONObject w = copy(wasted.get(i)); Object cost = JSONObject.NULL;
            // purchases() is newest first, so the first priced row sets the unit price: lettuce
            // bought 2 for 1800 costs 1 × 1800 / 2 = 900. Without any priced purchase the cost is
            // null.
            for (JSONObject r : purchases(w.getInt("product_id"))) if (!r.isNull("total")) { cost = w.getDouble("qty") * r.getDouble("total") / r.getDouble("qty"); break; }
            waste.put(w.put("estimated_cost", cost));
        }
        JSONArray habits = new JSONArray(); LocalDate today = LocalDate.now(ZONE);
        for (JSONObject p : rows("products")) {
            if (p.optBoolean("deleted")) continue;
            TreeSet<LocalDate> days = new TreeSet<>();
            // Counts purchase days on or after six months before today; the set merges purchases
            // made on the same day and keeps the days sorted.
            for (JSONObject r : purchases(p.getInt("id"))) { LocalDate day = LocalDate.parse(r.getString("purchased_on")); if (!day.isBefore(today.minusMonths(6))) days.add(day); }
            if (days.size() < 3) continue;
            // The mean gap between the first and last day, rounded. Eggs bought 50, 30 and 10 days
            // ago give 40 / 2 = 20, so they are due 10 days from now and show only while low.
            long interval = Math.round(ChronoUnit.DAYS.between(days.first(), days.last()) / (double) (days.size() - 1));
            LocalDate due = days.last().plusDays(interval);
            // The cutoff is inclusive, so a due day exactly 7 days ahead still counts; habits come
            // out in product id order.
            if (low(p) || !due.isAfter(today.plusDays(7))) habits.put(new JSONObject().put("id", p.getInt("id")).put("name", p.getString("name"))
                    .put("interval_days", interval).put("due", due.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))));
        }
        return new JSONObject().put("months", new JSONArray(months.values())).put("waste", waste).put("habits", habits);
    }

    /** A product's purchases, newest purchase day first, later records first within a day. */
    static List<JSONObject> purchases(int product) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject r : rows("purchases")) if (r.optInt("product_id") == product) out.add(r);
        // ISO dates compare correctly as text, and both comparisons are reversed to give
        // descending order. The list holds db's own rows, not copies.
        out.sort((a, b) -> a.optString("purchased_on").equals(b.optString("purchased_on")) ? Integer.compare(b.optInt("id"), a.optInt("id")) : b.optString("purchased_on").compareTo(a.optString("purchased_on")));
        return out;
    }

    /** Adds a product with revision 1 and its create row; unset fields take the editor's blanks. */
    static JSONObject create(JSONObject fields, String at) throws Exception {
        // Products are only flagged deleted and never removed, so size + 1 stays unique and equals
        // position + 1. Revision 0 becomes 1 through change().
        JSONObject p = new JSONObject().put("id", rows("products").size() + 1).put("name", "").put("category", "").put("unit", "unidades").put("qty", 0)
                .put("minimum", 0).put("location", "Despensa").put("expiry", "").put("barcode", "").put("photo", "").put("expense_group", "Alimentos")
                .put("opened_at", "").put("after_open_days", 0).put("shopping_requested", 0).put("deleted", false).put("revision", 0);
        // fill runs before change(), so the create row's after already holds the given fields.
        fill(p, fields);
        // The product is appended inside the step, so the product and its create row are added
        // together.
        change(p, "create", at, () -> db.getJSONArray("products").put(p));
        return p;
    }

    /** Runs one change to a product, raises its revision and logs it with the product before and after. */
    static void change(JSONObject p, String action, String at, Step step) throws Exception {
        // The snapshot is text taken before the step, so later edits to p can't alter it; a create
        // logs a null before.
        String before = action.equals("create") ? null : p.toString();
        step.run();
        // The revision rises after the step and before the log, so the after snapshot carries the
        // new revision. If the step throws, neither happens.
        p.put("revision", p.getInt("revision") + 1);
        log(p, before, p.toString(), action, at);
    }

    static void log(JSONObject p, String before, String after, String action, String at) throws Exception {
        JSONArray history = db.getJSONArray("history");
        // The id is the row count plus one, which history()'s cursor compares against. The actor
        // is always the demo visitor.
        history.put(new JSONObject().put("id", history.length() + 1).put("product_id", p.getInt("id")).put("name", p.getString("name")).put("action", action)
                .put("actor", "Visitante demo").put("actor_username", "demo").put("before", before == null ? JSONObject.NULL : before).put("after", after).put("at", at));
    }

    /** Adds the amount to the stock, takes the product off the shopping list and keeps the purchase, with its expense group. */
    static void buy(JSONObject p, double amount, Object total, String day, String receipt, String at) throws Exception {
        // Any purchase clears the shopping flag, whatever the amount.
        p.put("qty", plus(p.getDouble("qty"), amount)).put("shopping_requested", 0);
        JSONArray purchases = db.getJSONArray("purchases");
        // total may be JSONObject.NULL, which keeps the key present as null. expense_group is
        // copied now, so later edits don't regroup this purchase, and receipt is empty unless
        // checkout sends a photo.
        purchases.put(new JSONObject().put("id", purchases.length() + 1).put("product_id", p.getInt("id")).put("qty", amount).put("unit", p.getString("unit"))
                .put("total", total).put("purchased_on", day).put("at", at).put("actor", "Visitante demo").put("actor_username", "demo")
                .put("receipt_photo", receipt).put("revision", 1).put("expense_group", p.getString("expense_group")));
    }

    static void discard(JSONObject p, double amount, String reason, String notes, String at) throws Exception {
        // Callers must check amount against qty first, as product() does; the stock drops through
        // take() before the waste row is written.
        take(p, amount);
        JSONArray waste = db.getJSONArray("waste");
        waste.put(new JSONObject().put("id", waste.length() + 1).put("product_id", p.getInt("id")).put("name", p.getString("name")).put("qty", amount)
                .put("unit", p.getString("unit")).put("reason", reason).put("notes", notes).put("actor", "Visitante demo").put("actor_username", "demo").put("at", at));
    }

    /**
     * Uses plus() with the negated amount, so repeated halves stay exact: 4 − 0.5 − 0.5 gives 3.
     */
    static void take(JSONObject p, double amount) throws Exception { p.put("qty", plus(p.getDouble("qty"), -amount)); }
    /** A total sent as a number, or JSON null when missing or sent as null. */
    static Object total(JSONObject b) throws Exception { return b.isNull("total") ? JSONObject.NULL : b.get("total"); }

    /**
     * Adds a row on every call without checking for earlier ones, so callers decide when a product
     * deserves an alert.
     */
    static void alert(JSONObject p) throws Exception {
        JSONArray alerts = db.getJSONArray("alerts");
        alerts.put(new JSONObject().put("id", alerts.length() + 1).put("product_id", p.getInt("id")));
    }

    /**
     * Keys absent from fields keep their current value, and present ones are copied as given, JSON
     * null included.
     */
    static void fill(JSONObject p, JSONObject fields) throws Exception { for (String field : FIELDS) if (fields.has(field)) p.put(field, fields.get(field)); }
    /**
     * Equal counts as low, so Sal at 1 against a minimum of 0 isn't low but 0 against 0 is; a
     * missing number reads as NaN and never counts.
     */
    static boolean low(JSONObject p) { return p.optDouble("qty") <= p.optDouble("minimum"); }
    /** Exact decimal sum, so 0.3 - 0.1 stays 0.2. */
    static double plus(double a, double b) { return BigDecimal.valueOf(a).add(BigDecimal.valueOf(b)).doubleValue(); }
    /**
     * Returns db's live object, so changes to it change the store, and returns null when no
     * product has that id.
     */
    static JSONObject find(int id) { for (JSONObject p : rows("products")) if (p.optInt("id") == id) return p; return null; }
    /**
     * Returns the first product with exactly that name, so a duplicate name resolves to the lowest
     * id.
     */
    static JSONObject named(String name) { for (JSONObject p : rows("products")) if (p.optString("name").equals(name)) return p; return null; }
    /**
     * The list is new, but it holds db's own row objects.
     */
    static List<JSONObject> rows(String name) { JSONArray a = db.optJSONArray(name); List<JSONObject> out = new ArrayList<>(); for (int i = 0; i < a.length(); i++) out.add(a.optJSONObject(i)); return out; }
    /**
     * Round-trips through text, which gives a detached deep copy.
     */
    static JSONObject copy(JSONObject value) throws Exception { return new JSONObject(value.toString()); }
    /**
     * Seconds precision keeps fractional digits out of the text, matching the format of the at()
     * stamps.
     */
    static String now() { return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString(); }
    /** The UTC time of that hour in Santiago, the given number of days ago. */
    static String at(LocalDate today, int daysAgo, int hour) { return today.minusDays(daysAgo).atTime(hour, 0).atZone(ZONE).toInstant().toString(); }
}
