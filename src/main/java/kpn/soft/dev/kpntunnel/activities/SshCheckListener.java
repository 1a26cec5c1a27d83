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
        activity.updateLocks();
    }
}
