/*
 * Screen tests for each action that changes the demo household, each tapped through MainActivity.
 * Results are checked through the product's saved values via product(), the home counts, and the
 * history or price pages. Dates are typed in dd/MM/yyyy through pretty, built from TODAY in the
 * demo's zone so they match what the app treats as today.
 */
package cl.lordavia.inventario.demo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.Spinner;

import java.time.LocalDate;
import java.util.List;

import org.junit.Test;

/** Jobs that save through the demo store, each tapped through MainActivity. */
public class WriteJobsTest extends Screen {
    /**
     * Taken in DemoStore.ZONE, the same zone the expected dates on the read pages are built in, so
     * relative dates line up.
     */
    static final LocalDate TODAY = LocalDate.now(DemoStore.ZONE);

    /**
     * Narrows the inventory to the product by search, then opens its card menu by description.
     */
    void menu(String name, String item) { show(name); tap("Más opciones de " + name); tap(item); }
    String pretty(LocalDate day) { return InventoryRules.prettyDate(day.toString()); }
    /**
     * Leaves the current page with back before opening the history under Más.
     */
    void history() { app.onBackPressed(); tap("Más"); tap("Historial de movimientos"); }

    @Test public void addProduct() {
        launch(true); tap("Agregar\nproducto"); tap("Agregar");
        // An empty name is flagged on the name field itself.
        assertEquals("Escribe el nombre del producto", app.draftName.getError().toString());
        // Text in the quantity field is refused with a toast.
        type("¿QUÉ PRODUCTO ES?", "Quínoa"); type("CANTIDAD", "abc"); tap("Agregar");
        assertEquals("Revisa las cantidades. Puedes usar coma o punto.", toast());
        type("CANTIDAD", "2,5"); tap("Agregar");
        // Saving 2,5 raises the home counts from 34 to 35 products and from 14 to 15 to buy.
        assertTrue(texts().contains("35 productos en casa · 15 para comprar"));
        assertEquals(2.5, product("Quínoa").optDouble("qty"), 0);
        history();
        // The first text naming Quínoa in the history is followed by the actor and the verb.
        assertEquals(List.of("Quínoa", "Visitante demo (demo) · Agregó"), texts().subList(texts().indexOf("Quínoa"), texts().indexOf("Quínoa") + 2));
    }

    @Test public void editThenDeleteProduct() {
        launch(true); menu("Leche", "Editar producto");
        type("¿QUÉ PRODUCTO ES?", "Leche entera"); tap("Guardar");
        show("Leche entera");
        assertTrue(texts().contains("Leche entera"));
        history();
        // A rename logs both the unchanged quantity, 4 → 4 litros, and the name change.
        assertTrue(screen().contains("4 → 4 litros\nNombre: Leche → Leche entera"));
        assertTrue(texts().contains("Visitante demo (demo) · Editó"));
        app.onBackPressed(); menu("Leche entera", "Editar producto"); tap("Eliminar"); tap("Eliminar");
        assertNull(product("Leche entera"));
        // Deleting drops the product count from 34 to 33, while the 14 to buy stays because Leche
        // was not on the list.
        assertTrue(texts().contains("33 productos en casa · 14 para comprar"));
    }

    @Test public void buyStoresAmountTotalDateAndExpiry() {
        launch(true); show("Leche"); tap("+  Comprar");
        // Buying 2 on top of 4 litres gives 6, and the 2.600 total shows on the price page as 2600
        // / 2 = 1.300 per litre.
        type("COMPRADO · litros", "2"); type("TOTAL PAGADO (CLP)", "2.600");
        type("FECHA DE COMPRA", pretty(TODAY.minusDays(1))); type("VENCIMIENTO MÁS PRÓXIMO (OPCIONAL)", pretty(TODAY.plusDays(30)));
        tap("Guardar");
        assertEquals(6, product("Leche").optDouble("qty"), 0);
        assertTrue(texts().contains("Vence en 30 días · " + pretty(TODAY.plusDays(30))));
        tap("Más opciones de Leche"); tap("Historial de precios");
        List<String> t = texts();
        // The purchase's date line and price line sit three and two texts above its correction
        // button.
        assertEquals(pretty(TODAY.minusDays(1)) + " · 2 litros", t.get(t.indexOf("Corregir precio o fecha") - 3));
        assertEquals("$2.600 CLP · $1.300 CLP / litros", t.get(t.indexOf("Corregir precio o fecha") - 2));
    }

    @Test public void useLowersStockAndRejectsTooMuchOrText() {
        launch(true); show("Leche"); tap("−  Usar");
        // 10 is more than the 4 litres on hand, and abc is no number; only 1,5 is saved, leaving 4
        // − 1,5 = 2,5.
        type("CONSUMIDO · litros", "10"); tap("Guardar");
        assertEquals("Solo quedan 4 litros", toast());
        type("CONSUMIDO · litros", "abc"); tap("Guardar");
        assertEquals("Escribe una cantidad válida, por ejemplo 0,5 o 2", toast());
        type("CONSUMIDO · litros", "1,5"); tap("Guardar");
        assertEquals(2.5, product("Leche").optDouble("qty"), 0);
        assertTrue(texts().contains("Leche · Stock bajo") || texts().contains("Refrigerador · Stock bajo"));
    }

