/*
 * Profile popup for the player at one table seat, built from a player JSON object and the seat's
 * Side. RatingPopupView is a hand-laid ViewGroup: its constructor creates every child and fills
 * name, points, rank and avatar from the JSON. For any side but South it adds three thumb buttons
 * that send Prefers, Neutral or Avoids for the player's position through the activity's
 * interaction object. updatePreference turns the stored preference into a sentence and disables
 * the matching thumb. onMeasure sizes every child from the available width, and onLayout places
 * them inside a centred background image with OK near its bottom.
 */
package com.torrania.cardgame.view;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.torrania.cardgame.SRActivity;
import com.torrania.cardgame.Side;
import com.torrania.cardgame.Team;
import com.torrania.cardgameplayofflinefree.R;

import org.json.JSONObject;

public final class PlayerRatingDialog extends Dialog
{
    /**
     * Seat of the player; South gets no preference controls, and the constructor, onMeasure and
     * onLayout each repeat that test.
     */
    private final Side side;
    /**
     * Source of name, points, ranking, profileUrl, preference and position; only read in this
     * class.
     */
    private final JSONObject player;
    private final SRActivity activity;

    public PlayerRatingDialog(SRActivity activity, JSONObject player, Side side)
    {
        super(activity, R.style.SpadesDialog);

        this.activity = activity;
        this.player = player;
        this.side = side;

        // Built once the fields it reads are set.
        this.popupView =
            new RatingPopupView(
                new View.OnClickListener()
                {
                    @Override
                    public final void onClick(View v)
                    {
                        // OK cancels rather than dismisses, so a cancel listener set on the dialog
                        // also runs.
                        PlayerRatingDialog.this.cancel();
                    }
                }
            );

        setContentView(this.popupView);
    }

    /**
     * The popup is the dialog's entire content view; like preferenceText and updatePreference it
     * is not private, so other classes in this package can reach it.
     */
    final RatingPopupView popupView;

    /**
     * Children are created in the constructor and placed only by onMeasure and onLayout below,
     * which ignore their layout params, so any new child needs both a measure call and a layout
     * call there.
     */
    final class RatingPopupView extends ViewGroup
    {
        /**
         * Each thumb listener sends a preference name with the player's position, which optInt
         * turns into 0 when missing. None of them changes the player JSON or the buttons, so the
         * display changes only when updatePreference runs again.
         */
        private android.view.View.OnClickListener thumbsDownListener = new android.view.View.OnClickListener()
        {
            public final void onClick(View view)
            {
                activity.interaction.updatePreference("Avoids", player.optInt("position"));
            }

        };
        private android.view.View.OnClickListener thumbsNeutralListener = new android.view.View.OnClickListener()
        {
            public final void onClick(View view)
            {
                activity.interaction.updatePreference("Neutral", player.optInt("position"));
            }

        };
        private android.view.View.OnClickListener thumbsUpListener = new android.view.View.OnClickListener()
        {
            public final void onClick(View view)
            {
                activity.interaction.updatePreference("Prefers", player.optInt("position"));
            }

        };
        /**
         * Field initialisers run before the constructor body, so this ImageView is built from the
         * outer dialog's activity, which must already be set.
         */
        private ImageView background = new ImageView(activity);
        private ImageView avatar;
        private TextView nameView;
        private TextView pointsView;
        private TextView rankView;
        private TextView pointsLabel;
        private TextView rankLabel;
        private ImageView okButton;
        private ImageView thumbsUpButton;
        private ImageView thumbsNeutralButton;
        private ImageView thumbsDownButton;
        /**
         * Animated by RatingAnimationListener; null when side is South.
         */
        TextView preferenceText;
        private ImageView rankIcon;

