/*
 * Installs the bundled executables and shell scripts from the app's assets into a fixed files
 * directory and makes them runnable. run first calls isInstalled, which needs the directory and
 * every name in AppInfo.binaries and AppInfo.scripts to exist. If any is missing, run wipes and
 * recreates the directory and copies binaries, then scripts, with copyAssets. Only when both
 * copies succeed does it send chmod commands through ShellExecutor and report the outcome with
 * App.showMessage. Binaries come from the bin/pie/ asset folder when AppUtils.usePie is set,
 * otherwise from bin/.
 */
package kpn.soft.dev.kpntunnel.activities;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import kpn.soft.dev.kpntunnel.App;
import kpn.soft.dev.kpntunnel.util.AppInfo;
import kpn.soft.dev.kpntunnel.util.AppUtils;
import kpn.soft.dev.kpntunnel.util.ShellExecutor;

class BinaryInstaller implements Runnable
{
    final MainActivity activity;

    BinaryInstaller(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Children are deleted before their directory because File.delete only removes an empty
     * directory; the results of delete are not checked.
     */
    private void deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] list = file.listFiles();
            for (File f : list) deleteRecursively(f);
        }

        file.delete();
    }

    /**
     * Reads 1024-byte chunks until read returns -1 and writes only the count read, so a short last
     * chunk of, say, 300 bytes carries no stale buffer bytes; neither stream is closed here.
     */
    private void copyStream(InputStream is, OutputStream os) throws IOException {
        int read;
        byte[] buffer = new byte[1024];

        while ((read = is.read(buffer)) != -1)
            os.write(buffer, 0, read);
    }

    /**
     * Only checks that the files exist, not their contents or permissions, so a file that is
     * present but out of date still counts as installed.
     */
    private boolean isInstalled() {
        if (new File("/data/data/example.soft.dev.rocketvpn/files").exists()) {
            for (String binary : AppInfo.binaries)
                if (!new File("/data/data/example.soft.dev.rocketvpn/files/" + binary).exists())
                    return false;

            for (String script : AppInfo.scripts)
                if (!new File("/data/data/example.soft.dev.rocketvpn/files/" + script).exists())
                    return false;

            return true;
        }

        return false;
    }

    /**
     * Each asset is opened as path plus file name and written under the same name in the files
     * directory, and try-with-resources closes both streams for each file. The first failure ends
     * the loop, shows the exception and returns false, and files already copied stay in place.
     */
    private boolean copyAssets(String[] files, String path) {
        boolean result = false;
        AssetManager manager = App.getContext().getAssets();

        try {
            for (String filename : files) {
                try (InputStream in = manager.open(path + filename);
                     OutputStream out = new FileOutputStream("/data/data/example.soft.dev.rocketvpn/files/" + filename)) {
                    copyStream(in, out);
                    out.flush();
                }
            }
            result = true;
        } catch (Exception e) {
            App.showMessage(null, "Initialize binaries failed, " + e);
        }

        return result;
    }

    @Override
    public void run() {
        // One missing file is enough to trigger a full reinstall rather than a copy of only the
        // missing ones.
        if (!isInstalled()) {
            ShellExecutor shell = new ShellExecutor();
            List<String> commands = new ArrayList<>();

            File filesDir = new File("/data/data/example.soft.dev.rocketvpn/files");
            if (filesDir.exists()) deleteRecursively(filesDir);

            filesDir.mkdir();
            boolean ready = AppUtils.usePie ? copyAssets(AppInfo.binaries, "bin/pie/")
                    : copyAssets(AppInfo.binaries, "bin/");
            
            // The && skips the script copy when the binary copy failed, and no chmod runs unless
            // both copies succeeded.
            if (ready && copyAssets(AppInfo.scripts, "shell/")) {
                // The directory gets 771 and each script and binary gets 700, which is owner read,
                // write and execute.
                commands.add("chmod 771 /data/data/example.soft.dev.rocketvpn/files");
                for (String script : AppInfo.scripts)
                    commands.add("chmod 700 /data/data/example.soft.dev.rocketvpn/files/" + script);
                for (String binary : AppInfo.binaries)
                    commands.add("chmod 700 /data/data/example.soft.dev.rocketvpn/files/" + binary);

                shell.runScripts(commands);

                if (shell.isSuccessful()) {
                    App.showMessage(null, "All binary prepared");
                } else App.showMessage(null, shell.getError());
            }
        }
    }
}
