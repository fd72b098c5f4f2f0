/*
 * Answers the account system's calls for one account type. When a new account is requested, or
 * getAuthToken finds no cached token, it returns a bundle whose KEY_INTENT starts LoginActivity.
 * That intent carries the caller's response object and a setup-failure flag. A cached token is
 * returned directly with the account's name and type. Editing properties throws, the confirm,
 * update and label calls return null, and hasFeatures reports false.
 */
package com.pelvilio.authentication;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelvilio.authentication.activities.LoginActivity;

/**
 * Authenticator for the account type from R.string.account_type. New accounts and missing tokens
 * are both answered with LoginActivity.
 */
public class Authenticator extends AbstractAccountAuthenticator {

    /**
     * Application or service context, used both to reach AccountManager and to build the
     * LoginActivity intent.
     */
    private final Context mContext;

    public Authenticator(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) {
        // On4TodayAccountManager.requestNewAccount sets "error"; LoginActivity reads DEVICE_SETUP_FAILED.
        boolean error = options != null && options.getBoolean("error");
        // The flag is false when options is null or lacks the key, so a plain add-account request
        // opens an ordinary login.
        return loginIntent(response, error);
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                               Bundle options) {
        // peekAuthToken only reads the stored token and does no network work; it is null when the
        // account has none for this token type.
        String token = AccountManager.get(mContext).peekAuthToken(account, authTokenType);
        if (token == null) {
            return loginIntent(response, false);
        }
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        result.putString(AccountManager.KEY_AUTHTOKEN, token);
        return result;
    }

    /**
     * Putting the response under KEY_ACCOUNT_AUTHENTICATOR_RESPONSE lets the started activity send
     * its result back to the waiting AccountManager caller.
     */
    private Bundle loginIntent(AccountAuthenticatorResponse response, boolean error) {
        Intent intent = new Intent(mContext, LoginActivity.class);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        intent.putExtra("DEVICE_SETUP_FAILED", error);
        Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                    Bundle options) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Bundle result = new Bundle();
        // Every feature query is answered false, whatever the features array holds.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
