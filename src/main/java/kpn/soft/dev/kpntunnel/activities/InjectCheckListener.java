package kpn.soft.dev.kpntunnel.activities;

import android.widget.CompoundButton;

class InjectCheckListener implements CompoundButton.OnCheckedChangeListener
{
    final ExportConfig activity;

    InjectCheckListener(ExportConfig activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Same rule as ExportConfig.onResume for the inject section's locks.
        if (!isChecked) {
            activity.lockPayloadCheck.setChecked(false);
            activity.lockRemoteCheck.setChecked(false);
        }
        activity.lockPayloadCheck.setEnabled(isChecked);
        activity.lockRemoteCheck.setEnabled(isChecked);
        activity.messageInput.setEnabled(isChecked || activity.sshCheck.isChecked());
    }
}
