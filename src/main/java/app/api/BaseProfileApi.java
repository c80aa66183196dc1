/*
 * Base for the profile APIs; it keeps the given Account in settings for subclasses to read and
 * update.
 */
package app.api;

import android.content.Context;

import app.account.Account;
import app.remote.AsyncApiClient;

public abstract class BaseProfileApi extends AsyncApiClient {

    protected Account settings;

    public BaseProfileApi(Context context, Account account) {
        super(context, account);
        this.settings = account;
    }
}
