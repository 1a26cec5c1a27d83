/*
 * Wires the main screen: restores the built-in VPN box from the settings, routes Logger output
 * into the log view and starts a background install of the helper binaries. The Start/Stop button
 * reads SocketService.isRunning to decide which way to go, and starting may detour through the
 * system VPN consent screen, whose result comes back through onActivityResult. The options menu
 * opens the import, export and settings screens or runs crash recovery on a new thread.
 */
package kpn.soft.dev.kpntunnel.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ScrollView;

import kpn.soft.dev.kpntunnel.App;
import kpn.soft.dev.kpntunnel.R;
import kpn.soft.dev.kpntunnel.cores.SSHTunnelService;
import kpn.soft.dev.kpntunnel.cores.SocketService;
import kpn.soft.dev.kpntunnel.util.Logger;
import kpn.soft.dev.kpntunnel.views.LogView;

/**
 * Main screen: the built-in VPN box, the Start/Stop button and the log.
 */
public class MainActivity extends Activity implements View.OnClickListener
{
    CheckBox builtInVpnCheck;
    private Button startButton;
    private LogView logView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        builtInVpnCheck = findViewById(R.id.built_in_vpn);
        builtInVpnCheck.setChecked(App.isBuiltInVpn());
        builtInVpnCheck.setOnClickListener(new BuiltInVpnClickListener(this));

        startButton = findViewById(R.id.start_button);
        startButton.setOnClickListener(this);

        logView = new LogView(this);
        ((ScrollView) findViewById(R.id.log_scroll)).addView(logView);
        // From here on, every Logger line is also appended to this view.
        Logger.setSink(logView);
        logView.refresh();

        new Thread(new BinaryInstaller(this)).start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The services outlive the activity, so the label is taken from the running state each
        // time the screen comes back.
        startButton.setText(SocketService.isRunning() ? "Stop" : "Start");
    }

    @Override
    public void onClick(View v) {
        if (SocketService.isRunning()) {
            // Only SocketService is stopped here, and the label is reset without waiting for it to
            // end.
            stopService(new Intent(this, SocketService.class));
            startButton.setText("Start");
            return;
        }
        // The log is cleared before each new start so it shows only this run.
        logView.setText("");
        logView.reset();
        // The built-in VPN needs the user's consent first; the services start once it is given.
        Intent consent = App.isBuiltInVpn() ? VpnService.prepare(this) : null;
        if (consent != null) startActivityForResult(consent, 0);
        else startServices();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request code is accepted; if the user declines, nothing starts and the button keeps
        // saying Start.
        if (resultCode == Activity.RESULT_OK) startServices();
    }

    private void startServices() {
        // SocketService goes first so its local proxy is bound before the SSH tunnel begins.
        startService(new Intent(this, SocketService.class));
        startService(new Intent(this, SSHTunnelService.class));
        startButton.setText("Stop");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item ids 1 to 4 are matched in onOptionsItemSelected; change both together.
        menu.add(0, 1, 0, "Import Config");
        menu.add(0, 2, 0, "Export Config");
        menu.add(0, 3, 0, "Settings");
        menu.add(0, 4, 0, "Crash Recovery");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1: startActivity(new Intent(this, ImportConfig.class)); break;
            case 2: startActivity(new Intent(this, ExportConfig.class)); break;
            case 3: startActivity(new Intent(this, SettingsActivity.class)); break;
            case 4: new Thread(new CrashRecoveryTask(this)).start(); break;
            default: return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
