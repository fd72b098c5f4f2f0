/*
 * Reports the installed versions of the updater and wrapper packages and classifies the device. It
 * is STB when the platform exposes an OverlayView displayPip method, OEM when the updater package
 * is installed, and RETAIL otherwise.
 */
package com.pelvilio.authentication.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

public class Version {

    public static final String UPDATER_PACKAGE = "com.pelvilio.updater";
    public static final String WRAPPER_PACKAGE = "com.pelvilio.chromium";

    public enum ApplicationType {STB, OEM, RETAIL}

	public static String getUpdaterVersion(Context context) {
		PackageManager pm = context.getPackageManager();
	    try {
	      PackageInfo info = pm.getPackageInfo(UPDATER_PACKAGE, 0);
	      return info.versionName;
	    }
	    catch (NameNotFoundException e) {
	      // A missing package gives an empty string, which getApplicationType reads as not
	      // installed.
	      return "";
	    }
	}

    public static String getWrapperVersion(Context context) {
		PackageManager pm = context.getPackageManager();
	    try {
	      PackageInfo info = pm.getPackageInfo(WRAPPER_PACKAGE, 0);
	      return info.versionName;
	    }
	    catch (NameNotFoundException e) {
	      return "";
	    }
	}

    public static boolean isStb() {
        try {
            // Probes by reflection for the class and a displayPip method taking four ints; any
            // failure, including a missing class or method, gives false.
            final Class<?> overlayViewClass = Class.forName("android.widget.OverlayView");
            overlayViewClass.getMethod("displayPip", new Class[]{
                    Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE});
            return true;
        } catch (final Exception ex) {
            return false;
        }
    }

    public static ApplicationType getApplicationType(Context context) {
        // The checks run in order, so a device that passes the STB probe is STB even when the
        // updater is installed.
        if (isStb()) {
            return ApplicationType.STB;
        } else if (!Version.getUpdaterVersion(context).isEmpty()) {
            return ApplicationType.OEM;
        } else {
            return ApplicationType.RETAIL;
        }
    }
}
