/*
 * Accepts CONNECT requests on a loopback port and gives each client its own thread. For each one
 * it reads the request head, opens a socket to the remote proxy or straight to the target,
 * optionally rewrites the request with the payload template, answers the client with 200 and then
 * relays both directions with two Pump threads. Once started, the pumps own both sockets; shutdown
 * closes only the listening socket.
 */
package kpn.soft.dev.kpntunnel.cores;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import kpn.soft.dev.kpntunnel.App;
import kpn.soft.dev.kpntunnel.util.AppUtils;
import kpn.soft.dev.kpntunnel.util.Logger;

/**
 * Local HTTP CONNECT proxy: sends the payload to the remote proxy (or the target) and relays.
 */
class CoreThread extends Thread {

	private static final String TAG = "Core";
	private ServerSocket server;

	CoreThread(SocketService service) {
		try {
			// Bound here, so the tunnel that starts next finds it listening.
			server = new ServerSocket();
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress("127.0.0.1", App.getLocalProxyPort()));
		} catch (IOException e) {
			Logger.log(TAG, e.getMessage());
		}
	}

	@Override
	public void run() {
		try {
			Logger.log(TAG, "Listening on 127.0.0.1:" + App.getLocalProxyPort());
			while (true) {
				final Socket client = server.accept();
				new Thread() {
					@Override
					public void run() {
						serve(client);
					}
				}.start();
			}
		} catch (Exception e) {
			// shutdown interrupts first and then closes the socket, which makes accept throw; the
			// flag check keeps that expected exit out of the log.
			if (!isInterrupted()) {
				Logger.log(TAG, e.getMessage());
			}
		}
	}

	void shutdown() {
		interrupt();
		try {
			server.close();
		} catch (Exception e) {
		}
	}

	private void serve(Socket client) {
		Socket remote = null;
		try {
			String request = readHead(client.getInputStream());
			// The first line is split on spaces, so "CONNECT host:443 HTTP/1.1" gives host:443 as
			// element 1 and HTTP/1.1 as element 2.
			String[] line = request.split("\r\n")[0].split(" ");
			String hostPort = line[1];
			Logger.log(TAG, "Connecting to " + (App.isLogMasked()? AppUtils.mask(hostPort) : hostPort));
			String proxy = App.getRemoteProxy();
			String payload = App.getPayload();
			remote = open(proxy.isEmpty()? hostPort : proxy);
			if (!payload.isEmpty()) {
				int i = hostPort.lastIndexOf(':');
				// Each placeholder is filled from the request: for host:443, split at the last
				// colon, [host] is host and [port] is 443; [crlf] and [lf] become real line
				// breaks.
				request = payload.replace("[host_port]", hostPort).replace("[host]", hostPort.substring(0, i))
						.replace("[port]", hostPort.substring(i + 1)).replace("[protocol]", line[2])
						.replace("[crlf]", "\r\n").replace("[lf]", "\n");
			}
			// With neither payload nor proxy the socket already reaches the target, so the CONNECT
			// head is not sent on.
			if (!payload.isEmpty() || !proxy.isEmpty()) {
				remote.getOutputStream().write(request.getBytes());
			}
			if (!proxy.isEmpty()) {
				// The proxy's reply head is consumed and only logged; the client always gets its
				// own 200 line below.
				Logger.log(TAG, "Proxy: " + readHead(remote.getInputStream()).split("\r\n")[0]);
			}
			client.getOutputStream().write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes());
			new Pump(client, remote).start();
			new Pump(remote, client).start();
		} catch (Exception e) {
			Logger.log(TAG, App.isLogMasked()? "Connection failed" : "Connection failed: " + e.getMessage());
			close(client);
			close(remote);
		}
	}

	/** Connects to host:port, waiting at most the timeout setting. */
	static Socket open(String hostPort) throws IOException {
		int i = hostPort.lastIndexOf(':');
		Socket socket = new Socket();
		// The timeout setting is in seconds: 30 gives a 30000 ms connect limit.
		socket.connect(new InetSocketAddress(hostPort.substring(0, i), Integer.parseInt(hostPort.substring(i + 1))), App.getTimeout() * 1000);
		return socket;
	}

	private static String readHead(InputStream in) throws IOException {
		StringBuilder head = new StringBuilder();
		int b;
		// Reading one byte at a time stops right after the blank line, so no tunnel data is taken
		// away from the pumps; at end of stream the partial head is returned.
		while (head.indexOf("\r\n\r\n") < 0 && (b = in.read()) != -1) {
			head.append((char) b);
		}
		return head.toString();
	}

	private static void close(Socket socket) {
		try {
			socket.close();
		} catch (Exception e) {
		}
	}

	private static class Pump extends Thread {

		private final Socket from, to;

		Pump(Socket from, Socket to) {
			this.from = from;
			this.to = to;
		}

		@Override
		public void run() {
			byte[] buffer = new byte[8192];
			try {
				InputStream in = from.getInputStream();
				OutputStream out = to.getOutputStream();
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			} catch (IOException e) {
			}
			// When either direction ends, both sockets close, which also ends the opposite pump.
			close(from);
			close(to);
		}
	}

}
