/*
 * Static helpers for the VPN path: whether consent has been given, and the proxy host's IPv4
 * address.
 */
package kpn.soft.dev.kpntunnel.cores;

import android.content.Context;
import android.net.VpnService;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

import kpn.soft.dev.kpntunnel.App;
import kpn.soft.dev.kpntunnel.util.Logger;

class VpnPolicy {
	
	static boolean isPrepared(Context context) {
		// prepare returns null once the user has consented, so null means prepared.
		return VpnService.prepare(context) == null;
	}
	
	/** The IPv4 address of the host that the core connects to: the remote proxy, else the SSH server. */
	static String getProxyIpAddress() {
		String remoteProxy = App.getRemoteProxy();
		// Only the text before the first colon is kept, which drops the port.
		String host = remoteProxy.isEmpty()? App.getSshHost() : remoteProxy.split(":")[0];
		try {
			for (InetAddress address : InetAddress.getAllByName(host)) {
				if (address instanceof Inet4Address) {
					return address.getHostAddress();
				}
			}
		} catch (UnknownHostException e) { }
		Logger.log("VPN Service", "Failed to resolve the proxy host to an IPv4 address");
		// null when there is no IPv4 result or the host is unknown, after logging.
		return null;
	}
	
}
