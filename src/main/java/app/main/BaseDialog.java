/*
 * A DialogFragment base that places every dialog on one app theme and, in the lite build, loads an
 * ad into the dialog's ad WebView each time the dialog resumes. Load failures are printed so that
 * the dialog still opens.
 */
package app.main;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;

import app.backup.AppConstants;

import com.pelvofen.mailapplib.R;

/**
 * Handles consistent styling and initialization of dialogs.
 */
public class BaseDialog extends DialogFragment {

    @Override
    public void onResume() {
        super.onResume();
        try {
            if (AppConstants.isLite) {
                // requireView throws if no view was created; the outer catch prints that.
                final View dialog = requireView();
                final WebView ad = dialog.findViewById(R.id.wbv_ad);
                // Dialogs whose layout has no ad WebView skip the load.
                if (ad != null) {
                    try {
                        AdLoader.INSTANCE.loadAd(ad);
                        ad.setVisibility(View.VISIBLE);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setStyle(final int style, final int theme) {
        // Only the no-title style is kept; any other style becomes normal, and the passed theme is
        // always replaced by the app dialog theme.
        if (style == STYLE_NO_TITLE) {
            super.setStyle(STYLE_NO_TITLE, R.style.MailAppFragmentDialog);
        } else {
            super.setStyle(STYLE_NORMAL, R.style.MailAppFragmentDialog);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
