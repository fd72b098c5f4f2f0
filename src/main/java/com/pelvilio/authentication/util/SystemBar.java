/*
 * Hides or restores the system bar by sending shell commands through RemoteRootExecutor, returning
 * only whether that service was started.
 */
package com.pelvilio.authentication.util;

import android.content.Context;
import android.os.Build;

public class SystemBar {
	
	public static boolean hide(Context context) {
		// The transaction code differs on either side of the ICE_CREAM_SANDWICH API level.
		String transactionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? "42" : "79";
		return RemoteRootExecutor.execute(context, "service call activity " + transactionCode + " s16 com.android.systemui");
    }
	
	public static boolean show(Context context) {
		return RemoteRootExecutor.execute(context, "am startservice -n com.android.systemui/.SystemUIService");
    }
}