        public RatingPopupView(android.view.View.OnClickListener okBtnListener)
        {
            super(activity);

            // FIT_XY stretches the background to whatever size onMeasure gives, including the
            // taller size used when the preference sentence does not fit.
            background.setScaleType(ImageView.ScaleType.FIT_XY);
            background.setImageResource(R.drawable.last_round_popup_bg);
            addView(background);

            avatar = new ImageView(activity);
            avatar.setScaleType(ImageView.ScaleType.FIT_XY);
            addView(avatar);

            nameView = new TextView(activity);
            nameView.setTextAppearance(activity, R.style.Instruction);
            nameView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            addView(nameView);

            pointsLabel = new TextView(activity);
            pointsLabel.setText("Points :");
            pointsLabel.setTextAppearance(activity, R.style.PlayerProfileLabel);
            pointsLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            addView(pointsLabel);

            pointsView = new TextView(activity);
            pointsView.setTextAppearance(activity, R.style.Instruction);
            pointsView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            addView(pointsView);

            rankLabel = new TextView(activity);
            rankLabel.setText("Rank   :");
            rankLabel.setTextAppearance(activity, R.style.PlayerProfileLabel);
            rankLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            addView(rankLabel);

            rankView = new TextView(activity);
            rankView.setTextAppearance(activity, R.style.Instruction);
            rankView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            addView(rankView);

            rankIcon = new ImageView(activity);
            rankIcon.setImageResource(R.drawable.beginner);
            rankIcon.setScaleType(ImageView.ScaleType.FIT_XY);
            addView(rankIcon);

            // The three thumbs and the preference text exist only for non-South seats; for South
            // they stay null, so every later use sits behind the same side test.
            if (side != Side.South)
            {
                thumbsUpButton = new ImageView(activity);
                thumbsUpButton.setImageResource(R.drawable.thumbs_up);
                thumbsUpButton.setScaleType(ImageView.ScaleType.FIT_XY);
                thumbsUpButton.setOnClickListener(thumbsUpListener);
                ViewHelper.setPressFeedback(thumbsUpButton);
                addView(thumbsUpButton);

                thumbsNeutralButton = new ImageView(activity);
                thumbsNeutralButton.setImageResource(R.drawable.thumbs_neutral);
                thumbsNeutralButton.setScaleType(ImageView.ScaleType.FIT_XY);
                thumbsNeutralButton.setOnClickListener(thumbsNeutralListener);
                ViewHelper.setPressFeedback(thumbsNeutralButton);
                addView(thumbsNeutralButton);

                thumbsDownButton = new ImageView(activity);
                thumbsDownButton.setImageResource(R.drawable.thumbs_down);
                thumbsDownButton.setScaleType(ImageView.ScaleType.FIT_XY);
                thumbsDownButton.setOnClickListener(thumbsDownListener);
                ViewHelper.setPressFeedback(thumbsDownButton);
                addView(thumbsDownButton);

                preferenceText = new TextView(activity);
                preferenceText.setTextAppearance(activity, R.style.PlayerRatingPopupInstruction);
                preferenceText.setGravity(Gravity.CENTER);
                addView(preferenceText);

                // Called only after all three thumbs and preferenceText exist, since it enables
                // and tints them.
                updatePreference();
            }

            okButton = new ImageView(activity);
            okButton.setImageResource(R.drawable.ok_btn);
            okButton.setOnClickListener(okBtnListener);
            ViewHelper.setPressFeedback(okButton);
            addView(okButton);

            // Green smiley by default, red for a Red team seat; it is the fallback when profileUrl
            // is absent and Glide's placeholder while the image loads.
            int profileDefaultRes = R.drawable.smiley_happy_green;
            if (side.team == Team.Red)
            {
                profileDefaultRes = R.drawable.smiley_happy_red;
            }

            if (player.has("profileUrl"))
            {
                // Glide loads in the background, fits the image inside the avatar and cross-fades
                // from the placeholder.
                Glide.with(activity)
                    .load(player.optString("profileUrl"))
                    .fitCenter()
                    .placeholder(profileDefaultRes)
                    .crossFade()
                    .into(avatar);
            }
            else
            {
                avatar.setImageResource(profileDefaultRes);
            }

            nameView.setText(player.optString("name"));

            // optString turns numeric points and ranking into text and an absent key into an empty
            // string.
            pointsView.setText(player.optString("points"));
            rankView.setText(player.optString("ranking"));
        }

