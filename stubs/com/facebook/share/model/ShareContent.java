// Stand-in for the Facebook SDK's ShareContent: the link a share carries, set through builder a.
package com.facebook.share.model;

import android.net.Uri;

public abstract class ShareContent {

    public static class a {
        public Uri a;
    }

    public final Uri contentUrl;

    protected ShareContent(a builder) {
        this.contentUrl = builder.a;
    }
}
