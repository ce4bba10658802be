/*
 * Implements the game's social sign-in and invitation actions on the Facebook SDK for SRActivity.
 * Without a token, login requests sign-in with public_profile and user_friends. With a token, it
 * hands the token to the activity, stores the player's name and prunes old app requests. A token
 * that lacks user_friends instead has all permissions revoked and ends in logout. Invitations and
 * challenges go through game-request dialogs, and friends come from the Graph friends edge sorted
 * by name. One CallbackManager serves the login and both dialogs, so the activity must forward its
 * results to onActivityResult.
 */
package com.torrania.cardgame;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;
import com.torrania.cardgame.view.MessageDialog;
import com.torrania.cardgameplayofflinefree.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookPresenter extends ActivityPresenter {

	static final String TAG = FacebookPresenter.class.getSimpleName();

	/**
	 * Orders entries by their "name" field with String.compareTo, which is case-sensitive: "Zed"
	 * sorts before "amy". An entry without a name counts as "" and sorts first.
	 */
	final Comparator<JSONObject> nameComparator = new Comparator<JSONObject>() {
		public final int compare(JSONObject obj1, JSONObject obj2) {
			return obj1.optString("name").compareTo(obj2.optString("name"));
		}
	};


	private CallbackManager callbackManager;

	public FacebookPresenter(final SRActivity activity) {
		super(activity);
		this.callbackManager = CallbackManager.Factory.create();
	}

	@Override
	public final void login() {
		if (AccessToken.getCurrentAccessToken() != null) {
			final AccessToken token = AccessToken.getCurrentAccessToken();
			// The user can decline the friends permission on the sign-in screen, so a token can
			// exist without it.
			if (token.getPermissions().contains("user_friends")) {
				NameResponseListener nameResponseListener = new NameResponseListener(this);
				// The name arrives asynchronously through NameResponseListener, which stores it
				// with setSocialToken; nothing orders it against the startLogin call below.
				GraphRequest request = GraphRequest.newMeRequest(token, nameResponseListener);
                Bundle params = new Bundle();
                params.putString("fields", "name");
                request.setParameters(params);
				request.executeAsync();
				final String loginSystemId = token.getToken();
                // The raw access-token string is what startLogin receives as the login system id.
                this.activity.startLogin(loginSystemId);
                Bundle params1 = new Bundle();
                params1.putString("fields", "id,data,created_time");
                // Asks for the id, data and created_time of pending requests; AppRequestsListener
                // then deletes all of them except the first.
                GraphRequest getAppRequests = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), "/me/apprequests", new AppRequestsListener(this));
                getAppRequests.setParameters(params1);
                getAppRequests.setHttpMethod(HttpMethod.GET);
                getAppRequests.executeAsync();
			}else {
				// Its callback, DeletePermissionListener, logs out when the call returns, so the
				// next login goes back through sign-in and asks for user_friends again.
				GraphRequest deletePermissionReq = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), "/me/permissions", new DeletePermissionListener(this));
	            deletePermissionReq.setHttpMethod(HttpMethod.DELETE);
	            deletePermissionReq.executeAsync();
				// Dialogs and the main menu are cleared first so this message is all that shows;
				// its OK button dismisses it and goes back.
				this.activity.dismissAllDialogs();
				this.activity.mainMenu.clear();
				MessageDialog messageDialog = new MessageDialog(this.activity,
						"Friends list permission was not granted.\n\nThis app requires this permission to be able to invite friends.");
				messageDialog.addImage(R.drawable.ok_btn, v -> { messageDialog.dismiss(); activity.goBack(); });
				this.activity.showDialog(messageDialog);
			}
		} else {
			// A completed sign-in comes back here with a token.
			LoginManager.getInstance().registerCallback(this.callbackManager, new FacebookCallback<LoginResult>() {
				public final void onSuccess(final LoginResult result) {
					// Calling login again now finds the new token and takes the branch above,
					// including the user_friends check.
					FacebookPresenter.this.login();
				}

				public final void onCancel() {
					FacebookPresenter.this.activity.goBack();
				}

				public final void onError(final FacebookException ex) {
					Log.e(FacebookPresenter.TAG, "Login error", ex);
					FacebookPresenter.this.activity.showErrorDialog("Unable to log in with Facebook.\n\nPlease make sure your device can connect to the internet.");
				}
			});
			LoginManager.getInstance().logInWithReadPermissions(this.activity, Arrays.asList("public_profile", "user_friends"));
		}
	}

	@Override
	public final void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		this.callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public final void logout() {
		// Clears the SDK's current token, so the next login call starts sign-in from the
		// beginning.
		LoginManager.getInstance().logOut();
	}

	/**
	 * linkStr holds comma-separated request ids, and only the last one is looked up: "111,222"
	 * fetches "/222". The request's data field, or "" when that field is absent, goes to
	 * startLoginWithChallenge. No ids, or a response without a body, passes null.
	 */
	@Override
	public final void loadAppRequest(final String linkStr) {
		if (linkStr == null) {
			this.activity.startLoginWithChallenge(null);
		} else {
			final String[] split = linkStr.split(",");
			// split drops trailing empty strings, so only input made entirely of commas, such as
			// ",", gives length 0. An empty string gives one empty id and still sends a request.
			if (split.length == 0) {
				this.activity.startLoginWithChallenge(null);
			} else {
				final AccessToken activeToken = AccessToken.getCurrentAccessToken();
				final GraphRequest.Callback callback = new GraphRequest.Callback() {
					@Override
					public final void onCompleted(final GraphResponse r) {
						final JSONObject result = r.getJSONObject();
						if (result == null) {
							FacebookPresenter.this.activity.startLoginWithChallenge(null);
						} else {
							FacebookPresenter.this.activity.startLoginWithChallenge(result.optString("data"));
						}
					}
				};
				final GraphRequest request = GraphRequest.newGraphPathRequest(activeToken, "/" + split[split.length - 1], callback);
				request.setHttpMethod(HttpMethod.GET);
				request.executeAsync();
			}
		}
	}

	@Override
	public final void sendInvitation(final JSONObject invitationData) {
		// optString yields "" when invitationId is missing, so the request is still sent with
		// empty data.
		final String invitationId = invitationData.optString("invitationId");
		final GameRequestDialog dialog = new GameRequestDialog(this.activity);
		dialog.registerCallback(this.callbackManager, new FacebookCallback<GameRequestDialog.Result>() {
			public final void onSuccess(final GameRequestDialog.Result result) {
				// Only success moves on to the partner-invitation screen; cancel and error reset
				// the interaction instead.
				FacebookPresenter.this.activity.showPartnerInvitation(invitationData);
				Toast.makeText(FacebookPresenter.this.activity.getApplicationContext(), "Request sent", Toast.LENGTH_SHORT).show();
			}

			public final void onCancel() {
				FacebookPresenter.this.activity.resetInteraction();
				Toast.makeText(FacebookPresenter.this.activity.getApplicationContext(), "Request cancelled", Toast.LENGTH_SHORT).show();
			}

			public final void onError(final FacebookException ex) {
				Log.e(FacebookPresenter.TAG, "Error", ex);
				// An error of type FacebookOperationCanceledException is reported as a cancel
				// rather than a network error; both cases reset the interaction afterwards.
				if (ex instanceof FacebookOperationCanceledException) {
					Toast.makeText(FacebookPresenter.this.activity.getApplicationContext(), "Request cancelled", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(FacebookPresenter.this.activity.getApplicationContext(), "Network Error", Toast.LENGTH_SHORT).show();
				}
				FacebookPresenter.this.activity.resetInteraction();
			}
		});
		final GameRequestContent.Builder builder = new GameRequestContent.Builder();
		builder.setMessage("Lets play Spades together and smash our opponents!");
		builder.setTitle("Play as partners");
		// The invitation id travels as the request's data. The request is addressed to
		// partnerLoginSystemId and carries the activity's sessionId as its object id.
		builder.setData(invitationId);
		builder.setActionType(GameRequestContent.ActionType.SEND);
		builder.setTo(invitationData.optString("partnerLoginSystemId"));
		builder.setObjectId(this.activity.sessionId);
		dialog.show(builder.build());
	}

	@Override
	public final void loadFriends(final ResultCallback<List<JSONObject>> resultCallback) {
		final Bundle parameters = new Bundle();
		// Asks Graph for only the picture, name and id of each friend.
		parameters.putString("fields", "picture,name,id");
		final GraphRequest request = GraphRequest.newMyFriendsRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONArrayCallback() {
			@Override
			public final void onCompleted(final JSONArray array, final GraphResponse response) {
				// Copies the JSON array into a list so it can be sorted with nameComparator before
				// the single callback.
				final ArrayList<JSONObject> friends = new ArrayList<JSONObject>(array.length());
				for (int i = 0; i < array.length(); ++i) {
					friends.add(array.optJSONObject(i));
				}
				Collections.sort(friends, FacebookPresenter.this.nameComparator);
				resultCallback.onResult(friends);
			}
		});
		request.setParameters(parameters);
		request.setHttpMethod(HttpMethod.GET);
		request.executeAsync();
	}

	@Override
	public final void sendChallenge(final String opponentLoginSystemId, final String challengeId) {
		final GameRequestDialog dialog = new GameRequestDialog(this.activity);
		dialog.registerCallback(this.callbackManager, new FacebookCallback<GameRequestDialog.Result>() {
			public final void onSuccess(final GameRequestDialog.Result result) {
				// A sent challenge is committed by its id. Unlike in sendInvitation, cancel and
				// error here only show a toast and leave the interaction as it is.
				FacebookPresenter.this.activity.interaction.commitChallenge(challengeId);
				Toast.makeText(FacebookPresenter.this.activity.getApplicationContext(), "Request sent", Toast.LENGTH_SHORT).show();
			}

			public final void onCancel() {
				Toast.makeText(FacebookPresenter.this.activity.getApplicationContext(), "Request cancelled", Toast.LENGTH_SHORT).show();
			}

			public final void onError(final FacebookException ex) {
				Log.e(FacebookPresenter.TAG, "Error", ex);
				if (ex instanceof FacebookOperationCanceledException) {
					Toast.makeText(FacebookPresenter.this.activity.getApplicationContext(), "Request cancelled", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(FacebookPresenter.this.activity.getApplicationContext(), "Network Error", Toast.LENGTH_SHORT).show();
				}
			}
		});
		final GameRequestContent.Builder builder = new GameRequestContent.Builder();
		builder.setMessage("Lets compare scores after playing the same deals!");
		builder.setTitle("Spades Reflex Challenge!");
		// Challenge data carries a "c_" prefix while invitation data is the bare id, so
		// challengeId "42" is sent as "c_42".
		builder.setData("c_" + challengeId);
		builder.setActionType(GameRequestContent.ActionType.TURN);
		dialog.show(builder.setTo(opponentLoginSystemId).build());
	}
}
