package com.pelvofen.mailapplib.emaileditor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvofen.mailapplib.R;

import org.jetbrains.annotations.Nullable;

/**
 * Token row in the email editor. Shows a close icon beside the name while the
 * token is selected.
 */
public final class TokenLayout extends LinearLayout {

    public TokenLayout(@Nullable Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        TextView name = (TextView) findViewById(R.id.name);
        if (selected) {
            name.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_close, 0);
        } else {
            name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }
}
