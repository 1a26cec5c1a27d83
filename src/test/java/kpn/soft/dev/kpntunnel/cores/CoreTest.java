/*
 * Tests SocketService as a local proxy for HTTP CONNECT requests. start writes the port, remote
 * proxy and payload into preferences, starts the service and sends a CONNECT, after which each
 * test plays the remote proxy or the target server. One test checks that destroying SocketService
 * also stops SSHTunnelService.
 */
package kpn.soft.dev.kpntunnel.cores;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.*;
import java.net.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

	/**
	 * The fixed reply the client gets once the tunnel is up.
	 */
	static final String OK = "HTTP/1.0 200 Connection established\r\n\r\n";
	ServiceController<SocketService> c;

	@After
	public void end() {
		// Destroying the service after each test closes its listening port.
		if (c != null) c.destroy();
	}

	Socket start(String proxy, String payload, String target) throws Exception {
		// Binding port 0 gets a free port from the system; it is closed at once so the service can
		// take it.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("local_proxy_port", "" + port).putString("remote_proxy", proxy).putString("payload", payload).commit();
		c = Robolectric.buildService(SocketService.class).create().startCommand(0, 1);
		Socket s = new Socket("127.0.0.1", port);
		s.getOutputStream().write(("CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n\r\n").getBytes());
		return s;
	}

	/**
	 * Reads exactly n bytes; readFully throws on end of stream and the 5 s timeout throws if they
	 * never arrive.
	 */
	static String read(Socket s, int n) throws IOException {
		byte[] b = new byte[n];
		s.setSoTimeout(5000);
		new DataInputStream(s.getInputStream()).readFully(b);
		return new String(b);
	}

	@Test
	public void injectsPayloadThroughRemoteProxy() throws Exception {
		ServerSocket up = new ServerSocket(0);
		// Placeholders are filled from the target a.com:443: [host_port] a.com:443, [protocol]
		// HTTP/1.1, [host] a.com, [port] 443, [crlf] \r\n and [lf] \n, giving the request checked
		// just below.
		Socket s = start("127.0.0.1:" + up.getLocalPort(), "CONNECT [host_port] [protocol][crlf]Host: [host][crlf]X-Port: [port][lf][crlf]", "a.com:443");
		Socket p = up.accept();
		String sent = "CONNECT a.com:443 HTTP/1.1\r\nHost: a.com\r\nX-Port: 443\n\r\n";
		assertEquals(sent, read(p, sent.length()));
		p.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes());
		// The remote proxy's own "200 OK" is not passed on; the client always gets the fixed OK
		// line.
		assertEquals(OK, read(s, OK.length()));
		s.getOutputStream().write("ping".getBytes());
		// After the handshake, bytes flow unchanged in both directions.
		assertEquals("ping", read(p, 4));
		p.getOutputStream().write("pong".getBytes());
		assertEquals("pong", read(s, 4));
	}

	@Test
	public void reachesTargetItselfWithoutRemoteProxy() throws Exception {
		ServerSocket echo = new ServerSocket(0);
		// With no remote proxy and no payload the service connects to the target itself and
		// answers OK on its own.
		Socket s = start("", "", "127.0.0.1:" + echo.getLocalPort());
		Socket t = echo.accept();
		assertEquals(OK, read(s, OK.length()));
		s.getOutputStream().write("ping".getBytes());
		// The test plays an echo server, sending back the four bytes it read.
		t.getOutputStream().write(read(t, 4).getBytes());
		assertEquals("ping", read(s, 4));
	}

	@Test
	public void destroyStopsSshTunnelService() {
		Application app = RuntimeEnvironment.getApplication();
		app.startService(new Intent(app, SSHTunnelService.class));
		// Created and destroyed at once, with no start command, so only onDestroy's stop is
		// tested.
		Robolectric.buildService(SocketService.class).create().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(SSHTunnelService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}
}
