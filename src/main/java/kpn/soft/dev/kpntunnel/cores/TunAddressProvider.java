/*
 * Picks a /24 for the TUN interface at construction, giving .1 to the interface and .2 to the
 * router.
 */
package kpn.soft.dev.kpntunnel.cores;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/** The first of 10.0.0.0/24, 172.16.0.0/24 and 192.168.0.0/24 that no local interface uses. */
class TunAddressProvider {
	
	private String subnet;
	
	TunAddressProvider() throws SocketException {
		search:
		for (String candidate : new String[] {"10.0.0.", "172.16.0.", "192.168.0."}) {
			subnet = candidate;
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
					if (address.getHostAddress().startsWith(candidate)) {
						// One matching address on any interface rejects the candidate; if all
						// three are in use, the loop ends with 192.168.0. still held.
						continue search;
					}
				}
			}
			break;
		}
	}
	
	String getAddress() {
		return subnet + "1";
	}
	
	String getRouter() {
		return subnet + "2";
	}
	
	int getPrefix() {
		return 24;
	}
	
}
