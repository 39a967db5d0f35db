/*
 * Checks the remotely served values read through HttpUtils: a page fetched from Server by
 * Native_InitPronounce supplies typed values, keys it lacks give the caller's default, a later
 * init fetches again, and a page without its end marker or a stopped server leaves the earlier
 * values in place, even across a relaunch.
 */
package garnelix.shibu.busulive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import garnelix.shibu.util.HttpUtils;
import standin.Phone;
import standin.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {
    /**
     * The same port Phone.start hands to Server, taken from a system property that the test run
     * must set.
     */
    private static final int PORT = Integer.getInteger("http.proxyPort");

    private static void init() throws Exception {
        assertTrue(HttpUtils.Native_InitPronounce());
        // Waits for the request to finish before any value is read.
        Phone.settle();
    }

    /** Has the stand-in server answer with this page until the next Phone.start. */
    private static void serve(String page) throws Exception {
        File file = File.createTempFile("pron", ".txt");
        Files.writeString(file.toPath(), page);
        Server.start(PORT, file.getPath());
    }

    @Test
    public void servedValuesAnswerAndMissingKeysDefault() throws Exception {
        Phone.start();
        // Launching alone loads nothing.
        assertFalse(HttpUtils.Native_HasPronounceLoaded());
        init();
        assertTrue(HttpUtils.Native_HasPronounceLoaded());
        assertEquals(7, HttpUtils.Native_GetIntPronounce("stage", 3));
        assertEquals(1.25f, HttpUtils.Native_GetFloatPronounce("speed", 0f), 0f);
        assertEquals(0.333, HttpUtils.Native_GetDoublePronounce("ratio", 0), 0);
        assertFalse(HttpUtils.Native_GetBoolPronounce("tutorial", true));
        assertTrue(HttpUtils.Native_GetBoolPronounce("event", false));
        assertEquals("welcome", HttpUtils.Native_GetStringPronounce("greeting", "x"));
        assertEquals("x", HttpUtils.Native_GetStringPronounce("missing", "x"));
        assertEquals(5, HttpUtils.Native_GetIntPronounce("missing", 5));
    }

    @Test
    public void secondInitFetchesAgain() throws Exception {
        Phone.start();
        init();
        serve("PronounceStart{stage=9}PronounceEnd");
        init();
        assertEquals(9, HttpUtils.Native_GetIntPronounce("stage", 3));
    }

    @Test
    public void cachedValuesStayWithoutMarkersOrServer() throws Exception {
        Phone.start();
        init();
        // Without the end marker this page is ignored, so stage keeps the 7 from the first page
        // rather than becoming 1.
        serve("PronounceStart{stage=1} but no end marker");
        Phone.restart();
        init();
        assertEquals(7, HttpUtils.Native_GetIntPronounce("stage", 3));

        // With no server the fetch fails, and the values stored earlier still answer.
        Server.stop();
        Phone.restart();
        init();
        assertEquals("welcome", HttpUtils.Native_GetStringPronounce("greeting", "x"));
    }
}
