/*
 * Checks that Urls.refresh takes the server from the config file and builds each endpoint by
 * appending a fixed path to it. A file without a server key leaves the current server as it was.
 * The typed getters of On4TodayPreferences return the given default for a missing key, and the
 * integer getter does the same for text it cannot parse.
 */
package com.pelvilio.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvilio.authentication.util.On4TodayPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UrlsTest {

    @Test
    public void refreshTakesServerFromConfigFileAndBuildsUrls() throws Exception {
        ConfigFile.write("server=http://127.0.0.1:8080\n");
        Urls.refresh();
        assertEquals("http://127.0.0.1:8080/device/auth/", Urls.getLoginUrl());
        assertEquals("http://127.0.0.1:8080/applications/", Urls.getJsonUrl());
        // Logcat uploads share the applications path with the JSON URL.
        assertEquals("http://127.0.0.1:8080/applications/", Urls.getLogcatUrl());
        assertEquals("http://127.0.0.1:8080/app-files/", Urls.getBundleUrl());
    }

    @Test
    public void refreshKeepsCurrentServerWhenFileHasNone() throws Exception {
        Urls.setServerAddress("http://127.0.0.1:9000");
        ConfigFile.write("perm_logcat=true\n");
        Urls.refresh();
        assertEquals("http://127.0.0.1:9000", Urls.SERVER);
    }

    @Test
    public void typedGettersFallBackOnMissingOrBadValues() throws Exception {
        ConfigFile.write("flag=true\ncount=12\nbad=twelve\n");
        On4TodayPreferences prefs = On4TodayPreferences.getInstance();
        prefs.readFromConfigFile();
        assertTrue(prefs.getAsBoolean("flag", false));
        assertFalse(prefs.getAsBoolean("missing", false));
        assertEquals(12, prefs.getAsInteger("count", 0));
        // "twelve" is not an integer, so the default 7 is returned.
        assertEquals(7, prefs.getAsInteger("bad", 7));
        assertEquals(7, prefs.getAsInteger("missing", 7));
        // The string getter returns the raw value even where the integer parse failed.
        assertEquals("twelve", prefs.getAsString("bad", "x"));
        assertEquals("x", prefs.getAsString("missing", "x"));
    }
}
