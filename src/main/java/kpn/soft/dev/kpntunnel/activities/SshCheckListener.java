package kpn.soft.dev.kpntunnel.activities;

import android.widget.CompoundButton;

class SshCheckListener implements CompoundButton.OnCheckedChangeListener
{
    final ExportConfig activity;

    SshCheckListener(ExportConfig activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Same rule as ExportConfig.onResume for the SSH section's locks.
        if (!isChecked) {
            activity.lockSshServerCheck.setChecked(false);
            activity.lockSshAccountCheck.setChecked(false);
        }
        activity.lockSshServerCheck.setEnabled(isChecked);
        activity.lockSshAccountCheck.setEnabled(isChecked);
        activity.messageInput.setEnabled(isChecked || activity.injectCheck.isChecked());
    }
}
