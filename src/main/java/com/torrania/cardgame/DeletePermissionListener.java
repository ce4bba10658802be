/*
 * Callback for revoking permissions; it logs the user out through the presenter whatever the
 * response holds, success or error.
 */
package com.torrania.cardgame;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

final class DeletePermissionListener implements GraphRequest.Callback {

    final FacebookPresenter presenter;

    DeletePermissionListener(FacebookPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void onCompleted(GraphResponse r) {
        presenter.logout();
    }
}
