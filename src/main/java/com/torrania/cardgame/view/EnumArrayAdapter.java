/*
 * Adapts an enum array to a single-choice list built from the radio_singlechoice layout and checks
 * the row whose value equals the given selected constant.
 */
package com.torrania.cardgame.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.torrania.cardgameplayofflinefree.R;

import java.util.Arrays;

/**
 * An array adapter for enums that works with single select lists.
 */
public final class EnumArrayAdapter<E extends Enum<E>> extends ArrayAdapter<E> {
    /**
     * Null means no row is checked; the one-argument constructor passes null.
     */
    private final E selected;
    private final E[] values;

    public EnumArrayAdapter(Context context, E[] values) {
        this(context, values, null);
    }

    public EnumArrayAdapter(Context context, E[] values, E selected) {
        // The list view wraps the same values array this adapter keeps, so positions line up
        // between the two.
        super(context, R.layout.radio_singlechoice, Arrays.asList(values));
        this.selected = selected;
        this.values = values;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        // Each row has its check state set on every call, so a recycled row does not keep the
        // previous row's check. Identity comparison is enough because enum constants are
        // singletons.
        if (v instanceof CheckedTextView) {
            CheckedTextView tv = (CheckedTextView) v;
            if (selected != null && values[position] == selected) {
                tv.setChecked(true);
            } else {
                tv.setChecked(false);
            }
        }
        return v;
    }
}
