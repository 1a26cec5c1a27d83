/*
 * Loops on its own thread until interrupted, probing with CoreThread.open and logging each
 * failure.
 */
package kpn.soft.dev.kpntunnel.cores;

import kpn.soft.dev.kpntunnel.App;
import kpn.soft.dev.kpntunnel.util.Logger;

/**
 * Every 60 seconds opens and closes a connection to the remote proxy, else the SSH server.
 */
class KeepAliveThread extends Thread {

	@Override
	public void run() {
		try {
			while (true) {
				// An interrupt that arrives while connecting stays flagged, so this sleep throws
				// at once and the loop ends.
				sleep(60000);
				String proxy = App.getRemoteProxy();
				try {
					CoreThread.open(proxy.isEmpty()? App.getSshHost() + ":" + App.getSshPort() : proxy).close();
				} catch (Exception e) {
					Logger.log("Keep Alive", App.isLogMasked()? "Keep alive failed" : "Keep alive failed: " + e.getMessage());
				}
			}
		} catch (InterruptedException e) {
		}
	}

	void shutdown() {
		interrupt();
	}

}
