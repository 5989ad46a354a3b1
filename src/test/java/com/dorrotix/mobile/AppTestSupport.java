package com.dorrotix.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.dorrotix.backend.BackendServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.function.BooleanSupplier;

/**
 * Shared test support: the replacement server (started once per JVM, with "dorrotix.api" set to
 * it), the device's network state, and a bounded wait that idles the main looper.
 */
public final class AppTestSupport {

	private static BackendServer sServer;

	private AppTestSupport() {
	}

	/** Starts the server on a free port once, points the app at it and puts the device on Wi-Fi. */
	public static synchronized BackendServer server() {
		if (sServer == null) {
			sServer = BackendServer.start(0);
		}
		// Set on every call: each Robolectric sandbox (one per SDK/graphics mode) has its own copy of
		// this class and so its own server, while the property is shared by the whole JVM.
		System.setProperty("dorrotix.api", sServer.baseUrl());
		setNetwork(ConnectivityManager.TYPE_WIFI);
		return sServer;
	}

	/** ConnectivityManager.TYPE_WIFI or TYPE_MOBILE connects the device; -1 takes it offline. */
	public static void setNetwork(int type) {
		Context context = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setActiveNetworkInfo(info);
	}

	public static void offline() {
		setNetwork(-1);
	}

	/** Idles the main looper until the condition holds or ms have passed; returns the condition. */
	public static boolean waitFor(BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}
}
