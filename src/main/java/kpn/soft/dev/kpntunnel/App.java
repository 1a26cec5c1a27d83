/*
 * Keeps the application context in a static field when the process starts and reads every tunnel
 * setting from the default shared preferences through it. All the static getters depend on
 * onCreate having run first, since the context field stays null until then. Numeric settings are
 * kept as strings and parsed on each read, so a change takes effect at the next call without a
 * restart. Message display is posted to the main looper so any worker thread in the tunnel can
 * call it.
 */
package kpn.soft.dev.kpntunnel;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

/**
 * The application: holds its context, shows messages and reads the settings.
 */
public class App extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    /** Shows a Toast on the main thread, whichever thread calls. */
    public static void showMessage(View view, final String message) {
        // Toast needs a thread with a looper; posting to the main looper lets background
        // connection threads report without one of their own.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private static SharedPreferences settings() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static String getString(String key, String defaultValue) {
        return settings().getString(key, defaultValue);
    }

    /**
     * Preferences edited as text are stored as strings, so the number is parsed each time: a
     * stored "22" gives 22, the default string is parsed when the key is absent, and a non-numeric
     * value throws NumberFormatException to the caller.
     */
    private static int getInt(String key, String defaultValue) {
        return Integer.parseInt(getString(key, defaultValue));
    }

    /**
     * Every switch reads false until it has been set.
     */
    private static boolean getBoolean(String key) {
        return settings().getBoolean(key, false);
    }

    public static String getSshHost() { return getString("ssh_host", ""); }
    public static int getSshPort() { return getInt("ssh_port", "22"); }
    public static String getUsername() { return getString("ssh_user", ""); }
    public static String getPassword() { return getString("ssh_password", ""); }
    public static String getPayload() { return getString("payload", ""); }
    public static String getRemoteProxy() { return getString("remote_proxy", ""); }
    public static int getLocalProxyPort() { return getInt("local_proxy_port", "8989"); }
    public static int getSocksPort() { return getInt("socks_port", "1080"); }
    public static int getTimeout() { return getInt("timeout", "30"); }
    public static String getRemoteForward() { return getString("remote_forward", ""); }
    public static String getUdpgwPort() { return getString("udpgw_port", ""); }
    public static String getPrimaryDns() { return getString("primary_dns", "8.8.8.8"); }
    public static String getSecondaryDns() { return getString("secondary_dns", "8.8.4.4"); }
    public static boolean isCustomDnsEnabled() { return getBoolean("custom_dns"); }
    public static boolean isDnsForwardEnabled() { return getBoolean("dns_forward"); }
    public static boolean isCompressionEnabled() { return getBoolean("compression"); }
    public static boolean isKeepAliveEnabled() { return getBoolean("keep_alive"); }
    public static boolean isWakeLockEnabled() { return getBoolean("wake_lock"); }
    public static boolean isSoundEnabled() { return getBoolean("sound"); }
    public static boolean isBuiltInVpn() { return getBoolean("built_in_vpn"); }

    /** A locked SSH server stays out of the log. */
    public static boolean isLogMasked() { return getBoolean("lock_ssh_server"); }

    /**
     * apply writes to disk in the background, while the in-memory value is visible to the next
     * read at once.
     */
    public static void setBuiltInVpn(boolean enabled) {
        settings().edit().putBoolean("built_in_vpn", enabled).apply();
    }
}
