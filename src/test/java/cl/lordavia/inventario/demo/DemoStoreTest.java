/*
 * Exercises DemoStore through call() on the freshly seeded sample: history paging, monthly totals,
 * waste costing, habits, reply copies and errors, product checks, request replay, checkout
 * validation, alerts and purchase corrections. The expected numbers come from the seeded PRODUCTS
 * and PURCHASES tables, so changing those tables means recomputing them here.
 */
package cl.lordavia.inventario.demo;

import static org.junit.Assert.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class DemoStoreTest {
    /**
     * The store is static, so each test reseeds it and starts from the same state.
     */
    @Before public void sample() throws Exception { DemoStore.reset(); }

    static int status(String path, JSONObject body) throws Exception {
        // Turns an ApiException into its status and checks that it carries a message; a success
        // reads as 200.
        try { DemoStore.call(path, body); return 200; } catch (Api.ApiException e) { assertFalse(e.getMessage().isEmpty()); return e.status; }
    }

    @Test public void historyPagesNewestFirstBelowTheCursor() throws Exception {
        JSONArray first = DemoStore.call("/state", null).getJSONArray("history");
        // Seeding writes 34 create rows, 44 purchase and use rows, one open and one waste, 80 in
        // all.
        assertEquals(50, first.length());
        assertEquals(80, first.getJSONObject(0).getInt("id"));
        JSONArray older = DemoStore.call("/history?before=31&limit=20", null).getJSONArray("history");
        assertEquals(20, older.length());
        assertEquals(30, older.getJSONObject(0).getInt("id"));
        assertEquals(11, older.getJSONObject(19).getInt("id"));
        assertEquals(0, DemoStore.call("/history?before=1&limit=100", null).getJSONArray("history").length());
    }

    @Test public void monthsAddPricedPurchasesByGroup() throws Exception {
        JSONArray months = DemoStore.call("/state", null).getJSONObject("insights").getJSONArray("months");
        double total = 0, groups = 0, aseo = 0; int unpriced = 0;
        for (int i = 0; i < months.length(); i++) {
            JSONObject m = months.getJSONObject(i), g = m.getJSONObject("groups");
            // Labels are MM/YYYY, so substring(3) compares only the years, which must never rise
            // from one month to the next.
            if (i > 0) assertTrue(m.getString("month").substring(3).compareTo(months.getJSONObject(i - 1).getString("month").substring(3)) <= 0);
            total += m.getDouble("total"); unpriced += m.getInt("without_price"); aseo += g.getDouble("Aseo");
            groups += g.getDouble("Alimentos") + g.getDouble("Aseo") + g.getDouble("Limpieza") + g.getDouble("Otros");
        }
        // 65010 is the sum of the 19 priced purchases, and Aseo is toilet paper 6990 plus shampoo
        // 3490; three purchases have no price.
        assertEquals(65010, total, 0); assertEquals(total, groups, 0); assertEquals(10480, aseo, 0); assertEquals(3, unpriced);
    }

    @Test public void wasteIsCostedAtTheLastKnownUnitPrice() throws Exception {
        // Discarded directly, outside product(), so this becomes the newest waste row; salt has no
        // purchases and so gets no cost.
        DemoStore.discard(DemoStore.named("Sal"), 1, "Otro", "", DemoStore.now());
        JSONArray waste = DemoStore.call("/state", null).getJSONObject("insights").getJSONArray("waste");
        assertEquals("Sal", waste.getJSONObject(0).getString("name"));
        assertTrue(waste.getJSONObject(0).isNull("estimated_cost"));
        // The lettuce waste row: 1 × 1800 / 2.
        assertEquals(900, waste.getJSONObject(1).getDouble("estimated_cost"), 0);
    }

    @Test public void habitsNeedThreeDaysAndLowStockOrADueDateWithinAWeek() throws Exception {
        // Rice repeats every 30 days, bread every 7 and milk every 14, and all are due within a
        // week; eggs, due in 10 days, are left out.
        assertEquals("[\"Arroz\",\"Pan de molde\",\"Leche\"]", names(DemoStore.call("/state", null).getJSONObject("insights").getJSONArray("habits")));
        // Setting qty to the minimum of 6 makes the eggs low, so they join the list.
        DemoStore.named("Huevos").put("qty", 6);
        JSONArray habits = DemoStore.call("/state", null).getJSONObject("insights").getJSONArray("habits");
        assertEquals(20, habits.getJSONObject(3).getInt("interval_days"));
        assertEquals("[\"Arroz\",\"Pan de molde\",\"Leche\",\"Huevos\"]", names(habits));
        // Product 12 is Pan de molde; moving its third newest day beyond six months leaves two
        // days, below the three needed.
        DemoStore.purchases(12).get(2).put("purchased_on", java.time.LocalDate.now(DemoStore.ZONE).minusMonths(7).toString());
        assertFalse(names(DemoStore.call("/state", null).getJSONObject("insights").getJSONArray("habits")).contains("Pan"));
    }

    @Test public void repliesAreCopiesAndUnknownPathsAre404() throws Exception {
        // The first product in state is Arroz, and editing the reply must leave the store
        // unchanged.
        DemoStore.call("/state", null).getJSONArray("products").getJSONObject(0).put("qty", 99);
        assertEquals(1, DemoStore.named("Arroz").getDouble("qty"), 0);
        assertEquals(404, status("/profile", new JSONObject()));
        assertEquals(404, status("/purchases?id=999", null));
        // Arroz has three seeded purchases.
        assertEquals(3, DemoStore.call("/purchases?id=1", null).getJSONArray("purchases").length());
    }

    static JSONObject body(String action, int id) throws Exception { return new JSONObject().put("action", action).put("id", id); }

    @Test public void productChecksRevisionIdAndAmount() throws Exception {
        int revision = DemoStore.named("Leche").getInt("revision");
        // Leche is product 14 with stock 4. A stale revision is 409; an unknown id or restoring a
        // live product is 404; too much, zero or a blank name is 400.
        assertEquals(409, status("/product", body("delete", 14).put("revision", revision - 1)));
        assertEquals(404, status("/product", body("consume", 999).put("amount", 1)));
        assertEquals(404, status("/product", body("restore", 14).put("revision", revision)));
        assertEquals(400, status("/product", body("consume", 14).put("amount", 4.001)));
        assertEquals(400, status("/product", body("purchase", 14).put("amount", 0).put("purchased_on", "2026-01-01")));
        assertEquals(400, status("/product", new JSONObject().put("action", "create").put("name", " ")));
        assertEquals(200, status("/product", body("delete", 14).put("revision", revision)));
        assertEquals(404, status("/product", body("consume", 14).put("amount", 1)));
        // The delete raised the revision by one.
        assertEquals(revision + 1, DemoStore.call("/deleted", null).getJSONArray("products").getJSONObject(0).getInt("revision"));
    }

    @Test public void repeatedRequestIsAppliedOnce() throws Exception {
        JSONObject consume = body("consume", 14).put("amount", 1).put("request_id", "r1");
        JSONObject first = DemoStore.call("/product", consume);
        // The second call returns the cached reply, so stock drops only once and just one history
        // row, 81, is added.
        assertEquals(first.toString(), DemoStore.call("/product", consume).toString());
        assertEquals(3, DemoStore.named("Leche").getDouble("qty"), 0);
        assertEquals(81, DemoStore.call("/state", null).getJSONArray("history").getJSONObject(0).getInt("id"));
    }

    @Test public void checkoutIsAllOrNothing() throws Exception {
        JSONObject bad = new JSONObject().put("purchased_on", "2026-01-01").put("items", new JSONArray().put(new JSONObject().put("id", 14).put("amount", 2)).put(new JSONObject().put("amount", 1)));
        // The second line has neither id nor name, so validation refuses it before the first line
        // is bought.
        assertEquals(400, status("/checkout", bad));
        bad.getJSONArray("items").put(1, new JSONObject().put("id", 999).put("amount", 1));
        assertEquals(404, status("/checkout", bad));
        // Neither failure changed the stock.
        assertEquals(4, DemoStore.named("Leche").getDouble("qty"), 0);
        bad.getJSONArray("items").put(1, new JSONObject().put("name", "Pan amasado").put("unit", "unidades").put("amount", 6).put("total", 1500));
        DemoStore.call("/checkout", bad);
        assertEquals(6, DemoStore.named("Leche").getDouble("qty"), 0);
        // Created as product 35, after the 34 seeded products.
        assertEquals(6, DemoStore.named("Pan amasado").getDouble("qty"), 0);
        assertEquals(1500, DemoStore.call("/purchases?id=35", null).getJSONArray("purchases").getJSONObject(0).getDouble("total"), 0);
    }

    @Test public void alertOnlyWhenGoingLow() throws Exception {
        int alerts = DemoStore.db.getJSONArray("alerts").length();
        // Arroz is already low, so consuming it raises nothing; Leche goes from 4 to 3.5, still
        // above 3.
        DemoStore.call("/product", body("consume", 1).put("amount", 0.5));
        DemoStore.call("/product", body("consume", 14).put("amount", 0.5));
        assertEquals(alerts, DemoStore.db.getJSONArray("alerts").length());
        // The next half brings Leche to 3, its minimum, so it crosses into low.
        DemoStore.call("/product", body("consume", 14).put("amount", 0.5));
        JSONArray after = DemoStore.db.getJSONArray("alerts");
        assertEquals(alerts + 1, after.length());
        assertEquals(14, after.getJSONObject(alerts).getInt("product_id"));
    }

    @Test public void purchaseCorrectionKeepsBothValues() throws Exception {
        // The newest Leche purchase, bought 14 days ago for 2500 and still at revision 1.
        JSONObject row = DemoStore.call("/purchases?id=14", null).getJSONArray("purchases").getJSONObject(0);
        JSONObject fix = new JSONObject().put("id", row.getInt("id")).put("revision", 1).put("purchased_on", "2026-01-02").put("total", JSONObject.NULL);
        DemoStore.call("/purchase", fix);
        // The first correction raised the revision to 2, so resending revision 1 conflicts.
        assertEquals(409, status("/purchase", fix));
        // An unknown purchase id is 404, since that check runs before the revision check.
        assertEquals(404, status("/purchase", fix.put("id", 999)));
        // The newest history row is the price row, with the old and new values under
        // after._change.
        JSONObject change = new JSONObject(DemoStore.call("/state", null).getJSONArray("history").getJSONObject(0).getString("after")).getJSONObject("_change");
        assertEquals(2500, change.getDouble("before_total"), 0);
        assertTrue(change.isNull("after_total"));
        assertEquals("2026-01-02", change.getString("after_date"));
    }

    static String names(JSONArray rows) { JSONArray out = new JSONArray(); for (int i = 0; i < rows.length(); i++) out.put(rows.optJSONObject(i).optString("name")); return out.toString(); }
}
