/*
 * Shows the activity's no-internet error dialog, which offers retry (connect again) or cancel (log
 * out).
 */
package com.torrania.cardgame;

public final class ConnectFailedRunnable implements Runnable {
    final SRActivity activity;

    public ConnectFailedRunnable(SRActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.showErrorDialog("Unable to connect to Spades Reflex Servers.\n\nPlease make sure your device can connect to the internet.");
    }
}
