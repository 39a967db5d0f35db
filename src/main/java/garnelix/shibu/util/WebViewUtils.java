/*
 * Lets native code show a full-screen WebView over the activity, remove it, or open a URL in an
 * external app. The constructor stores the context and itself in static fields that every static
 * method reads, so it must run first.
 */
package garnelix.shibu.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewUtils {
    private static WebViewUtils instance;
    private static Context mContext;
    private WebView mWebView = null;

    public WebViewUtils(Context context) {
        mContext = context;
        instance = this;
    }

    /**
     * Shows a WebView over the game's view, or loads the URL in the one already showing. The context
     * must be the game's Activity.
     */
    public static void Native_OpenWebView(final String url) {
        final Activity activity = (Activity) mContext;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The view is created once and reused, so later calls only load the new URL. The
                // WebViewClient keeps link navigation inside this view.
                if (instance.mWebView == null) {
                    instance.mWebView = new WebView(activity);
                    instance.mWebView.setWebViewClient(new WebViewClient());
                    activity.addContentView(instance.mWebView, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
                instance.mWebView.loadUrl(url);
            }
        });
    }

    public static void Native_CloseWebView() {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Detaches the view from its parent and drops it, so the next open builds a new
                // one; with no view open this does nothing.
                if (instance.mWebView != null) {
                    ((ViewGroup) instance.mWebView.getParent()).removeView(instance.mWebView);
                    instance.mWebView = null;
                }
            }
        });
    }

    public static void Native_OpenWebPage(String url) {
        // The URL is handed to whichever app handles ACTION_VIEW for the URI, such as a browser.
        Uri uri = Uri.parse(url);
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        WebViewUtils.mContext.startActivity(i);
    }
}
