/*
 * Tests the binary installer and the crash-recovery menu action of MainActivity against the real
 * file system and shell, plus ShellExecutor's failure report. toast waits for a given count of
 * toasts and mode reads a path's POSIX permissions as text such as rwx------.
 */
package kpn.soft.dev.kpntunnel.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import kpn.soft.dev.kpntunnel.util.ShellExecutor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BinaryJobsTest {
    static final String F = "/data/data/example.soft.dev.rocketvpn/files/";
    static final String[] PIDS = {"pdnsd.pid", "redsocks.pid"};

    /**
     * Polls up to 100 rounds of 100 ms (about 10 s), idling the main looper each round, then
     * asserts the count is exactly n, so a toast too many fails as well, and returns the newest
     * toast text.
     */
    static String toast(int n) throws Exception {
        for (int i = 0; i < 100 && ShadowToast.shownToastCount() < n; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(n, ShadowToast.shownToastCount());
        return ShadowToast.getTextOfLatestToast();
    }

    static String mode(String f) throws Exception {
        return PosixFilePermissions.toString(Files.getPosixFilePermissions(new File(f).toPath()));
    }

    @Test
    public void installAndRecover() throws Exception {
        ShellExecutor shell = new ShellExecutor();
        // Creates the parent folder and removes the files folder, so the installer starts from
        // nothing.
        shell.run("mkdir -p " + F + ".. && rm -rf " + F);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("All binary prepared", toast(1));
        for (String f : "pdnsd redsocks pdnsd.sh redsocks.sh".split(" "))
            assertEquals("rwx------", mode(F + f));
        // The folder itself gets rwxrwx--x, while each binary and script is owner-only.
        assertEquals("rwxrwx--x", mode(F));
        new BinaryInstaller(a).run();
        // A second run finds everything in place; since the count is still 1 after the full wait,
        // it showed no message.
        toast(1);
        // The iptables command used here records its rules in this file, so its length shows
        // whether rules are set.
        File rules = new File(System.getenv().getOrDefault("TMPDIR", "/tmp"), "iptables.rules");
        shell.run(Arrays.asList(F + "redsocks.sh start 1080", F + "pdnsd.sh start 127.0.0.1 1.1.1.1 1.0.0.1",
                "iptables -t nat -A OUTPUT -j REDIRECT"));
        assertTrue(shell.isSuccessful());
        long[] pids = new long[2];
        // Each start script leaves its process id in a .pid file, read before recovery removes
        // them.
        for (int i = 0; i < 2; i++) pids[i] = Long.parseLong(Files.readString(new File(F + PIDS[i]).toPath()).trim());
        assertTrue(rules.length() > 0);
        // Menu item id 4 is the recovery action; it must empty the rules, remove both pid files
        // and end both processes.
        a.onOptionsItemSelected(new RoboMenuItem(4));
        assertEquals("Crash binary recovered", toast(2));
        assertEquals(0, rules.length());
        for (String f : PIDS) assertFalse(new File(F + f).exists());
        // Processes may take a moment to exit, so their ids are polled for up to 50 × 100 ms.
        for (int i = 0; i < 50 && Arrays.stream(pids).anyMatch(p -> ProcessHandle.of(p).isPresent()); i++) Thread.sleep(100);
        for (long p : pids) assertFalse(ProcessHandle.of(p).isPresent());
    }

    @Test
    public void failingCommand() {
        ShellExecutor shell = new ShellExecutor();
        shell.run("ls /no/such/file");
        assertFalse(shell.isSuccessful());
        // getError holds the command's error output, which names the missing path.
        assertTrue(shell.getError().contains("/no/such/file"));
    }
}
