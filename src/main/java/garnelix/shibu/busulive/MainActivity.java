/*
 * Hosts the game as a cocos2d-x activity and gives other code static entry points into it.
 * onCreate stores the running activity in a static field and hands it to each util helper; the
 * Native_ methods then read the debuggable flag, or show and hide a single non-cancelable progress
 * dialog. Show and hide may be called from any thread, since both post to the UI thread, which
 * alone reads and writes mIndicator.
 */
package garnelix.shibu.busulive;

import android.app.ProgressDialog;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;

import garnelix.shibu.util.AlertUtils;
import garnelix.shibu.util.HttpUtils;
import garnelix.shibu.util.NotificationUtils;
import garnelix.shibu.util.SaveUtils;
import garnelix.shibu.util.TwitterOAuthActivity;
import garnelix.shibu.util.TwitterUtils;
import garnelix.shibu.util.WebViewUtils;

public class MainActivity extends Cocos2dxActivity {
    /**
     * Set in onCreate; every Native_ method goes through it, so none may run before the activity
     * is created.
     */
    private static MainActivity instance;
    private ProgressDialog mIndicator = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;

        // The default store comes first: NotificationUtils reads its tags from it.
        new SaveUtils(this);
        new AlertUtils(this);
        new HttpUtils(this);
        new NotificationUtils(this);
        new WebViewUtils(this);
        new TwitterUtils(this, TwitterOAuthActivity.class);
    }

    public static boolean Native_IsDebug() {
        return (instance.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void Native_ShowIndicator(final String text) {
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A second show while one is already up is ignored, and its text is not applied.
                if (instance.mIndicator == null) {
                    instance.mIndicator = ProgressDialog.show(instance, null, text, true, false);
                }
            }
        });
    }

    public static void Native_HideIndicator() {
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (instance.mIndicator != null) {
                    instance.mIndicator.dismiss();
                    instance.mIndicator = null;
                }
            }
        });
    }
}
