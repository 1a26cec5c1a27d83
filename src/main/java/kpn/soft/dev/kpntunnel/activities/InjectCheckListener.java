/*
 * Reacts to the HTTP section box on the export screen by asking the activity to update its lock
 * boxes on every change, checked or not.
 */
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
        activity.updateLocks();
    }
}
