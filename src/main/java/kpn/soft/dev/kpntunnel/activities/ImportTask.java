/*
 * Runs with the chosen file entry, reads the whole file, decrypts it with the passphrase the
 * exporter uses and parses the result as JSON before touching any setting. Only after parsing
 * succeeds are all keys written through one editor; then the config's message is shown and the
 * import screen closes.
 */
package kpn.soft.dev.kpntunnel.activities;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONObject;

import java.io.RandomAccessFile;
import java.util.Iterator;

import kpn.soft.dev.kpntunnel.App;
import kpn.soft.dev.kpntunnel.adapter.FileEntry;
import kpn.soft.dev.kpntunnel.util.PbeCipher;

/**
 * Decrypts a config file and copies its keys into the settings. A file that can't be read or
 * parsed changes nothing.
 */
class ImportTask implements Runnable
{
    final ImportConfig activity;
    final FileEntry entry;

    ImportTask(ImportConfig activity, FileEntry entry) {
        this.activity = activity;
        this.entry = entry;
    }

    @Override
    public void run() {
        JSONObject config;
        try {
            RandomAccessFile file = new RandomAccessFile(entry.getPath(), "r");
            // The buffer is sized from the file length, so the whole file is read in one call.
            byte[] data = new byte[(int) file.length()];
            file.readFully(data);
            file.close();
            config = new JSONObject(new PbeCipher(ExportClickListener.PASSPHRASE).decrypt(new String(data, "utf-8")));
        } catch (Exception e) {
            App.showMessage(null, "Cannot import " + entry.getName());
            return;
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        Iterator<String> keys = config.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = config.opt(key);
            // Booleans stay booleans so the lock switches read back; everything else, numbers
            // included, is stored as text, so a port 22 becomes "22", the form App.getInt parses.
            // The message key is copied into the settings too.
            if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
            else editor.putString(key, value.toString());
        }
        // One apply commits every key together.
        editor.apply();

        String message = config.optString("message");
        App.showMessage(null, message.isEmpty() ? "Config imported" : message);
        activity.finish();
    }
}
