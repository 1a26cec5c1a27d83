/*
 * Holds the service it acts on; each broadcast tears the link down and asks the service to start
 * again.
 */
package kpn.soft.dev.kpntunnel.cores;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** The notification's Reconnect action: ends the connection and starts the service again. */
class ReconnectReceiver extends BroadcastReceiver {

	private final SSHTunnelService service;

	ReconnectReceiver(SSHTunnelService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Cleared first, so the flag already reads false while disconnect runs.
		service.shouldReconnect = false;
		service.disconnect();
		service.startService(new Intent(service, SSHTunnelService.class));
	}

}
