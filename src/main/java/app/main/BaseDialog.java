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
    private Bundle savedBundle;

    @Override
    public void O0() {
        super.O0();
        try {
            if (AppConstants.isLite) {
                final View dialog = requireView();
                final WebView ad = dialog.findViewById(R.id.wbv_ad);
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
        if (style == STYLE_NO_TITLE) {
            super.setStyle(STYLE_NO_TITLE, R.style.MailAppFragmentDialog);
        } else {
            super.setStyle(STYLE_NORMAL, R.style.MailAppFragmentDialog);
        }
    }

    @Override
    public void t0(final Bundle savedInstanceState) {
        // Hands the previously stored bundle to super and keeps the new one for the next call.
        super.t0(this.savedBundle);
        this.savedBundle = savedInstanceState;
    }
}