        /**
         * Needs a non-South side, because it uses the thumb buttons and preferenceText. An absent
         * or unrecognised preference matches no branch and leaves text and buttons as they were.
         */
        final void updatePreference() {
            String pref = player.optString("preference");
            if (pref != null) {
                if ("Prefers".equals(pref)) {
                    SpannableStringBuilder s = new SpannableStringBuilder(
                            "You prefer this player. Your preference is not shown to this user.");
                    // Span 4 to 10 covers the word "prefer" in the sentence above; rewording the
                    // sentence means moving these indices.
                    s.setSpan(
                            new TextAppearanceSpan(getContext(),
                                    R.style.PlayerRatingPopupPrefer), 4,
                            10, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    preferenceText.setText(s);

                    // The current choice's thumb is disabled and tinted with the press filter so
                    // it cannot be sent again; the other two become usable with their tint
                    // cleared.
                    thumbsUpButton.setEnabled(false);
                    ViewHelper.applyPressFilter(thumbsUpButton);
                    thumbsDownButton.setEnabled(true);
                    thumbsDownButton.clearColorFilter();
                    thumbsNeutralButton.setEnabled(true);
                    thumbsNeutralButton.clearColorFilter();
                } else if ("Avoids".equals(pref)) {
                    SpannableStringBuilder s = new SpannableStringBuilder(
                            "You avoid this player. Your preference is not shown to this user.");
                    // Span 4 to 9 covers "avoid".
                    s.setSpan(
                            new TextAppearanceSpan(getContext(),
                                    R.style.PlayerRatingPopupAvoid), 4, 9,
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    preferenceText.setText(s);

                    thumbsUpButton.setEnabled(true);
                    thumbsUpButton.clearColorFilter();
                    thumbsDownButton.setEnabled(false);
                    ViewHelper.applyPressFilter(thumbsDownButton);
                    thumbsNeutralButton.setEnabled(true);
                    thumbsNeutralButton.clearColorFilter();
                } else if ("Neutral".equals(pref)) {
                    SpannableStringBuilder s = new SpannableStringBuilder(
                            "You are neutral to this player. Your preference is not shown to this user.");
                    // Span 8 to 15 covers "neutral", after "You are ".
                    s.setSpan(
                            new TextAppearanceSpan(getContext(),
                                    R.style.PlayerRatingPopupNeutral), 8,
                            15, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    preferenceText.setText(s);

                    thumbsUpButton.setEnabled(true);
                    thumbsUpButton.clearColorFilter();
                    thumbsDownButton.setEnabled(true);
                    thumbsDownButton.clearColorFilter();
                    thumbsNeutralButton.setEnabled(false);
                    ViewHelper.applyPressFilter(thumbsNeutralButton);
                }
            }
        }

        /**
         * All sizes derive from the given width. With a width of 1000: background 750 wide,
         * padding 75, avatar 225 square, text column 337, rank icon 180, thumbs 132 wide, OK
         * button at most 350 wide. Only the background's height may grow, to fit the preference
         * sentence.
         */
        @Override
        protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            Drawable bgDrawable = background.getDrawable();
            // Keeps the background image's aspect ratio: its drawn height is bgWidth times the
            // drawable's height-to-width ratio.
            float bgRatio = ((float) bgDrawable.getIntrinsicHeight() / (float) bgDrawable.getIntrinsicWidth());

            int bgWidth = (int) (0.75f * width);
            int bgHeight = (int) (bgWidth * bgRatio);
            int padding = (int) (bgWidth * 0.10d);

            background.measure(MeasureSpec.makeMeasureSpec(bgWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(bgHeight, MeasureSpec.EXACTLY));

            int avatarSide = (int) (bgWidth * 0.3d);
            int avatarWidth = MeasureSpec.makeMeasureSpec(avatarSide, MeasureSpec.EXACTLY);
            int avatarHeight = MeasureSpec.makeMeasureSpec(avatarSide, MeasureSpec.EXACTLY);

            avatar.measure(avatarWidth, avatarHeight);

            // The width left beside the avatar after the left padding, the half-padding gap and
            // one padding on the right, 2.5 paddings in all.
            int textWidth = (int) (bgWidth - (padding * 2.5d) - avatarSide);

            // The name takes half the avatar's height and each label row a fifth, so the three
            // text rows fill 90 % of it; with a 225 px avatar that is 112 + 45 + 45 = 202.
            nameView.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.EXACTLY),
                             MeasureSpec.makeMeasureSpec((int) (avatarSide * 0.5d), MeasureSpec.EXACTLY));
            pointsLabel.measure(MeasureSpec.makeMeasureSpec((int) (textWidth * 0.5d), MeasureSpec.EXACTLY),
                                MeasureSpec.makeMeasureSpec((int) (avatarSide * 0.2d), MeasureSpec.EXACTLY));
            rankLabel.measure(MeasureSpec.makeMeasureSpec((int) (textWidth * 0.5d), MeasureSpec.EXACTLY),
                              MeasureSpec.makeMeasureSpec((int) (avatarSide * 0.2d), MeasureSpec.EXACTLY));

            // Values take 40 % of the text width next to 50 % labels, leaving 10 % free at the
            // right.
            pointsView.measure(MeasureSpec.makeMeasureSpec((int) (textWidth * 0.4d), MeasureSpec.EXACTLY),
                               MeasureSpec.makeMeasureSpec((int) (avatarSide * 0.2d), MeasureSpec.EXACTLY));
            rankView.measure(MeasureSpec.makeMeasureSpec((int) (textWidth * 0.4d), MeasureSpec.EXACTLY),
                             MeasureSpec.makeMeasureSpec((int) (avatarSide * 0.2d), MeasureSpec.EXACTLY));

            // Rank icon and thumbs scale from the inner width, the background minus two paddings.
            int rankIconSide = (int) ((bgWidth - padding * 2) * 0.3d);
            rankIcon.measure(MeasureSpec.makeMeasureSpec(rankIconSide, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(rankIconSide, MeasureSpec.EXACTLY));

            if (side != Side.South)
            {
                int thumbWidth = (int) ((bgWidth - padding * 2) * 0.22d);
                Drawable thumbDrawable = thumbsDownButton.getDrawable();
                // Thumb height follows the thumbs-down drawable's aspect ratio and all three
                // thumbs use it, so they are assumed to share one shape.
                float thumbRatio = ((float) thumbDrawable.getIntrinsicHeight() / (float) thumbDrawable.getIntrinsicWidth());
                int thumbHeight = (int) (thumbWidth * thumbRatio);

                thumbsDownButton.measure(MeasureSpec.makeMeasureSpec(thumbWidth, MeasureSpec.EXACTLY),
                                         MeasureSpec.makeMeasureSpec(thumbHeight, MeasureSpec.EXACTLY));
                thumbsUpButton.measure(MeasureSpec.makeMeasureSpec(thumbWidth, MeasureSpec.EXACTLY),
                                       MeasureSpec.makeMeasureSpec(thumbHeight, MeasureSpec.EXACTLY));
                thumbsNeutralButton.measure(MeasureSpec.makeMeasureSpec(thumbWidth, MeasureSpec.EXACTLY),
                                            MeasureSpec.makeMeasureSpec(thumbHeight, MeasureSpec.EXACTLY));

                // AT_MOST lets the sentence wrap to as many lines as it needs, up to the
                // background height; its measured height feeds the content height check below.
                preferenceText.measure(MeasureSpec.makeMeasureSpec((bgWidth - padding * 2), MeasureSpec.EXACTLY),
                                       MeasureSpec.makeMeasureSpec((bgHeight), MeasureSpec.AT_MOST));
            }

            Drawable okDrawable = okButton.getDrawable();
            float okRatio = ((float) okDrawable.getIntrinsicHeight() / (float) okDrawable.getIntrinsicWidth());

            int okWidth = (int) (width * 0.35d);
            int okHeight = (int) (okWidth * okRatio);

            // AT_MOST with the ratio-matched size lets the OK image come out smaller but never
            // wider than 35 % of the full width.
            okButton.measure(MeasureSpec.makeMeasureSpec(okWidth, MeasureSpec.AT_MOST),
                             MeasureSpec.makeMeasureSpec(okHeight, MeasureSpec.AT_MOST));

            if (side != Side.South)
            {
                // The background grows when the sentence does not fit between the rank icon and
                // OK: a padding, the avatar, half a padding, the rank icon (the thumbs are smaller
                // and centred on it), a padding, the sentence, half a padding, OK and a padding.
                int contentHeight = padding * 3 + avatarSide + (int) (padding * 0.5d) + rankIconSide
                        + preferenceText.getMeasuredHeight() + padding / 2 + okButton.getMeasuredHeight();
                if (contentHeight > bgHeight)
                {
                    // Only the height changes; the width stays bgWidth, so onLayout's padding is
                    // unaffected. Example at width 1000 with a 60 px sentence and a 100 px OK: 225
                    // + 225 + 37 + 180 + 60 + 37 + 100 = 864, which replaces a square background's
                    // 750.
                    background.measure(MeasureSpec.makeMeasureSpec(bgWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));
                }
            }

            // The popup itself takes the size the specs offer; the children keep the sizes
            // measured above.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        @Override
        protected final void onLayout(boolean changed, int left, int top, int right, int bottom)
        {
            int width = right - left;
            int height = bottom - top;
            // Rebuilt from the background's measured width, which onMeasure fixed at bgWidth, so
            // it matches the padding used there.
            int padding = (int) (background.getMeasuredWidth() * 0.10d);

            // The background is centred in the popup and everything else is placed from its edges;
            // at width 1000 with left 0 it spans 125 to 875.
            int bgLeft = left + (width - background.getMeasuredWidth()) / 2;
            int bgRight = bgLeft + background.getMeasuredWidth();
            int bgTop = top + (height - background.getMeasuredHeight()) / 2;
            int bgBottom = bgTop + background.getMeasuredHeight();

            background.layout(bgLeft, bgTop, bgRight, bgBottom);

            int avatarLeft = bgLeft + padding;
            int avatarRight = avatarLeft + avatar.getMeasuredWidth();
            int avatarTop = bgTop + padding;
            int avatarBottom = avatarTop + avatar.getMeasuredHeight();

            avatar.layout(avatarLeft, avatarTop, avatarRight, avatarBottom);

            // Rank icon centred under the avatar, half a padding below it; at width 1000 it starts
            // at 200 + (225 − 180) / 2 = 222.
            int rankIconLeft = avatarLeft + (avatar.getMeasuredWidth() - rankIcon.getMeasuredWidth()) / 2;
            int rankIconTop = avatarBottom + (int) (padding * 0.5d);
            int rankIconRight = rankIconLeft + rankIcon.getMeasuredWidth();
            int rankIconBottom = rankIconTop + rankIcon.getMeasuredHeight();

            rankIcon.layout(rankIconLeft, rankIconTop, rankIconRight, rankIconBottom);

            // The text column starts half a padding right of the avatar, with the name on the
            // avatar's top edge and the points and rank rows stacked under it.
            int textLeft = padding / 2 + avatarRight;
            int textRight = textLeft + nameView.getMeasuredWidth();
            int textBottom = avatarTop + nameView.getMeasuredHeight();

            nameView.layout(textLeft, avatarTop, textRight, textBottom);

            int plLeft = textLeft;
            int plRight = plLeft + pointsLabel.getMeasuredWidth();
            int plTop = textBottom;
            int plBottom = plTop + pointsLabel.getMeasuredHeight();

            pointsLabel.layout(plLeft, plTop, plRight, plBottom);

            int rlLeft = textLeft;
            int rlRight = rlLeft + rankLabel.getMeasuredWidth();
            int rlTop = plBottom;
            int rlBottom = rlTop + rankLabel.getMeasuredHeight();

            rankLabel.layout(rlLeft, rlTop, rlRight, rlBottom);

            // Values sit directly after their labels and share the label rows' top and bottom.
            int tvLeft = plRight;
            int tvRight = tvLeft + pointsView.getMeasuredWidth();

            pointsView.layout(tvLeft, plTop, tvRight, plBottom);

            int trvLeft = plRight;
            int trvRight = trvLeft + rankView.getMeasuredWidth();

            rankView.layout(trvLeft, rlTop, trvRight, rlBottom);

            if (side != Side.South)
            {
                int thumbHeight = thumbsDownButton.getMeasuredHeight();
                int thumbWidth = thumbsDownButton.getMeasuredWidth();
                // Splits the free space right of the rank icon in two and puts the first thumb
                // after one half, ignoring the 2 px gaps; at width 1000 that is (875 − 402 − 396)
                // / 2 = 38, so the thumbs start at 440.
                int tgap = (bgRight - rankIconRight - thumbWidth * 3) / 2;
                int thumbLeft = rankIconRight + tgap;
                int thumbRight = thumbLeft + thumbWidth;
                // Thumbs are centred vertically on the rank icon.
                int thumbTop = rankIconTop + (rankIcon.getMeasuredHeight() - thumbHeight) / 2;
                int thumbBottom = thumbTop + thumbHeight;

                // From left to right the order is up, down, neutral, 2 px apart.
                thumbsUpButton.layout(thumbLeft, thumbTop, thumbRight, thumbBottom);

                thumbLeft = thumbRight + 2;
                thumbRight = thumbLeft + thumbWidth;

                thumbsDownButton.layout(thumbLeft, thumbTop, thumbRight, thumbBottom);

                thumbLeft = thumbRight + 2;
                thumbRight = thumbLeft + thumbWidth;

                thumbsNeutralButton.layout(thumbLeft, thumbTop, thumbRight, thumbBottom);

                // tgap is reused here as the left edge that centres the sentence in the
                // background.
                tgap = bgLeft + ((bgRight - bgLeft) - preferenceText.getMeasuredWidth()) / 2;

                // The sentence starts one padding below whichever of rank icon and thumbs ends
                // lower.
                preferenceText.layout(tgap,
                        Math.max(rankIconBottom, thumbBottom) + padding,
                        tgap + preferenceText.getMeasuredWidth(),
                        Math.max(rankIconBottom, thumbBottom) + padding
                                + preferenceText.getMeasuredHeight());
            }

            // OK is centred horizontally in the popup with its bottom one padding above the
            // background's bottom, so a background grown in onMeasure moves it down too.
            int okLeft = left + (width - okButton.getMeasuredWidth()) / 2;
            int okRight = okLeft + okButton.getMeasuredWidth();
            int okTop = bgBottom - okButton.getMeasuredHeight() - padding;
            int okBottom = okTop + okButton.getMeasuredHeight();

            okButton.layout(okLeft, okTop, okRight, okBottom);
        }
    }
}
