/*
 * Reads and writes preference values: an instance made from a context alone opens the app's
 * default SharedPreferences and becomes the store behind the static LoadInt and SaveInt, while one
 * made with a name opens a private file of that name and leaves the default alone.
 */
package garnelix.shibu.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SaveUtils {
    /**
     * The default store that the static LoadInt and SaveInt use. Only SaveUtils(context) sets it.
     */
    private static SaveUtils instance;

    private SharedPreferences mPreferences;

    public SaveUtils(Context context) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        instance = this;
    }

    public SaveUtils(Context context, String name) {
        mPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public void saveString(String key, String value) {
        // apply updates memory at once and writes to disk in the background.
        mPreferences.edit().putString(key, value).apply();
    }

    public String loadString(String key, String defaultValue) {
        return mPreferences.getString(key, defaultValue);
    }

    public void delete(String key) {
        mPreferences.edit().remove(key).apply();
    }

    public static int LoadInt(String key, int defaultValue) {
        return instance.mPreferences.getInt(key, defaultValue);
    }

    public static void SaveInt(String key, int value) {
        instance.mPreferences.edit().putInt(key, value).apply();
    }
}
