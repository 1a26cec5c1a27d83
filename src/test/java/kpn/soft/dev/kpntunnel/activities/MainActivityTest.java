/*
 * Tests MainActivity's built-in VPN box, its log and start button, and that SettingsActivity
 * disables locked settings. All state goes through the app's default shared preferences, and text
 * idles the main looper first so posted log updates are visible.
 */
package kpn.soft.dev.kpntunnel.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ScrollView;
import android.widget.TextView;

import kpn.soft.dev.kpntunnel.R;
import kpn.soft.dev.kpntunnel.cores.SSHTunnelService;
import kpn.soft.dev.kpntunnel.cores.SocketService;
import kpn.soft.dev.kpntunnel.views.LogView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    private static String text(TextView view) {
        shadowOf(Looper.getMainLooper()).idle();
        return view.getText().toString();
    }

    @Test
    public void opensWithHeaderAndSavedBox_clickSavesAndTellsOnlyWhenOn() {
        // Written before the activity is created so it opens with the saved value.
        settings.edit().putBoolean("built_in_vpn", true).commit();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        TextView log = (TextView) ((ScrollView) activity.findViewById(R.id.log_scroll)).getChildAt(0);
        assertTrue(text(log).contains("+ Sample Tunnel +"));
        assertTrue(activity.builtInVpnCheck.isChecked());

        // Clears toasts from start-up so only those caused by the clicks are counted.
        ShadowToast.reset();
        activity.builtInVpnCheck.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(settings.getBoolean("built_in_vpn", true));
        // Turning the box off saves false and shows no message.
        assertEquals(0, ShadowToast.shownToastCount());
        activity.builtInVpnCheck.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settings.getBoolean("built_in_vpn", false));
        // Turning it on saves true and shows the message.
        assertTrue(ShadowToast.showedToast("Run built-in Rocket VPN"));
    }

    @Test
    public void logKeepsNewestText_startResetsItAndStartsServices() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        LogView log = (LogView) ((ScrollView) activity.findViewById(R.id.log_scroll)).getChildAt(0);
        // 60 lines of about 99 characters each, roughly 6000 characters, more than the log keeps.
        for (int i = 0; i < 60; i++) log.appendLog(i + " " + "x".repeat(96));
        // A new LogView shows the same text after refresh, so the log is kept outside any single
        // view.
        LogView recreated = new LogView(activity);
        recreated.refresh();
        String kept = text(recreated);
        assertFalse(kept.contains("Sample Tunnel"));
        // The oldest text, header included, has been dropped while the newest line stays, and the
        // total is under 5000 characters.
        assertTrue(kept.contains("59 x") && kept.length() < 5000);

        // Start resets the log to the header alone and starts SocketService, then
        // SSHTunnelService, in that order.
        activity.findViewById(R.id.start_button).performClick();
        assertTrue(text(log).startsWith("+ Sample Tunnel +") && !text(log).contains("x"));
        assertEquals(SocketService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertEquals(SSHTunnelService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void lockedSettingIsDisabled() {
        // lock_ssh_server disables the host and port settings but leaves the payload editable.
        settings.edit().putBoolean("lock_ssh_server", true).commit();
        PreferenceActivity screen = Robolectric.setupActivity(SettingsActivity.class);
        assertFalse(screen.findPreference("ssh_host").isEnabled());
        assertFalse(screen.findPreference("ssh_port").isEnabled());
        assertTrue(screen.findPreference("payload").isEnabled());
    }
}
