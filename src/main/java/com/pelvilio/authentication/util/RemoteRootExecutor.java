/*
 * Asks the updater package's RootExecutor service to run a shell command by starting it with an
 * explicit intent that carries the command text.
 */
package com.pelvilio.authentication.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class RemoteRootExecutor {
	private static final String PACKAGE_NAME = Version.UPDATER_PACKAGE;
	private static final String CLASS_NAME = "com.pelvilio.updater.RootExecutor";

	public static boolean execute(Context context, String command) {
		Intent i = new Intent().setClassName(PACKAGE_NAME, CLASS_NAME);
		i.putExtra("command", command);
		ComponentName serviceStarted = context.startService(i);
		// True only means the service was found and started; the command runs later and its
		// outcome is not reported.
		return serviceStarted != null;
	}

	public static boolean execute(Context context, String command, int maxTimeInMillis) {
		Intent i = new Intent().setClassName(PACKAGE_NAME, CLASS_NAME);
		i.putExtra("command", command);
		// This variant also passes maxLifetime in milliseconds for the service to read.
		i.putExtra("maxLifetime", maxTimeInMillis);
		ComponentName serviceStarted = context.startService(i);
		return serviceStarted != null;
	}
}
