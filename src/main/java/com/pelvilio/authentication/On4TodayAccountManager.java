/*
 * Wraps the Android AccountManager for one account type read from resources, with tokens of type
 * display. getAuthTokenAsync polls getAuthToken on a worker thread and reports through a listener
 * on the given Handler. When no account exists, it starts requestNewAccountAsync, which launches
 * the updater app if one is available and otherwise asks AccountManager to add an account.
 * LoginActivity calls removeAccount and setAuthToken to replace the stored account.
 */
package com.pelvilio.authentication;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;

import com.pelvilio.authentication.util.Logging;
import com.pelvilio.authentication.util.Version;

import java.io.IOException;

public class On4TodayAccountManager {

    /**
     * Each getAuthTokenAsync call invokes exactly one of these, on the Handler's thread.
     */
    public interface AsyncTokenListener {
        void onAuthenticated(String token);
        void onUnauthenticated();
        void onErrors();
    }

    private static final Logging sLogging = new Logging(On4TodayAccountManager.class);

    private static final String TOKEN_TYPE = "display";

    private AccountManager mAccountManager;
    private Context mContext;
    private final String mAccountType;

    public On4TodayAccountManager(Context context) {
        mAccountManager = AccountManager.get(context);
        mContext = context;
        mAccountType = mContext.getString(R.string.account_type);
    }

    public void requestNewAccount(boolean error) {
        sLogging.info("Requesting new account for on4today");
        try {
            Bundle bundle = new Bundle();
            bundle.putString("package", mContext.getPackageName());
            // Options handed to the authenticator: the calling package name and whether this
            // request follows an error.
            bundle.putBoolean("error", error);

            // No Activity is passed, so the authenticator's screen comes back as KEY_INTENT in the
            // result instead of being launched.
            AccountManagerFuture<Bundle> bf = mAccountManager.addAccount(mAccountType, TOKEN_TYPE, null, bundle, null, null, null);

            // getResult blocks until the authenticator answers, so this method has to run off the
            // main thread, as requestNewAccountAsync runs it.
            Bundle result = bf.getResult();

            Intent intent = (Intent) result.get(AccountManager.KEY_INTENT);
            if (intent != null) {
                mContext.startActivity(intent);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            sLogging.error(e);
        }
    }

    /**
     * Synchronized, so concurrent lookups on one instance run one after another. Only the first
     * account of the type is used, and the method returns null when there is none.
     */
    public synchronized String getAuthToken() throws OperationCanceledException, AuthenticatorException, IOException {
        Account[] accounts = mAccountManager.getAccountsByType(mAccountType);

        sLogging.verbose("getAuthToken(); type:", mAccountType);

        if (accounts.length > 0) {
            sLogging.info("Found on4today account");
            return mAccountManager.blockingGetAuthToken(accounts[0], TOKEN_TYPE, true);
        }
        else {
            sLogging.info("No on4today account found");

            return null;
        }
    }

    public void getAuthTokenAsync(final Handler handler, final AsyncTokenListener listener) {
        new Thread() {
            @Override
            public void run() {
                // Up to 10 attempts, with a one-second pause after each exception, so the worst
                // case is about ten seconds plus the time of the calls. An interrupted sleep is
                // ignored.
                for (int i = 0; i < 10; i++) {
                    try {
                        sLogging.info("Checking for previous authentication");

                        final String token = getAuthToken();

                        if (token != null) {
                            sLogging.verbose("We are authenticated");
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onAuthenticated(token);
                                }
                            });
                        } else {
                            sLogging.verbose("We are NOT authenticated");
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onUnauthenticated();
                                    // Runs on the Handler's thread after the listener; the account
                                    // request itself runs on a further new thread.
                                    requestNewAccountAsync();
                                }
                            });
                        }
                        // A null token counts as a finished attempt; only an exception leads to a
                        // retry.
                        return;
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        sLogging.error(e);
                        try {
                            Thread.sleep(1000);
                        }
                        catch (InterruptedException ignored) {
                        }
                    }
                }
                // Reached only after ten consecutive exceptions.
                sLogging.info("Excessive amount of errors during authentication");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onErrors();
                    }
                });
            }
        }.start();
    }

    public void requestNewAccountAsync() {
        new Thread() {
            @Override
            public void run() {
                Intent intent = null;
                String packageName = mContext.getPackageName();
                String version = Version.getUpdaterVersion(mContext);

                sLogging.verbose("Requesting new account. Package name is", packageName, ". Version:", version);

                // The updater is tried only when this app is not the updater itself and an updater
                // version string is present. A null launch intent falls back to requestNewAccount.
                if (!packageName.equals(Version.UPDATER_PACKAGE) && !version.isEmpty()) {
                    PackageManager manager = mContext.getPackageManager();
                    intent = manager.getLaunchIntentForPackage(Version.UPDATER_PACKAGE);
                }

                if (intent != null) {
                    sLogging.verbose("Updater is available. We will use it to authenticate this device");
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    mContext.startActivity(intent);
                }
                else {
                    sLogging.verbose("Updater not available. We will authenticate the device");
                    // Called on this worker thread, which suits the blocking getResult inside it.
                    requestNewAccount(false);
                }
            }
        }.start();
    }

    public void removeAccount() {
        Account[] accounts = mAccountManager.getAccountsByType(mAccountType);
        for (Account account : accounts) {
            sLogging.info("Removing on4today account");
            // Removal starts without a callback, so it may still be running when this method
            // returns.
            mAccountManager.removeAccount(account, null, null);
        }
    }

    public void setAuthToken(String token, String uuid) {
        Account account = new Account(uuid, mAccountType);
        // Creates the account with no password; its boolean result is not checked before the token
        // is stored.
        mAccountManager.addAccountExplicitly(account, null, null);
        mAccountManager.setAuthToken(account, TOKEN_TYPE, token);
    }
}
