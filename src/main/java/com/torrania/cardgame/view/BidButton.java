/*
 * A numbered bid choice drawn as a centred TextView, which starts hidden with the normal bid
 * background and remembers whether it is selected.
 */
package com.torrania.cardgame.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.torrania.cardgameplayofflinefree.R;

/**
 * Simple view to capture the normal and selected button states.
 */
public final class BidButton extends TextView {
    /**
     * The value shown as the button's text and returned by getBid; fixed at construction.
     */
    private final int bid;
    boolean selected;

    public BidButton(Context context, int bid) {
        super(context);
        this.bid = bid;
        setText(String.valueOf(bid));
        setBackgroundResource(R.drawable.bid_normal);
        setTextAppearance(context, R.style.BidButton);
        setGravity(Gravity.CENTER);
        setVisibility(View.GONE);
    }

    /**
     * Clears the selected flag and restores the normal background, so the button looks unselected
     * again.
     */
    public void reset() {
        selected = false;
        setBackgroundResource(R.drawable.bid_normal);
    }

    public int getBid() {
        return bid;
    }
}
