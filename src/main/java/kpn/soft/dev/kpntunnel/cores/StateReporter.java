/*
 * Static relay of tunnel states; building a new instance replaces the listener, and with none set
 * the states are dropped.
 */
package kpn.soft.dev.kpntunnel.cores;

/** Hands each tunnel state to the listener that was kept last. */
class StateReporter {

	private static TunnelListener listener = null;

	StateReporter(TunnelListener listener) {
		StateReporter.listener = listener;
	}

	static void setState(int state) {
		if (listener != null) {
			listener.onStateChanged(state);
		}
	}

}
