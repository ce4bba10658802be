/*
 * A custom ViewGroup that fills a shadowed bubble shape and places a single ellipsized TextView
 * inside it. The bounds and path fields are package-visible with no setters here, so code in the
 * same package must assign them before layout and drawing: onLayout reads bounds and onDraw reads
 * path.
 */
package com.torrania.cardgame.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrania.cardgameplayofflinefree.R;

public final class SpeechBubbleView extends ViewGroup {
    RectF bounds;
    PointF point;
    Path path;
    private Paint paint;
    private TextView textView;

    public SpeechBubbleView(Context context) {
        super(context);
        // A ViewGroup skips onDraw by default; clearing this flag lets the bubble path be painted.
        setWillNotDraw(false);

        // ANTI_ALIAS_FLAG smooths the bubble edges.
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(245, 245, 220));
        // The shadow has a blur radius of 10 and is offset 10 pixels right and 10 pixels down.
        paint.setShadowLayer(10.0f, 10, 10, Color.BLACK);

        textView = new TextView(context);
        textView.setTextAppearance(context, R.style.SpeachBubbleText);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setText("this is loong text testing the value of this asdfby adsbyasd fbasdfy asdb. this is loong text testing the value of this asdfby adsbyasd fb.");

        addView(textView);
    }

    public final void setText(String text) {
        textView.setText(text);
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        textView.measure(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected final void onLayout(boolean changed, int l, int t, int r, int b) {
        // The text is inset 5 pixels inside bounds on every side, and the l, t, r, b arguments are
        // not used; for example, bounds of 20, 30, 220, 100 place the text at 25, 35, 215, 95.
        final int PADDING = 5;
        int left = (int) bounds.left + PADDING;
        int top = (int) bounds.top + PADDING;
        int right = (int) bounds.right - PADDING;
        int bottom = (int) bounds.bottom - PADDING;
        textView.layout(left, top, right, bottom);
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        // The path is drawn before super.onDraw, and children are drawn later by dispatchDraw, so
        // the text sits on top of the bubble.
        canvas.drawPath(path, paint);
        super.onDraw(canvas);
    }

    public final TextView getTextView() {
        return textView;
    }
}
