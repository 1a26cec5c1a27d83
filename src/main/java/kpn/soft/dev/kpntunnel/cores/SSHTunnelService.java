/*
 * Runs an SSH session as a foreground Android service and exposes it on this device as a SOCKS
 * forwarder, with an optional remote forward and an optional root-only iptables redirect.
 * connectSsh creates the Connection that authenticate, startSocksForwarder and startRemoteForward
 * all use, so it has to succeed first. onStartCommand hands the service to a ConnectThread. The
 * states passed to StateReporter.setState are the same numbers onStateChanged turns into
 * notification text. When the library reports a lost link, connectionLost tears down the local
 * pieces and, only if shouldReconnect is set, disconnects and starts a fresh connect thread.
 */
package kpn.soft.dev.kpntunnel.cores;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.IBinder;

import com.trilead.ssh2.Connection;
import com.trilead.ssh2.ConnectionMonitor;
import com.trilead.ssh2.DynamicPortForwarder;
import com.trilead.ssh2.HTTPProxyData;
import com.trilead.ssh2.InteractiveCallback;
import com.trilead.ssh2.KnownHosts;
import com.trilead.ssh2.ServerHostKeyVerifier;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kpn.soft.dev.kpntunnel.App;
import kpn.soft.dev.kpntunnel.R;
import kpn.soft.dev.kpntunnel.util.AppUtils;
import kpn.soft.dev.kpntunnel.util.Logger;
import kpn.soft.dev.kpntunnel.util.ShellExecutor;

/**
 * The service is also the host-key verifier, the keyboard-interactive responder and the connection
 * monitor for its Connection, so every SSH callback arrives on this instance.
 */
@SuppressLint("HandlerLeak")
public class SSHTunnelService extends Service implements ServerHostKeyVerifier, InteractiveCallback, ConnectionMonitor, TunnelListener  {

	/**
	 * A weak reference, so this static field does not keep a destroyed service in memory;
	 * isRunning treats a cleared referent as not running.
	 */
	private static WeakReference instance = null;
	private Connection connection = null;
	private Notification.Builder notificationBuilder;
	private final String appName = "Rocket VPN";
	private SshForwarder remoteForwarder;
	/**
	 * Package-visible; disconnect closes and nulls the connection only while this is true.
	 */
	boolean connected = false;
	/**
	 * stopGlobalProxy runs its flush commands only while this is true, and startGlobalProxy never
	 * sets it.
	 */
	boolean globalProxyActive = false;
	private DynamicPortForwarder socksListener = null;
	/**
	 * A one-shot flag: reconnect clears it before starting a thread, so a later loss does nothing
	 * until it is set again.
	 */
	boolean shouldReconnect = false;
	private BroadcastReceiver reconnectReceiver = null;
	private Thread connectThread = null;
	/**
	 * disconnect closes socksListener only while this is true.
	 */
	boolean socksActive = false;

