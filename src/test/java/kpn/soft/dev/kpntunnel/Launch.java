/*
 * Prints a plain-text snapshot of the start screen rather than asserting anything, so it is read
 * by eye and fails only on an exception.
 */
package kpn.soft.dev.kpntunnel;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;

import kpn.soft.dev.kpntunnel.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start (mvn -B test -Dtest=Launch): opens MainActivity as the launcher does, lets the
 * binary install finish and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        // Makes the package's data folder, under which the installer puts its files folder.
        new File("/data/data/example.soft.dev.rocketvpn").mkdirs();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The installer runs on its own thread and shows one message, or none when all is there.
        for (int i = 0; i < 50 && ShadowToast.shownToastCount() == 0; i++) {
            Thread.sleep(100);
            // Idling the main looper runs posted work, which is how a toast shown from the
            // installer thread gets counted; at most 50 rounds of 100 ms, about 5 seconds.
            shadowOf(Looper.getMainLooper()).idle();
        }
        ScrollView log = activity.findViewById(R.id.log_scroll);
        CheckBox builtInVpn = activity.findViewById(R.id.built_in_vpn);
        // The log ScrollView's first child is the TextView holding the log.
        System.out.println(((TextView) log.getChildAt(0)).getText());
        // Prints "[x] " or "[ ] " before the box's label.
        System.out.println("[" + (builtInVpn.isChecked() ? "x" : " ") + "] " + builtInVpn.getText());
        System.out.println("Message: " + (ShadowToast.shownToastCount() > 0 ? ShadowToast.getTextOfLatestToast() : "none"));
    }
}
