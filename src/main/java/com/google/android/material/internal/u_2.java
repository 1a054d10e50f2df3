/*
 * Builds a StaticLayout from a piece of text, a paint and a width. The static factory c creates an
 * instance with default settings, and the chained setters return that same instance so calls can
 * be strung together. a() then turns the stored settings into a layout. On API 23 and up it uses
 * StaticLayout.Builder; below that it calls a StaticLayout constructor found by reflection in b(),
 * and the result of that lookup is cached in static fields shared by every instance. Failures on
 * the reflective path surface as the checked a_2.
 */
package com.google.android.material.internal;

import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;

import java.lang.reflect.Constructor;

import androidx.core.util.Preconditions;

final class u_2 {

  // Set once the hidden StaticLayout constructor has been looked up.
  private static boolean o = false;
  // Text direction handed to the hidden constructor.
  private static Object q;
  /**
   * Cached result of the reflective lookup in b(); stays null until that lookup succeeds.
   */
  private static Constructor p;
  // Default hyphenation frequency.
  static final int n = Build.VERSION.SDK_INT >= 23 ? 1 : 0;
  private final TextPaint b; // paint
  private CharSequence a; // text
  private final int c; // width
  private int d; // start
  private int e; // end
  private Layout.Alignment f; // alignment
  private float h; // spacing add
  private float i; // spacing multiplier
  private boolean l; // right-to-left
  private int j; // hyphenation frequency
  private boolean k; // include pad
  private TextUtils.TruncateAt m; // ellipsize
  private int g; // max lines

  /**
   * Starts with the whole text as the range (0 to its length), normal alignment, no line limit,
   * spacing add 0 and multiplier 1, padding included and no ellipsize; the right-to-left flag
   * keeps the boolean default of false.
   */
  private u_2(CharSequence text, TextPaint paint, int width) {
    this.a = text;
    this.b = paint;
    this.c = width;
    this.d = 0;
    this.e = text.length();
    this.f = Layout.Alignment.ALIGN_NORMAL;
    this.g = Integer.MAX_VALUE;
    this.h = 0.0F;
    this.i = 1.0F;
    this.j = n;
    this.k = true;
    this.m = null;
  }

  /**
   * Runs the lookup at most once per process through the static flag o, so the direction saved in
   * q is the one chosen by whichever instance ran it first. Any failure is rethrown as a_2, and o
   * stays false so a later call tries again.
   */
  private void b() throws a_2 {
    if (o) {
      return;
    }

    try {
      boolean isRtlLayout = this.l && Build.VERSION.SDK_INT >= 23;
      q = isRtlLayout ? TextDirectionHeuristics.RTL : TextDirectionHeuristics.LTR;

      // Asks for the constructor taking text, start, end, paint, width, alignment, text direction,
      // two spacing floats, include pad, ellipsize, ellipsized width and max lines, in the order
      // that newInstance in a() passes them.
      p = StaticLayout.class.getDeclaredConstructor(
              CharSequence.class,
              Integer.TYPE, Integer.TYPE, TextPaint.class, Integer.TYPE, Layout.Alignment.class,
              TextDirectionHeuristic.class,
              Float.TYPE, Float.TYPE, Boolean.TYPE, TextUtils.TruncateAt.class,
              Integer.TYPE, Integer.TYPE);
      // Lets newInstance call the constructor whatever its declared access.
      p.setAccessible(true);
      o = true;
    } catch (Exception exception) {
      throw new a_2(exception);
    }
  }

  public static u_2 c(CharSequence text, TextPaint paint, int width) {
    return new u_2(text, paint, width);
  }

  /**
   * Writes back into the instance: the end index is clamped, and for a single right-to-left line
   * on API 23+ the alignment is switched, so both changes carry into any later call.
   */
  public StaticLayout a() throws a_2 {
    if (this.a == null) {
      this.a = "";
    }

    // A negative width is clamped to 0, so neither ellipsize nor the layout receives a negative
    // width.
    int maxWidth = Math.max(0, this.c);
    CharSequence charSequence = this.a;
    // With exactly one line, the text is shortened to fit the width before layout, using the
    // ellipsize mode in m.
    if (this.g == 1) {
      charSequence = TextUtils.ellipsize(
              this.a,
              this.b,
              maxWidth,
              this.m);
    }

    // The end index must stay inside the text actually laid out; for example, a 40-character text
    // ellipsized to 15 characters moves an end of 40 down to 15.
    this.e = Math.min(charSequence.length(), this.e);
    StaticLayout staticLayout;
    if (Build.VERSION.SDK_INT >= 23) {
      // A single right-to-left line is aligned to the opposite side.
      if (this.l && this.g == 1) {
        this.f = Layout.Alignment.ALIGN_OPPOSITE;
      }

      StaticLayout.Builder builder =
              StaticLayout.Builder.obtain(charSequence, this.d, this.e, this.b, maxWidth);
      builder
              .setAlignment(this.f)
              .setIncludePad(this.k)
              .setTextDirection(this.l ? TextDirectionHeuristics.RTL : TextDirectionHeuristics.LTR);
      if (this.m != null) {
        builder.setEllipsize(this.m);
      }

      builder.setMaxLines(this.g);
      // Line spacing is set only when it differs from the defaults of 0 extra and multiplier 1.
      if (this.h != 0.0F || this.i != 1.0F) {
        builder.setLineSpacing(this.h, this.i);
      }
      // Hyphenation frequency is applied only when more than one line is allowed.
      if (this.g > 1) {
        builder.setHyphenationFrequency(this.j);
      }

      staticLayout = builder.build();
    } else {
      // This path passes fixed spacing of 1.0 and 0.0, no ellipsize mode, and the width as
      // ellipsized width, so the spacing, hyphenation and ellipsize setters take effect only on
      // the Builder path. Single-line text is still shortened by the step above.
      this.b();
      try {
        Object layoutObject = ((Constructor) Preconditions.checkNotNull(p)).newInstance(
                charSequence, this.d, this.e, this.b, maxWidth, this.f,
                Preconditions.checkNotNull(q), 1.0F, 0.0F,
                this.k, (TextUtils.TruncateAt) null, maxWidth, this.g);

        staticLayout = (StaticLayout) layoutObject;
      } catch (Exception exception) {
        throw new a_2(exception);
      }
    }

    return staticLayout;
  }

  public u_2 d(Layout.Alignment alignment) {
    this.f = alignment;
    return this;
  }

  public u_2 e(TextUtils.TruncateAt ellipsize) {
    this.m = ellipsize;
    return this;
  }

  public u_2 f(int hyphenationFrequency) {
    this.j = hyphenationFrequency;
    return this;
  }

  public u_2 g(boolean includePad) {
    this.k = includePad;
    return this;
  }

  public u_2 h(boolean rtl) {
    this.l = rtl;
    return this;
  }

  public u_2 i(float add, float mult) {
    this.h = add;
    this.i = mult;
    return this;
  }

  public u_2 j(int maxLines) {
    this.g = maxLines;
    return this;
  }

  /**
   * Checked wrapper for failures on the reflective path; its message appends the cause's message.
   */
  static class a_2 extends Exception {
    a_2(Throwable cause) {
      super("Error thrown initializing StaticLayout " + cause.getMessage(), cause);
    }
  }
}
