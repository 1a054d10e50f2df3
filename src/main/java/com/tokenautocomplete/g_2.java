/*
 * Draws an Android View in place of a run of text. Before each getSize and draw, b() re-measures
 * and lays out the view. The width is capped at the maximum width given to the constructor, and
 * the height is left unconstrained. getSize reports the view's right edge as the span width and
 * grows the font metrics so the line fits the view. draw centres the view vertically within the
 * line.
 */
package com.tokenautocomplete;

import kotlin.jvm.internal.Intrinsics;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;
import android.view.View;
import android.view.ViewGroup;

public abstract class g_2 extends ReplacementSpan {

    private final View b;
    private final int e;

    public final View a() {
        return this.b;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        Intrinsics.checkNotNullParameter(text, "text");
        Intrinsics.checkNotNullParameter(paint, "paint");
        this.b();
        canvas.save();
         // Half the spare line height goes above the view. Example: top 0, bottom 60, view bottom
         // 40 gives transY 10, so the view is drawn from y 10, with 10 pixels left above and
         // below.
         int transY = (bottom - top - this.b.getBottom()) / 2;
        canvas.translate(x, (float)(bottom - this.b.getBottom() - transY));
        this.b.draw(canvas);
        canvas.restore();
    }

    @Override
    public int getSize(Paint paint, CharSequence charSequence, int start, int end, Paint.FontMetricsInt fm) {
        Intrinsics.checkNotNullParameter(paint, "paint");
        Intrinsics.checkNotNullParameter(charSequence, "charSequence");
        this.b();
        if (fm != null) {
            // Metrics only grow, never shrink. Example: view height 50, ascent -24, descent 6
            // (span 30) gives extra 20, so ascent becomes -34 and descent 16. An odd extra puts
            // the spare pixel below the baseline.
            if (this.b.getMeasuredHeight() > fm.descent - fm.ascent) {
                 int extra = this.b.getMeasuredHeight() - (fm.descent - fm.ascent);
                 int sv = extra / 2;
                 int bv = extra - sv;
                fm.descent += bv;
                fm.ascent -= sv;
                fm.bottom += bv;
                fm.top -= sv;
            }
        }

        // After b() lays the view out from left 0, its right edge equals its measured width.
        return this.b.getRight();
    }

    private final void b() {
         // Integer.MIN_VALUE is MeasureSpec.AT_MOST, so the width may not exceed e. The 0/0 height
         // spec is UNSPECIFIED.
         int wSpec = View.MeasureSpec.makeMeasureSpec(this.e, Integer.MIN_VALUE);
         int hSpec = View.MeasureSpec.makeMeasureSpec(0, 0);
        this.b.measure(wSpec, hSpec);
        this.b.layout(0, 0, this.b.getMeasuredWidth(), this.b.getMeasuredHeight());
    }

    public g_2(View view, int maxWidth) {
        Intrinsics.checkNotNullParameter(view, "view");

        this.b = view;
        this.e = maxWidth;
        // -2 is WRAP_CONTENT in both dimensions, so measurement sizes the view to its content.
        this.b.setLayoutParams(new ViewGroup.LayoutParams(-2, -2));
    }
}
