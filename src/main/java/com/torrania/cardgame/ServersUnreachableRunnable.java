/*
 * Clears every stacked dialog and the progress dialog, then shows the server error dialog with
 * retry and logout; showErrorDialog also dismisses all dialogs itself.
 */
package com.torrania.cardgame;

public final class ServersUnreachableRunnable implements Runnable {
    final SRActivity activity;

    public ServersUnreachableRunnable(SRActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.dismissAllDialogs();
        activity.showErrorDialog("Unable to connect to any of our game servers.\n\nPlease check your internet connectivity.");
    }
}
