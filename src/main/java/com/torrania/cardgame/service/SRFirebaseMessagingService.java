/*
 * Relays Firebase push messages to the running activity and turns them into dialogs.
 * onMessageReceived copies the message's data map into a JSON object, adds the notification body
 * when there is one, and sends the JSON text as a local broadcast. registerMessageReceiver
 * installs the receiver that parses that text back, moves to the UI thread and chooses a dialog by
 * notificationType; it also subscribes to two topics. addDeviceToken is separate and attaches the
 * current device token to a login request. Dialog decisions read and update the activity's
 * interaction, mode, challengePending, recentlyCancelled and cancelTimestamp fields.
 */
package com.torrania.cardgame.service;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.torrania.cardgame.ChallengeCancelClickListener;
import com.torrania.cardgame.CloseClickListener;
import com.torrania.cardgame.DismissClickListener;
import com.torrania.cardgame.PrepareJoinClickListener;
import com.torrania.cardgame.SRActivity;
import com.torrania.cardgame.StartWeeklyChartClickListener;
import com.torrania.cardgame.service.offline.JsonUtil;
import com.torrania.cardgame.store.DateFormatter;
import com.torrania.cardgame.view.MessageDialog;
import com.torrania.cardgameplayofflinefree.R;

import org.json.JSONObject;

