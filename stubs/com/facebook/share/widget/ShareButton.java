// Stand-in for the Facebook SDK's ShareButton: a plain "Share" button that keeps its content; it
// shares nothing (no network).
package com.facebook.share.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.share.model.ShareContent;

public class ShareButton extends Button {

    private ShareContent shareContent;

    public ShareButton(Context context) {
        this(context, null);
    }

    public ShareButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Share");
    }

    public void setShareContent(ShareContent shareContent) {
        this.shareContent = shareContent;
    }
}
