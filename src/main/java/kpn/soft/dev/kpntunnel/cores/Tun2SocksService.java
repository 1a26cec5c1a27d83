/*
 * A VpnService whose start action resets any earlier tunnel and pdnsd, then starts pdnsd and
 * launches a Tun2SocksThread, but only if VpnPolicy reports the VPN as prepared. The thread builds
 * the interface through this service, reading mtu and storing tunInterface, and calls
 * allowFamilies and addAllowedApps on it. The stop action stops native Tun2Socks and pdnsd, closes
 * the interface and stops the service.
 */
package kpn.soft.dev.kpntunnel.cores;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.system.OsConstants;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kpn.soft.dev.kpntunnel.App;
import kpn.soft.dev.kpntunnel.natives.Tun2Socks;
import kpn.soft.dev.kpntunnel.util.Logger;
import kpn.soft.dev.kpntunnel.util.ShellExecutor;

public class Tun2SocksService extends VpnService {
	
	private static WeakReference instance = null;
	/**
	 * The same value is given to the interface builder and to Tun2Socks.Start, so both sides agree
	 * on the packet size.
	 */
	final int mtu = 7300;
	/**
	 * Set by Tun2SocksThread through establish and closed by closeTun.
	 */
	ParcelFileDescriptor tunInterface = null;
	private final String sessionName = "Vpn Service";
	private Thread tunThread = null;
	/**
	 * Set from the start result of setupPdnsd; it only controls whether stopping is logged.
	 */
	private boolean pdnsdRunning = false;
	
	@TargetApi(21)
	void allowFamilies(Builder builder) {
		builder.allowFamily(OsConstants.AF_INET);
		builder.allowFamily(OsConstants.AF_INET6);
	}
	
	@TargetApi(21)
	void addAllowedApps(Builder builder) {
		List<ApplicationInfo> packages = getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo applicationInfo : packages) {
        	String packageName = applicationInfo.packageName;
        	if (!packageName.equals(getPackageName())) {
        		try {
        			builder.addAllowedApplication(packageName);
        		} catch(Exception e) {}
        	}
        }
	}
	
	public static boolean isRunning() {
		if (instance != null) {
			if (instance.get() == null) {
				instance = null;
			} else if(instance != null) {
				return true;
			}
		}
		return false;
	}
	
	private boolean setupPdnsd(boolean start) {
		if (App.isDnsForwardEnabled()) {
			ShellExecutor shell = new ShellExecutor();
			if (start) {
				List commandQueue = new ArrayList();
				commandQueue.add("/data/data/example.soft.dev.rocketvpn/files/pdnsd.sh start 0.0.0.0 " + ((App.isCustomDnsEnabled())? App.getPrimaryDns() : "8.8.8.8") + " " + ((App.isCustomDnsEnabled())? App.getSecondaryDns() : "8.8.4.4"));
				shell.run(commandQueue);
				if (shell.isSuccess()) {
					Logger.log("Pdnsd", "Pdnsd started");
				} else {
					shell.abort();
					Logger.log("Pdnsd", "Failed to starting pdnsd");
					return false;
				}
			} else {
				// The stop command always runs; only the log depends on pdnsdRunning.
				shell.run("/data/data/example.soft.dev.rocketvpn/files/pdnsd.sh stop");
				if (pdnsdRunning) {
					pdnsdRunning = false;
					Logger.log("Pdnsd", "Pdnsd stoped");
				}
			}
		}
		return true;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		instance = new WeakReference<>(this);
		setLocale();
	}
	
	private void setLocale() {
		Locale locale = new Locale("en");
	    Locale.setDefault(locale);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// a sticky restart delivers a null intent
		String action = (intent != null)? intent.getAction() : null;
		if (action != null) {
			if (action.equals("START_VPN_SERVICE") ) {
				 // Stops any running session and pdnsd first, so that a repeated start does not
				 // leave a second tunnel or a second pdnsd behind.
				 Tun2Socks.Stop();
				 closeTun(true);
				 setupPdnsd(false);
				 if (VpnPolicy.isPrepared(this)) {
					pdnsdRunning = setupPdnsd(true);
					if (pdnsdRunning) {
						createTunThread();
						tunThread.start();
					}
				 }
			} else if (action.equals("STOP_VPN_SERVICE")) {
				// Cleared first, so isRunning reports false as soon as stopping begins.
				instance = null;
				Tun2Socks.Stop();
				setupPdnsd(false);
				closeTun(false);
				stopSelf();
			}
		}
		return START_STICKY;
	}
	
	private void createTunThread() {
		tunThread = new Tun2SocksThread(this);
	}
	
	private void closeTun(boolean clear) {
		try {
			// While tunInterface is still null, this call throws and the exception is swallowed;
			// only the start path clears the field.
			tunInterface.close();
		} catch (Exception e) { }
		if (clear) {
			tunInterface = null;
		}
	}
	
}
