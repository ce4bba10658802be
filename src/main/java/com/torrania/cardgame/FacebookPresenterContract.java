package com.torrania.cardgame;

import android.content.Intent;

import java.util.List;

import org.json.JSONObject;

/**
 * Social-login operations SRActivity calls through a presenter. FacebookPresenter implements them
 * all, and GooglePlusPresenter leaves several empty.
 */
public interface FacebookPresenterContract {

	public abstract void inviteFriends();

	public abstract void onActivityResult(final int n, final int n2,
			final Intent intent);

	public abstract void logout();

	public abstract void loadAppRequest(final String s);

	public abstract void sendInvitation(final JSONObject o);

	public abstract void loadFriends(
			final ResultCallback<List<JSONObject>> resultCallback);

	public abstract void sendChallenge(final String s, final String s2);

}
