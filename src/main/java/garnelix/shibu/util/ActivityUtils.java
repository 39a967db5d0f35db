package garnelix.shibu.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

import garnelix.shibu.busulive.MainActivity;

public class ActivityUtils {
    public static void DebugPrint(String text) {
        if (MainActivity.Native_IsDebug()) {
            Log.d("ActivityUtils", text);
        }
    }

    /**
     * Safe to call from a background thread: the toast is shown on the UI thread.
     */
    public static void ShowToast(final Activity activity, final String text) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The game writes its screenshots into the app's files dir.
     */
    public static File GetFileFromBitmapFileName(Context context, String fileName) {
        return new File(context.getFilesDir(), fileName);
    }
}
