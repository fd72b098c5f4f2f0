/*
 * Checks Version detection: with no updater package installed, the device is not an STB, both
 * versions are empty and the type is RETAIL. Installing the updater gives version 2.1 and type
 * OEM. It also checks that Logging writes under the tag "On4Today", prefixed with the class name
 * in brackets.
 */
package com.pelvilio.authentication.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pelvilio.authentication.On4TodayAccountManagerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void applicationTypeIsRetailUntilUpdaterIsInstalled() {
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(Version.isStb());
        assertEquals("", Version.getUpdaterVersion(app));
        assertEquals("", Version.getWrapperVersion(app));
        assertEquals(Version.ApplicationType.RETAIL, Version.getApplicationType(app));

        On4TodayAccountManagerTest.installUpdater(app);
        assertEquals("2.1", Version.getUpdaterVersion(app));
        assertEquals(Version.ApplicationType.OEM, Version.getApplicationType(app));
    }

    @Test
    public void loggingWritesTaggedMessage() {
        // The expected text shows the arguments joined by spaces with a trailing space; the null
        // argument adds no visible text.
        new Logging(UtilTest.class).info("hello", 42, null);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("On4Today");
        // Takes the newest entry, since earlier tests may have logged under the same tag.
        String msg = logs.get(logs.size() - 1).msg;
        assertTrue(msg, msg.startsWith("[UtilTest"));
        assertTrue(msg, msg.endsWith("] hello 42 "));
    }
}
