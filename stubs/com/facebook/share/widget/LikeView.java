// Stand-in for the Facebook SDK's LikeView: a plain "Like" button that keeps its settings and the
// object it is for; it likes nothing (no network).
package com.facebook.share.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class LikeView extends Button {

    public enum Style { BUTTON }

    public enum AuxiliaryViewPosition { INLINE }

    public enum ObjectType { PAGE }

    private Style style;
    private AuxiliaryViewPosition auxiliaryViewPosition;
    private String objectId;
    private ObjectType objectType;

    public LikeView(Context context) {
        this(context, null);
    }

    public LikeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Like");
    }

    /**
     * The style is stored only; the button's look never changes.
     */
    public void setLikeViewStyle(Style style) {
        this.style = style;
    }

    public void setAuxiliaryViewPosition(AuxiliaryViewPosition position) {
        this.auxiliaryViewPosition = position;
    }

    public void setObjectIdAndType(String objectId, ObjectType objectType) {
        this.objectId = objectId;
        this.objectType = objectType;
    }
}
