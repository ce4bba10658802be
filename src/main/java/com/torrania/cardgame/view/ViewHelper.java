/*
 * Static view helpers shared across the game screens: a darkening filter shown on image views
 * while they are pressed, builders for image views, buttons and popup bodies in code, and
 * dp-to-pixel conversion. setPressFeedback is the centre: applyPressFilter, addImageView and
 * createImageButton all depend on it.
 */
package com.torrania.cardgame.view;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrania.cardgameplayofflinefree.R;

public final class ViewHelper {
    /**
     * Created lazily on first use and then shared by every pressed view, so only one filter object
     * ever exists.
     */
    private static ColorFilter pressFilter;

    public static void applyPressFilter(ImageView view) {
        try {
            if (pressFilter == null) {
                // As an ARGB colour, Integer.MIN_VALUE is 0x80000000: alpha 128 with zero red,
                // green and blue, so SRC_ATOP lays a half-transparent black over the image's
                // opaque pixels.
                pressFilter = new PorterDuffColorFilter(Integer.MIN_VALUE, PorterDuff.Mode.SRC_ATOP);
            }
            // A null view only triggers creation of the shared filter; nothing is drawn.
            if (view != null) {
                view.setColorFilter(pressFilter);
                view.invalidate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Darkens an ImageView on touch-down and restores it on release or cancel. The listener
     * returns false, so the view still handles the touch itself and clicks still fire.
     */
    public static void setPressFeedback(final View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // A view that is not an ImageView gets no filter; it is only redrawn on release,
                // and only if it has a background.
                ImageView imageView = view instanceof ImageView ? (ImageView) view : null;
                if (view.getBackground() != null || imageView != null) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            applyPressFilter(imageView);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            if (imageView != null) {
                                imageView.clearColorFilter();
                            }
                            view.invalidate();
                            break;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Builds an image stretched to fill its bounds and adds it to the group. It only becomes
     * clickable, with press feedback, when a listener is given; with a null listener the image is
     * purely decorative.
     */
    public static ImageView addImageView(Context context, ViewGroup cardGroup, int backgroundRes, final View.OnClickListener listener) {
        ImageView iv = new ImageView(context);
        iv.setScaleType(ImageView.ScaleType.FIT_XY);
        iv.setImageResource(backgroundRes);

        if (listener != null) {
            iv.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (view instanceof ImageView) {
                        ((ImageView) view).getDrawable().clearColorFilter();
                    }
                    listener.onClick(view);
                }
            });
            setPressFeedback(iv);
        }

        cardGroup.addView(iv);
        return iv;
    }

    public static float dpToPx(Context context, float dp) {
        // Android's baseline density is 160 dpi, so at 320 dpi, 16 dp becomes 320 / 160 * 16 = 32
        // px.
        return context.getResources().getDisplayMetrics().densityDpi / 160f * dp;
    }

    public static ImageView createBottomPanel(Context context) {
        ImageView bottomPanel = new ImageView(context);
        bottomPanel.setImageResource(R.drawable.bottom_panel);
        bottomPanel.setScaleType(ImageView.ScaleType.FIT_XY);
        return bottomPanel;
    }

    public static ImageButton createImageButton(Context context, int imageResId) {
        // The style is passed as the third constructor argument, so it acts as the default style
        // attribute of this button.
        ImageButton imageButton = new ImageButton(context, null, R.style.box_button_style);
        imageButton.setClickable(true);
        imageButton.setImageResource(imageResId);
        // Press feedback is added here, so every button from this factory darkens while held.
        setPressFeedback(imageButton);
        return imageButton;
    }

    /**
     * A popup's body built in code: the message centred over the popup background, with room
     * below it for the popup's buttons.
     */
    public static LinearLayout createPopupContent(Context context, String text) {
        // Sixteen dp of padding on every side, converted to pixels for this screen's density.
        int padding = (int) dpToPx(context, 16);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setBackgroundResource(R.drawable.last_round_popup_bg);
        content.setPadding(padding, padding, padding, padding);

        TextView message = new TextView(context);
        message.setTextAppearance(context, R.style.LoginInstruction);
        message.setGravity(Gravity.CENTER);
        message.setText(text);
        content.addView(message);
        return content;
    }
}
