/*
 * Callback for app-request deletions; it ignores the response, so the result of a delete is never
 * reported.
 */
package com.torrania.cardgame;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

final class DeleteAppRequestListener implements GraphRequest.Callback {

    final FacebookPresenter presenter;

    DeleteAppRequestListener(FacebookPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void onCompleted(GraphResponse r) {
    }
}
