/*
 * Runs LoginActivity against a local HttpServer. The server records each request URI and answers
 * with mStatus and no body. Before each test the config file points at that server and the device
 * ID is set to "dev42". The tests drive the authenticator through its service binder and check
 * that a finished page carrying a key stores the account and token. They also check the
 * maintenance page on 503 with exactly one retry, and the error page for a refused or silent
 * server. Server requests run on other threads, so await polls while idling the main looper.
 */
package com.pelvilio.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelvilio.authentication.activities.LoginActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final String mType = mApp.getString(R.string.account_type);
    /**
     * The server's handler thread appends while the test thread reads, hence a copy-on-write list.
     */
    private final List<String> mRequests = new CopyOnWriteArrayList<>();
    /**
     * Volatile so the handler thread sees a status set by the test thread.
     */
    private volatile int mStatus = 200;
    private HttpServer mServer;
    private String mServerUrl;

    @Before
    public void startPortal() throws Exception {
        // Port 0 picks a free port, which is read back from the bound address for the URL.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            mRequests.add(exchange.getRequestURI().toString());
            // A length of -1 sends headers with no response body.
            exchange.sendResponseHeaders(mStatus, -1);
            exchange.close();
        });
        mServer.start();
        mServerUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
        ConfigFile.write("server=" + mServerUrl + "\n");
        // This ID appears as uhid in the login URL and becomes the account name.
        Settings.Secure.putString(mApp.getContentResolver(), Settings.Secure.ANDROID_ID, "dev42");
    }

    @After
    public void stopPortal() {
        mServer.stop(0);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 200 polls 25 ms apart, about five seconds, idling the main looper each time; the
        // final assert fails the test if the condition never held.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The login page's WebView, the activity's only content. */
    static WebView webView(Activity activity) {
        // Assumes the WebView is the first child of the content frame.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Calls the authenticator as the account system does: through the service's binder. */
    private Intent addAccountThroughService(boolean error) throws Exception {
        // The authenticator's binder transport checks this permission on each call.
        shadowOf(mApp).grantPermissions("android.permission.ACCOUNT_MANAGER");
        IBinder binder = Robolectric.buildService(AuthenticatorService.class).create().get()
                .onBind(new Intent("android.accounts.AccountAuthenticator"));
        assertNotNull(binder);
        // The one-element array lets the anonymous callback hand back its bundle; it is read right
        // after addAccount, which works because onResult runs during that call.
        Bundle[] result = new Bundle[1];
        Bundle options = new Bundle();
        options.putBoolean("error", error);
        IAccountAuthenticator.Stub.asInterface(binder).addAccount(new IAccountAuthenticatorResponse.Stub() {
            public void onResult(Bundle value) { result[0] = value; }
            public void onRequestContinued() { }
            public void onError(int code, String message) { }
        }, mType, "display", null, options);
        return result[0].getParcelable(AccountManager.KEY_INTENT);
    }

    @Test
    public void authenticatorStartsLoginWithSetupFailure() throws Exception {
        Intent intent = addAccountThroughService(true);
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(LoginActivity.class, intent).setup();
        await(() -> !mRequests.isEmpty());
        // With the setup-failure flag set, the first request to the portal ends in "&error".
        assertTrue(mRequests.get(0).endsWith("&error"));
    }

    @Test
    public void authenticatorGivesStoredTokenElseLogin() {
        Account account = new Account("dev42", mType);
        Authenticator authenticator = new Authenticator(mApp);
        // A null response is enough here: with no token stored, the lookup only builds the login
        // intent.
        Intent login = authenticator.getAuthToken(null, account, "display", null).getParcelable(AccountManager.KEY_INTENT);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        // After storing "abc" for account dev42, the same lookup returns it instead of a login
        // intent.
        new On4TodayAccountManager(mApp).setAuthToken("abc", "dev42");
        assertEquals("abc", authenticator.getAuthToken(null, account, "display", null).getString(AccountManager.KEY_AUTHTOKEN));
    }

    @Test
    public void loginPageKeyStoresTokenAndReturnsAccount() throws Exception {
        AccountManager accounts = AccountManager.get(mApp);
        // This earlier account is expected to be gone once the login activity is set up, so
        // stored[0] below can only be the new account.
        accounts.addAccountExplicitly(new Account("old", mType), null, null);
        Intent intent = addAccountThroughService(false);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        assertEquals(0, accounts.getAccountsByType(mType).length);

        WebView web = webView(activity);
        // Login base URL plus type=device_code, uhid from ANDROID_ID, and display_type RETAIL, the
        // type UtilTest shows when no updater is installed.
        String login = mServerUrl + "/device/auth/?type=device_code&uhid=dev42&display_type=RETAIL";
        await(() -> login.equals(shadowOf(web).getLastLoadedUrl()));
        // Back is expected to be ignored while the login page is open.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        // A finished page whose URL has key=abc should create account dev42, store "abc" as its
        // display token, return RESULT_OK with the token and finish.
        shadowOf(web).getWebViewClient().onPageFinished(web, mServerUrl + "/done?key=abc");
        Account[] stored = accounts.getAccountsByType(mType);
        assertEquals(1, stored.length);
        assertEquals("dev42", stored[0].name);
        assertEquals("abc", accounts.peekAuthToken(stored[0], "display"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("abc", shadowOf(activity).getResultIntent().getStringExtra(AccountManager.KEY_AUTHTOKEN));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unavailableServerShowsMaintenanceAndRetriesOnce() throws Exception {
        // A 503 reply makes the page show maintenance.html.
        mStatus = 503;
        WebView web = webView(Robolectric.buildActivity(LoginActivity.class).setup().get());
        await(() -> "file:///android_asset/error_page/maintenance.html".equals(shadowOf(web).getLastLoadedUrl()));

        WebViewClient client = shadowOf(web).getWebViewClient();
        // A connection error after that switches to error.html.
        client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", mServerUrl);
        assertEquals("file:///android_asset/error_page/error.html", shadowOf(web).getLastLoadedUrl());

        // Moving the looper clock ten seconds ahead runs the delayed retry; the 300 ms sleep gives
        // any further request time to arrive, so the count of exactly two covers the first request
        // and one retry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        await(() -> mRequests.size() >= 2);
        Thread.sleep(300);
        assertEquals(2, mRequests.size());
    }

    @Test
    public void unreachableServerShowsErrorPage() throws Exception {
        // With the server stopped, the connection is refused, which leads to the error page.
        mServer.stop(0);
        WebView web = webView(Robolectric.buildActivity(LoginActivity.class).setup().get());
        await(() -> "file:///android_asset/error_page/error.html".equals(shadowOf(web).getLastLoadedUrl()));
    }

    @Test
    public void silentServerTimesOutToErrorPage() throws Exception {
        // A backlog-1 socket accepts connections but never reads or replies, so the client can
        // only time out; the five-second sleep lets that happen before await's own wait starts.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ConfigFile.write("server=http://127.0.0.1:" + silent.getLocalPort() + "\n");
            WebView web = webView(Robolectric.buildActivity(LoginActivity.class).setup().get());
            Thread.sleep(5000);
            await(() -> "file:///android_asset/error_page/error.html".equals(shadowOf(web).getLastLoadedUrl()));
        }
    }
}
