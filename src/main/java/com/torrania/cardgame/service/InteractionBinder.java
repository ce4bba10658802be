/*
 * Base binder shared by Interaction implementations. It loads the offline settings from file
 * storage when constructed. It also gives subclasses a way to deliver JSON events to the activity
 * on its UI thread.
 */
package com.torrania.cardgame.service;

import android.content.Context;
import android.os.Binder;

import com.torrania.cardgame.SRActivity;
import com.torrania.cardgame.service.offline.OfflineSettings;
import com.torrania.cardgame.store.FileStorage;

import org.json.JSONObject;

public abstract class InteractionBinder extends Binder implements Interaction {
    private static final String TAG = InteractionBinder.class.getSimpleName();
    protected OfflineSettings settings;
    protected final SRActivity activity;

    public InteractionBinder(SRActivity activity) {
        this.activity = activity;
        this.settings = loadSettings(this.activity);
    }

    /**
     * A thrown exception or a null result from FileStorage both fall back to a default
     * OfflineSettings, so settings is non-null right after construction.
     */
    private static OfflineSettings loadSettings(Context context) {
        OfflineSettings opt = null;
        try {
            opt = (OfflineSettings) FileStorage.load(context, "PremiumOptions");
        } catch (Exception ignored) {
        }
        if (opt == null) opt = new OfflineSettings();

        return opt;
    }

    /**
     * routeEvent is posted to the UI thread whatever thread the subclass calls from.
     */
    protected final void dispatchToActivity(final JSONObject event) {
        this.activity.runOnUiThread(() -> this.activity.routeEvent(event));
    }

    @Override
    public final OfflineSettings getSettings() {
        return this.settings;
    }
}
