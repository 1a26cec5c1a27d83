/*
 * Tests ExportConfig and ImportConfig in /sdcard/vpn/text: a config exported with chosen settings
 * is imported back into emptied preferences, the import screen lists a folder by its own ordering
 * and filters, export refuses an empty name, and both screens end on an empty permission answer.
 * tap opens the import screen and clicks an entry by its name; t7tree and t7cfg.rvc are removed
 * after each test.
 */
package kpn.soft.dev.kpntunnel.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.*;

import java.io.File;
import java.security.*;
import java.util.*;

import kpn.soft.dev.kpntunnel.R;
import kpn.soft.dev.kpntunnel.adapter.FileEntry;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    static final File DIR = new File("/sdcard/vpn/text"), TREE = new File(DIR, "t7tree");
    final Provider bc = Security.getProvider("BC");

    // BC serves PBEWithMD5AndDES as on the device (SunJCE refuses a 10-byte salt).
    @Before
    public void setUp() {
        TREE.mkdirs();
        // Removing and reinserting at position 1 makes BC the first provider asked for an
        // algorithm; tearDown puts it back at the end of the list.
        Security.removeProvider("BC");
        Security.insertProviderAt(bc, 1);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
    }

    @After
    public void tearDown() {
        Security.removeProvider("BC");
        Security.addProvider(bc);
        new File(DIR, "t7cfg.rvc").delete();
        // listFiles returns only direct children; the folders made in listing are empty, so delete
        // succeeds on them too.
        for (File f : TREE.listFiles()) f.delete();
        TREE.delete();
    }

    /**
     * Idles the main looper first so a toast posted by the screen is counted.
     */
    static String toast() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // Each list item is a FileEntry, and only its name is compared.
        for (int i = 0; i < list.getCount(); i++) names.add(((FileEntry) list.getItemAtPosition(i)).getName());
        return names;
    }

    static ImportConfig tap(String name) {
        ImportConfig screen = Robolectric.setupActivity(ImportConfig.class);
        ListView list = screen.findViewById(R.id.file_list_view);
        // Clicking a folder opens it in the list and clicking a .rvc file imports it.
        list.performItemClick(null, names(list).indexOf(name), 0);
        return screen;
    }

    @Test
    public void exportThenImport() {
        var prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit writes synchronously, so the export screen reads these values when it is set up.
        prefs.edit().putString("ssh_host", "h7").putString("payload", "p7").commit();
        ExportConfig export = Robolectric.setupActivity(ExportConfig.class);
        export.nameInput.setText("t7cfg");
        export.messageInput.setText("hi 7");
        export.lockSshAccountCheck.setChecked(true);
        export.findViewById(R.id.export_config).performClick();
        assertEquals("Config exported to /sdcard/vpn/text/t7cfg.rvc", toast());
        assertTrue(export.isFinishing());

        // Preferences are cleared so every value checked below must come from the imported file.
        prefs.edit().clear().commit();
        assertTrue(tap("t7cfg.rvc").isFinishing());
        assertEquals("hi 7", toast());
        // Host, payload and the lock flag ticked at export all come back, e.g. "h7 p7 true".
        assertEquals("h7 p7 true", prefs.getString("ssh_host", "") + " " + prefs.getString("payload", "") + " " + prefs.getBoolean("lock_ssh_account", false));
    }

    @Test
    public void listing() throws Exception {
        for (String n : new String[]{"B", "a", ".hidden"}) new File(TREE, n).mkdir();
        for (String n : new String[]{"z.rvc", "A.rvc", "x.txt", ".h.rvc"}) new File(TREE, n).createNewFile();
        // Expected order: the "..." parent entry first, then folders ignoring case (a before B),
        // then .rvc files ignoring case; .hidden, .h.rvc and x.txt do not appear.
        assertEquals(List.of("...", "a", "B", "A.rvc", "z.rvc"), names(tap("t7tree").findViewById(R.id.file_list_view)));
    }

    @Test
    public void exportRules() {
        ExportConfig export = Robolectric.setupActivity(ExportConfig.class);
        export.lockPayloadCheck.toggle();
        export.lockSshServerCheck.toggle();
        export.injectCheck.setChecked(false);
        export.sshCheck.setChecked(false);
        // With inject and ssh unticked, both lock boxes end up unticked and disabled, even though
        // they were toggled on before.
        for (CheckBox lock : new CheckBox[]{export.lockPayloadCheck, export.lockSshServerCheck}) assertFalse(lock.isChecked() || lock.isEnabled());
        export.nameInput.setText("");
        export.findViewById(R.id.export_config).performClick();
        assertEquals("Enter a config name", toast());
        // An empty name writes no ".rvc" file and leaves the screen open so the name can be
        // entered.
        assertFalse(new File(DIR, ".rvc").exists() || export.isFinishing());
    }

    @Test
    public void interruptedPermissionRequestEndsTheScreen() {
        for (Activity screen : new Activity[]{Robolectric.setupActivity(ImportConfig.class), Robolectric.setupActivity(ExportConfig.class)}) {
            // Empty permission and result arrays stand for a request that was interrupted.
            screen.onRequestPermissionsResult(0, new String[0], new int[0]);
            assertTrue(screen.isFinishing());
        }
    }
}
