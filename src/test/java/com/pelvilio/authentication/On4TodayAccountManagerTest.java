/*
 * Exercises On4TodayAccountManager's token storage and its asynchronous lookup. The listener
 * records each callback as a string in a thread-safe list, so tests can await it and then check
 * the first event. installUpdater registers an updater package with version 2.1 and a launcher
 * activity; UtilTest also uses it to switch the application type to OEM. Without an account, the
 * asynchronous lookup is expected to report unauthenticated and then start an activity in the
 * updater package.
 */
package com.pelvilio.authentication;

import static com.pelvilio.authentication.LoginActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;

import com.pelvilio.authentication.util.Version;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class On4TodayAccountManagerTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so every test gets a fresh manager and an empty
     * event list.
     */
    private final On4TodayAccountManager mManager = new On4TodayAccountManager(mApp);

    private final List<String> mEvents = new CopyOnWriteArrayList<>();
    private final On4TodayAccountManager.AsyncTokenListener mListener = new On4TodayAccountManager.AsyncTokenListener() {
        public void onAuthenticated(String token) { mEvents.add("token " + token); }
        public void onUnauthenticated() { mEvents.add("unauthenticated"); }
        public void onErrors() { mEvents.add("errors"); }
    };

    /** Installs the updater, with a launcher activity, in the host's package manager. */
    public static void installUpdater(Application app) {
        PackageInfo updater = new PackageInfo();
        updater.packageName = Version.UPDATER_PACKAGE;
        // UtilTest expects exactly this string from getUpdaterVersion.
        updater.versionName = "2.1";
        shadowOf(app.getPackageManager()).installPackage(updater);
        ComponentName launcher = new ComponentName(Version.UPDATER_PACKAGE, "com.pelvilio.updater.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // The activity and its MAIN/LAUNCHER filter let queries for the package's launcher
        // activity resolve.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    @Test
    public void tokenIsStoredReadAndRemoved() throws Exception {
        assertNull(mManager.getAuthToken());
        mManager.setAuthToken("tok", "dev42");
        assertEquals("tok", mManager.getAuthToken());

        // The handler is on the main looper; await idles that looper between polls, so anything
        // posted to it can run.
        mManager.getAuthTokenAsync(new Handler(Looper.getMainLooper()), mListener);
        await(() -> !mEvents.isEmpty());
        assertEquals("token tok", mEvents.get(0));

        // Removing the account leaves no accounts of the module's type.
        mManager.removeAccount();
        assertEquals(0, AccountManager.get(mApp).getAccountsByType(mApp.getString(R.string.account_type)).length);
    }

    @Test
    public void withoutAccountAsyncReportsUnauthenticatedAndOpensUpdater() throws Exception {
        installUpdater(mApp);
        mManager.getAuthTokenAsync(new Handler(Looper.getMainLooper()), mListener);
        await(() -> !mEvents.isEmpty());
        assertEquals("unauthenticated", mEvents.get(0));

        // The updater start can come after the callback, so it gets its own wait.
        await(() -> shadowOf(mApp).peekNextStartedActivity() != null);
        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Version.UPDATER_PACKAGE, started.getComponent().getPackageName());
    }
}