public class SRFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = SRFirebaseMessagingService.class.getSimpleName();
    public static final String SR_FIRE_MESSAGE = "SR_FIRE_MESSAGE";

    @Override
    public final void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        RemoteMessage.Notification notification = message.getNotification();
        // A message without a notification (data only) has no body.
        String messageBody = notification != null ? notification.getBody() : null;

        // broadcast this to activity, if present.
        JSONObject jo = new JSONObject(message.getData());
        // The body is stored under notificationBody so the ChallengeStateChange branch can use it
        // as its dialog text.
        if (messageBody != null) JsonUtil.putValue(jo, "notificationBody", messageBody);
        Intent messageIntent = new Intent(SR_FIRE_MESSAGE);
        // An Intent cannot carry a JSONObject directly, so the JSON goes as a string extra and the
        // receiver parses it again.
        messageIntent.putExtra(SR_FIRE_MESSAGE, jo.toString());
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(messageIntent);
    }

    /**
     * Each call registers a new receiver on the application context's local broadcast manager and
     * subscribes to both topics again. The receiver is returned so the caller can unregister it.
     */
    public static BroadcastReceiver registerMessageReceiver(final SRActivity activity) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                final String message = intent.getStringExtra(SR_FIRE_MESSAGE);
                if (message != null) {
                    final JSONObject object = JsonUtil.parseObject(message);
                    // Dialogs are built and shown inside this Runnable, on the activity's UI
                    // thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            // A missing or unrecognised type matches no branch below, so nothing
                            // is shown.
                            final String notificationType = object.optString("notificationType");
                            if ("WeeklyChartReady".equals(notificationType)) {
                                // weeklyChartDate is read as yyyyMMdd and shown in the message as
                                // MMM dd.
                                AlertDialog dialog = new AlertDialog.Builder(activity)
                                        .setCancelable(false)
                                        .setPositiveButton("Yes", new StartWeeklyChartClickListener(activity))
                                        .setNegativeButton("No", new DismissClickListener(activity))
                                        .setMessage("Online games Weekly chart is ready for " + DateFormatter.convertDate(object.optString("weeklyChartDate"), "yyyyMMdd", "MMM dd") + ". Do you want to see it now?")
                                        .setTitle("Weekly Chart!")
                                        .create();

                                activity.showDialog(dialog);
                            } else if ("OnlinePlayerCount".equals(notificationType)) {
                                // messageData is built here with eventName OfflineInvite, so the
                                // eventName check below matches it.
                                JSONObject messageData = new JSONObject();
                                JsonUtil.putValue(messageData, "count", object.optString("count"));
                                JsonUtil.putValue(messageData, "eventName", "OfflineInvite");
                                // The invite is skipped when autoplay is on; if no interaction is
                                // bound yet, the invite still proceeds.
                                if (activity.interaction == null || !activity.interaction.getSettings().autoPlayOn) {
                                    String eventName = messageData.optString("eventName");
                                    String count = String.valueOf(messageData.opt("count"));
                                    if ("OfflineInvite".equals(eventName)) {
                                        // Three guards apply in order: nothing is shown in online
                                        // mode, nothing within the window after Later, and nothing
                                        // while an invite is already pending. Both string
                                        // comparisons in the window test use fixed literals and
                                        // are false, so the window is 3600000 ms (one hour) after
                                        // cancelTimestamp.
                                        if (activity.mode == Interaction.Mode.Online) {
                                            // Ignored while online.
                                        } else if (activity.recentlyCancelled && System.currentTimeMillis() - activity.cancelTimestamp <= (!"uat".equals("release") && !"dev".equals("release") ? 3600000L : 10000L)) {
                                            // Ignored for a while after Later.
                                        } else if (!activity.challengePending) {
                                            MessageDialog dialog = new MessageDialog(activity, count + " players are playing Offline right now. Wouldn't you all rather play Online with each other?");
                                            // Like the other push dialogs it can't be cancelled: only Later clears challengePending.
                                            dialog.setCancelable(false);
                                            dialog.addImage(R.drawable.join_table_btn, new PrepareJoinClickListener(activity));
                                            dialog.addImage(R.drawable.later_btn, new ChallengeCancelClickListener(activity, dialog));
                                            activity.showDialog(dialog);
                                            // The flag is set once the dialog is shown, so further
                                            // count broadcasts fail the pending check above and do
                                            // not stack dialogs.
                                            activity.challengePending = true;
                                        }
                                    }
                                }
                            } else if ("PartnerInvitation".equals(notificationType)) {
                                // The invitation id is passed to setChallengeAndReconnect as it
                                // is, unlike challenge ids below, which get a prefix.
                                final String inviteId = object.optString("invitationId");
                                String otherUserName = object.optString("otherUserName");
                                // Yes dismisses the dialog before reconnecting with the invitation
                                // id; No goes to CloseClickListener.
                                AlertDialog dialog = new AlertDialog.Builder(activity)
                                        .setCancelable(false)
                                        .setPositiveButton("Yes", (d, w) -> { d.dismiss(); activity.setChallengeAndReconnect(inviteId); })
                                        .setNegativeButton("No", new CloseClickListener(activity))
                                        .setMessage(otherUserName + " wants to be your partner in an Online game right now. Do you want to join?")
                                        .setTitle("Partner request")
                                        .create();

                                activity.showDialog(dialog);
                            } else if ("ChallengeStateChange".equals(notificationType)) {
                                final String challengeId = object.optString("challengeId");
                                String acceptStatus = object.optString("acceptStatus");
                                String message = object.optString("notificationBody");
                                String positiveButtonText = "Open";
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                                        .setCancelable(false);
                                // Finished, ignored or resigned challenges get a single Ok button
                                // and no Later. Ok still runs the same reconnect action that Open
                                // runs.
                                if ("IGNORED".equals(acceptStatus) || "FINISHED".equals(acceptStatus) || "RESIGNED".equals(acceptStatus)) {
                                    positiveButtonText = "Ok";
                                    builder.setMessage(message).setTitle("Challenge");
                                } else {
                                    builder.setNegativeButton("Later", new DismissClickListener(activity))
                                            .setMessage(message)
                                            .setTitle("Challenge");
                                }
                                // The challenge id is passed with a c_ prefix, so an id of 42
                                // becomes c_42.
                                builder.setPositiveButton(positiveButtonText, (d, w) -> { d.dismiss(); activity.setChallengeAndReconnect("c_" + challengeId); });
                                activity.showDialog(builder.create());
                            }
                        }
                    });
                }
            }
        };
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(receiver, new IntentFilter(SR_FIRE_MESSAGE));

        // These topic subscriptions are made every time a receiver is registered.
        FirebaseMessaging.getInstance().subscribeToTopic("/topics/releaseWeeklyChart");
        FirebaseMessaging.getInstance().subscribeToTopic("/topics/releaseOfflinePlayerCount");
        return receiver;
    }

    /**
     * firebaseDeviceToken is added only when a token is already available; otherwise the request
     * goes out without that key.
     */
    public static void addDeviceToken(JSONObject loginRequest) {
        String bearerToken = FirebaseInstanceId.getInstance().getToken();
        if (bearerToken != null) {
            JsonUtil.putValue(loginRequest, "firebaseDeviceToken", bearerToken);
        }
    }
}
