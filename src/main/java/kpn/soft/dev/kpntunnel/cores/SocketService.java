/*
 * Keeps a CoreThread running inside a foreground service, together with a keep-alive thread and a
 * partial wake lock when those settings are on. onCreate builds the core thread, starts the
 * keep-alive thread and takes the wake lock; onStartCommand starts the core thread and posts the
 * foreground notification. onDestroy releases the wake lock and shuts both threads down. isRunning
 * reports whether a live instance exists through a weak static reference.
 */
package kpn.soft.dev.kpntunnel.cores;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import java.lang.ref.WeakReference;
import java.util.Locale;

import kpn.soft.dev.kpntunnel.App;
import kpn.soft.dev.kpntunnel.R;
import kpn.soft.dev.kpntunnel.natives.KPNCore;
import kpn.soft.dev.kpntunnel.util.AppInfo;
import kpn.soft.dev.kpntunnel.util.AppUtils;
import kpn.soft.dev.kpntunnel.util.Logger;

@SuppressLint("HandlerLeak")
public class SocketService extends Service {

	private static WeakReference instance = null;
	private CoreThread coreThread;
	private KeepAliveThread keepAliveThread;
	private PowerManager.WakeLock wakeLock = null;
	
	/**
	 * onDestroy sends it message 0 before anything else is shut down.
	 */
	Handler handler = new ServiceHandler(this);

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		setLocale();
		instance = new WeakReference<>(this);
		
		// Created here but started in onStartCommand, and a Thread can be started only once.
		coreThread = new CoreThread(this);
		if (App.isKeepAliveEnabled() ) {
			keepAliveThread = new KeepAliveThread();
			keepAliveThread.start();
		}
		if (App.isWakeLockEnabled()) {
        	// The lock is created once, and acquire takes no timeout, so it is held until
        	// onDestroy releases it.
        	if (wakeLock == null) {
            	PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            	wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Rocket VPN");
            }
        	wakeLock.acquire();
        	Logger.log("Wakelock", "Wakelock acquired");
    	}
	}
	
	private void setLocale() {
		Locale locale = new Locale("en");
	    Locale.setDefault(locale);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		handler.sendEmptyMessage(0);
		// isHeld is checked first because releasing a lock that is not held throws.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			Logger.log("Wakelock", "Wakelock released");
		}
		if(keepAliveThread != null) {
			keepAliveThread.shutdown();
		}
		if(coreThread != null) {
			coreThread.shutdown();
		}
		// Removes the notification posted in onStartCommand.
		stopForeground(true);
		instance = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		coreThread.start();
		String format = "%s %s";
		
		String versionName = KPNCore.parseValidate(AppInfo.versionName);
		String versionCode = KPNCore.parseValidate(AppInfo.versionCode);
		String.format(format, versionName, versionCode);
		
		Notification.Builder notificationBuilder = new Notification.Builder(this);
		notificationBuilder.setSmallIcon(R.drawable.ic_launcher_notification);
		notificationBuilder.setContentTitle("Rocket VPN");
		notificationBuilder.setContentText("Running in Foreground");
		notificationBuilder.setOngoing(true);
		notificationBuilder.setAutoCancel(false);
		notificationBuilder.setContentIntent(AppUtils.getContentIntent(this) );
		// This id differs from the one used by SSHTunnelService, so both services can each keep
		// their own foreground notification.
		startForeground(391995, notificationBuilder.build());
		return START_STICKY;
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
	

}
