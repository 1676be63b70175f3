/*
 * Static helpers that check and convert typed quantities, money amounts and dates, print numbers
 * with a comma decimal, and fold text for comparison. Dates are accepted as ISO or dd/MM/uuuu
 * text; date and deadline return ISO, and prettyDate returns dd/MM/uuuu. Stock and Alert are
 * immutable value holders that lowAlerts takes as input.
 */
package cl.lordavia.inventario.demo;

import java.math.BigDecimal;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class InventoryRules {
    /**
     * STRICT resolution with the 'uuuu' year rejects impossible days such as 31/02/2024 instead of
     * moving them to a valid date.
     */
    private static final DateTimeFormatter DISPLAY = DateTimeFormatter.ofPattern("dd/MM/uuuu").withResolverStyle(ResolverStyle.STRICT);

    private InventoryRules() {}

    public static double quantity(String value) {
        // Only digits with an optional '.' or ',' fraction of 1 to 3 digits pass, so '2,5' is
        // accepted while signs, exponents and grouped forms like '1.234,5' are rejected.
        if (value == null || !value.trim().matches("[0-9]+(?:[.,][0-9]{1,3})?"))
            throw new IllegalArgumentException("Usa una cantidad con hasta 3 decimales");
        BigDecimal n = new BigDecimal(value.trim().replace(',', '.'));
        // The bound is inclusive: 99999 passes and 99999.001 is rejected. The check runs on the
        // exact BigDecimal before the conversion to double.
        if (n.compareTo(new BigDecimal("99999")) > 0) throw new IllegalArgumentException("La cantidad máxima es 99999");
        return n.doubleValue();
    }

    // Accepts plain amounts and amounts with '.' thousands separators and ',' decimals.
    public static double money(String value) {
        String v = value == null ? "" : value.trim();
        // Example: '1.234.567,89' matches the grouped form and becomes '1234567,89'. Note that
        // '1.500' also matches and is read as 1500, while '1.50' does not match and stays 1.5.
        if (v.matches("[0-9]{1,3}(?:\\.[0-9]{3})+(?:,[0-9]{1,2})?")) v = v.replace(".", "");
        // A null or blank value reaches this check as '' and is rejected.
        if (!v.matches("[0-9]+(?:[.,][0-9]{1,2})?")) throw new IllegalArgumentException("Revisa el importe pagado");
        BigDecimal n = new BigDecimal(v.replace(',', '.'));
        if (n.compareTo(new BigDecimal("999999999")) > 0) throw new IllegalArgumentException("Importe demasiado grande");
        return n.doubleValue();
    }

    /**
     * Example: 2.50 gives '2,5' and 100.0 gives '100'. toPlainString avoids the '1E+2' form that
     * stripTrailingZeros produces for 100.
     */
    public static String format(double n) { return BigDecimal.valueOf(n).stripTrailingZeros().toPlainString().replace('.', ','); }
    /**
     * NFD splits accented letters into a base letter plus combining marks, which are then removed,
     * so ' Ñandú ' becomes 'nandu'. Null becomes ''.
     */
    public static String fold(String s) { return Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim(); }

    // ISO is the canonical storage form; dd/MM/yyyy remains the user-facing form.

    public static LocalDate parseDate(String value) { return value.contains("/") ? LocalDate.parse(value, DISPLAY) : LocalDate.parse(value); }
    public static String date(String value) {
        // Blank input gives ''; otherwise the result is ISO, for example '05/03/2024' becomes
        // '2024-03-05'.
        return value == null || value.trim().isEmpty() ? "" : parseDate(value.trim()).toString();
    }
    public static String prettyDate(String value) {
        // Any failure returns the input unchanged, so bad stored text is shown as it is.
        try { return value == null || value.isEmpty() ? "" : parseDate(value).format(DISPLAY); }
        catch (Exception ignored) { return value; }
    }
    public static String deadline(String explicit, String produced, int days) {
        String limit = date(explicit);
        if (produced != null && !produced.isEmpty() && days > 0) {
            String fromProduction = parseDate(produced).plusDays(days).toString();
            // ISO strings of four-digit years sort in date order, so comparing the strings picks
            // the earlier day. Example: produced 2024-03-01 with 5 days gives 2024-03-06, which
            // replaces an explicit 2024-03-10.
            if (limit.isEmpty() || fromProduction.compareTo(limit) < 0) limit = fromProduction;
        }
        return limit;
    }

    public static final class Stock {
        public final int id; public final String name; public final double qty; public final double minimum;
        public Stock(int id, String name, double qty, double minimum) { this.id = id; this.name = name; this.qty = qty; this.minimum = minimum; }
    }

    public static final class Alert {
        public final long id; public final int productId;
        public Alert(long id, int productId) { this.id = id; this.productId = productId; }
    }

    /** Returns products at or below their minimum that have alerts newer than {@code known}, each product once. */
    public static List<Stock> lowAlerts(List<Alert> alerts, List<Stock> current, long known) {
        Map<Integer, Stock> low = new LinkedHashMap<>();
        // A product counts as low when qty equals or is below minimum. A later Stock with the same
        // id replaces an earlier one.
        for (Stock s : current) if (s.qty <= s.minimum) low.put(s.id, s);
        Set<Integer> added = new LinkedHashSet<>();
        List<Stock> result = new ArrayList<>();
        // The output follows the order of the alerts list, and added.add returns false for a
        // product already emitted. Example: alerts with ids 4, 5, 6 for products 7, 7, 8, with
        // known 4 and both products low, return product 7 and then product 8.
        for (Alert a : alerts) if (a.id > known && low.containsKey(a.productId) && added.add(a.productId)) result.add(low.get(a.productId));
        return result;
    }
}
