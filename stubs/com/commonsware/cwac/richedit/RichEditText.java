/*
 * Stand-in for CWAC's RichEditText (com.commonsware.cwac:richedit, not served here): an EditText
 * whose selected text can be made bold, italic or underlined. enableActionModes(true) adds those
 * three to the menu that appears over a selection; each applies its span to the selected range.
 * The styled text is read back with getText() (e.g. as HTML through Html.toHtml).
 */
package com.commonsware.cwac.richedit;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

public class RichEditText extends EditText {

    private static final int BOLD = 1;
    private static final int ITALIC = 2;
    private static final int UNDERLINE = 3;

    public RichEditText(Context context) {
        super(context);
    }

    public RichEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RichEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** With enabled, the selection menu offers bold, italic and underline. */
    public void enableActionModes(boolean enabled) {
        setCustomSelectionActionModeCallback(enabled ? new FormatCallback() : null);
    }

    /** Styles the selected text: BOLD, ITALIC or UNDERLINE; nothing without a selection. */
    void applyFormat(int format) {
        int start = getSelectionStart();
        int end = getSelectionEnd();
        if (start == end) {
            return;
        }
        Editable text = getText();
        Object span = format == UNDERLINE ? new UnderlineSpan()
                : new StyleSpan(format == BOLD ? Typeface.BOLD : Typeface.ITALIC);
        text.setSpan(span, Math.min(start, end), Math.max(start, end), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private final class FormatCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            menu.add(Menu.NONE, BOLD, Menu.NONE, "B");
            menu.add(Menu.NONE, ITALIC, Menu.NONE, "I");
            menu.add(Menu.NONE, UNDERLINE, Menu.NONE, "U");
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int id = item.getItemId();
            if (id == BOLD || id == ITALIC || id == UNDERLINE) {
                applyFormat(id);
                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
        }
    }
}
