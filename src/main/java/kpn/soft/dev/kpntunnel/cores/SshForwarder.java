/*
 * Asks the SSH server for one remote port forward on its own thread, logging success or failure,
 * and cancels it on shutdown.
 */
package kpn.soft.dev.kpntunnel.cores;

import com.trilead.ssh2.Connection;

import kpn.soft.dev.kpntunnel.util.Logger;

/** Asks the server to forward its port to host:hostport on this side (port:host:hostport). */
class SshForwarder extends Thread {

	private final Connection connection;
	private final String forward;
	/**
	 * volatile because run sets it and shutdown reads it from another thread.
	 */
	private volatile int port;

	SshForwarder(Connection connection, String forward) {
		this.connection = connection;
		this.forward = forward;
	}

	@Override
	public void run() {
		try {
			String[] parts = forward.split(":");
			port = Integer.parseInt(parts[0]);
			connection.requestRemotePortForwarding("0.0.0.0", port, parts[1], Integer.parseInt(parts[2]));
			Logger.log("Remote Forward", "Remote forward " + forward + " started");
		} catch (Exception e) {
			Logger.log("Remote Forward", "Failed remote forward " + forward + ", " + e.getMessage());
		}
	}

	void shutdown() {
		try {
			connection.cancelRemotePortForwarding(port);
		} catch (Exception e) {
		}
	}

}
