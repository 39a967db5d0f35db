package garnelix.shibu.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class WebViewUtils {
    private static WebViewUtils instance;
    private static Context mContext;

    public WebViewUtils(Context context) {
        mContext = context;
        instance = this;
    }

    public static void Native_OpenWebView(String url) {
    }

    public static void Native_CloseWebView() {
    }

    /**
     * Hands the URL to whichever app handles ACTION_VIEW. It needs a constructed WebViewUtils to
     * supply the context.
     */
    public static void Native_OpenWebPage(String url) {
        Uri uri = Uri.parse(url);
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        WebViewUtils.mContext.startActivity(i);
    }
}
