/*
 * Checks the two ways a page is shown: Native_OpenWebPage hands the URL to the phone's browser,
 * while Native_OpenWebView places a WebView over the game, reuses it for a later URL and takes it
 * away again on close.
 */
package garnelix.shibu.busulive;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import garnelix.shibu.util.WebViewUtils;
import standin.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebViewUtilsTest {
    private static List<View> webViews(MainActivity activity) {
        // Phone.views skips hidden views, so only visible web views are counted.
        List<View> views = Phone.views(activity.getWindow().getDecorView());
        views.removeIf(view -> !(view instanceof WebView));
        return views;
    }

    @Test
    public void webPageGoesToTheBrowser() throws Exception {
        Phone.start();
        WebViewUtils.Native_OpenWebPage("https://example.org/news");
        Phone.settle();
        // Phone.settle records an intent with no target component as browsed.
        assertEquals(List.of("https://example.org/news"), Phone.browsed);
    }

    @Test
    public void webViewOpensOverTheGameAndCloses() throws Exception {
        MainActivity activity = Phone.start();
        WebViewUtils.Native_OpenWebView("https://example.org/help");
        Phone.settle();
        WebView webView = (WebView) webViews(activity).get(0);
        assertEquals("https://example.org/help", shadowOf(webView).getLastLoadedUrl());

        WebViewUtils.Native_OpenWebView("https://example.org/faq");
        Phone.settle();
        // The same view loads the second URL, and no second WebView is added.
        assertSame(webView, webViews(activity).get(0));
        assertEquals("https://example.org/faq", shadowOf(webView).getLastLoadedUrl());

        WebViewUtils.Native_CloseWebView();
        Phone.settle();
        assertEquals(0, webViews(activity).size());
    }
}
