/*
 * Keeps the game's activity in one static field, set once by SetGameActivity, and offers static
 * helpers that read device and game facts from it and from Android: logging, time zone, language,
 * the game's version name and the default proxy. getDeviceGameVersion reads that field, so
 * SetGameActivity must come first; while the field is still null it throws NullPointerException.
 */
package ubisoft.mobile.mobileSDK;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Proxy;
import android.util.Log;

import java.util.Locale;
import java.util.TimeZone;

public class Utils {
    static private Activity gameActivity = null;

    /** The game hands in its activity once at start. */
    public static void SetGameActivity(Activity p_activity) {
        gameActivity = p_activity;
    }

    public static Activity GetGameActivity() {
        return gameActivity;
    }

    /** Levels 0 (call traces) to 4 (errors) map to Log.VERBOSE to Log.ERROR. */
    public static void LogT(String p_tag, int p_level, String p_message) {
        // The level is added to Log.VERBOSE (2), so level 0 gives VERBOSE and level 4 gives ERROR
        // (6).
        Log.println(Log.VERBOSE + p_level, p_tag, p_message);
    }

    public static String getTimezone() {
        return TimeZone.getDefault().getID();
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /** The game's versionName, "" when it has none. */
    public static String getDeviceGameVersion() {
        try {
            String version = gameActivity.getPackageManager().getPackageInfo(gameActivity.getPackageName(), 0).versionName;
            return version == null ? "" : version;
        } catch (PackageManager.NameNotFoundException ex) {
            return "";
        }
    }

    public static String getProxyName() {
        return Proxy.getDefaultHost();
    }

    /** -1 when no proxy is set. */
    public static int getProxyPort() {
        return Proxy.getDefaultPort();
    }
}
