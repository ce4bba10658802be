/*
 * Passes a refreshed Firebase device token to the activity. onTokenRefresh reads the current token
 * and sends it as a local broadcast. The receiver from registerTokenReceiver forwards that token
 * to the activity's interaction through updateDeviceToken. SR_FIRE_BASE_TOKEN_KEY serves as both
 * the intent action and the extra name, so sender and receiver must use the same constant.
 */
package com.torrania.cardgame.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.torrania.cardgame.SRActivity;

public class SRFirebaseInstanceIdService extends FirebaseInstanceIdService {
    private static final String TAG = SRFirebaseInstanceIdService.class.getSimpleName();
    public static final String SR_FIRE_BASE_TOKEN_KEY = "SR_FIRE_BASE_TOKEN_KEY";

    @Override
    public final void onTokenRefresh() {
        // onTokenRefresh takes no argument, so the new token is fetched from FirebaseInstanceId
        // here.
        String bearerToken = FirebaseInstanceId.getInstance().getToken();
        // broadcast this to activity, if present.
        Intent refreshIntent = new Intent(SR_FIRE_BASE_TOKEN_KEY);
        refreshIntent.putExtra(SR_FIRE_BASE_TOKEN_KEY, bearerToken);
        Context context = getApplicationContext();
        LocalBroadcastManager.getInstance(context).sendBroadcast(refreshIntent);
    }

    /**
     * Registers on the application context's local broadcast manager, not the activity context. A
     * null extra is ignored. The activity unregisters the returned receiver when it is destroyed.
     */
    public static BroadcastReceiver registerTokenReceiver(final SRActivity activity) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                String token = intent.getStringExtra(SR_FIRE_BASE_TOKEN_KEY);
                // A token that arrives while interaction is still null is dropped, not queued for
                // later.
                if (token != null && activity.interaction != null) activity.interaction.updateDeviceToken(token);
            }
        };
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(receiver, new IntentFilter(SR_FIRE_BASE_TOKEN_KEY));
        return receiver;
    }
}
