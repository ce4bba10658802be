package com.torrania.cardgame;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.k;
import com.facebook.share.model.GameRequestContent;
import com.torrania.cardgame.view.MessageDialog;
import com.torrania.cardgameplayofflinefree.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Facebook implementation of the contract. Graph requests are asynchronous, and results come back
 * through listeners that call into the activity.
 */
public class FacebookPresenter extends ActivityPresenter {

	static final String TAG = FacebookPresenter.class.getSimpleName();

	/**
	 * Sorts with case-sensitive String.compareTo, so uppercase names sort before lowercase ones. A
	 * missing name reads as "" and sorts first.
	 */
	final Comparator<JSONObject> nameComparator = new Comparator() {
		public final int compare(Object obj1, Object obj2) {
			return ((JSONObject) obj1).optString("name").compareTo(((JSONObject) obj2).optString("name"));
		}
	};


	private com.facebook.d callbackManager;

	public FacebookPresenter(final SRActivity activity) {
		super(activity);
		this.callbackManager = new com.facebook.d();
	}

	@Override
	public final void inviteFriends() {
		if (AccessToken.a() != null) {
			final AccessToken token = AccessToken.a();
			// Continues only when the current token includes user_friends.
			if (token.b_3.contains("user_friends")) {
				NameResponseListener nameResponseListener = new NameResponseListener(this);
				GraphRequest request = GraphRequest.a(token, nameResponseListener);
                Bundle params = new Bundle();
                params.putString("fields", "name");
                // Limits the response to the name field, which NameResponseListener reads.
                request.d = params;
				request.b();
				final String loginSystemId = token.d;
                this.activity.startLogin(loginSystemId);
                Bundle params1 = new Bundle();
                // AppRequestsListener reads the id of each entry in data, so id must stay in this
                // field list.
                params1.putString("fields", "id,data,created_time");
                GraphRequest getAppRequests = GraphRequest.a(AccessToken.a(), "/me/apprequests", new AppRequestsListener(this));
                getAppRequests.d = params1;
                getAppRequests.a(HttpMethod.GET);
                getAppRequests.b();
			}else {
				// DeletePermissionListener calls logout once this DELETE returns, whatever the
				// outcome.
				GraphRequest deletePermissionReq = GraphRequest.a(AccessToken.a(), "/me/permissions", new DeletePermissionListener(this));
	            deletePermissionReq.a(HttpMethod.DELETE);
	            deletePermissionReq.b();
				this.activity.dismissAllDialogs();
				this.activity.popupManager.clear();
				MessageDialog messageDialog = new MessageDialog(this.activity,
						"Friends list permission was not granted.\n\nThis app requires this permission to be able to invite friends.");
				messageDialog.addImage(R.drawable.ok_btn, v -> { messageDialog.dismiss(); activity.goBack(); });
				this.activity.showDialog(messageDialog);
			}
		} else {
			// A completed sign-in comes back here with a token.
			com.facebook.login.d.a().a(this.callbackManager, new com.facebook.f() {
				public final void a(final Object o) {
					FacebookPresenter.this.inviteFriends();
				}

				public final void a() {
					FacebookPresenter.this.activity.goBack();
				}

				public final void a(final FacebookException ex) {
					Log.e(FacebookPresenter.TAG, "Login error", (Throwable)ex);
					FacebookPresenter.this.activity.showErrorDialog("Unable to log in with Facebook.\n\nPlease make sure your device can connect to the internet.");
				}
			});
			com.facebook.login.d.a().a(this.activity, Arrays.asList("public_profile", "user_friends"));
		}
	}

