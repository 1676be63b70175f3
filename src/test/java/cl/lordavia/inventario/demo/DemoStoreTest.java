package cl.lordavia.inventario.demo;

import static org.junit.Assert.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class DemoStoreTest {
    @Before public void sample() throws Exception { DemoStore.reset(); }

    static int status(String path, JSONObject body) throws Exception {
        try { DemoStore.call(path, body); return 200; } catch (Api.ApiException e) { assertFalse(e.getMessage().isEmpty()); return e.status; }
    }

    @Test public void historyPagesNewestFirstBelowTheCursor() throws Exception {
        JSONArray first = DemoStore.call("/state", null).getJSONArray("history");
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
            if (i > 0) assertTrue(m.getString("month").substring(3).compareTo(months.getJSONObject(i - 1).getString("month").substring(3)) <= 0);
            total += m.getDouble("total"); unpriced += m.getInt("without_price"); aseo += g.getDouble("Aseo");
            groups += g.getDouble("Alimentos") + g.getDouble("Aseo") + g.getDouble("Limpieza") + g.getDouble("Otros");
        }
        assertEquals(65010, total, 0); assertEquals(total, groups, 0); assertEquals(10480, aseo, 0); assertEquals(3, unpriced);
    }

    @Test public void wasteIsCostedAtTheLastKnownUnitPrice() throws Exception {
        DemoStore.discard(DemoStore.named("Sal"), 1, "Otro", "", DemoStore.now());
        JSONArray waste = DemoStore.call("/state", null).getJSONObject("insights").getJSONArray("waste");
        assertEquals("Sal", waste.getJSONObject(0).getString("name"));
        assertTrue(waste.getJSONObject(0).isNull("estimated_cost"));
        assertEquals(900, waste.getJSONObject(1).getDouble("estimated_cost"), 0);
    }

    @Test public void habitsNeedThreeDaysAndLowStockOrADueDateWithinAWeek() throws Exception {
        assertEquals("[\"Arroz\",\"Pan de molde\",\"Leche\"]", names(DemoStore.call("/state", null).getJSONObject("insights").getJSONArray("habits")));
        DemoStore.named("Huevos").put("qty", 6);
        JSONArray habits = DemoStore.call("/state", null).getJSONObject("insights").getJSONArray("habits");
        assertEquals(20, habits.getJSONObject(3).getInt("interval_days"));
        assertEquals("[\"Arroz\",\"Pan de molde\",\"Leche\",\"Huevos\"]", names(habits));
        DemoStore.purchases(12).get(2).put("purchased_on", java.time.LocalDate.now(DemoStore.ZONE).minusMonths(7).toString());
        assertFalse(names(DemoStore.call("/state", null).getJSONObject("insights").getJSONArray("habits")).contains("Pan"));
    }

    @Test public void repliesAreCopiesAndUnknownPathsAre404() throws Exception {
        DemoStore.call("/state", null).getJSONArray("products").getJSONObject(0).put("qty", 99);
        assertEquals(1, DemoStore.named("Arroz").getDouble("qty"), 0);
        assertEquals(404, status("/profile", new JSONObject()));
        assertEquals(404, status("/purchases?id=999", null));
        assertEquals(3, DemoStore.call("/purchases?id=1", null).getJSONArray("purchases").length());
    }

    static String names(JSONArray rows) { JSONArray out = new JSONArray(); for (int i = 0; i < rows.length(); i++) out.put(rows.optJSONObject(i).optString("name")); return out.toString(); }
}
