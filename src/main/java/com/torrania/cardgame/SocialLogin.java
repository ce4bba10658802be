/*
 * Contract for a social-network presenter: login and logout manage the session, onActivityResult
 * receives results from activities the presenter started, and the remaining calls load requests or
 * friends or send invitations and challenges. loadFriends hands back its list through a
 * ResultCallback instead of a return value.
 */
package com.torrania.cardgame;

import android.content.Intent;

import java.util.List;

import org.json.JSONObject;

/**
 * Social-login operations SRActivity calls through a presenter. FacebookPresenter implements them
 * all, and GooglePlusPresenter leaves several empty.
 */
public interface SocialLogin {

	public abstract void login();

	public abstract void onActivityResult(final int requestCode, final int resultCode,
			final Intent intent);

	public abstract void logout();

	public abstract void loadAppRequest(final String requestIds);

	public abstract void sendInvitation(final JSONObject invitation);

	public abstract void loadFriends(
			final ResultCallback<List<JSONObject>> resultCallback);

	public abstract void sendChallenge(final String opponentLoginSystemId, final String challengeId);

}
