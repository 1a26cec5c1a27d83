/*
 * Runs SocketService and SSHTunnelService against an in-process Apache MINA SSH server that
 * accepts the password pw and every forwarding request, with a one-shot echo server as the far
 * end. start launches both services and waits until the foreground notification text begins with
 * an expected state; tests then cover SOCKS5 through the tunnel, keyboard-interactive login, a
 * wrong password, remote forwarding, the global proxy's iptables rules and a changed host key. log
 * joins Robolectric's captured log messages, and tearDown destroys the tunnel before the socket
 * service, then stops the SSH server and echo socket.
 */
package kpn.soft.dev.kpntunnel.cores;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import kpn.soft.dev.kpntunnel.activities.MainActivity;

import org.apache.sshd.server.ServerAuthenticationManager;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TunnelTest {

	static final String FILES = "/data/data/example.soft.dev.rocketvpn/files";
	SshServer sshd = SshServer.setUpDefaultServer();
	ServerSocket echo;
	/**
	 * One editor is shared: setUp and tests only put values, and start commits them together with
	 * ssh_port.
	 */
	SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
	ServiceController<SocketService> socket;
	ServiceController<SSHTunnelService> tunnel;
	int socks, proxy;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system choose; start reads the real port back after the server has
		// started.
		sshd.setPort(0);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		sshd.setPasswordAuthenticator((user, password, session) -> "pw".equals(password));
		sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
		echo = new ServerSocket(0);
		// Accepts a single connection and copies its input back until it closes; errors are
		// ignored, e.g. when tearDown closes the socket while accept is waiting.
		new Thread(() -> {
			try (Socket s = echo.accept()) {
				s.getInputStream().transferTo(s.getOutputStream());
			} catch (Exception e) {
			}
		}).start();
		socks = freePort();
		proxy = freePort();
		prefs.putString("ssh_host", "127.0.0.1").putString("ssh_user", "u").putString("ssh_password", "pw")
				.putString("local_proxy_port", "" + proxy).putString("socks_port", "" + socks);
	}

	@After
	public void tearDown() throws Exception {
		if (tunnel != null) tunnel.destroy();
		if (socket != null) socket.destroy();
		sshd.stop();
		echo.close();
	}

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * Polls up to 200 rounds of 100 ms, about 20 s, then asserts once more so a timeout fails the
	 * test.
	 */
	static void await(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * True when a TCP connection to the port succeeds; the probe connection is closed at once.
	 */
	static boolean listening(int port) {
		try (Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	void start(String state) throws Exception {
		// The server starts only once, so a second start in the same test keeps its port.
		if (!sshd.isStarted()) sshd.start();
		prefs.putString("ssh_port", "" + sshd.getPort()).commit();
		socket = Robolectric.buildService(SocketService.class).create().startCommand(0, 1);
		tunnel = Robolectric.buildService(SSHTunnelService.class).create().startCommand(0, 1);
		// Waits on the text of the last foreground notification, e.g. "Connected (Socks5)" or
		// "Connection Lost".
		await(() -> {
			Notification n = shadowOf(tunnel.get()).getLastForegroundNotification();
			return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).startsWith(state);
		});
	}

	static String log() {
		StringBuilder text = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) text.append(item.msg).append('\n');
		return text.toString();
	}

	static void echoes(Socket s) throws Exception {
		s.setSoTimeout(5000);
		s.getOutputStream().write('x');
		assertEquals('x', s.getInputStream().read());
	}

	@Test
	public void socks5ReachesEchoServerThroughSsh() throws Exception {
		// With the files folder removed the expected state is Connected (Socks5), while the global
		// proxy test installs the binaries first and expects Connected (Global Proxy).
		Runtime.getRuntime().exec(new String[] {"rm", "-rf", FILES}).waitFor();
		start("Connected (Socks5)");
		try (Socket s = new Socket("127.0.0.1", socks)) {
			OutputStream out = s.getOutputStream();
			InputStream in = s.getInputStream();
			// SOCKS5 greeting: version 5, one method, method 0 (no authentication); the reply 5, 0
			// accepts it.
			out.write(new byte[] {5, 1, 0});
			assertArrayEquals(new byte[] {5, 0}, in.readNBytes(2));
			int port = echo.getLocalPort();
			out.write(new byte[] {5, 1, 0, 1, 127, 0, 0, 1, (byte) (port >> 8), (byte) port});
			// An IPv4 reply is 10 bytes and its second byte is 0 on success.
			assertEquals(0, in.readNBytes(10)[1]);
			echoes(s);
		}
		// The notification's first action closes the SOCKS port, and afterwards a service start
		// has been recorded.
		shadowOf(tunnel.get()).getLastForegroundNotification().actions[0].actionIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(listening(socks));
		assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		// A new start command, id 2, brings the SOCKS port back.
		tunnel.startCommand(0, 2);
		await(() -> listening(socks));
	}

	@Test
	public void keyboardInteractiveWhenPasswordIsNotOffered() throws Exception {
		// The server offers only keyboard-interactive, so the client has to fall back from
		// password to it.
		sshd.setUserAuthFactories(List.of(ServerAuthenticationManager.DEFAULT_USER_AUTH_KB_INTERACTIVE_FACTORY));
		Runtime.getRuntime().exec(new String[] {"rm", "-rf", FILES}).waitFor();
		start("Connected (Socks5)");
		assertTrue(log().contains("Authenticate with keyboard-interactive"));
	}

	@Test
	public void wrongPasswordFailsAndNothingListens() throws Exception {
		prefs.putString("ssh_password", "bad");
		start("Connection Lost");
		// A rejected password ends in Connection Lost with nothing listening on the SOCKS port.
		assertTrue(log().contains("invalid password"));
		assertFalse(listening(socks));
	}

	@Test
	public void remoteForwardReachesLocalEchoServer() throws Exception {
		int port = freePort();
		// Format is remotePort:host:port; connections to port on the SSH server side are carried
		// back to the local echo server.
		prefs.putString("remote_forward", port + ":127.0.0.1:" + echo.getLocalPort());
		start("Connected");
		// The forward may be set up after the Connected state, so the test waits for its log line.
		await(() -> log().contains("Remote forward " + port));
		try (Socket s = new Socket("127.0.0.1", port)) {
			echoes(s);
		}
	}

	@Test
	public void globalProxyAddsRulesAndStopEmptiesThem() throws Exception {
		File rules = new File(System.getenv().getOrDefault("TMPDIR", "/tmp"), "iptables.rules");
		rules.delete();
		// Creating the parent and opening MainActivity runs the binary installer; the test waits
		// until redsocks is executable.
		new File(FILES).getParentFile().mkdirs();
		Robolectric.setupActivity(MainActivity.class);
		await(() -> new File(FILES, "redsocks").canExecute());
		start("Connected (Global Proxy)");
		// The rules file records the REDIRECT rule the service added.
		assertTrue(new String(Files.readAllBytes(rules.toPath())).contains("REDIRECT --to-ports 8394"));
		tunnel.destroy();
		// Already destroyed here, so tearDown must skip it.
		tunnel = null;
		assertEquals(0, rules.length());
	}

	@Test
	public void changedHostKeyIsRefused() throws Exception {
		start("Connected");
		tunnel.destroy();
		socket.destroy();
		// A new generator with no file makes a new host key, and the second start, on the same
		// port, must end in Connection Lost.
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		start("Connection Lost");
	}
}
