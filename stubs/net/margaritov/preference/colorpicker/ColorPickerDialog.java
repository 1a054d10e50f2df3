/*
 * Stand-in for the ColorPickerPreference library's ColorPickerDialog (net.margaritov, not served
 * here): a dialog that picks a colour with three sliders (red, green, blue) over a swatch of the
 * colour so far. OK hands the colour to the OnColorChangedListener and closes; Cancel only closes.
 */
package net.margaritov.preference.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * The sliders start at the red, green and blue of initialColor, so that colour's alpha is dropped
 * and getColor() is always opaque; the library's dialog keeps the initial alpha instead. OK
 * reports nothing when no listener is set.
 */
public class ColorPickerDialog extends AlertDialog {

    /** Receives the colour the user picked. */
    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    private final SeekBar[] channels = new SeekBar[3];
    private final TextView swatch;
    private OnColorChangedListener listener;

    public ColorPickerDialog(Context context, int initialColor) {
        super(context);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);
        swatch = new TextView(context);
        swatch.setMinHeight(pad * 3);
        layout.addView(swatch, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pad * 3));
        int[] start = {Color.red(initialColor), Color.green(initialColor), Color.blue(initialColor)};
        for (int i = 0; i < 3; i++) {
            SeekBar bar = new SeekBar(context);
            bar.setMax(255);
            bar.setProgress(start[i]);
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    swatch.setBackgroundColor(getColor());
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            channels[i] = bar;
            layout.addView(bar);
        }
        swatch.setBackgroundColor(getColor());
        setView(layout);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), (DialogInterface dialog, int which) -> {
            if (listener != null) {
                listener.onColorChanged(getColor());
            }
        });
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (DialogInterface dialog, int which) -> {
        });
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    /** The colour the sliders show, opaque. */
    public int getColor() {
        return Color.rgb(channels[0].getProgress(), channels[1].getProgress(), channels[2].getProgress());
    }
}
