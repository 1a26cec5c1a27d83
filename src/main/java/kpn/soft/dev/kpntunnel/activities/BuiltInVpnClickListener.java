/*
 * Click handler for MainActivity's built-in VPN checkbox: it reads the box's state after the
 * click, shows a notice only when the box is now checked, and stores the state with
 * App.setBuiltInVpn.
 */
package kpn.soft.dev.kpntunnel.activities;

import android.view.View;

import kpn.soft.dev.kpntunnel.App;

class BuiltInVpnClickListener implements View.OnClickListener
{
    final MainActivity activity;

    BuiltInVpnClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        boolean isChecked = activity.builtInVpnCheck.isChecked();
        if (isChecked) App.showMessage(v, "Run built-in Rocket VPN");

        App.setBuiltInVpn(isChecked);
    }
}
