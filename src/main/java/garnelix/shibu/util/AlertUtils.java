/*
 * Shows a blocking alert with a title and up to three buttons, holding either a message or a
 * custom view, and reports the pressed button to an AlertCallbacks object. The constructor stores
 * the activity in a static field that both ShowAlertView overloads build on, so one instance must
 * exist before the first alert, and each later construction replaces it.
 */
package garnelix.shibu.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

public class AlertUtils {
    private static Activity mContext;

    /**
     * Exactly one of these is called per button press, on the UI thread where the dialog's click
     * listener runs.
     */
    public interface AlertCallbacks {
        void alertPositiveCallback();
        void alertNegativeCallback();
        void alertNeutralCallback();
    }

    public AlertUtils(Activity context) {
        mContext = context;
    }

    public static void ShowAlertView(String title, String message, String positive, String negative,
                                     String neutral, AlertCallbacks callbacks) {
        show(new AlertDialog.Builder(mContext).setMessage(message), title, positive, negative, neutral, callbacks);
    }

    /**
     * The view may still sit in an earlier dialog (the confirm dialog reopens after re-authorising),
     * so it is taken out of that one first.
     */
    public static void ShowAlertView(String title, View view, String positive, String negative,
                                     String neutral, AlertCallbacks callbacks) {
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        show(new AlertDialog.Builder(mContext).setView(view), title, positive, negative, neutral, callbacks);
    }

    /**
     * Must be called on the UI thread. The dialog can't be cancelled, so every way out calls back.
     */
    private static void show(AlertDialog.Builder builder, String title, String positive, String negative,
                             String neutral, final AlertCallbacks callbacks) {
        // One listener serves all three buttons and tells them apart by which; any value other
        // than positive or negative, that is the neutral button, goes to the neutral callback.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    callbacks.alertPositiveCallback();
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    callbacks.alertNegativeCallback();
                } else {
                    callbacks.alertNeutralCallback();
                }
            }
        };
        builder.setTitle(title)
                .setCancelable(false)
                .setPositiveButton(positive, listener)
                .setNegativeButton(negative, listener)
                .setNeutralButton(neutral, listener)
                .show();
    }
}
