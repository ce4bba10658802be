package com.torrania.cardgame;

import com.facebook.GraphRequest;
import com.facebook.k;

/**
 * Completion handler for deleting one app request. The response is not acted on.
 */
final class DeleteAppRequestListener implements GraphRequest.b {

    final FacebookPresenter presenter;

    DeleteAppRequestListener(FacebookPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void a(k r) {
        new StringBuilder("delete apprequest result:").append(r.a);
    }
}
