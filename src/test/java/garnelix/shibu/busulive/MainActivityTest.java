/*
 * Checks that launching the app sets up its static entry points: value getters answer with
 * defaults, the progress indicator shows and hides, and the debug check follows the application
 * flags.
 */
package garnelix.shibu.busulive;

import android.content.pm.ApplicationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import garnelix.shibu.util.HttpUtils;
import standin.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithEntryPointsAndIndicator() throws Exception {
        MainActivity activity = Phone.start();
        // No init has run yet, so the default 3 comes back.
        assertEquals(3, HttpUtils.Native_GetIntPronounce("stage", 3));

        MainActivity.Native_ShowIndicator("posting...");
        Phone.settle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        MainActivity.Native_HideIndicator();
        Phone.settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        assertFalse(MainActivity.Native_IsDebug());
        // Native_IsDebug reads the flags on each call, so this change shows at once.
        activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(MainActivity.Native_IsDebug());
    }
}
