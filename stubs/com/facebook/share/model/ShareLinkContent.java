// Stand-in for the Facebook SDK's ShareLinkContent: a shared link, built with ShareLinkContent.a.
package com.facebook.share.model;

public final class ShareLinkContent extends ShareContent {

    public static final class a extends ShareContent.a {
    }

    public ShareLinkContent(a builder, byte unused) {
        super(builder);
    }
}
