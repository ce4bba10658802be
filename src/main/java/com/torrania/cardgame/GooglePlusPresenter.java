package com.torrania.cardgame;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.d;
import com.google.android.gms.plus.c;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Google+ implementation. Invitations and challenges are no-ops here, and the friends list is
 * empty. Connection callbacks drive sign-in and then the token fetch.
 */
public class GooglePlusPresenter extends ActivityPresenter implements
		d.b, d.c {
	static final String TAG = GooglePlusPresenter.class.getSimpleName();
	d googleApiClient;

	public GooglePlusPresenter(final SRActivity activity) {
		super(activity);
		this.googleApiClient = new d.a(activity).a((d.b) this).a((d.c) this)
				.a(c.b).a(c.d).a(c.c).a();
	}

	@Override
	public final void inviteFriends() {
		this.googleApiClient.e();
	}

	@Override
	public final void onActivityResult(final int n, final int n2,
			final Intent intent) {

		// -1 is Activity.RESULT_OK. A cancelled token screen shows "access denied", while a
		// cancelled sign-in only lets a later connection failure start a resolution again.
		if (n2 == -1) {
			if (n == RC_SIGN_IN) {
                // Cleared so a later connection failure can start a resolution again.
                this.resolvingError = false;
                if (!this.googleApiClient.k()) {
                    this.googleApiClient.e();
                }
            } else if (n == RC_GET_TOKEN) {
				this.requestAuthToken();
			}
		} else if (n == RC_GET_TOKEN) {
			activity
					.showErrorDialog("Access denied!\n\nSpades Reflex was not granted access to the Google+ account");
		} else if (n == RC_SIGN_IN) {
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
		this.googleApiClient.g();
	}

	@Override
	public final void sendInvitation(final JSONObject o) {
	}

	@Override
	public final void loadAppRequest(final String s) {
	}

	@Override
	public final void sendChallenge(final String s, final String s2) {
	}

	@Override
	public final void a(final Bundle bundle) {
		this.requestAuthToken();
	}

    private void requestAuthToken() {
        new GooglePlusTokenTask(this).execute(new Void[]{null});
    }

	@Override
	public final void a(final int n) {
		this.googleApiClient.e();
	}

	/**
	 * Package-visible because GooglePlusTokenTask starts its recovery screen with this code.
	 */
	static final int RC_GET_TOKEN = 1;
	private static final int RC_SIGN_IN = 0;

	/**
	 * Prevents starting a second resolution while one is already showing.
	 */
	private boolean resolvingError;

	@Override
	public final void a(final ConnectionResult connectionResult) {
		if (!this.resolvingError && connectionResult.a()) {
            try {
                this.resolvingError = true;
                if (connectionResult.a()) {
                    // The outcome returns through onActivityResult with RC_SIGN_IN.
                    this.activity.startIntentSenderForResult(connectionResult.c.getIntentSender(), RC_SIGN_IN, null, 0, 0, 0);
                }
            } catch (IntentSender.SendIntentException ex) {
                // The resolution could not start, so reconnect instead of waiting for a result.
                this.resolvingError = false;
                this.googleApiClient.e();
            }
        } else if (!connectionResult.a()) {
            // Nothing can resolve this failure, so the error replaces the sign-in progress.
            activity.showErrorDialog("Unable to connect to Spades Reflex Servers.\n\nPlease make sure your device can connect to the internet.");
        }
	}
}
