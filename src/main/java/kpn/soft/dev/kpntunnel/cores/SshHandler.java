/*
 * Turns message 0 into a STOP_VPN_SERVICE start command for Tun2SocksService, the counterpart of
 * the START action that ConnectThread sends.
 */
package kpn.soft.dev.kpntunnel.cores;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** Message 0 stops the built-in VPN. */
class SshHandler extends Handler {

	private final SSHTunnelService service;

	SshHandler(SSHTunnelService service) {
		// Bound to the main looper, so it can be created on any thread.
		super(Looper.getMainLooper());
		this.service = service;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 0) {
			service.startService(new Intent(service, Tun2SocksService.class).setAction("STOP_VPN_SERVICE"));
		}
	}

}