	@Override
	public final void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		this.callbackManager.a(requestCode, resultCode, data);
	}

	@Override
	public final void logout() {
		final com.facebook.login.d loginManager = com.facebook.login.d.a();
		AccessToken.a(null);
		Profile.a(null);
		final SharedPreferences.Editor edit = loginManager.a.edit();
		edit.putBoolean("express_login_allowed", false);
		edit.apply();
	}

	@Override
	public final void loadAppRequest(final String linkStr) {
		if (linkStr == null) {
			this.activity.startLoginWithChallenge(null);
		} else {
			final String[] split = linkStr.split(",");
			// split drops trailing empty strings, so "," gives zero entries and takes the null
			// path. "" gives one empty entry.
			if (split.length == 0) {
				this.activity.startLoginWithChallenge(null);
			} else {
				final AccessToken activeToken = AccessToken.a();
				final GraphRequest.b callback = new GraphRequest.b() {
					@Override
					public final void a(final k r) {
						final JSONObject result = r.a;
						new StringBuilder("apprequest result:").append(result);
						if (result == null) {
							FacebookPresenter.this.activity.startLoginWithChallenge(null);
						} else {
							// A missing data field is passed on as "".
							FacebookPresenter.this.activity.startLoginWithChallenge(result.optString("data"));
						}
					}
				};
				final GraphRequest request = GraphRequest.a(activeToken, "/" + split[split.length - 1], callback);
				request.a(HttpMethod.GET);
				request.b();
			}
		}
	}

	@Override
	public final void sendInvitation(final JSONObject invitationData) {
		final String optString = invitationData.optString("invitationId");
		final com.facebook.share.widget.a dialog = new com.facebook.share.widget.a(this.activity);
		dialog.a(this.callbackManager, new com.facebook.f() {
			public final void a(final Object o) {
				final com.facebook.share.widget.a.a_2 result = (com.facebook.share.widget.a.a_2) o;
				new StringBuilder("Request Sent:").append(result.a);
				FacebookPresenter.this.activity.showPartnerInvitation(invitationData);
				// 0 is Toast.LENGTH_SHORT.
				Toast.makeText(FacebookPresenter.this.activity.getApplicationContext(), "Request sent", 0).show();
			}

			public final void a() {
				FacebookPresenter.this.activity.resetInteraction();
				Toast.makeText(FacebookPresenter.this.activity.getApplicationContext(), "Request cancelled", 0).show();
			}

			public final void a(final FacebookException ex) {
				Log.e(FacebookPresenter.TAG, "Error", (Throwable)ex);
				// A cancel can arrive as an exception. It is reported as "Request cancelled", not
				// as a network error.
				if (ex instanceof FacebookOperationCanceledException) {
					Toast.makeText(FacebookPresenter.this.activity.getApplicationContext(), "Request cancelled", 0).show();
				} else {
					Toast.makeText(FacebookPresenter.this.activity.getApplicationContext(), "Network Error", 0).show();
				}
				FacebookPresenter.this.activity.resetInteraction();
			}
		});
		final GameRequestContent.a builder = new GameRequestContent.a();
		builder.a = "Lets play Spades together and smash our opponents!";
		builder.d = "Play as partners";
		builder.c = optString;
		builder.e = GameRequestContent.ActionType.SEND;
		final GameRequestContent.a content = builder.a(invitationData.optString("partnerLoginSystemId"));
		content.f = this.activity.sessionId;
		dialog.b(content.a());
	}

	@Override
	public final void loadFriends(final ResultCallback<List<JSONObject>> resultCallback) {
		final Bundle parameters = new Bundle();
		parameters.putString("fields", "picture,name,id");
		final GraphRequest request = GraphRequest.a(AccessToken.a(), new GraphRequest.c() {
			@Override
			public final void a(final JSONArray array) {
				new StringBuilder("FriendsRequest result:").append(array);
				final ArrayList<JSONObject> friends = new ArrayList<JSONObject>(array.length());
				for (int i = 0; i < array.length(); ++i) {
					friends.add(array.optJSONObject(i));
				}
				Collections.sort(friends, FacebookPresenter.this.nameComparator);
				resultCallback.onResult(friends);
			}
		});
		request.d = parameters;
		request.a(HttpMethod.GET);
		request.b();
	}

	@Override
	public final void sendChallenge(final String paramString, final String challengeId) {
		final com.facebook.share.widget.a dialog = new com.facebook.share.widget.a(this.activity);
		dialog.a(this.callbackManager, new com.facebook.f() {
			public final void a(final Object o) {
				final com.facebook.share.widget.a.a_2 result = (com.facebook.share.widget.a.a_2) o;
				new StringBuilder("Request Sent:").append(result.a);
				FacebookPresenter.this.activity.interaction.commitChallenge(challengeId);
				Toast.makeText(FacebookPresenter.this.activity.getApplicationContext(), "Request sent", 0).show();
			}

			public final void a() {
				Toast.makeText(FacebookPresenter.this.activity.getApplicationContext(), "Request cancelled", 0).show();
			}

			public final void a(final FacebookException ex) {
				Log.e(FacebookPresenter.TAG, "Error", (Throwable)ex);
				if (ex instanceof FacebookOperationCanceledException) {
					Toast.makeText(FacebookPresenter.this.activity.getApplicationContext(), "Request cancelled", 0).show();
				} else {
					Toast.makeText(FacebookPresenter.this.activity.getApplicationContext(), "Network Error", 0).show();
				}
			}
		});
		final GameRequestContent.a builder = new GameRequestContent.a();
		builder.a = "Lets compare scores after playing the same deals!";
		builder.d = "Spades Reflex Challenge!";
		// Example: challengeId "42" is sent as "c_42".
		builder.c = "c_" + challengeId;
		builder.e = GameRequestContent.ActionType.TURN;
		dialog.b(builder.a(paramString).a());
	}
}
