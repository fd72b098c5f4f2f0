/*
 * Holds key-value settings loaded from on4today.conf in the public Downloads directory of external
 * storage, shared through a lazily created instance. Construction reads the file, and export
 * writes the current values back to the same path. The typed getters return a caller-given default
 * when a key is absent or cannot be parsed.
 */
package com.pelvilio.authentication.util;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class On4TodayPreferences extends Properties {
	private static On4TodayPreferences sInstance;

    private static final Logging sLogging = new Logging(On4TodayPreferences.class);

    private static final String CONFIG_FILENAME = "on4today.conf";

    public static final String SERVER = "server";
    public static final String PERM_LOGCAT = "perm_logcat";

    public static On4TodayPreferences getInstance() {
        // Created on the first call and reused afterwards; the constructor is public, so
        // separately built instances do not share this one's values.
        if (sInstance == null) {
            sInstance = new On4TodayPreferences();
        }
        return sInstance;
    };

    public On4TodayPreferences () {
        readFromConfigFile();
    }

    public void export() {
        try {
            File configFile =  new File(Environment.getExternalStoragePublicDirectory(Environment
                    .DIRECTORY_DOWNLOADS), CONFIG_FILENAME);
            FileOutputStream out = new FileOutputStream(configFile);
            try {
                store(out, null);
            } finally {
                out.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

	public void readFromConfigFile() {
        try {
            File configFile =  new File(Environment.getExternalStoragePublicDirectory(Environment
                    .DIRECTORY_DOWNLOADS), CONFIG_FILENAME);
            // When the file is missing nothing is cleared, so values already held stay; clear runs
            // only right before load, so a present file replaces the whole set.
            if (configFile.exists()) {
                FileInputStream in = new FileInputStream(configFile);
                try {
                    clear();
                    load(in);
                } finally {
                    in.close();
                }
            }
        } catch (Exception ex) {
            // Any failure opening or parsing the file is reduced to a warning, and the contents
            // are still logged below.
            sLogging.warning("Could not read on4today.conf file.");
        }
        sLogging.info("Config variables:", toString());
	}

	public boolean getAsBoolean(String key, boolean defaultValue) {
		try {
			String value = getProperty(key);
			if (value == null) return defaultValue;
			// Boolean.valueOf yields true only for "true" in any letter case; "yes" or "1" give
			// false, not the default.
			return Boolean.valueOf(value);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return defaultValue;
	}

	public int getAsInteger(String key, int defaultValue) {
		try {
			String value = getProperty(key);
			if (value == null) return defaultValue;
			// A value such as "abc" throws NumberFormatException, which is caught below so the
			// default is returned.
			return Integer.valueOf(value);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return defaultValue;
	}

	public String getAsString(String key, String defaultValue) {
		String value = getProperty(key);
		if (value != null) return value;
		return defaultValue;
	}
}
