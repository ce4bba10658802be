// Stand-in for the Facebook SDK's ShareLinkContent: a shared link, built with
// ShareLinkContent.Builder.
package com.facebook.share.model;

public final class ShareLinkContent extends ShareContent {

    public static final class Builder extends ShareContent.Builder<ShareLinkContent, Builder> {
        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }

    private ShareLinkContent(Builder builder) {
        super(builder);
    }
}
