/*
 * Shows a playing card as an image, using a static table that maps card strings (suit letter then
 * rank, such as "SA" or "H10") to drawable resources.
 */
package com.torrania.cardgame.view;

import android.content.Context;
import android.widget.ImageView;

import com.torrania.cardgameplayofflinefree.R;

import java.util.HashMap;
import java.util.Map;

public final class CardView extends ImageView {
    /**
     * Filled once when the class loads and only read afterwards; a card string missing from it
     * leaves the view without an image.
     */
    private final static Map<String, Integer> cardImages = new HashMap<String, Integer>();

    static {
        // spades
        cardImages.put("SA", R.drawable.sa);
        cardImages.put("SK", R.drawable.sk);
        cardImages.put("SQ", R.drawable.sq);
        cardImages.put("SJ", R.drawable.sj);
        cardImages.put("S10", R.drawable.s10);
        cardImages.put("S9", R.drawable.s9);
        cardImages.put("S8", R.drawable.s8);
        cardImages.put("S7", R.drawable.s7);
        cardImages.put("S6", R.drawable.s6);
        cardImages.put("S5", R.drawable.s5);
        cardImages.put("S4", R.drawable.s4);
        cardImages.put("S3", R.drawable.s3);
        cardImages.put("S2", R.drawable.s2);
        // Spades have four extra keys beyond the thirteen ranks, so 17 spade entries against 13
        // for each other suit.
        cardImages.put("SB", R.drawable.sb);
        cardImages.put("SS", R.drawable.ss);
        cardImages.put("SL", R.drawable.sl);
        cardImages.put("SH", R.drawable.sh);

        // clubs
        cardImages.put("CA", R.drawable.ca);
        cardImages.put("CK", R.drawable.ck);
        cardImages.put("CQ", R.drawable.cq);
        cardImages.put("CJ", R.drawable.cj);
        cardImages.put("C10", R.drawable.c10);
        cardImages.put("C9", R.drawable.c9);
        cardImages.put("C8", R.drawable.c8);
        cardImages.put("C7", R.drawable.c7);
        cardImages.put("C6", R.drawable.c6);
        cardImages.put("C5", R.drawable.c5);
        cardImages.put("C4", R.drawable.c4);
        cardImages.put("C3", R.drawable.c3);
        cardImages.put("C2", R.drawable.c2);

        //hearts
        cardImages.put("HA", R.drawable.ha);
        cardImages.put("HK", R.drawable.hk);
        cardImages.put("HQ", R.drawable.hq);
        cardImages.put("HJ", R.drawable.hj);
        cardImages.put("H10", R.drawable.h10);
        cardImages.put("H9", R.drawable.h9);
        cardImages.put("H8", R.drawable.h8);
        cardImages.put("H7", R.drawable.h7);
        cardImages.put("H6", R.drawable.h6);
        cardImages.put("H5", R.drawable.h5);
        cardImages.put("H4", R.drawable.h4);
        cardImages.put("H3", R.drawable.h3);
        cardImages.put("H2", R.drawable.h2);

        // diamonds
        cardImages.put("DA", R.drawable.da);
        cardImages.put("DK", R.drawable.dk);
        cardImages.put("DQ", R.drawable.dq);
        cardImages.put("DJ", R.drawable.dj);
        cardImages.put("D10", R.drawable.d10);
        cardImages.put("D9", R.drawable.d9);
        cardImages.put("D8", R.drawable.d8);
        cardImages.put("D7", R.drawable.d7);
        cardImages.put("D6", R.drawable.d6);
        cardImages.put("D5", R.drawable.d5);
        cardImages.put("D4", R.drawable.d4);
        cardImages.put("D3", R.drawable.d3);
        cardImages.put("D2", R.drawable.d2);
    }

    /**
     * The card string this view was built from; getCard returns it unchanged.
     */
    final String card;
    /**
     * Package-visible, so other classes in this package can set it; clearSelection only acts when
     * it is true.
     */
    boolean selected;

    /**
     * Creates a card view from a card string.
     *
     * @param context the Android context.
     * @param card    the card string.
     */
    public CardView(Context context, String card) {
        super(context);
        this.card = card;
        // Lookup is an exact string match: "S10" finds an image but "s10" or "ST" do not.
        Integer drawable = cardImages.get(card);
        if (drawable != null) {
            setImageResource(drawable);
        }
    }

    /**
     * Undoing the selected look means clearing padding and background together; an unselected card
     * is left untouched.
     */
    public void clearSelection() {
        // Clear selection if the card was selected
        if (this.selected) {
            setPadding(0, 0, 0, 0);
            setBackgroundResource(0);
            selected = false;
        }
    }

    public String getCard() {
        return card;
    }
}
