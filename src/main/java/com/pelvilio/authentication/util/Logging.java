/*
 * Formats log lines for the Android log under one fixed tag. Each line starts with the owning
 * class name and, when the stack lookup succeeds, the calling method and line. Every level builds
 * its text through buildMessage, and the error methods also forward the message or throwable to
 * CrashCollector.
 */
package com.pelvilio.authentication.util;

import android.text.TextUtils;
import android.util.Log;

import br.com.e3c.ravenandroid.CrashCollector;

public class Logging {

    private final String mLogTag = "On4Today";
    /**
     * Simple class name, cut to its first 22 characters when longer than 23; a name of exactly 23
     * characters is kept whole.
     */
    private final String mClassName;

    public Logging(Class<?> clazz) {
		mClassName = clazz.getSimpleName().length() > 23 ?
			clazz.getSimpleName().substring(0, 22) :
			clazz.getSimpleName();
	}

    public void debug(Object... messageComponents) {
        String msg = buildMessage(messageComponents);
		Log.d(mLogTag, msg);
    }

    public void verbose(Object... messageComponents) {
		String msg = buildMessage(messageComponents);
		Log.v(mLogTag, msg);
    }

    public void info(Object... messageComponents) {
		String msg = buildMessage(messageComponents);
		Log.i(mLogTag, msg);
	}

	public void warning(Object... messageComponents) {
		String msg = buildMessage(messageComponents);
		Log.w(mLogTag, msg);
	}

    public void warning(Throwable e, Object... messageComponents) {
		String msg = buildMessage(messageComponents);
		Log.w(mLogTag, msg, e);
    }

    public void error(Object... messageComponents) {
		String msg = buildMessage(messageComponents);
		Log.e(mLogTag, msg);
		CrashCollector.sendMessage(msg);
    }

    public void error(Throwable e, Object... messageComponents) {
		String msg = buildMessage(messageComponents);
		Log.e(mLogTag, msg, e);
		// Sends the exception rather than the built text, so the message components reach only the
		// local log.
		CrashCollector.sendException(e);
    }

	private String buildMessage(Object... components) {
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("[");
		stringBuffer.append(mClassName);

		String methodName = getCallerMethodName();
		int lineNumber = getCallerLineNumber();
		// The method and line suffix is dropped when either lookup failed, leaving just "[Name] ".
		if (lineNumber != 0 && !TextUtils.isEmpty(methodName)) {
			stringBuffer.append("#");
			stringBuffer.append(methodName);
			stringBuffer.append(":");
			stringBuffer.append(lineNumber);
		}

		stringBuffer.append("] ");
		for(int i = 0; i < components.length; i++) {
			if (i != 0) {
				stringBuffer.append(" ");
			}
			if (components[i] != null) {
				stringBuffer.append(components[i].toString());
			}
		}
		return stringBuffer.toString();
	}

	/**
	 * Get the current method name that was called by other methods.
	 */
	private static String getCallerMethodName() {
		String methodName = "";
		try {
			final StackTraceElement[] ste = Thread.currentThread().getStackTrace();
			// The fixed index 5 ties this to the current call depth, so adding a wrapper between a
			// public log method and buildMessage changes which frame is read; a shorter stack
			// throws and yields the empty default.
			methodName = ste[5].getMethodName();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return methodName;
	}

	/**
	 * Get the current line number that was called by other methods.
	 */
	private static int getCallerLineNumber() {
		int lineNumber = 0;
		try {
			final StackTraceElement[] ste = Thread.currentThread().getStackTrace();
			lineNumber = ste[5].getLineNumber();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return lineNumber;
	}

}
