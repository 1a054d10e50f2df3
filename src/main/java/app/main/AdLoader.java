/*
 * Fills a given WebView with a small inline HTML page whose body holds only an external ad script.
 * The page is loaded as data and the view's background made transparent. Any failure, including a
 * method missing on the running platform, is logged instead of thrown.
 */
package app.main;

import android.annotation.SuppressLint;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Loads the default ad into a WebView.
 */
public final class AdLoader {
    /**
     * Eagerly created single instance; the private constructor keeps callers from making others.
     */
    public static final AdLoader INSTANCE = new AdLoader();

    private static final String TAG = AdLoader.class.getName();

    private AdLoader() {
    }

    @SuppressLint("SetJavaScriptEnabled")
    public final void loadAd(WebView ad) {
        try {
            ad.setWebChromeClient(new WebChromeClient());
            WebSettings settings = ad.getSettings();
            // JavaScript must be on, because the page body has no content except the external
            // script.
            settings.setJavaScriptEnabled(true);
            String html = "<html><head>" +
                    "<style type='text/css'>body{margin:auto auto;text-align:center;} " +
                    "img{width:100%25;} </style>" +
                    "<title>MC Home</title>" +
                    "</head>" +
                    "<body style=\"margin: 0; padding: 0\">" +
                    "<script type=\"text/javascript\" " +
                    "src=\"https://ad.leadboltads.net/show_app_ad.js?section_id=YOUR_SECTION_ID\"></script>" +
                    "</body></html>";
            ad.loadData(html, "text/html", "utf8");
            // Color value zero is fully transparent, so the host layout shows behind the page.
            ad.setBackgroundColor(0);
        } catch (NoSuchMethodError e) {
            Log.e(TAG, "NoSuchMethodError: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
    }
}
