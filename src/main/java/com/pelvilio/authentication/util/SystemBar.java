package com.pelvilio.authentication.util;

import android.content.Context;
import android.os.Build;

public class SystemBar {
	
	public static boolean hide(Context context) {
		String ProcID = Build.VERSION.SDK_INT >= 14 ? "42" : "79";
		return RemoteRootExecutor.execute(context, "service call activity " + ProcID + " s16 com.android.systemui");
    }
	
	public static boolean show(Context context) {
		return RemoteRootExecutor.execute(context, "am startservice -n com.android.systemui/.SystemUIService");
    }
}
