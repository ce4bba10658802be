// Stand-in for the Facebook SDK's ShareContent: built from builder a, which takes the link to share.
package com.facebook.share.model;

import android.net.Uri;

public abstract class ShareContent {

    public static class a {
        public Uri a;
    }

    protected ShareContent(a builder) {
    }
}
