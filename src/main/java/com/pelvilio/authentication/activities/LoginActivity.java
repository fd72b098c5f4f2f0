/*
 * Runs the device login in a full-screen WebView. Each start removes the stored account, and each
 * resume reloads the login page. A background task first checks that the page answers with HTTP
 * 200 before the WebView loads it; otherwise a local error or maintenance page is shown and a
 * reload is scheduled ten seconds later. When a loaded page's URL carries key=, the key is stored
 * as the auth token and returned to AccountManager.
 */
package com.pelvilio.authentication.activities;

import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelvilio.authentication.CornerTouchListener;
import com.pelvilio.authentication.On4TodayAccountManager;
import com.pelvilio.authentication.R;
import com.pelvilio.authentication.Urls;
import com.pelvilio.authentication.util.Logging;
import com.pelvilio.authentication.util.Version;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class LoginActivity extends AccountAuthenticatorActivity {

    private static final Logging sLogging = new Logging(LoginActivity.class);

    private WebView mWebview;
    private On4TodayAccountManager mAccountManager;
    private String mUUID;

    private CornerTouchListener mCornerTouch;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        sLogging.verbose("LoginActivity...onCreate()");
        super.onCreate(savedInstanceState);
        // Must run before loadPage builds URLs, so the configured server is used.
        Urls.refresh();

        mWebview = new WebView(this);
        // ANDROID_ID serves both as the uhid query value and as the account name.
        mUUID = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        setContentView(mWebview);

        mAccountManager = new On4TodayAccountManager(this);

        mCornerTouch = new CornerTouchListener(this, mWebview, getWindowManager());

        WebSettings webSettings = mWebview.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSaveFormData(false);
        webSettings.setSavePassword(false);
        mWebview.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                sLogging.verbose("onReceivedError");
                showNetworkErrorPage();
                // WebView load errors take the same retry path as failed checks in LoadPageTask.
                reloadPageDelayed();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                sLogging.verbose("Page finished:", url);
                // Every finished page is checked. Everything after the first key= becomes the
                // token, so for …/done?key=abc&x=1 the token is abc&x=1.
                int keyIndex = url.indexOf("key=");
                if (keyIndex != -1) {
                    String key = url.substring(keyIndex + 4);
                    sLogging.info("Got key");
                    mAccountManager.setAuthToken(key, mUUID);
                    Intent res = new Intent();
                    res.putExtra(AccountManager.KEY_ACCOUNT_NAME, mUUID);
                    res.putExtra(AccountManager.KEY_ACCOUNT_TYPE, getString(R.string.account_type));
                    res.putExtra(AccountManager.KEY_AUTHTOKEN, key);
                    // Hands the account name, type and token back to the AccountManager request
                    // that opened this activity.
                    setAccountAuthenticatorResult(res.getExtras());
                    setResult(RESULT_OK, res);
                    finish();
                    overridePendingTransition(0, 0);
                }
            }
        });

        mWebview.setOnTouchListener(mCornerTouch);
    }

    @Override
    protected void onResume() {
        super.onResume();

        loadPage();
    }

    @Override
    protected void onStart() {
        super.onStart();
        sLogging.verbose("onStart()... removing account");
        // onStart runs before onResume, so the old account is gone before the login page loads.
        mAccountManager.removeAccount();
    }

    @Override
    protected void onDestroy() {
        // Drops any pending reload so that loadPage does not run after the activity is destroyed.
        mReloadHandler.removeCallbacks(mReloadPageRunnable);
        super.onDestroy();
    }

    /**
     * Left empty so the back button cannot close the login screen.
     */
    @Override
    public void onBackPressed() {
    }

    private void loadPage() {
        String errorParam = "";
        Bundle intentExtras = this.getIntent().getExtras();
        if (intentExtras != null) {
            // A failed setup adds the bare "&error" flag to the query.
            boolean setupFailed = intentExtras.getBoolean("DEVICE_SETUP_FAILED");
            if (setupFailed) {
                sLogging.error("Device setup has failed.");
                errorParam = "&error";
            }
        }

        String url = String.format(Locale.US, "%s?type=device_code&uhid=%s&display_type=%s%s", Urls.getLoginUrl(), mUUID, Version.getApplicationType(getApplicationContext()), errorParam);
        new LoadPageTask().execute(url);
    }

    private static final int TIME_WAIT_RELOAD_PAGE = 10000;
    private static final int TIME_TIMEOUT_RELOAD_PAGE = 5000;

    /**
     * Created during construction, so it posts to the main thread's looper.
     */
    private Handler mReloadHandler = new Handler();
    private Runnable mReloadPageRunnable = new Runnable() {
        @Override
        public void run() {
            loadPage();
        }
    };

    private void reloadPageDelayed() {
        // Removing the previous callback first keeps at most one reload pending, however many
        // errors arrive.
        mReloadHandler.removeCallbacks(mReloadPageRunnable);
        mReloadHandler.postDelayed(mReloadPageRunnable, TIME_WAIT_RELOAD_PAGE);
    }

    private void showNetworkErrorPage() {
        mWebview.loadUrl("file:///android_asset/error_page/error.html");
    }

    private void showMaintenancePage() {
        mWebview.loadUrl("file:///android_asset/error_page/maintenance.html");
    }

    class LoadPageTask extends AsyncTask<String, Void, Void> {

        /**
         * Any status other than 200 becomes a MaintenanceException; connection failures and
         * timeouts surface as plain IOExceptions.
         */
        private void checkHttpResponse(URL url) throws IOException {
            sLogging.verbose("checking connection to server...");

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            try {
                conn.setRequestMethod("GET");
                // The connect and read timeouts are 5 s each.
                conn.setConnectTimeout(TIME_TIMEOUT_RELOAD_PAGE);
                conn.setReadTimeout(TIME_TIMEOUT_RELOAD_PAGE);
                conn.connect();

                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new MaintenanceException("Bad HTTP response code: " + conn.getResponseCode() + " when loading " + url.toString());
                }
            }
            finally {
                // Closes the connection whether or not the check passed.
                conn.disconnect();
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            final String urlString = params[0];
            try {
                sLogging.verbose("Loading", urlString);
                URL url = new URL(urlString);
                checkHttpResponse(url);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The WebView then requests the URL itself, so a successful load reaches
                        // the server twice.
                        mWebview.loadUrl(urlString);
                    }
                });
            }
            catch (MaintenanceException ex) {
                sLogging.warning(ex);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showMaintenancePage();
                        reloadPageDelayed();
                    }
                });
            }
            catch (IOException ex) {
                sLogging.error(ex);
                ex.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showNetworkErrorPage();
                        reloadPageDelayed();
                    }
                });
            }

            return null;
        }

        private class MaintenanceException extends IOException {
            MaintenanceException(String string) {
                super(string);
            }
        }
    }
}
