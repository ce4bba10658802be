package com.torrania.cardgame;

import com.facebook.GraphRequest;
import com.facebook.k;

/**
 * Logs out after the permission DELETE returns, even when the response reports an error.
 */
final class DeletePermissionListener implements GraphRequest.b {

    final FacebookPresenter presenter;

    DeletePermissionListener(FacebookPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void a(k r) {
        new StringBuilder("delete permission result:").append(r.a);
        presenter.logout();
    }
}
