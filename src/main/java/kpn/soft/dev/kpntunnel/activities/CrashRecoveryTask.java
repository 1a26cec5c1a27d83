/*
 * Shuts down the helper processes after a crash. It runs the two helper scripts with the stop
 * argument through ShellExecutor.runScripts, then flushes the nat table's OUTPUT chain with
 * iptables through runCommands. The recovery message is shown whatever either shell call returned.
 */
package kpn.soft.dev.kpntunnel.activities;

import java.util.ArrayList;
import java.util.List;

import kpn.soft.dev.kpntunnel.App;
import kpn.soft.dev.kpntunnel.util.ShellExecutor;

class CrashRecoveryTask implements Runnable
{
    final MainActivity activity;
    
    CrashRecoveryTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        ShellExecutor shell = new ShellExecutor();
        List<String> stopCommands = new ArrayList<>();

        stopCommands.add("/data/data/example.soft.dev.rocketvpn/files/redsocks.sh stop");
        stopCommands.add("/data/data/example.soft.dev.rocketvpn/files/pdnsd.sh stop");
        shell.runScripts(stopCommands);
        // The list is reused, so clearing it keeps the stop scripts from being passed again along
        // with the iptables command.
        stopCommands.clear();

        stopCommands.add("iptables -t nat -F OUTPUT");
        shell.runCommands(stopCommands);
        App.showMessage(null, "Crash binary recovered");
    }
}
