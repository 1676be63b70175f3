/*
 * Read-only screen tests over the demo's seeded household, driven through Screen's tap, type and
 * settle helpers on MainActivity. They pin the counts and orders the seed yields: 34 products, 14
 * to buy and 7 expiring. They also check how pages, search, dialogs and the welcome screen
 * respond, including that leaving or restarting drops DemoStore.db.
 */
package cl.lordavia.inventario.demo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Jobs that read the demo: welcome, dashboard, inventory, lists, history, spending, habits, account, barcode, leaving, back. */
public class ReadJobsTest extends Screen {
    /** The product names shown as cards, in order. */
    List<String> cards() { List<android.widget.TextView> views = new ArrayList<>(); collect(app.list, views); List<String> out = new ArrayList<>();
        // Each card carries the description "Más opciones de " plus its product name, and
        // substring(16) cuts that 16-character prefix.
        for (android.widget.TextView v : views) if (String.valueOf(v.getContentDescription()).startsWith("Más opciones de ")) out.add(v.getContentDescription().toString().substring(16)); return out; }

    @Test public void welcomeEntersTheDemoAndSalirFinishes() {
        // launch(false) stops at the welcome screen without entering the demo.
        launch(false);
        assertTrue(texts().contains("Prueba tu hogar,\nsin conexión."));
        tap("Entendido · Entrar a la demo");
        assertTrue(texts().containsAll(List.of("Mi hogar", "34 productos en casa · 14 para comprar", "● DEMO SIN CONEXIÓN · cambios temporales")));
        launch(false); tap("Salir");
        assertTrue(app.isFinishing());
    }

    @Test public void dashboardCountsAndPlaceChips() {
        launch(true);
        List<String> t = texts();
        // Each count is shown as the text just before its label.
        assertEquals("14", t.get(t.indexOf("Por acabarse") - 1));
        assertEquals("7", t.get(t.indexOf("Por vencer") - 1));
        assertTrue(t.containsAll(List.of("14 productos por comprar", "Despensa · 13", "Baño · 4")));
        // Tapping a place chip opens the inventory narrowed to that place's 9 products.
        tap("Refrigerador · 9");
        assertEquals("Inventario", app.pageTitle.getText().toString());
        assertEquals(9, cards().size());
        assertTrue(cards().contains("Leche"));
    }

    @Test public void inventoryFiltersByPlaceAndSearchesIgnoringAccents() {
        launch(true); tap("Inventario");
        assertEquals(34, cards().size());
        Spinner places = (Spinner) app.list.getChildAt(0);
        // Index 4 of the place spinner narrows the list to the four products below. The spinner is
        // fetched again before resetting, since the list may be rebuilt after a selection.
        places.setSelection(4); settle();
        assertEquals(List.of("Papel higiénico", "Shampoo", "Pasta dental", "Jabón"), cards());
        places = (Spinner) app.list.getChildAt(0); places.setSelection(0); settle();
        // Search folds accents, so cafe finds Café, and it also matches a barcode and a place
        // name.
        app.search.setText("cafe"); settle(); assertEquals(List.of("Café"), cards());
        app.search.setText("7800000000012"); settle(); assertEquals(List.of("Leche"), cards());
        app.search.setText("congelador"); settle(); assertEquals(4, cards().size());
        app.search.setText("zzz"); settle(); assertTrue(texts().contains("Sin coincidencias"));
    }

    @Test public void shoppingLowAndExpiringLists() {
        launch(true); tap("Compras");
        assertEquals(14, cards().size());
        assertTrue(cards().containsAll(List.of("Arroz", "Aceite", "Papel higiénico", "Cloro")));
        // Leche has enough stock, so it stays off the shopping list.
        assertFalse(cards().contains("Leche"));
        app.onBackPressed(); tap("Por acabarse");
        assertEquals("Por acabarse", app.pageTitle.getText().toString());
        assertEquals(14, cards().size());
        app.onBackPressed(); tap("Por vencer");
        List<String> soon = cards();
        // The expiring page lists seven products in a fixed order, with Tomates last.
        assertEquals(List.of("Yogur natural", "Lechuga"), soon.subList(0, 2));
        assertEquals("Tomates", soon.get(6));
        // Dates are worked out from today in DemoStore.ZONE, so the expected text is built the
        // same way.
        assertTrue(texts().contains("Venció hace 2 días · " + InventoryRules.prettyDate(java.time.LocalDate.now(DemoStore.ZONE).minusDays(2).toString())));
    }

    @Test public void historyPagesBackToTheFirstMovement() {
        launch(true); tap("Más"); tap("Historial de movimientos");
        // The first page shows 50 movements; one more page brings the total to 80 and reaches the
        // start.
        assertEquals(50, texts().stream().filter(s -> s.startsWith("Visitante demo (demo) · ")).count());
        tap("Ver movimientos anteriores");
        assertEquals(80, texts().stream().filter(s -> s.startsWith("Visitante demo (demo) · ")).count());
        assertTrue(texts().contains("Llegaste al primer movimiento del hogar."));
        assertTrue(texts().contains("Cantidad inicial: 250 gramos\nLugar: Refrigerador"));
    }

