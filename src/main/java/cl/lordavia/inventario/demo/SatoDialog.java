/*
 * Supplies an AlertDialog builder that restyles each dialog once its window attaches. The step
 * puts the Outfit font on every TextView and sets the text, size, color and minimum height of the
 * positive, negative and neutral buttons. The positive button also gets a rounded background.
 * Dialogs built from a MainActivity context are passed to its registerDialog.
 */
package cl.lordavia.inventario.demo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public final class SatoDialog {
    /**
     * A recursive depth-first walk. Every TextView at any depth gets the typeface, including
     * buttons, because Button extends TextView.
     */
    static void apply(View view, Typeface typeface) {
        if (view instanceof TextView) ((TextView) view).setTypeface(typeface);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) apply(((ViewGroup) view).getChildAt(i), typeface);
    }

    public static class Builder extends AlertDialog.Builder {
        final Context context;
        public Builder(Context context) { super(context); this.context = context; }
        @Override public AlertDialog create() {
            AlertDialog dialog = super.create();
            if (context instanceof MainActivity) ((MainActivity) context).registerDialog(dialog);
            // The listener runs on every attach of the decor view, so showing the same dialog
            // again reapplies the styling.
            dialog.getWindow().getDecorView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                // Posting runs the styling after the attach, once the buttons exist. A dialog
                // dismissed before the post runs is skipped.
                public void onViewAttachedToWindow(View v) { v.post(() -> {
                    if (!dialog.isShowing()) return;
                    apply(v, Typeface.createFromAsset(context.getAssets(), "Outfit-Regular.ttf"));
                    for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
                        Button b = dialog.getButton(which); if (b == null) continue;
                        b.setAllCaps(false); b.setTypeface(Typeface.createFromAsset(context.getAssets(), "Outfit-Semibold.ttf")); b.setTextSize(15); b.setTextColor(which == DialogInterface.BUTTON_NEUTRAL ? 0xFFFF9690 : which == DialogInterface.BUTTON_POSITIVE ? 0xFF39FF14 : 0xFFA7ACA7);
                        // Sizes are dp values multiplied by density; for example, density 2 gives
                        // a minimum height of 96 px.
                        float d = context.getResources().getDisplayMetrics().density; b.setMinHeight((int)(48 * d));
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // A positive button labeled 'Eliminar', in any case, gets a dark red
                            // fill with light red text. This overrides the green color set just
                            // above.
                            boolean danger = b.getText().toString().equalsIgnoreCase("Eliminar");
                            GradientDrawable bg = new GradientDrawable(); bg.setColor(danger ? 0xFF34201E : 0xFF39FF14); bg.setCornerRadius(14 * d);
                            b.setBackground(bg); b.setTextColor(danger ? 0xFFFF9690 : 0xFF0B0B0B); b.setPadding((int)(18*d), (int)(8*d), (int)(18*d), (int)(8*d));
                        }
                    }
                }); }
                public void onViewDetachedFromWindow(View v) {}
            });
            return dialog;
        }
    }
}
