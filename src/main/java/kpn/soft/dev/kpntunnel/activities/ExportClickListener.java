/*
 * Turns the current settings into an encrypted config file when the export button is pressed. The
 * chosen sections are copied from the default preferences into one JSON object, which is encrypted
 * with the shared passphrase and written under a fixed folder as the given name plus the .rvc
 * suffix; ImportTask reads the same format back. On success the export screen closes; any failure
 * is reported and leaves it open so the user can try again.
 */
package kpn.soft.dev.kpntunnel.activities;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;

import kpn.soft.dev.kpntunnel.App;
import kpn.soft.dev.kpntunnel.util.PbeCipher;

class ExportClickListener implements View.OnClickListener
{
    /** The passphrase of every config file; ImportTask decrypts with it. */
    static final String PASSPHRASE = "RocketVPN config";

    final ExportConfig activity;

    ExportClickListener(ExportConfig activity) {
        this.activity = activity;
    }

    @SuppressLint("SdCardPath")
    @Override
    public void onClick(View v) {
        String name = activity.nameInput.getText().toString();
        // An empty name is refused before anything is written, since it would give a file named
        // only .rvc.
        if (name.isEmpty()) {
            App.showMessage(v, "Enter a config name");
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        try {
            JSONObject config = new JSONObject();
            // The message is always written, even when both sections are unchecked.
            config.put("message", activity.messageInput.getText().toString());
            if (activity.injectCheck.isChecked()) {
                config.put("payload", prefs.getString("payload", ""));
                config.put("remote_proxy", prefs.getString("remote_proxy", ""));
                putLock(config, prefs, "lock_payload", activity.lockPayloadCheck);
                putLock(config, prefs, "lock_remote", activity.lockRemoteCheck);
            }
            if (activity.sshCheck.isChecked()) {
                config.put("ssh_host", prefs.getString("ssh_host", ""));
                // The port is written as the stored string, matching how the settings keep it.
                config.put("ssh_port", prefs.getString("ssh_port", "22"));
                config.put("ssh_user", prefs.getString("ssh_user", ""));
                config.put("ssh_password", prefs.getString("ssh_password", ""));
                putLock(config, prefs, "lock_ssh_server", activity.lockSshServerCheck);
                putLock(config, prefs, "lock_ssh_account", activity.lockSshAccountCheck);
            }
            File dir = new File("/sdcard/vpn/text");
            dir.mkdirs();
            File file = new File(dir, name + ".rvc");
            FileWriter writer = new FileWriter(file);
            // The whole JSON text is encrypted in one piece; the file holds only the cipher
            // output.
            writer.write(new PbeCipher(PASSPHRASE).encrypt(config.toString()));
            writer.close();
            App.showMessage(v, "Config exported to " + file.getPath());
            activity.finish();
        } catch (Exception e) {
            App.showMessage(v, "Export failed: " + e.getMessage());
        }
    }

    /** A lock that the current settings already carry stays set. */
    private static void putLock(JSONObject config, SharedPreferences prefs, String key, CheckBox box) throws JSONException {
        config.put(key, box.isChecked() || prefs.getBoolean(key, false));
    }
}
