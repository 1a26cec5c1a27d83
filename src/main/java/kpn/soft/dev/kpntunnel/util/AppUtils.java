/*
 * Version flags and small helpers shared across the app.
 */
package kpn.soft.dev.kpntunnel.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import kpn.soft.dev.kpntunnel.activities.MainActivity;

public class AppUtils {

    /**
     * Both flags are fixed when the class loads: API level 16 and up for usePie, 21 and up for
     * isLollipop.
     */
    public static final boolean usePie = Build.VERSION.SDK_INT >= 16;
    public static final boolean isLollipop = Build.VERSION.SDK_INT >= 21;

    /** Opens the main screen. */
    public static PendingIntent getContentIntent(Context context) {
        return PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
    }

    /** Keeps the first and last characters and stars the rest. */
    public static String mask(String text) {
        // Text shorter than three characters is kept as is; "host:22" becomes "h*****2", one star
        // per hidden character.
        if (text.length() < 3) return text;
        StringBuilder masked = new StringBuilder().append(text.charAt(0));
        for (int i = 2; i < text.length(); i++) masked.append('*');
        return masked.append(text.charAt(text.length() - 1)).toString();
    }
}
