/*
 * Runs one connection attempt on its own thread and records its progress in the service's flags.
 */
package kpn.soft.dev.kpntunnel.cores;

import android.content.Intent;

import kpn.soft.dev.kpntunnel.App;

/** Connects, authenticates and starts the forwarders, then the VPN or the global proxy. */
class ConnectThread extends Thread {

	private final SSHTunnelService service;

	ConnectThread(SSHTunnelService service) {
		this.service = service;
	}

	@Override
	public void run() {
		if (service.connectSsh()) {
			// Marked as soon as the SSH socket is up, before authentication, so a failure below
			// still finds it set when disconnect runs.
			service.connected = true;
			if (service.authenticate() && service.startSocksForwarder()) {
				service.socksActive = true;
				service.startRemoteForward();
				service.shouldReconnect = true;
				if (App.isBuiltInVpn()) {
					service.startService(new Intent(service, Tun2SocksService.class).setAction("START_VPN_SERVICE"));
				} else if (service.startGlobalProxy()) {
					service.globalProxyActive = true;
					// The global proxy path reports 4 and a tunnel without it 3; the VPN path
					// reports nothing here.
					StateReporter.setState(4);
				} else {
					StateReporter.setState(3);
				}
				return;
			}
		}
		// Reached when connecting, authenticating or starting the SOCKS forwarder fails: the state
		// goes to 2 and the service disconnects.
		StateReporter.setState(2);
		service.disconnect();
	}

}
