package cl.lordavia.inventario.demo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Drives MainActivity as a person would: find a text on screen or in a dialog, tap it, let the work finish. */
@RunWith(RobolectricTestRunner.class)
public abstract class Screen {
    ActivityController<MainActivity> controller;
    MainActivity app;

    /** Starts the app as the launcher does and, when asked, taps through the welcome screen. */
    MainActivity launch(boolean enter) {
        controller = Robolectric.buildActivity(MainActivity.class).setup(); app = controller.get(); settle();
        if (enter) tap("Entendido · Entrar a la demo");
        return app;
    }

    /** Waits for the worker thread and the main looper until neither has work left. */
    void settle() {
        for (int i = 0; i < 4; i++) {
            try { if (!app.worker.isShutdown()) app.worker.submit(() -> {}).get(); } catch (Exception e) { throw new AssertionError(e); }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Every shown text, the open dialogs' last. */
    List<String> texts() { List<TextView> views = new ArrayList<>(); for (View root : roots()) collect(root, views); List<String> out = new ArrayList<>(); for (TextView t : views) out.add(t.getText().toString()); return out; }
    String screen() { return String.join("\n", texts()); }

    /** The shown view whose text or description is exactly this, searched in the newest dialog first. */
    TextView find(String text) {
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) { List<TextView> views = new ArrayList<>(); collect(roots.get(i), views); for (TextView t : views) if (t.getText().toString().equals(text) || text.equals(String.valueOf(t.getContentDescription()))) return t; }
        throw new AssertionError("No se ve \"" + text + "\" en:\n" + screen());
    }

    /** Taps a view by its text, or picks an item of the newest list dialog. */
    void tap(String text) {
        ShadowAlertDialog list = dialog() == null || dialog().getListView() == null ? null : shadowOf(dialog());
        if (list != null && list.getItems() != null) for (int i = 0; i < list.getItems().length; i++) if (list.getItems()[i].toString().equals(text)) { list.clickOnItem(i); settle(); return; }
        View v = find(text); while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick(); settle();
    }

    /** The shown fields under this label, or with this hint, in screen order. */
    List<EditText> fields(String label) {
        List<EditText> out = new ArrayList<>();
        for (View root : roots()) { List<TextView> views = new ArrayList<>(); collect(root, views);
            for (int i = 0; i < views.size(); i++) {
                TextView t = views.get(i);
                if (t instanceof EditText && label.equals(String.valueOf(t.getHint()))) out.add((EditText) t);
                else if (t.getText().toString().equals(label) && i + 1 < views.size() && views.get(i + 1) instanceof EditText) out.add((EditText) views.get(i + 1));
            } }
        return out;
    }
    void type(String label, String value) { fields(label).get(0).setText(value); }

    /** The product as the app shows it now, or null. */
    org.json.JSONObject product(String name) { for (int i = 0; i < app.products().length(); i++) if (app.products().optJSONObject(i).optString("name").equals(name)) return app.products().optJSONObject(i); return null; }
    /** Opens the inventory narrowed to one product by searching its name. */
    void show(String name) { tap("Inventario"); app.search.setText(name); settle(); }
    /** Uses one unit of a product from its card. */
    void useOne(String name) { show(name); tap("−  Usar"); tap("Guardar"); }

    android.app.AlertDialog dialog() { Dialog d = ShadowDialog.getLatestDialog(); return d instanceof android.app.AlertDialog && d.isShowing() ? (android.app.AlertDialog) d : null; }
    String toast() { return org.robolectric.shadows.ShadowToast.getTextOfLatestToast(); }

    List<View> roots() {
        List<View> out = new ArrayList<>(); out.add(app.getWindow().getDecorView());
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) out.add(d.getWindow().getDecorView());
        return out;
    }
    static void collect(View v, List<TextView> out) {
        if (!v.isShown()) return;
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }
}
