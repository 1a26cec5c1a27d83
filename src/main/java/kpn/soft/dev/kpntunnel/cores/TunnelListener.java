/*
 * Callback that StateReporter invokes with each numeric tunnel state.
 */
package kpn.soft.dev.kpntunnel.cores;

/** Receives the tunnel's states: 0 connecting, 1 reconnecting, 2 lost, 3 socks, 4 global proxy, 5 VPN. */
interface TunnelListener {

	void onStateChanged(int state);

}
