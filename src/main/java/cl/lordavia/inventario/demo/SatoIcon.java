/*
 * Draws a line icon chosen by a name onto a 24 by 24 unit grid scaled to the drawable's bounds.
 * draw saves the canvas, moves and scales it, and sets a round 1.8-unit stroke in the given color.
 * It then draws the shape for the kind and restores the canvas. Unknown kinds draw a grid of four
 * squares. Alpha and color filter go to the shared Paint.
 */
package cl.lordavia.inventario.demo;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public final class SatoIcon extends Drawable {
    /**
     * paint and path are reused on every draw, so their settings are reset at the start of each
     * call.
     */
    final String kind; final int color; final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); final Path path = new Path();
    public SatoIcon(String kind, int color) { this.kind = kind; this.color = color; }
    /**
     * The stroke scales along with the coordinates: 48 by 48 px bounds give a scale of 2 and a 3.6
     * px stroke. Bounds that are not square stretch the icon.
     */
    @Override public void draw(Canvas c) { c.save(); c.translate(getBounds().left, getBounds().top); c.scale(getBounds().width()/24f, getBounds().height()/24f); paint.setColor(color); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.8f); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
        // A null kind throws NullPointerException here, because a switch on a String calls
        // hashCode.
        switch (kind) {
            case "home": line(c,3,10,12,3); line(c,12,3,21,10); line(c,5,9,5,21); line(c,5,21,19,21); line(c,19,21,19,9); rect(c,10,14,14,21); break;
            case "box": line(c,3,7,12,3); line(c,12,3,21,7); line(c,21,7,21,18); line(c,21,18,12,22); line(c,12,22,3,18); line(c,3,18,3,7); line(c,3,7,12,11); line(c,12,11,21,7); line(c,12,11,12,22); line(c,7,5,16,9); break;
            // Four vertical bars at x 7, 10, 14 and 17 sit between the corner brackets.
            case "scan": line(c,3,8,3,3); line(c,3,3,8,3); line(c,16,3,21,3); line(c,21,3,21,8); line(c,21,16,21,21); line(c,21,21,16,21); line(c,8,21,3,21); line(c,3,21,3,16); for (float x : new float[]{7,10,14,17}) line(c,x,8,x,16); break;
            case "cart": line(c,2,4,5,4); line(c,5,4,8,16); line(c,8,16,19,16); line(c,6,7,22,7); line(c,22,7,20,13); line(c,20,13,7,13); c.drawCircle(9,21,1,paint); c.drawCircle(18,21,1,paint); break;
            case "clock": c.drawCircle(12,12,9,paint); line(c,12,7,12,12); line(c,12,12,16,14); break;
            case "plus": line(c,12,5,12,19); line(c,5,12,19,12); break;
            case "minus": line(c,5,12,19,12); break;
            case "search": c.drawCircle(10,10,6,paint); line(c,15,15,21,21); break;
            // The style is switched to FILL here so the dots are solid. This is why draw sets
            // STROKE again on every call.
            case "more": for (int x : new int[]{5,12,19}) { paint.setStyle(Paint.Style.FILL); c.drawCircle(x,12,1.6f,paint); } break;
            case "receipt": line(c,5,3,19,3); line(c,19,3,19,22); line(c,19,22,16,20); line(c,16,20,12,22); line(c,12,22,8,20); line(c,8,20,5,22); line(c,5,22,5,3); line(c,8,8,16,8); line(c,8,12,16,12); line(c,8,16,13,16); break;
            // Starting at 180 degrees with a 180-degree sweep draws only the upper half of the
            // oval. It lies between y 14 and 20.5, even though the oval's box reaches y 27.
            case "user": c.drawCircle(12,8,4,paint); c.drawArc(4,14,20,27,180,180,false,paint); break;
            case "chevron": line(c,9,5,16,12); line(c,16,12,9,19); break;
            // A 290-degree sweep from 35 degrees leaves a 70-degree gap on the right side. The
            // arrow lines at x 20 sit near its upper end.
            case "refresh": c.drawArc(4,4,20,20,35,290,false,paint); line(c,20,4,20,10); line(c,20,10,14,10); break;
            case "money": rect(c,3,5,21,19); c.drawCircle(12,12,3,paint); line(c,6,10,6,14); line(c,18,10,18,14); break;
            case "repeat": line(c,4,8,20,8); line(c,20,8,17,5); line(c,20,8,17,11); line(c,20,16,4,16); line(c,4,16,7,13); line(c,4,16,7,19); break;
            // A 290-degree sweep from -70 degrees leaves a gap at the upper left, where the arrow
            // lines at x 3 are drawn.
            case "history": c.drawArc(4,4,21,21,-70,290,false,paint); line(c,3,4,3,10); line(c,3,10,8,10); line(c,12,7,12,13); line(c,12,13,16,15); break;
            case "fridge": rect(c,5,2,19,22); line(c,5,10,19,10); line(c,8,6,8,8); line(c,8,14,8,18); break;
            case "snow": line(c,12,2,12,22); line(c,3,7,21,17); line(c,3,17,21,7); line(c,9,4,12,6); line(c,12,6,15,4); line(c,9,20,12,18); line(c,12,18,15,20); break;
            // Three cubic curves trace a teardrop from the tip at 12,2. The control points at y 25
            // pull the bottom of the base to y 22.75 at its midpoint.
            case "drop": path.reset(); path.moveTo(12,2); path.cubicTo(10,6,4,12,4,16); path.cubicTo(4,25,20,25,20,16); path.cubicTo(20,12,14,6,12,2); c.drawPath(path,paint); break;
            case "clean": rect(c,7,9,18,22); line(c,7,9,7,6); line(c,7,6,15,6); line(c,15,6,18,9); line(c,10,6,10,2); line(c,10,2,18,2); line(c,18,2,18,5); line(c,6,13,17,13); break;
            default: rect(c,4,4,10,10); rect(c,14,4,20,10); rect(c,4,14,10,20); rect(c,14,14,20,20); break;
        } c.restore(); }
    void line(Canvas c,float x,float y,float x2,float y2){ c.drawLine(x,y,x2,y2,paint); }
    /**
     * The corner radius is 2 grid units and scales with the bounds.
     */
    void rect(Canvas c,float l,float t,float r,float b){ c.drawRoundRect(l,t,r,b,2,2,paint); }
    /**
     * The opacity is reported as TRANSLUCENT because the strokes leave most pixels transparent.
     */
    @Override public void setAlpha(int a){paint.setAlpha(a);} @Override public void setColorFilter(ColorFilter f){paint.setColorFilter(f);} @Override public int getOpacity(){return PixelFormat.TRANSLUCENT;}
}
