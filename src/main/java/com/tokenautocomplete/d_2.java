/*
 * A TextAppearanceSpan subclass that adds no behaviour. Its constructor passes the font family,
 * style, text size and both colour lists straight to the parent.
 */
package com.tokenautocomplete;

import android.content.res.ColorStateList;
import android.text.style.TextAppearanceSpan;

public final class d_2 extends TextAppearanceSpan {

    public d_2(String family, int style, int textSize, ColorStateList textColor, ColorStateList linkTextColor) {
        super(family, style, textSize, textColor, linkTextColor);
    }
}