    @Test public void shoppingFlagOnAndOff() {
        launch(true); menu("Leche", "Añadir a compras");
        // Leche already has enough stock, so adding it asks for confirmation first.
        assertEquals("Ya tienes suficiente", shadowOf(dialog()).getTitle().toString());
        tap("Añadir");
        tap("Compras"); assertTrue(texts().contains("Leche"));
        // The same menu then offers a review item instead, and using it takes Leche off the list.
        menu("Leche", "Revisar en lista de compras");
        tap("Compras"); assertFalse(texts().contains("Leche"));
    }

    @Test public void openingShortensTheExpiry() {
        launch(true); menu("Leche", "Registrar apertura");
        // Opening today with 3 days of life moves the expiry to today plus 3, which
        // Api.effectiveExpiry also reports.
        type("FECHA EN QUE LO ABRISTE", pretty(TODAY)); type("DÍAS TRAS ABRIR · SEGÚN EL ENVASE", "3"); tap("Guardar");
        assertTrue(texts().contains("Vence en 3 días · " + pretty(TODAY.plusDays(3))));
        assertEquals(TODAY.plusDays(3).toString(), Api.effectiveExpiry(product("Leche")));
    }

    @Test public void wasteLowersStockAndShowsInSpending() {
        launch(true); menu("Leche", "Registrar desperdicio");
        type("CANTIDAD DESECHADA · litros", "1"); type("Detalle opcional", "Se cortó"); tap("Guardar");
        // Discarding 1 litre takes Leche from 4 to 3.
        assertEquals(3, product("Leche").optDouble("qty"), 0);
        app.onBackPressed(); tap("Más"); tap("Gastos y precios");
        List<String> t = texts();
        assertEquals("Vencido · Se cortó", t.get(t.indexOf("Leche · 1 litros") + 1));
        // The waste line shows its reason after the type, and its cost at the seeded 1.250 per
        // litre × 1.
        assertTrue(t.get(t.indexOf("Leche · 1 litros") + 2).startsWith("Coste estimado: $1.250 CLP"));
    }

    @Test public void priceHistoryAndCorrection() {
        launch(true); menu("Leche", "Historial de precios");
        assertTrue(texts().contains("$2.500 CLP · $1.250 CLP / litros"));
        assertTrue(texts().contains("Sin precio registrado"));
        tap("Corregir precio o fecha"); type("TOTAL PAGADO (CLP)", "2.700"); tap("Guardar");
        assertNull(dialog());
        history();
        assertTrue(texts().contains("Visitante demo (demo) · Corrigió una compra"));
        // Only the total changes, from 2.500 to 2.700; the purchase date of 14 days ago is logged
        // as unchanged.
        assertTrue(screen().contains("Total pagado: $2.500 CLP → $2.700 CLP\nFecha: " + pretty(TODAY.minusDays(14)) + " → " + pretty(TODAY.minusDays(14))));
    }

    @Test public void trashAndRestore() {
        // Deleting sends the product to the trash, from which it can be restored to the inventory.
        launch(true); menu("Té", "Editar producto"); tap("Eliminar"); tap("Eliminar");
        app.onBackPressed(); tap("Más"); tap("Papelera");
        assertTrue(texts().contains("Té"));
        tap("Restaurar producto"); tap("Restaurar");
        assertTrue(texts().contains("La papelera está vacía"));
        show("Té"); assertTrue(texts().contains("Té"));
    }

    @Test public void shoppingTrip() {
        launch(true); tap("Compras"); tap("Empezar compra");
        tap("Terminar y registrar lo comprado");
        // Finishing with nothing marked is refused.
        assertEquals("Marca al menos un producto comprado", toast());
        // Emptying the cart removes the marked Cloro from app.cart() and unchecks its box.
        tap("Cloro · comprado"); tap("Vaciar carrito de este teléfono"); tap("Vaciar");
        assertEquals(0, app.cart().length());
        assertFalse(((android.widget.CheckBox) find("Cloro · comprado")).isChecked());
        tap("Arroz · comprado"); tap("Aceite · comprado");
        List<EditText> totals = fields("TOTAL PAGADO (CLP)");
        // The two total fields are filled in screen order.
        totals.get(0).setText("1.590"); totals.get(1).setText("3.200");
        tap("Terminar y registrar lo comprado"); tap("Registrar");
        assertEquals("Lista de compras", app.pageTitle.getText().toString());
        assertEquals(0, app.cart().length());
        assertEquals(3, product("Arroz").optDouble("qty"), 0);
        assertEquals(2, product("Aceite").optDouble("qty"), 0);
        // Registering empties the cart, raises Arroz to 3 and Aceite to 2, and takes Arroz off the
        // shopping list.
        assertFalse(texts().contains("Arroz"));
    }

    @Test public void sampleReceipt() {
        launch(true); tap("Probar\nboleta"); tap("Probar");
        List<String> t = texts();
        assertTrue(t.containsAll(List.of("Leche · Refrigerador", "Arroz · Despensa")));
        // The sample receipt comes with Leche and Arroz lines; a third line is added and given a
        // name.
        tap("+ Añadir otra línea");
        fields("Nombre").get(2).setText("Pan amasado");
        tap("Registrar compra"); tap("Registrar");
        assertEquals(6, product("Leche").optDouble("qty"), 0);
        assertEquals(2, product("Arroz").optDouble("qty"), 0);
        // An unknown line name creates a new product with quantity 1.
        assertEquals(1, product("Pan amasado").optDouble("qty"), 0);
        assertNull(dialog());
    }
}
