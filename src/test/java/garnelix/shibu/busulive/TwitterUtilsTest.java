/*
 * Walks the Twitter share flow end to end. Without a stored token, posting sends the browser to
 * the sign-in page, whose redirect back into the app leads to a confirm dialog with the image and
 * an editable text; confirming posts to Server and reports success. With a token the confirm
 * dialog shows at once, and cancel, a refused post, or a failed or denied sign-in each end in the
 * matching callbacks, which ShadowTwitterUtils.calls records in order.
 */
package garnelix.shibu.busulive;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import garnelix.shibu.util.TwitterUtils;
import standin.Phone;
import standin.Server;
import standin.ShadowTwitterUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TwitterUtilsTest {
    private static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return (AlertDialog) dialog;
    }

    /**
     * Settling after the click lets the posting request and the dialogs or callbacks that follow
     * it run.
     */
    private static void tap(int button) throws Exception {
        dialog().getButton(button).performClick();
        Phone.settle();
    }

    private static void post(String text, String imageName) throws Exception {
        // Cleared first so each check sees only the callbacks of this post.
        ShadowTwitterUtils.calls.clear();
        TwitterUtils.Native_TwitterPost(text, imageName, "");
        Phone.settle();
    }

    /** Stores a token that the stand-in never issued, as a sign-in that has expired. */
    private static void signInWithStaleToken(MainActivity activity) {
        // commit writes at once, so the token is in place before the next post reads it.
        activity.getSharedPreferences("TwitterOAuthActivity", Context.MODE_PRIVATE).edit()
                .putString("token", "stale").putString("token_secret", "stale").commit();
    }

    @Test
    public void signsInThenPostsEditedTextAndImage() throws Exception {
        MainActivity activity = Phone.start();
        Path shot = Path.of("src/main/res/mipmap-mdpi/ic_launcher.png");
        // Copied into the files dir, where ActivityUtils.GetFileFromBitmapFileName looks the image
        // name up.
        Files.copy(shot, new File(activity.getFilesDir(), "shot.png").toPath());
        post("first run", "shot.png");
        // The first browsed URL is the sign-in page; opening it follows the redirect back into the
        // app's callback activity.
        Phone.open(Phone.browsed.get(0));
        Phone.settle();

        List<View> views = Phone.views(dialog().getWindow().getDecorView());
        assertTrue(views.stream().anyMatch(view -> view instanceof ImageView && ((ImageView) view).getDrawable() != null));
        EditText field = (EditText) views.stream().filter(view -> view instanceof EditText).findFirst().get();
        assertEquals("first run", field.getText().toString());
        field.setText("first run done");
        tap(DialogInterface.BUTTON_POSITIVE);

        // The byte count matching the file's size shows that the image went up unchanged, together
        // with the edited text.
        assertEquals("\"first run done\" with " + Files.size(shot) + " bytes of media", Server.posts.get(Server.posts.size() - 1));
        assertEquals(List.of("shareSuccessCallbackJni", "shareAlwaysCallbackJni"), ShadowTwitterUtils.calls);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void signedInShowsConfirmAndEndsInCancelOrFailure() throws Exception {
        MainActivity activity = Phone.start();
        signInWithStaleToken(activity);
        post("cancelled", "");
        // A stored token skips the browser and goes straight to the confirm dialog.
        assertTrue(Phone.browsed.isEmpty());
        tap(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(List.of("shareCancelCallbackJni", "shareAlwaysCallbackJni"), ShadowTwitterUtils.calls);

        post("refused", "");
        tap(DialogInterface.BUTTON_POSITIVE);
        assertEquals("投稿に失敗しました。通信環境を確認してください", shadowOf(dialog()).getMessage().toString());
        tap(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(List.of("shareFailureCallbackJni", "shareAlwaysCallbackJni"), ShadowTwitterUtils.calls);
    }

    @Test
    public void callbackWithoutVerifierCancelsAndBadVerifierFails() throws Exception {
        Phone.start();
        post("not yet", "");
        Phone.open("busulive://twitter/callback?denied=1");
        // A denied sign-in only shows a toast; ShadowTwitterUtils records no callback.
        assertEquals("twitter認証がキャンセルされました", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowTwitterUtils.calls.isEmpty());

        post("not yet", "");
        Phone.open("busulive://twitter/callback?oauth_token=none&oauth_verifier=wrong");
        Phone.settle();
        assertEquals("twitter認証に失敗しました", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("shareFailureCallbackJni", "shareAlwaysCallbackJni"), ShadowTwitterUtils.calls);
    }
}
