/*
 * Handler for SocketService whose message 0 stops SSHTunnelService; other message codes are
 * ignored.
 */
package kpn.soft.dev.kpntunnel.cores;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

class ServiceHandler extends Handler {

	final SocketService service;

	ServiceHandler(SocketService service) {
		this.service = service;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 0) {
			service.stopService(new Intent(service, SSHTunnelService.class));
		}
	}

}
