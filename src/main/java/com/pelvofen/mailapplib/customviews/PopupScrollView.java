/*
 * A ScrollView subclass with no behaviour of its own. Its two-argument constructor is the one the
 * layout inflater calls, so the view can be named in XML layouts.
 */
package com.pelvofen.mailapplib.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import org.jetbrains.annotations.Nullable;

public final class PopupScrollView extends ScrollView {
    /******************************************************************************
     * METHODS
     ******************************************************************************/
    public PopupScrollView(@Nullable Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }
}
