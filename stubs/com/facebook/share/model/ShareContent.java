// Stand-in for the Facebook SDK's ShareContent: built from a ShareContent.Builder, which takes the
// link to share with setContentUrl.
package com.facebook.share.model;

import android.net.Uri;

public abstract class ShareContent {

    public abstract static class Builder<P extends ShareContent, E extends Builder<P, E>> {
        private Uri contentUrl;

        @SuppressWarnings("unchecked")
        public E setContentUrl(Uri contentUrl) {
            this.contentUrl = contentUrl;
            return (E) this;
        }
    }

    /**
     * Nothing is kept from the builder, unlike the SDK's getContentUrl().
     */
    protected ShareContent(Builder<?, ?> builder) {
    }
}
