/*
 * Holds one process-wide account and auth token pair in a lazily created shared instance. Callers
 * set and read both values directly, and nothing here checks or clears them.
 */
package com.telbetix.floatingtube.account;

import android.accounts.Account;

/**
 * Store account information globally
 * Contains account and auth token
 */

public class AccountStore {
    private static AccountStore instance;
    private Account account;
    private String authToken;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static AccountStore getInstance(){
        if (instance == null){
            instance = new AccountStore();
        }

        return instance;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }
}