    @Test public void spendingShowsMonthsAndWaste() {
        launch(true); tap("Más"); tap("Gastos y precios");
        long total = 0, unpriced = 0;
        for (String s : texts()) {
            // replaceAll drops everything up to " · " and then each non-digit, so "$12.345 CLP"
            // adds 12345. All months must sum to 65010.
            if (s.matches("\\d\\d/\\d{4} · \\$.* CLP")) total += Long.parseLong(s.replaceAll(".* · |\\D", ""));
            // The leading number of each unpriced line is summed, and three purchases have no
            // price.
            if (s.endsWith("compras sin precio · no incluidas en el total")) unpriced += Long.parseLong(s.split(" ")[0]);
        }
        assertEquals(65010, total);
        assertEquals(3, unpriced);
        assertTrue(texts().contains("Lechuga · 1 unidades"));
        assertTrue(screen().contains("Coste estimado: $900 CLP"));
    }

    @Test public void usualPurchasesOpenTheShoppingList() {
        launch(true); tap("Más"); tap("Compras habituales");
        assertTrue(texts().containsAll(List.of("Arroz", "Pan de molde", "Leche")));
        assertFalse(texts().contains("Huevos"));
        // Expects a 14-day habit whose next restock is estimated for today.
        assertTrue(texts().contains("Sueles comprar cada 14 días · próxima reposición estimada " + InventoryRules.prettyDate(java.time.LocalDate.now(DemoStore.ZONE).toString())));
        tap("Añadir / revisar en compras");
        assertEquals("Lista de compras", app.pageTitle.getText().toString());
        app.onBackPressed(); tap("Más"); tap("Compras habituales");
        List<android.widget.TextView> buttons = new ArrayList<>(); collect(app.list, buttons);
        buttons.removeIf(b -> !b.getText().toString().equals("Añadir / revisar en compras"));
        // The third "Añadir / revisar en compras" button is pressed directly, and after
        // confirming, Leche shows on the shopping list.
        buttons.get(2).performClick(); settle(); tap("Añadir");
        tap("Compras"); assertTrue(texts().contains("Leche"));
    }

    @Test public void accountRestartsAndLeaves() {
        launch(true); useOne("Leche");
        assertEquals(3, product("Leche").optDouble("qty"), 0);
        // Restarting drops DemoStore.db and returns to the welcome screen. Entering again reseeds,
        // so Leche is back at 4.
        tap("Más"); tap("Mi cuenta"); tap("Reiniciar demo"); tap("Reiniciar");
        assertTrue(texts().contains("Entendido · Entrar a la demo"));
        assertNull(DemoStore.db);
        tap("Entendido · Entrar a la demo");
        assertEquals(4, product("Leche").optDouble("qty"), 0);
        tap("Más"); tap("Mi cuenta"); tap("Salir de la demo");
        assertTrue(app.isFinishing());
    }

    @Test public void typedBarcodeOpensTheProductOrANewOne() {
        // While offline, the barcode search only shows a toast.
        launch(true); app.online = false;
        tap("Buscar\ncódigo"); type("Código del envase", "123"); tap("Buscar");
        assertEquals("Conecta Tailscale antes de modificar el inventario", toast());
        app.online = true;
        tap("Buscar\ncódigo"); type("Código del envase", "7800000000012"); tap("Buscar");
        assertEquals("Leche", shadowOf(dialog()).getTitle().toString());
        tap("Cerrar");
        // An empty code opens no dialog.
        tap("Buscar\ncódigo"); tap("Buscar");
        assertNull(dialog());
        // An unknown code opens a new-product form with the code already filled in.
        tap("Buscar\ncódigo"); type("Código del envase", "123"); tap("Buscar");
        assertEquals("Nuevo producto", shadowOf(dialog()).getTitle().toString());
        assertEquals("123", app.draftBarcode.getText().toString());
    }

    @Test public void leavingWipesTheDemo() {
        launch(true); useOne("Leche");
        // Stopping and resuming the activity wipes the demo: the store is dropped, the welcome
        // screen returns, and entering restores Leche to 4.
        controller.pause().stop(); controller.start().resume(); settle();
        assertNull(DemoStore.db);
        tap("Entendido · Entrar a la demo");
        assertEquals(4, product("Leche").optDouble("qty"), 0);
    }

    @Test public void backReturnsHome() {
        launch(true); tap("Más"); tap("Gastos y precios");
        // Back from a page under Más lands on the home page.
        app.onBackPressed(); settle();
        assertEquals("Mi hogar", app.pageTitle.getText().toString());
        assertTrue(texts().contains("Por acabarse"));
    }
}