	Handler handler = new SshHandler(this);
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Locale.setDefault changes the default for the whole process, not only for this service.
		setLocale();
		instance = new WeakReference<>(this);
		// Built once and reused by every startNotification call, so the icon, title and content
		// intent set here stay in place across state changes.
		notificationBuilder = new Notification.Builder(this);
		notificationBuilder.setSmallIcon(R.drawable.ic_ssh_notification);
		notificationBuilder.setContentTitle(getString(R.string.title_activity_sshtunnel) );
		notificationBuilder.setContentIntent(AppUtils.getContentIntent(this) );
		new StateReporter(this);
	}
	
	private void setLocale() {
		Locale locale = new Locale("en");
	    Locale.setDefault(locale);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cleared before teardown and disconnect so that a connectionLost callback arriving during
		// shutdown skips its reconnect branch.
		shouldReconnect = false;
		teardown();
		disconnect();
		instance = null;
		stopForeground(true);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// State 0 makes onStateChanged show "Connecting".
		StateReporter.setState(0);
		Logger.log(appName, "Starting " + appName + " Core");
		startConnectThread();
		return START_STICKY;
	}
	
	private void startNotification(String message, boolean removable) {
		// Calling setActions with no arguments removes the buttons left by the previous state, so
		// a Reconnect button is never added twice.
		notificationBuilder.setActions();
		notificationBuilder.setContentText(message);
		notificationBuilder.setTicker(message);
		notificationBuilder.setOngoing(true);
		notificationBuilder.setSound(null);
		notificationBuilder.setAutoCancel(false);
		// Only the connected states (3, 4, 5) pass true, so only they get the Reconnect button,
		// the receiver behind it and the optional sound.
		if (removable) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("RECONNECT_SSHTUNNEL");
			reconnectReceiver = new ReconnectReceiver(this);
			registerReceiver(reconnectReceiver, filter);
			// The broadcast action matches the filter registered just above, and FLAG_ONE_SHOT
			// lets this pending intent be sent only once.
			notificationBuilder.addAction(R.drawable.ic_reconnect_notification, "Reconnect", PendingIntent.getBroadcast(this, 391997, new Intent("RECONNECT_SSHTUNNEL"), PendingIntent.FLAG_ONE_SHOT));
			if (App.isSoundEnabled()) {
				notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
	   		}
		}
		// The same id is used on every call, so each state replaces the notification shown before
		// it.
		startForeground(391996, notificationBuilder.build());
	}
	
	public static boolean isRunning() {
		if (instance != null) {
			// The service object has been collected, so the stale reference is dropped and false
			// is returned.
			if (instance.get() == null) {
				instance = null;
			} else if(instance != null) {
				return true;
			}
		}
		return false;
	}
	
	/*
	 * Start reconnecting
	 */
	private void reconnect() {
		if (shouldReconnect) {
			shouldReconnect = false;
			StateReporter.setState(1);
			Logger.log(appName, "Reconnecting " + appName + " Core");
			startConnectThread();
		}
	}
	
	final boolean connectSsh()
	{	
		boolean result = true;
		try {
			// The configured timeout is in seconds, and connect takes milliseconds for both the
			// connect and the key-exchange limits; for example, 10 becomes 10000 ms for each.
			int timeout = App.getTimeout() * 1000;
			connection = new Connection(App.getSshHost(), App.getSshPort());
			connection.setProxyData( new HTTPProxyData("127.0.0.1", App.getLocalProxyPort()) );
			// Added before connect, so that a failure after the handshake is reported to
			// connectionLost.
			connection.addConnectionMonitor(this);
			if (App.isCompressionEnabled()) {
				connection.setCompression(true);
				Logger.log(appName, "Rocket VPN compression enabled");
			}
			connection.connect(this, timeout, timeout);
		}
		catch (Exception e) {
			String message = e.getMessage();
			if (App.isLogMasked()) {
				// With masking on, the exception text is replaced so that host details do not
				// reach the log.
				message = "There was problem during connect to ssh server";
			}
			Logger.log(appName, message);
			result = false;
		}
		return result;
	}
	
	final boolean authenticate() {
		try {
			// Makes at most two passes, trying none, then password, then keyboard-interactive, and
			// stops at the first success. The result is decided by isAuthenticationComplete after
			// the loop, so a method that fails without throwing just moves on to the next one.
			for (int i = 0; i < 2; i++) {
				if (connection.isAuthenticationComplete()) {
					break;
				}
				if (connection.authenticateWithNone(App.getUsername()) ) {
					Logger.log(appName, "Authenticate with none");
					break;
				}			
				if (connection.isAuthMethodAvailable(App.getUsername(), "password") ) {
					if (connection.authenticateWithPassword(App.getUsername(), App.getPassword()) ) {
						Logger.log(appName, "Authenticate with password");
						break;
					}
				}
				if (connection.isAuthMethodAvailable(App.getUsername(), "keyboard-interactive") ) {
					if (connection.authenticateWithKeyboardInteractive(App.getUsername(), this) ) {
						Logger.log(appName, "Authenticate with keyboard-interactive");
						break;
					}
				}
			}
			if ( connection.isAuthenticationComplete() ) {
				return true;
			} else {
				Logger.log(appName, "No authenticate method are supported, invalid username or invalid password");
			}
		}
		catch (Exception e) {
			String message = e.getMessage();
			if (App.isLogMasked()) {
				message = "There was problem during authenticate to ssh server";
			}
			Logger.log(appName, message);
		}
		return false;
	}
	
	final boolean startSocksForwarder() {
		/* start socks forward */
		try {
			// Binds the dynamic forwarder to the configured SOCKS port; any failure, such as an
			// error opening the listener, is logged and reported as false.
			socksListener = connection.createDynamicPortForwarder(App.getSocksPort() );
			Logger.log(appName, "Socks forwarder listening to 127.0.0.1:" + App.getSocksPort());
		} catch (Exception e) {
			String message = e.getMessage();
			Logger.log(appName, message);
			return false;
		}
		return true;
	}
	
	/**
	 * Removes the reconnect receiver, sends message 0 to SshHandler while the VPN service runs,
	 * and stops the global proxy. It leaves the SSH connection open, because connectionLost calls
	 * it even when no reconnect follows.
	 */
	private void teardown() {
		if (reconnectReceiver != null) {
			unregisterReceiver(reconnectReceiver);
			reconnectReceiver = null;
		}
		if (Tun2SocksService.isRunning()) {
			handler.sendEmptyMessage(0);	
		}
		stopGlobalProxy();
	}
	
	/**
	 * Shuts down the remote forwarder, the SOCKS listener and the connection in that order, then
	 * interrupts the connect thread. Close errors are swallowed so that the later steps still run.
	 */
	final void disconnect() {
		if (remoteForwarder != null) {
			remoteForwarder.shutdown();
			remoteForwarder = null;
		}
		if (socksActive) {
			socksActive = false;
			try {
				socksListener.close();
			} catch (Exception e) {
			}
			socksListener = null;
		}
		if (connected) {
			connected = false;
			try {
				connection.close();
			} catch (Exception e) {
			}
			connection = null;
		}
		if (connectThread != null) {
			connectThread.interrupt();
			connectThread = null;
		}
	}
	
	final void startRemoteForward() {
		String remoteForward = App.getRemoteForward();
		// An empty setting means no remote forward is started.
		if (!remoteForward.equals("")) {
			remoteForwarder = new SshForwarder(connection, remoteForward);
			remoteForwarder.start();
		}
	}
	
	private void startConnectThread() {
		// Each call replaces the reference, so disconnect can interrupt only the latest connect
		// thread.
		connectThread = new ConnectThread(this);
		connectThread.start();
	}
	
	final boolean startGlobalProxy() {
		ShellExecutor shell = new ShellExecutor();
		List commandQueue = new ArrayList();
		
		// Without root, nothing is queued and the method returns false after logging.
		if ( shell.hasRoot(true) ) {
			if (App.isDnsForwardEnabled()) {
				commandQueue.add("/data/data/example.soft.dev.rocketvpn/files/pdnsd.sh start 127.0.0.1 " + ((App.isCustomDnsEnabled())? App.getPrimaryDns() : "8.8.8.8") + " " + ((App.isCustomDnsEnabled())? App.getSecondaryDns() : "8.8.4.4"));
			}
			commandQueue.add("/data/data/example.soft.dev.rocketvpn/files/redsocks.sh start " + App.getSocksPort());
			// Rules are appended with -A and matched in order, so the RETURN rules for loopback
			// and TCP port 53 must come before the catch-all TCP REDIRECT to port 8394.
			commandQueue.add("iptables -t nat -A OUTPUT -d 127.0.0.1 -j RETURN");
			commandQueue.add("iptables -t nat -A OUTPUT -p tcp --dport 53 -j RETURN");
			commandQueue.add("iptables -t nat -A OUTPUT -p tcp -j REDIRECT --to-ports 8394");
			if (App.isDnsForwardEnabled()) {
				commandQueue.add("iptables -t nat -A OUTPUT -p udp --dport 53 -j REDIRECT --to-ports 8395");
			}
			shell.runAsRoot(commandQueue);
			if (shell.isSuccess()) {
				Logger.log("Global Proxy", "Global proxy started");
				return true;
			}else {
				// A failed queue is aborted and reported as false.
				shell.abort();
				Logger.log("Global Proxy", "Failed start global proxy");
				return false;
			}
		} 
		Logger.log("Global Proxy", "Global proxy need root access");
		return false;
	}
	
	private void stopGlobalProxy() {
		if (globalProxyActive) {
			globalProxyActive = false;
			ShellExecutor shell = new ShellExecutor();
			List commandQueue = new ArrayList();
			// -F flushes the whole nat OUTPUT chain, which removes every rule in it, not only the
			// ones startGlobalProxy appended.
			commandQueue.add("iptables -t nat -F OUTPUT");
			commandQueue.add("/data/data/example.soft.dev.rocketvpn/files/redsocks.sh stop");
			if (App.isDnsForwardEnabled()) {
				commandQueue.add("/data/data/example.soft.dev.rocketvpn/files/pdnsd.sh stop");
			}
			shell.runAsRoot(commandQueue);
			shell.finish();
			Logger.log("Global Proxy", "Global proxy stopped");
		}
	}
	
	/*
	 * TunnelListener implement
	 */
	@Override
	public void onStateChanged(int state) {
		// States 0 to 2 are connecting, reconnecting and lost; 3 to 5 are the connected modes
		// (SOCKS5, global proxy, VPN service). Any other number leaves the notification unchanged.
		if (state == 0) {
			startNotification("Connecting", false);
		} else if(state == 1) {
			startNotification("Reconnecting", false);
		} else if(state == 2) {
			startNotification("Connection Lost", false);
		} else if(state == 3) {
			startNotification("Connected (Socks5)", true);
		} else if(state == 4) {
			startNotification("Connected (Global Proxy)", true);
		} else if(state == 5) {
			startNotification("Connected (VPN Service)", true);
		}	
	}

	/*
	 * ServerHostKeyVerifier implement
	 */
	@Override
	public boolean verifyServerHostKey(String hostname, int port, String serverHostKeyAlgorithm, byte[] serverHostKey) throws IOException {
		// Keys are stored and checked per host:port, so the same host on another port counts as a
		// separate entry.
		hostname += ":" + String.valueOf(port);
		Logger.log(appName, "Hostname: " + ((App.isLogMasked())? AppUtils.mask(hostname) : hostname) + "\n" + 
		"Key Algorithm: " + serverHostKeyAlgorithm + "\n" + 
		"Fingger Print: " + KnownHosts.createHexFingerprint(serverHostKeyAlgorithm, serverHostKey));
		// A host's first key is kept; a key that differs from it later is refused.
		File hostsFile = new File(getFilesDir(), "known_hosts");
		// Without a known_hosts file the database starts empty, so the first check for any host
		// returns HOSTKEY_IS_NEW.
		KnownHosts knownHosts = (hostsFile.exists())? new KnownHosts(hostsFile) : new KnownHosts();
		int result = knownHosts.verifyHostkey(hostname, serverHostKeyAlgorithm, serverHostKey);
		if (result == KnownHosts.HOSTKEY_IS_NEW) KnownHosts.addHostkeyToFile(hostsFile, new String[] {hostname}, serverHostKeyAlgorithm, serverHostKey);
		// Both new and matching keys are accepted; only a changed key makes the connection fail.
		return result != KnownHosts.HOSTKEY_HAS_CHANGED;
	}
	
	/*
	 * InteractiveCallback implement
	 */
	@Override
	public String[] replyToChallenge(String name, String instruction, int numPrompts, String[] prompt, boolean[] echo) {
		String[] responses = new String[numPrompts];
		for(int i = 0; i < numPrompts; i++) {
			// Only prompts that contain "password", ignoring case, are answered; the others stay
			// null. For example, ["Password: ", "Code"] gives [password, null].
			if (prompt[i].toLowerCase().contains("password")) {
				responses[i] = App.getPassword();
			}
		}
		return responses;
	}
	
	/*
	 * ConnectionMonitor implement
	 */
	@Override
	public void connectionLost(Throwable t) {
		Logger.log(appName, t.getMessage() );
		StateReporter.setState(2);
		// Waits one second before tearing down. teardown runs whether or not a reconnect follows,
		// while disconnect and reconnect run only when shouldReconnect is set.
		try { Thread.sleep(1000); } catch(Exception e) {}
		teardown();
		if (shouldReconnect) {
			disconnect();
			reconnect();
		}
	}

}
