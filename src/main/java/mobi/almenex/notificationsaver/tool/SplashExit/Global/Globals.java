package mobi.almenex.notificationsaver.tool.SplashExit.Global;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Settings of the splash and exit screens and the token registration.
 */
public class Globals {
    /**
     * Where SendAppToken posts the token. The system property url_gcm overrides the default, which
     * is the token stand-in (stubs/TokenServer.java) on this machine.
     */
    public static String url_gcm = System.getProperty("url_gcm", "http://127.0.0.1:8089/token");
    public static final String APP_ID = "mobi.almenex.notificationsaver.tool";

    public static boolean getPrefBoolean(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
    }

    public static void setPrefBoolean(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }
}
