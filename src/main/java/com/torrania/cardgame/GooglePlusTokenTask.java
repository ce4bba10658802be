/*
 * Fetches a Google OAuth token for the connected Plus account on a worker thread and hands it to
 * the game login on the UI thread. Before requesting the token, it stores the user's display name
 * with setSocialToken. A failure either opens a Play Services or consent screen, whose result
 * returns to GooglePlusPresenter under RC_GET_TOKEN, or it just yields a null token.
 */
package com.torrania.cardgame;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import java.io.IOException;

/**
 * Raw AsyncTask: the parameter is ignored, and the result is the token String or null.
 */
final class GooglePlusTokenTask extends AsyncTask {

    /**
     * Scope string for getToken: "oauth2:" followed by scope URLs separated by spaces.
     */
    private static final String AUTH_SCOPE = "oauth2:https://www.googleapis.com/auth/plus.login https://www.googleapis.com/auth/plus.me";

    final GooglePlusPresenter presenter;
    final String staleToken;
    /** Set when a recovery screen was opened: its result, not this task, goes on with sign-in. */
    private boolean recovering;

    GooglePlusTokenTask(GooglePlusPresenter presenter) {
        super();
        this.presenter = presenter;
        staleToken = null;
    }

    @Override
    protected final Object doInBackground(Object[] paramArrayOfObjects) {
        // getToken blocks on the network, so it runs here rather than on the main thread.
        return fetchAuthToken();
    }

    @Override
    protected final void onPostExecute(Object paramObject) {
        String token = (String) paramObject;
        // Every failure path in fetchAuthToken returns null. All but a recoverable error, whose
        // recovery screen retries the request, log out and show this dialog.
        if (recovering) {
            return;
        }
        if (token == null) {
            SRActivity activity = presenter.activity;
            // socialLogin may be unset, and then logout is skipped.
            if (activity.socialLogin != null) {
                activity.socialLogin.logout();
            }
            activity.showErrorDialog("Unable to connect to Spades Reflex Servers.\n\nPlease make sure your device can connect to the internet.");
        } else {
            presenter.activity.startLogin(token);
        }
    }

    private String fetchAuthToken() {
        String token = null;
        try {
            if (staleToken != null) {
                GoogleAuthUtil.clearToken(presenter.activity, staleToken);
            }
            // Both Plus calls need the presenter's client to be connected, which holds when the
            // task starts from onConnected.
            String accountEmail = Plus.AccountApi.getAccountName(presenter.googleApiClient);
            Person person = Plus.PeopleApi.getCurrentPerson(presenter.googleApiClient);
            if (person != null) {
                // The name is stored before the token request, so it is kept even if the token
                // fetch fails.
                presenter.activity.setSocialToken(person.getDisplayName());
            }
            token = GoogleAuthUtil.getToken(presenter.activity, accountEmail, AUTH_SCOPE);
        } catch (GooglePlayServicesAvailabilityException playEx) {
            // This runs on the task's worker thread, which has no looper for a dialog.
            presenter.activity.runOnUiThread(() -> GooglePlayServicesUtil.getErrorDialog(playEx.getConnectionStatusCode(), presenter.activity, GooglePlusPresenter.RC_GET_TOKEN).show());
        } catch (UserRecoverableAuthException recovarableEx) {
            Intent recoveryIntent = recovarableEx.getIntent();
            // Written on the worker thread and read in onPostExecute, which AsyncTask runs after
            // doInBackground returns, so the UI thread sees the value.
            recovering = true;
            presenter.activity.startActivityForResult(recoveryIntent, GooglePlusPresenter.RC_GET_TOKEN);
        } catch (IOException transientEx) {
            // Network errors and other auth errors are only logged; the null token then leads to
            // logout and the error dialog.
            Log.e(GooglePlusPresenter.TAG, "Error while Getting auth key", transientEx);
        } catch (GoogleAuthException authEx) {
            Log.e(GooglePlusPresenter.TAG, "Error while Getting auth key", authEx);
        }
        return token;
    }
}
