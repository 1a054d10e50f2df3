/*
 * Keeps one TextPaint styled from a TextAppearance and answers text-width queries from a cached
 * value. h() applies a new style to the paint, taking the delegate's drawable state between the
 * measure and draw updates, then marks the width stale and notifies the delegate. The font
 * callback does the same when an asynchronous font arrives or fails. The delegate is held weakly,
 * so each notification first checks that it is still there.
 */
package com.google.android.material.internal;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;

import java.lang.ref.WeakReference;

import com.google.android.material.resources.TextAppearanceFontCallback;
import com.google.android.material.resources.TextAppearance;

/**
 * Holds the paint for a TextAppearance and caches the measured text width. The cache is marked stale
 * when the style changes or a font finishes loading.
 */
public class v_2 {
  private final TextPaint a = new TextPaint(1);
  /**
   * A font failure always marks the width stale and notifies the delegate; a retrieved font does
   * so only when it is not a priority result.
   */
  private final TextAppearanceFontCallback b = new TextAppearanceFontCallback() {
    @Override
    public void onFontRetrievalFailed(int reason) {
      v_2.this.d = true;
      b_2 delegate = (b_2) v_2.this.e.get();
      if (delegate != null) {
        delegate.a();
      }

    }

    @Override
    public void onFontRetrieved(Typeface typeface, boolean isPriority) {
      if (!isPriority) {
        v_2.this.d = true;
        b_2 delegate = (b_2) v_2.this.e.get();
        if (delegate != null) {
          delegate.a();
        }

      }
    }
  };

  // Set when the cached text width has to be measured again.
  private boolean d = true;
  // Cached text width.
  private float c;
  /**
   * Held weakly so this holder doesn't keep the delegate alive; get() may return null, and every
   * use checks for that.
   */
  private WeakReference<b_2> e;
  private TextAppearance f;

  public v_2(b_2 delegate) {
    this.e = new WeakReference<>(null);
    this.g(delegate);
  }

  private float c(CharSequence charSequence) {
    float width = charSequence == null ? 0.0F : this.a.measureText(charSequence, 0, charSequence.length());
    return width;
  }

  public TextAppearance d() {
    return this.f;
  }

  public TextPaint e() {
    return this.a;
  }

  /**
   * The cache is not keyed on the text: while d is false, any text gets the last width, so callers
   * must call i(true) when the text changes. Null text measures as 0.
   */
  public float f(String text) {
    if (!this.d) {
      return this.c;
    } else {
      this.c = this.c(text);
      this.d = false;
      return this.c;
    }
  }

  public void g(b_2 delegate) {
    this.e = new WeakReference<>(delegate);
  }

  /**
   * Does nothing when the same style object is passed again. A null style leaves the paint as it
   * was but still notifies the delegate.
   */
  public void h(TextAppearance style, Context context) {
    if (this.f != style) {
      this.f = style;
      if (style != null) {
        style.updateMeasureState(context, this.a, this.b);
        b_2 delegate = (b_2) this.e.get();
        if (delegate != null) {
          // Set before updateDrawState so that call works with the delegate's current drawable
          // state.
          this.a.drawableState = delegate.getState();
        }

        style.updateDrawState(context, this.a, this.b);
        this.d = true;
      }

      b_2 delegate = (b_2) this.e.get();
      if (delegate != null) {
        delegate.a();
        delegate.onStateChange(delegate.getState());
      }

    }
  }

  public void i(boolean dirty) {
    this.d = dirty;
  }

  /**
   * Needs a style set through h() first; with none, f is null and this throws
   * NullPointerException.
   */
  public void j(Context context) {
    this.f.updateDrawState(context, this.a, this.b);
  }

  public interface b_2 {
    void a();

    int[] getState();

    boolean onStateChange(int[] state);
  }
}
