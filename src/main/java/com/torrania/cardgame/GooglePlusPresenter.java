/*
 * Drives Google+ sign-in through a GoogleApiClient. login only connects. A connection failure that
 * has a resolution opens the sign-in screen under RC_SIGN_IN, and an OK result from it reconnects.
 * Each successful connection launches a GooglePlusTokenTask. If that task needs the user's
 * consent, it opens a screen under RC_GET_TOKEN, and an OK result starts a new task.
 * resolvingError keeps a second resolution from opening while one is pending.
 */
package com.torrania.cardgame;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Google+ implementation. Invitations and challenges are no-ops here, and the friends list is
 * empty. Connection callbacks drive sign-in and then the token fetch.
 */
public class GooglePlusPresenter extends ActivityPresenter implements
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	static final String TAG = GooglePlusPresenter.class.getSimpleName();
	GoogleApiClient googleApiClient;

	public GooglePlusPresenter(final SRActivity activity) {
		super(activity);
		this.googleApiClient = new GoogleApiClient.Builder(activity).addConnectionCallbacks(this).addOnConnectionFailedListener(this)
				.addApi(Plus.API).addScope(Plus.SCOPE_PLUS_PROFILE).addScope(Plus.SCOPE_PLUS_LOGIN).build();
	}

	@Override
	public final void login() {
		this.googleApiClient.connect();
	}

	@Override
	public final void onActivityResult(final int requestCode, final int resultCode,
			final Intent intent) {

		// A cancelled token screen shows "access denied", while a cancelled sign-in only lets a
		// later connection failure start a resolution again.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == RC_SIGN_IN) {
                this.resolvingError = false;
                // Skips connect when a connection attempt is already running.
                if (!this.googleApiClient.isConnecting()) {
                    this.googleApiClient.connect();
                }
            } else if (requestCode == RC_GET_TOKEN) {
				this.requestAuthToken();
			}
		} else if (requestCode == RC_GET_TOKEN) {
			activity
					.showErrorDialog("Access denied!\n\nSpades Reflex was not granted access to the Google+ account");
		} else if (requestCode == RC_SIGN_IN) {
			this.resolvingError = false;
		}
	}

	@Override
	public final void loadFriends(
			final ResultCallback<List<JSONObject>> resultCallback) {
		resultCallback.onResult(new ArrayList<JSONObject>());
	}

    @Override
	public final void logout() {
		this.googleApiClient.disconnect();
	}

	@Override
	public final void sendInvitation(final JSONObject invitation) {
	}

	@Override
	public final void loadAppRequest(final String requestIds) {
	}

	@Override
	public final void sendChallenge(final String opponentLoginSystemId, final String challengeId) {
	}

	@Override
	public final void onConnected(final Bundle bundle) {
		this.requestAuthToken();
	}

    private void requestAuthToken() {
        // The task ignores the single null argument and reads everything it needs from this
        // presenter.
        new GooglePlusTokenTask(this).execute(new Void[]{null});
    }

	@Override
	public final void onConnectionSuspended(final int cause) {
		// Reconnecting leads back to onConnected, so a suspension also ends in a new token fetch.
		this.googleApiClient.connect();
	}

	/**
	 * Package-visible because GooglePlusTokenTask starts activities with it; the two codes tell
	 * onActivityResult which flow a result belongs to.
	 */
	static final int RC_GET_TOKEN = 1;
	private static final int RC_SIGN_IN = 0;

	private boolean resolvingError;

	@Override
	public final void onConnectionFailed(final ConnectionResult connectionResult) {
		// A failure that arrives while a resolution is open fails the first test because of the
		// flag and the second because it has a resolution, so it is dropped.
		if (!this.resolvingError && connectionResult.hasResolution()) {
            try {
                // Set before starting, so a failure reported in the meantime cannot open a second
                // screen.
                this.resolvingError = true;
                connectionResult.startResolutionForResult(this.activity, RC_SIGN_IN);
            } catch (IntentSender.SendIntentException ex) {
                // The screen could not be started, so the flag is cleared and the connection is
                // tried again.
                this.resolvingError = false;
                this.googleApiClient.connect();
            }
        } else if (!connectionResult.hasResolution()) {
            // Nothing can resolve this failure, so the error replaces the sign-in progress.
            activity.showErrorDialog("Unable to connect to Spades Reflex Servers.\n\nPlease make sure your device can connect to the internet.");
        }
	}
}
