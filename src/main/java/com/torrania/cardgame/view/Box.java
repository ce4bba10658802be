/*
 * Base for in-game message boxes: each subclass's constructor inflates a layout once and keeps the
 * resulting view, which callers fetch with getBoxView to place on screen.
 */
package com.torrania.cardgame.view;

import android.view.LayoutInflater;
import android.view.View;

import com.torrania.cardgame.SRActivity;
import com.torrania.cardgameplayofflinefree.R;

/**
 * The base class for in-game message boxes.
 */
public abstract class Box {
    protected final SRActivity activity;
    protected final View boxView;

    protected Box(SRActivity activity) {
        this(activity, R.layout.play_box);
    }

    protected Box(SRActivity activity, int layoutResource) {
        this.activity = activity;

        LayoutInflater inflater = activity.getLayoutInflater();
        // A null parent means the layout root's own layout parameters are not applied until the
        // view is added to a container.
        this.boxView = inflater.inflate(layoutResource, null);
    }

    public final View getBoxView() {
        return boxView;
    }
}
