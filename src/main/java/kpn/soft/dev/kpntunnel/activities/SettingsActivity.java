/*
 * Loads the settings screen from XML, then disables the fields that each lock switch set by an
 * imported config covers.
 */
package kpn.soft.dev.kpntunnel.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import kpn.soft.dev.kpntunnel.R;

/**
 * The settings. Items that an imported config locks are disabled, so they are neither shown nor
 * changed.
 */
public class SettingsActivity extends PreferenceActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        lock("lock_payload", "payload");
        lock("lock_remote", "remote_proxy");
        lock("lock_ssh_server", "ssh_host", "ssh_port");
        lock("lock_ssh_account", "ssh_user", "ssh_password");
    }

    private void lock(String lock, String... keys) {
        boolean locked = getPreferenceManager().getSharedPreferences().getBoolean(lock, false);
        // Every key passed must be declared in the settings XML, since the result of
        // findPreference is used without a null check.
        for (String key : keys) findPreference(key).setEnabled(!locked);
    }
}
