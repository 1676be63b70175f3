/*
 * Pins the pure rules in InventoryRules with plain values and no Android: number and money
 * parsing, formatting, accent folding, date storage and display, opening deadlines, and which
 * stock alerts count as new. Each rejected input must throw a RuntimeException, which rejects
 * checks.
 */
package cl.lordavia.inventario.demo;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

public class InventoryRulesTest {
    /**
     * fail() throws an AssertionError, which is not a RuntimeException, so a runnable that returns
     * normally escapes the catch and fails the test.
     */
    static void rejects(Runnable r) { try { r.run(); fail(); } catch (RuntimeException expected) {} }

    @Test public void quantityTakesUpToThreeDecimalsAndAtMost99999() {
        assertEquals(2.5, InventoryRules.quantity(" 2,5 "), 0);
        assertEquals(99999, InventoryRules.quantity("99999"), 0);
        // The rejected inputs are a negative, a trailing comma, four decimals, just over 99999,
        // blank and null.
        for (String bad : new String[]{"-1", "1,", "1,2345", "99999.001", "", null}) rejects(() -> InventoryRules.quantity(bad));
    }

    @Test public void moneyReadsGroupedAmounts() {
        assertEquals(1500, InventoryRules.money("1.500"), 0);
        assertEquals(1234.5, InventoryRules.money("1.234,5"), 0);
        // In these cases 1.500 reads as 1500 but 1.50 reads as 1.5, so the digits after the dot
        // decide between grouping and decimals.
        assertEquals(1.5, InventoryRules.money("1.50"), 0);
        rejects(() -> InventoryRules.money("abc"));
        rejects(() -> InventoryRules.money("1000000000"));
    }

    @Test public void formatAndFold() {
        assertEquals("2,5", InventoryRules.format(2.50));
        assertEquals("1500", InventoryRules.format(1500.0));
        assertEquals("nandu", InventoryRules.fold(" Ñandú"));
        assertEquals("", InventoryRules.fold(null));
    }

    @Test public void datesAreStoredAsIsoAndShownAsDayMonthYear() {
        assertEquals("2024-03-05", InventoryRules.date("05/03/2024"));
        assertEquals("2024-03-05", InventoryRules.date("2024-03-05"));
        assertEquals("", InventoryRules.date(" "));
        rejects(() -> InventoryRules.date("31/02/2024"));
        assertEquals("05/03/2024", InventoryRules.prettyDate("2024-03-05"));
        assertEquals("pronto", InventoryRules.prettyDate("pronto"));
    }

    @Test public void deadlineIsTheEarlierOfExpiryAndOpening() {
        // Opened 2024-03-01 plus 5 days gives 2024-03-06, which is earlier than the 2024-03-10
        // expiry. On the next line, opened 03-08 plus 5 is 03-13, so the expiry wins.
        assertEquals("2024-03-06", InventoryRules.deadline("2024-03-10", "2024-03-01", 5));
        assertEquals("2024-03-10", InventoryRules.deadline("10/03/2024", "2024-03-08", 5));
        assertEquals("2024-03-06", InventoryRules.deadline("", "2024-03-01", 5));
        // With no expiry and 0 days after opening there is no deadline, so the result is empty.
        assertEquals("", InventoryRules.deadline("", "2024-03-01", 0));
    }

    @Test public void lowAlertsAreNewStillLowAndOncePerProduct() {
        List<InventoryRules.Stock> stock = List.of(new InventoryRules.Stock(1, "Arroz", 1, 2), new InventoryRules.Stock(2, "Sal", 2, 2), new InventoryRules.Stock(3, "Té", 5, 1));
        List<InventoryRules.Alert> alerts = List.of(new InventoryRules.Alert(1, 1), new InventoryRules.Alert(2, 2), new InventoryRules.Alert(3, 3), new InventoryRules.Alert(4, 2), new InventoryRules.Alert(5, 1));
        // From cursor 1, alert 1 is skipped. Alerts 2 and 4 both name Sal, which appears once.
        // Alert 3's Té is left out, and alert 5 adds Arroz. Order follows each product's first new
        // alert.
        List<InventoryRules.Stock> low = InventoryRules.lowAlerts(alerts, stock, 1);
        assertEquals(2, low.size());
        assertEquals("Sal", low.get(0).name);
        assertEquals("Arroz", low.get(1).name);
        assertTrue(InventoryRules.lowAlerts(alerts, stock, 5).isEmpty());
    }
}
