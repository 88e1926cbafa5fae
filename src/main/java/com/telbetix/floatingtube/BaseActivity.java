package com.telbetix.floatingtube;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.awesome.floatingtube.R;
import com.telbetix.floatingtube.account.AccountStore;
import com.telbetix.floatingtube.utils.Logger;

/**
 * Activities that can sign the user in: a Google account is picked through AccountManager, an
 * OAuth token for the Data API is requested for it, and both are kept in AccountStore.
 */
public class BaseActivity extends AppCompatActivity {

    public interface TokenCallback {
        void onToken(String accessToken);
    }

    public static final String ACCOUNT_TYPE = "com.google";
    public static final String TOKEN_SCOPE = "oauth2:https://www.googleapis.com/auth/youtube";
    public static final int REQUEST_PICK_ACCOUNT = 1001;

    private TokenCallback tokenCallback;

    public void setTokenCallback(TokenCallback tokenCallback) {
        this.tokenCallback = tokenCallback;
    }

    public boolean isSignedIn() {
        return getAccessToken() != null;
    }

    public String getAccessToken() {
        return AccountStore.getInstance().getAuthToken();
    }

    /**
     * Lets the user pick (or add) a Google account; the token is requested in onActivityResult.
     */
    public void startSignIn() {
        Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[]{ACCOUNT_TYPE},
                false, null, TOKEN_SCOPE, null, null);
        startActivityForResult(intent, REQUEST_PICK_ACCOUNT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_ACCOUNT && resultCode == RESULT_OK && data != null) {
            String name = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            String type = data.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);
            if (name != null) {
                requestToken(new Account(name, type != null ? type : ACCOUNT_TYPE));
            }
        }
    }

    /**
     * Asks AccountManager for the account's token. When the user still has to grant access,
     * AccountManager shows its consent screen itself, since this activity is passed in.
     */
    protected void requestToken(final Account account) {
        AccountManager.get(this).getAuthToken(account, TOKEN_SCOPE, null, this, new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                String token = null;
                try {
                    token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
                } catch (Exception e) {
                    Logger.log("getAuthToken failed " + e);
                }
                if (token == null) {
                    if (!isFinishing()) {
                        Toast.makeText(BaseActivity.this, getString(R.string.sign_in_failed), Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                AccountStore.getInstance().setAccount(account);
                AccountStore.getInstance().setAuthToken(token);
                if (tokenCallback != null) {
                    tokenCallback.onToken(token);
                }
            }
        }, new Handler());
    }
}
