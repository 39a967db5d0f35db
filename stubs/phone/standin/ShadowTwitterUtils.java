// Stand-in for the game's C++ side of TwitterUtils' four native callbacks: prints and records each call.
package standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

import garnelix.shibu.util.TwitterUtils;

@Implements(TwitterUtils.class)
public class ShadowTwitterUtils {
    public static final List<String> calls = new ArrayList<>();

    @Implementation
    protected static void shareSuccessCallbackJni() {
        call("shareSuccessCallbackJni");
    }

    @Implementation
    protected static void shareFailureCallbackJni() {
        call("shareFailureCallbackJni");
    }

    @Implementation
    protected static void shareAlwaysCallbackJni() {
        call("shareAlwaysCallbackJni");
    }

    @Implementation
    protected static void shareCancelCallbackJni() {
        call("shareCancelCallbackJni");
    }

    private static void call(String name) {
        calls.add(name);
        System.out.println("native: " + name);
    }
}
