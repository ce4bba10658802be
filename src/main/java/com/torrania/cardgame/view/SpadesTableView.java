/*
 * Draws and animates a four-seat card table as one custom ViewGroup. It builds every child view
 * once, sizes them from the screen's shorter and longer sides in onMeasure, and places them in
 * onLayout. While placing them, onLayout also records target rectangles in per-side maps: hand
 * slots, played-card spots, trick-win spots, bid counters, arrows and speech bubbles. The public
 * game methods animate children between those recorded rectangles, so they depend on at least one
 * layout pass having filled them. South is the local seat: its hand of up to 13 cards sits along
 * the bottom, and it has no chat gesture or speech bubble.
 */
package com.torrania.cardgame.view;

import android.content.Context;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.torrania.cardgame.ChatMessage;
import com.torrania.cardgame.Side;
import com.torrania.cardgame.service.offline.RobotData.PartnershipType;
import com.torrania.cardgameplayofflinefree.R;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Children draw in the order they were added, so later views draw over earlier ones. The bottom
 * panel is drawn first and the bid buttons last among the views made at construction. Card views
 * added at play time end up above everything else.
 */
public class SpadesTableView extends ViewGroup {
    private final static String logTag = SpadesTableView.class
            .getSimpleName();
    /**
     * One-line hint drawn inside instructionBox. onMeasure gives it the box's height and 20 px
     * less width, and onLayout positions the box from this text's height.
     */
    protected TextView instructionText;
    protected ImageView instructionBox;
    protected ImageView bottomPanel;
    protected ImageView readyButton;
    protected ImageView leaveTableButton;
    protected ImageView chatButton;
    protected ImageView lastRoundButton;
    /**
     * Turn arrows, one per side, each a TextView whose text shows the seconds left in the
     * countdown; only one is visible at a time because showCounterAnimated hides all four before
     * showing one.
     */
    protected Map<Side, TextView> arrowViews = new EnumMap<Side, TextView>(
            Side.class);
    /**
     * Timer of the arrow currently shown, kept so hideArrows can cancel it before a new one
     * replaces it; an uncancelled timer would keep writing into the arrow it captured.
     */
    private CountDownTimer countDownTimer;

    /**
     * Where onLayout places each arrow; these rects are also the end point of the arrow's slide
     * out from tableRect.
     */
    private Map<Side, Rect> arrowRects = createRectMap();
    /**
     * Small rect at the middle of the table, as wide as a profile icon and as tall as the South
     * counter; bid counters slide toward it and arrows slide out of it.
     */
    private Rect tableRect = new Rect();

    /**
     * Resting place of each side's bid counter beside its panel, filled by onLayout;
     * animateBidCount slides the counter from here toward tableRect.
     */
    private Map<Side, Rect> counterRects = createRectMap();
    protected Map<Side, TextView> counterTexts = new EnumMap<Side, TextView>(
            Side.class);

    /**
     * Fourteen bid choices, 0 through 13, laid out in two rows of seven during bidding.
     */
    protected List<BidButton> bidButtons = new ArrayList<BidButton>(14);

    /**
     * South's hand by slot index 0 to 12. It always holds 13 entries, null for an empty slot, so
     * an index here matches the same index in cardContainers and handSlotRects.
     */
    protected List<CardView> handCardViews = new ArrayList<CardView>(13);
    /**
     * Gap in pixels between neighbouring hand slots, used both in card sizing and in slot
     * placement.
     */
    private int cardSpacing = 3;
    private int cardHeight = 0;
    /**
     * Thirteen empty-slot images drawn under the hand; their measured size is the card size
     * onLayout uses for hand slots and table spots.
     */
    protected List<ImageView> cardContainers = new ArrayList<ImageView>(13);
    /**
     * Where each side's played card lies around the table centre; the slide target in
     * playCardAnimated and the slide start in animateTrickWin.
     */
    protected Map<Side, Rect> cardRects = createRectMap();
    /**
     * Screen rect of each hand slot from the last layout; playCardAnimated starts South's card
     * from the slot it leaves.
     */
    private List<Rect> handSlotRects = createRectList();

    /**
     * Set in onMeasure to the computed card width, then used there to keep the side speech bubbles
     * clear of a central card.
     */
    private int cardWidth = 0;
    /**
     * Spots outside the table beyond each player. Won trick cards slide to the winner's spot, and
     * a card played by another side slides in from that side's spot.
     */
    private Map<Side, Rect> trickWinRects = createRectMap();

    /**
     * Cards of the current trick, at most one per side; filled by setPlayedCard and
     * playCardAnimated, emptied by clearPlayedCards.
     */
    protected Map<Side, CardView> playedCards = new EnumMap<Side, CardView>(
            Side.class);
    /**
     * Animated chat indicators over the West, East and North profile icons; South has no entry,
     * which is why the chat methods skip South.
     */
    protected Map<Side, ImageView> chatGestureViews = new EnumMap<Side, ImageView>(
            Side.class);
    /**
     * Chat bubbles for West, East and North only; onLayout gives each an outline Path with a tail
     * and a rounded body.
     */
    protected Map<Side, SpeechBubbleView> speechBubbles = new EnumMap<Side, SpeechBubbleView>(
            Side.class);
    protected Map<Side, ImageView> playerPanels = new EnumMap<Side, ImageView>(
            Side.class);

    /**
     * Read by onMeasure and onLayout to size and arrange the score views; changed only through
     * setPartnershipType.
     */
    protected PartnershipType partnershipType = PartnershipType.Partnership;

    /**
     * Middle of tableArea, around which the four played-card spots and tableRect are placed.
     */
    private Point center = new Point();
    /**
     * Open area bounded by the inner edges of the West and East panels, the bottom of the North
     * panel and the top of the South panel.
     */
    private Rect tableArea = new Rect();
    protected Map<Side, ImageView> profileIcons = new EnumMap<Side, ImageView>(
            Side.class);

    /**
     * Marker just off each panel's inner edge; resetView and hideSelectedIcons hide them all.
     */
    protected Map<Side, ImageView> selectedIcons = new EnumMap<Side, ImageView>(
            Side.class);

    /**
     * Tip of each bubble's tail in the bubble's own coordinates; like the other bubble maps it has
     * no South entry.
     */
    private Map<Side, PointF> bubbleTails = createPointFMap();
    /**
     * Where each bubble view is laid out, in this view's coordinates.
     */
    private Map<Side, RectF> bubbleRects = createRectFMap();
    /**
     * Rounded body of each bubble in the bubble's own coordinates; the space between it and its
     * bubbleRects edge leaves room for the tail.
     */
    private Map<Side, RectF> bubbleBounds = createRectFMap();

    /**
     * Per-side "taken/bid" text: animateBidCount sets it to "0/" plus the bid, and resetView to
     * "?/?".
     */
    protected Map<Side, TextView> trickCountTexts = new EnumMap<Side, TextView>(
            Side.class);

    /**
     * True while bidding. onLayout then raises South's arrow above the first row of bid buttons
     * instead of sitting it on the South panel, which startBidding hides.
     */
    private boolean counterFlipped = false;

    /**
     * Score boxes at the top-left; setPartnershipType shows only North's and East's in partnership
     * mode and all four in solo.
     */
    protected Map<Side, TextView> scoreViews = new EnumMap<Side, TextView>(
            Side.class);

    /**
     * initViews must run before resetView, because resetView reads the profile icons, trick texts,
     * selected markers and last-round button that initViews creates.
     */
    public SpadesTableView(Context context) {
        super(context);
        initViews(context);
        resetView();
    }

    /**
     * Shows the chat indicator over a side's icon and starts it if the image is an
     * AnimationDrawable. South is ignored because it has no indicator, so the lookup would find
     * nothing.
     */
    public final void showChatGesture(Side side) {
        if (Side.South != side) {
            final ImageView chatGesture = chatGestureViews.get(side);
            Drawable bkgDrawable = chatGesture.getDrawable();
            chatGesture.setVisibility(View.VISIBLE);
            if (bkgDrawable instanceof AnimationDrawable) {
                ((AnimationDrawable) bkgDrawable).start();
            }
        }
    }

    /**
     * Undoes showChatGesture, stopping the frame animation before hiding; South is ignored for the
     * same reason.
     */
    public final void hideChatGesture(Side side) {
        if (Side.South != side) {
            final ImageView chatGesture = chatGestureViews.get(side);
            Drawable bkgDrawable = chatGesture.getDrawable();
            if (bkgDrawable instanceof AnimationDrawable) {
                ((AnimationDrawable) bkgDrawable).stop();
            }
            chatGesture.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the text in the sender's bubble, fades it out over 5 s and then hides it. Messages
     * from South are not shown because South has no bubble.
     */
    public final void showChatMessage(final ChatMessage msg) {
        if (msg.side != Side.South) {
            final SpeechBubbleView speechBubble = speechBubbles.get(msg.side);
            speechBubble.setText(msg.text);
            speechBubble.setVisibility(View.VISIBLE);
            Animation animation = new AlphaAnimation(1, 0); // Change alpha
            // from fully visible
            // to invisible
            animation.setDuration(5000);
            // The fade is not kept once it ends, so without setting GONE here the bubble would
            // reappear fully opaque.
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    speechBubble.setVisibility(View.GONE);

                }
            });
            speechBubble.startAnimation(animation);

        }
    }

    /**
     * Records a side's bid and animates its counter, clearing any visible arrow and countdown
     * first. The counter shows the bid, the trick text resets to "0/bid", and the counter slides
     * from its panel rect toward tableRect while fading in over one second. For example, a bid of
     * 4 sets the texts to "4" and "0/4".
     */
    public final void animateBidCount(Side s, int count,
                                      AnimationListener animationListener) {
        hideArrows();
        TextView t = counterTexts.get(s);
        TextView tricksLabel = trickCountTexts.get(s);
        t.setText(String.valueOf(count));
        tricksLabel.setText("0/" + count);
        Rect destRect = tableRect;
        Rect srcRect = counterRects.get(s);
        int destX = destRect.left;
        int srcX = srcRect.left;
        int destY = destRect.top;
        int srcY = srcRect.top;
        int deltaX = destX - srcX;
        int deltaY = destY - srcY;
        // true makes both child animations share the set's interpolator; the 1000 ms duration set
        // below applies to both.
        AnimationSet set = new AnimationSet(true);
        // Moves from the counter's own place to tableRect's offset. For example, a counter at left
        // 60, top 900 and tableRect at 520, 880 gives a move of +460, -20.
        Animation animation = new TranslateAnimation(Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, deltaX, Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, deltaY);

        Animation alphaAnimation = new AlphaAnimation(0, 1);
        set.addAnimation(animation);
        set.addAnimation(alphaAnimation);
        set.setDuration(1000);
        if (animationListener != null) {
            set.setAnimationListener(animationListener);
        }

        t.startAnimation(set);
    }

    /**
     * Cancels the running countdown, if any, and hides all four arrows; animateBidCount,
     * showCounterAnimated and playCardAnimated call it before changing the table.
     */
    private void hideArrows() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        for (Side s : Side.values()) {
            arrowViews.get(s).setVisibility(View.GONE);
        }
    }

    /**
     * Shows a side's turn arrow counting down count seconds in the normal South position; -1 shows
     * the arrow with no number.
     */
    public final void showCounter(Side side, int count,
                                  AnimationListener animationListener) {
        showCounterAnimated(side, count, animationListener, false);
    }

    /**
     * Hides other arrows, shows this side's arrow and slides it out while fading in over 200 ms,
     * then runs a countdown in its text. flipText is stored for onLayout, and requestLayout asks
     * for a pass so the South arrow is placed for bidding or play.
     */
    private void showCounterAnimated(final Side side, final int count,
                                     AnimationListener animationListener, boolean flipText) {
        hideArrows();
        this.counterFlipped = flipText;
        final TextView arrowView = arrowViews.get(side);
        arrowView.setVisibility(View.VISIBLE);
        this.requestLayout();
        Rect destRect = tableRect;
        Rect srcRect = arrowRects.get(side);
        int destX = destRect.left;
        int srcX = srcRect.left;
        int destY = destRect.top;
        int srcY = srcRect.top;
        int deltaX = destX - srcX;
        int deltaY = destY - srcY;
        // Starts offset by the distance to tableRect and ends at 0, so the arrow seems to come out
        // of the table centre, the reverse of animateBidCount's motion.
        Animation translateAnimation = new TranslateAnimation(
                Animation.ABSOLUTE, deltaX, Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, deltaY, Animation.ABSOLUTE, 0);

        Animation alphaAnimation = new AlphaAnimation(0, 1);
        // false lets each child keep its own interpolator; the 200 ms duration set below still
        // applies to both.
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(alphaAnimation);
        animationSet.addAnimation(translateAnimation);
        animationSet.setDuration(200);
        if (animationListener != null) {
            animationSet.setAnimationListener(animationListener);
        }
        arrowView.startAnimation(animationSet);
        // -1 means no countdown: the text is blanked and no new timer is started.
        if (count == -1) {
            arrowView.setText("");
        } else {
            // Runs count*1000 ms with a tick each second. Each tick writes the whole seconds left,
            // truncated, so 19998 ms shows 19 and 1500 shows 1; onFinish clears the text. The
            // timer is stored so hideArrows can stop it.
            countDownTimer = new CountDownTimer(count * 1000, 1000) {
                public void onTick(long millisUntilFinished) {
                    arrowView.setText(String.valueOf((int) (millisUntilFinished / 1000)));
                }

                public void onFinish() {
                    arrowView.setText("");
                }
            }.start();

        }

    }

    /**
     * Replaces the view in one hand slot and returns the new CardView, or null when card is null,
     * empty or the text "null", which empties the slot. The slot must be 0 to 12, since
     * handCardViews holds 13 entries. The old view is removed from the group first so each slot
     * owns at most one child. The new card gets its position in the next onLayout.
     */
    public final CardView setHandCard(int slot, String card) {
        CardView oldCard = handCardViews.get(slot);
        if (oldCard != null) {
            removeView(oldCard);
        }
        CardView cardView;
        if (card == null || card.isEmpty() || "null".equals(card)) {
            handCardViews.set(slot, null);
            cardView=null;
        } else {
            cardView = new CardView(getContext(), card);
            handCardViews.set(slot, cardView);
            addView(cardView);
        }


        return cardView;

    }

    /**
     * Puts a card at a side's table spot without animation. If the same card is already there,
     * nothing changes; a different card replaces the old view. card must be non-null when the side
     * already shows a card, because it is compared first.
     */
    public final void setPlayedCard(Side side, String card) {
        CardView oldCard = playedCards.get(side);
        if (oldCard != null) {
            if (card.equals(oldCard.getCard())) {
                return;
            }
            removeView(oldCard);
            playedCards.remove(side);
        }
        CardView c = new CardView(getContext(), card);
        addView(c);
        playedCards.put(side, c);
    }

    /**
     * Removes every side's trick card from both the map and this group; sides without a card are
     * skipped.
     */
    public final void clearPlayedCards() {
        for (Side s : Side.values()) {
            CardView c = playedCards.remove(s);
            if (c != null) {
                removeView(c);
            }
        }
    }

    /**
     * After a 1 s pause, slides all four trick cards over 500 ms toward the winner's trickWinRects
     * spot. Every side must have a played card, since each one is animated without a null check.
     * The listener is attached to each of the four animations, so its callbacks fire once per
     * card. Only the rects' left and top are used, so each move is the difference of top-left
     * corners.
     */
    public final void animateTrickWin(Side side,
                                      AnimationListener animationListener) {
        Rect destRect = trickWinRects.get(side);

        for (Side s : Side.values()) {
            Rect srcRect = cardRects.get(s);
            CardView c = playedCards.get(s);
            Animation animation = new TranslateAnimation(Animation.ABSOLUTE, 0,
                    Animation.ABSOLUTE, destRect.left - srcRect.left,
                    Animation.ABSOLUTE, 0, Animation.ABSOLUTE, destRect.top
                    - srcRect.top);
            animation.setStartOffset(1000);
            animation.setDuration(500);
            animation.setAnimationListener(animationListener);
            c.startAnimation(animation);
        }

    }

    /**
     * True while at least one side has a card in the current trick.
     */
    public final boolean hasPlayedCards() {
        return !playedCards.isEmpty();
    }

    /**
     * Puts a side's card on the table with a 500 ms slide into cardRects[side] and returns its
     * view. For South, the matching hand slot is emptied and its view slides from that slot. For
     * other sides, or if South's card is not in the hand, a new view slides in from the side's
     * trickWinRects spot. Arrows and countdown are hidden first, and for South the instruction
     * text is cleared.
     */
    public final CardView playCardAnimated(Side side, String card,
                                           AnimationListener animationListener) {
        hideArrows();
        Rect destRect = cardRects.get(side);
        Rect srcRect = trickWinRects.get(side);
        CardView c = null;
        if (Side.South == side) {
            showInstruction("",false);
            // The loop does not stop at the first match: each slot whose card equals card is
            // emptied, and the last match supplies the view and the start rect.
            for (int i = 0; i < handCardViews.size(); i++) {
                CardView crd = handCardViews.get(i);
                if (crd == null) {
                    continue;
                }
                if (card.equals(crd.getCard())) {
                    c = crd;
                    handCardViews.set(i, null);
                    srcRect = handSlotRects.get(i);
                }
            }
        }

        if (c == null) {
            c = new CardView(getContext(), card);
            addView(c);
        }
        // Replaces any earlier entry for the side; onLayout puts each entry at its cardRects spot,
        // which is why requestLayout follows.
        playedCards.put(side, c);

        requestLayout();
        // the card slides from its origin into its place on the table
        Animation animation = new TranslateAnimation(Animation.ABSOLUTE,
                srcRect.left - destRect.left, Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, srcRect.top - destRect.top,
                Animation.ABSOLUTE, 0);
        // The slide starts at source minus destination because the view is laid out at the
        // destination. For example, a slot at 84, 1500 moving to a spot at 465, 700 starts at
        // offset -381, +800 and ends at 0.
        animation.setDuration(500);
        if (animationListener != null) {
            animation.setAnimationListener(animationListener);
        }
        c.startAnimation(animation);

        return c;
    }

    /**
     * Blank centred text in the GameScore style on the given background; setPartnershipType may
     * later swap the background.
     */
    private static TextView createScoreView(Context context, int bkgId) {
        final TextView score = new TextView(context);
        score.setText("");
        score.setBackgroundResource(bkgId);

        score.setTextAppearance(context, R.style.GameScore);
        score.setGravity(Gravity.CENTER);
        return score;
    }

    /**
     * FIT_XY stretches the image to whatever size onMeasure grants, so panels and buttons fill
     * their box rather than keep their aspect.
     */
    private static ImageView createImageView(Context context, int bkgId) {
        final ImageView imageView = new ImageView(context);
        imageView.setImageResource(bkgId);
        imageView.setScaleType(ScaleType.FIT_XY);
        return imageView;
    }

    /**
     * Creates a hidden bubble for a side and registers it; showChatMessage shows it later.
     */
    private void addSpeechBubble(Context context, Side side) {
        SpeechBubbleView bubble = new SpeechBubbleView(context);
        bubble.setVisibility(View.GONE);
        addView(bubble);
        speechBubbles.put(side, bubble);
    }

    /**
     * Returns the table to its starting look. Profile icons get partnership colours (red North and
     * South, green East and West), trick texts read "?/?", selected markers and hand slots are
     * hidden, the South panel replaces the bid buttons, and the last-round button is hidden.
     */
    private void resetView() {
        for (Side side : Side.values()) {
            final ImageView profileImage = profileIcons.get(side);
            if (side == Side.South || side == Side.North) {
                profileImage.setImageResource(R.drawable.red_profile_icon);
            } else {
                profileImage.setImageResource(R.drawable.green_profile_icon);
            }

            TextView tricksView = trickCountTexts.get(side);
            tricksView.setText("?/?");
            selectedIcons.get(side).setVisibility(View.GONE);

        }
        this.hideCardContainers();
        this.showSouthPanel();
        this.lastRoundButton.setVisibility(View.GONE);
    }

    /**
     * Creates the children in draw order: bottom panel and instruction box first, then the
     * buttons, the per-side views, 13 empty hand slots and finally the 14 bid buttons. Because the
     * bid buttons come last, they draw above the hand area.
     */
    private void initViews(Context context) {
        bottomPanel = createImageView(context, R.drawable.bottom_panel);
        addView(bottomPanel);
        instructionBox = createImageView(context, R.drawable.instruction_box);
        addView(instructionBox);
        instructionText = new TextView(context);
        // Initial hint; resetView clears it right after, through showSouthPanel.
        instructionText
                .setText("Spades cannot be led unless its broken.");
        instructionText.setGravity(Gravity.CENTER);
        instructionText.setTextAppearance(context, R.style.Instruction);
        this.addView(instructionText);
        leaveTableButton = createImageView(context, R.drawable.leave_table_btn);
        ViewHelper.setPressFeedback(leaveTableButton);

        addView(leaveTableButton);
        chatButton = createImageView(context, R.drawable.chat_btn);
        chatButton.setVisibility(View.GONE);
        ViewHelper.setPressFeedback(chatButton);

        addView(chatButton);

        readyButton = createImageView(context, R.drawable.ready_btn);
        readyButton.setVisibility(View.GONE);
        ViewHelper.setPressFeedback(readyButton);

        addView(readyButton);
        lastRoundButton = createImageView(context, R.drawable.last_round_btn);
        ViewHelper.setPressFeedback(lastRoundButton);

        addView(lastRoundButton);

        initSideViews(context);

        // Each of the 13 slots gets an empty-slot image and a null card entry, so the two lists
        // stay index-aligned and setHandCard can use set() on any slot.
        for (int i = 0; i < 13; i++) {
            ImageView c = createImageView(context, R.drawable.card_container);
            cardContainers.add(c);
            addView(c);
            handCardViews.add(null);
        }
        // <= 13 gives 14 buttons, one per bid from 0 to 13.
        for (int i = 0; i <= 13; i++) {
            BidButton bb = new BidButton(context, i);
            bidButtons.add(bb);
            addView(bb);
        }
    }

    /**
     * Builds the per-side pieces in partnership colours (red North and South, green West and East)
     * until setPartnershipType changes them. Chat gestures and bubbles are made only for West,
     * East and North. Within each side, the marker is added first, then the score, panel and
     * profile icon. The chat gesture comes after the icon so it covers it, and the texts come
     * after those.
     */
    private void initSideViews(Context context) {
        playerPanels.put(Side.West,
                createImageView(context, R.drawable.green_panel_left));
        playerPanels.put(Side.East,
                createImageView(context, R.drawable.green_panel_right));
        playerPanels
                .put(Side.North, createImageView(context, R.drawable.red_panel_top));
        playerPanels.put(Side.South,
                createImageView(context, R.drawable.red_panel_bottom));

        profileIcons.put(Side.West,
                createImageView(context, R.drawable.green_profile_icon));
        profileIcons.put(Side.East,
                createImageView(context, R.drawable.green_profile_icon));
        profileIcons.put(Side.North,
                createImageView(context, R.drawable.red_profile_icon));
        profileIcons.put(Side.South,
                createImageView(context, R.drawable.red_profile_icon));
        chatGestureViews.put(Side.West,
                createImageView(context, R.drawable.chat_gesture));
        chatGestureViews.put(Side.East,
                createImageView(context, R.drawable.chat_gesture));
        chatGestureViews.put(Side.North,
                createImageView(context, R.drawable.chat_gesture));

        scoreViews.put(Side.West, createScoreView(context, R.drawable.green_score_bg));
        scoreViews.put(Side.East, createScoreView(context, R.drawable.green_score_bg));
        scoreViews.put(Side.North, createScoreView(context, R.drawable.red_score_bg));
        scoreViews.put(Side.South, createScoreView(context, R.drawable.red_score_bg));
        for (Side side : Side.values()) {
            ImageView selectedView = createImageView(context,
                    R.drawable.selected_icon);
            selectedIcons.put(side, selectedView);
            addView(selectedView);
            addView(scoreViews.get(side));
            addView(playerPanels.get(side));
            addView(profileIcons.get(side));
            if (side != Side.South) {
                chatGestureViews.get(side).setVisibility(View.GONE);
                addView(chatGestureViews.get(side));
            }
            // Placeholder text; resetView replaces it with "?/?".
            TextView smallScoreText = new TextView(context);
            smallScoreText.setText("13/13");
            smallScoreText.setGravity(Gravity.CENTER);
            smallScoreText.setTextAppearance(context, R.style.GameScore);
            trickCountTexts.put(side, smallScoreText);
            addView(smallScoreText);
            // Bid counter starts hidden showing "0"; setPartnershipType later gives it a per-side
            // or per-team text style.
            TextView counterText = new TextView(context);
            counterText.setText("0");
            counterText.setGravity(Gravity.CENTER);
            counterText.setVisibility(View.GONE);
            counterTexts.put(side, counterText);
            addView(counterText);

        }
        // createArrowView adds each arrow to the group itself, so arrows follow all other per-side
        // views in draw order, and the three bubbles come after them.
        arrowViews
                .put(Side.West, createArrowView(context, R.drawable.west_arrow));
        arrowViews.put(Side.East, createArrowView(context, R.drawable.east_arrow));
        arrowViews.put(Side.North,
                createArrowView(context, R.drawable.north_arrow));
        arrowViews.put(Side.South,
                createArrowView(context, R.drawable.south_arrow));
        addSpeechBubble(context, Side.West);
        addSpeechBubble(context, Side.East);
        addSpeechBubble(context, Side.North);


    }

    /**
     * Builds a hidden arrow with the side's arrow image as background; its "20" is replaced or
     * blanked when showCounterAnimated shows it.
     */
    private TextView createArrowView(Context context, int bkgId) {
        TextView arrowTextView = new TextView(context);
        arrowTextView.setText("20");
        arrowTextView.setGravity(Gravity.CENTER);
        arrowTextView.setTextAppearance(context, R.style.BidButton);
        arrowTextView.setBackgroundResource(bkgId);
        arrowTextView.setVisibility(View.GONE);
        addView(arrowTextView);
        return arrowTextView;
    }

    /**
     * Switches South to bidding. It starts South's arrow countdown of bidCount seconds in the
     * raised position, resets and shows all 14 bid buttons, and hides South's panel, trick text,
     * icon and the last-round button so the buttons have that area. showSouthPanel reverses it.
     */
    public final void startBidding(int bidCount) {
        showCounterAnimated(Side.South, bidCount, null, true);
        for (BidButton bb : bidButtons) {
            bb.reset();
            bb.setVisibility(View.VISIBLE);
        }
        playerPanels.get(Side.South).setVisibility(View.GONE);
        trickCountTexts.get(Side.South).setVisibility(View.GONE);
        profileIcons.get(Side.South).setVisibility(View.GONE);
        lastRoundButton.setVisibility(View.GONE);

    }

    public final void hideSelectedIcons() {
        for (Side side : Side.values()) {
            selectedIcons.get(side).setVisibility(View.GONE);

        }

    }

    /**
     * Leaves the bidding view: hides the bid buttons, shows South's panel, trick text and icon,
     * and clears the instruction text. counterFlipped is left as is until the next
     * showCounterAnimated call sets it.
     */
    public final void showSouthPanel() {
        for (BidButton bb : bidButtons) {
            bb.setVisibility(View.GONE);
        }
        playerPanels.get(Side.South).setVisibility(View.VISIBLE);
        trickCountTexts.get(Side.South).setVisibility(View.VISIBLE);
        profileIcons.get(Side.South).setVisibility(View.VISIBLE);
        showInstruction("", false);
    }

    public final void showCardContainers() {
        for (View c : cardContainers) {
            c.setVisibility(View.VISIBLE);
        }
    }

    public final void hideCardContainers() {
        for (View c : cardContainers) {
            c.setVisibility(View.GONE);
        }
    }

    public final CardView getPlayedCard(Side s) {
        return playedCards.get(s);
    }

    /**
     * Default params for children added without any; onMeasure and onLayout size and place every
     * child themselves.
     */
    @Override
    protected android.view.ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
    }

    /**
     * Measures every child from the offered size, using minDim (the shorter side) and maxDim, and
     * treats width greater than height as landscape. onLayout reads the results back only through
     * the children's measured sizes.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        // measure children

        boolean landscapeOrientation = width > height;

        int minDim = Math.min(width, height);
        int maxDim = Math.max(width, height);
        // The bottom panel takes 35% of the height in portrait and 30% in landscape; 1920 tall
        // gives 672, and 1080 tall gives 324.
        int bottomPanelHeight = (int) (landscapeOrientation ? height * .3
                : height * .35);
        bottomPanel
                .measure(MeasureSpec.makeMeasureSpec(width,
                        MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(
                bottomPanelHeight, MeasureSpec.EXACTLY));

        Drawable d = readyButton.getDrawable();
        // The ready button is 35% of the short side wide, with its height from the drawable's
        // aspect; 1080 and a 200x80 image give 378x151.
        int readyButtonWidth = (int) (minDim * .35);
        float readyButtonRatio = (float) d.getIntrinsicWidth()
                / d.getIntrinsicHeight();
        int readyButtonHeight = (int) (readyButtonWidth / readyButtonRatio);
        readyButton.measure(
                MeasureSpec.makeMeasureSpec(readyButtonWidth,
                        MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(readyButtonHeight,
                        MeasureSpec.AT_MOST));

        d = instructionBox.getDrawable();
        // The instruction box is 95% of the short side wide, with its height from the image's
        // aspect but never above the image's own height. For example, 1080 gives 1026 wide, and a
        // 600x60 image gives 102, capped to 60.
        int instructionBoxWidth = (int) (minDim * .95);
        int instructionBoxHeight = (int) ((float) instructionBoxWidth
                * d.getIntrinsicHeight() / d.getIntrinsicWidth());
        instructionBoxHeight = Math.min(instructionBoxHeight,
                d.getIntrinsicHeight());

        instructionBox.measure(
                MeasureSpec.makeMeasureSpec(instructionBoxWidth,
                        MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(instructionBoxHeight,
                        MeasureSpec.EXACTLY));
        // The text gets the box's exact height and 20 px less width so it stays inside the box's
        // edges.
        instructionText.measure(
                MeasureSpec.makeMeasureSpec(instructionBoxWidth - 20,
                        MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(instructionBoxHeight,
                        MeasureSpec.EXACTLY));
        // Leave-table and last-round buttons get at most 15% of the short side each way; the chat
        // button's height limit is 80% of that.
        int leaveTableButtonSize = (int) (minDim * .15);

        // From here the incoming spec parameters are reused as temporaries; width and height were
        // already read from them.
        widthMeasureSpec = heightMeasureSpec = MeasureSpec.makeMeasureSpec(leaveTableButtonSize,
                MeasureSpec.AT_MOST);
        leaveTableButton.measure(widthMeasureSpec, heightMeasureSpec);
        chatButton.measure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec((int) (leaveTableButtonSize*.8f),
                        MeasureSpec.AT_MOST));
        lastRoundButton.measure(widthMeasureSpec, heightMeasureSpec);
        // Panel size comes from the North panel image: width 40% of the short side (38% in
        // landscape), height by its aspect. For example, 1080 and a 4:1 image give 432x108.
        d = playerPanels.get(Side.North).getDrawable();
        float sidePanelRatio = (float) d.getIntrinsicHeight()
                / d.getIntrinsicWidth();

        int playerPanelWidth = (int) (landscapeOrientation ? minDim * .38
                : minDim * .40);
        int playerPanelHeight = (int) (sidePanelRatio * playerPanelWidth);
        // West and East are the same panel turned on its side, so width and height are swapped. In
        // onLayout their measured width is the panel's thickness and their height its length.
        playerPanels.get(Side.West).measure(
                MeasureSpec.makeMeasureSpec(playerPanelHeight,
                        MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(playerPanelWidth,
                        MeasureSpec.AT_MOST));
        playerPanels.get(Side.East).measure(
                MeasureSpec.makeMeasureSpec(playerPanelHeight,
                        MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(playerPanelWidth,
                        MeasureSpec.AT_MOST));
        playerPanels.get(Side.North).measure(
                MeasureSpec.makeMeasureSpec(playerPanelWidth,
                        MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(playerPanelHeight,
                        MeasureSpec.AT_MOST));
        playerPanels.get(Side.South).measure(
                MeasureSpec.makeMeasureSpec(playerPanelWidth,
                        MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(playerPanelHeight,
                        MeasureSpec.AT_MOST));
        // Selected markers get 20% of the panel length, 86 for 432.
        int selectedIconMeasureSpec = MeasureSpec.makeMeasureSpec((int) (Math.min(
                playerPanelWidth, minDim) * .20), MeasureSpec.AT_MOST);
        // Arrows may take up to 40% of the panel length, close to the 40% squares onLayout gives
        // them.
        int arrowMeasureSpec = MeasureSpec.makeMeasureSpec((int) (playerPanelWidth * .40),
                MeasureSpec.AT_MOST);
        // A square EXACTLY spec at 70% of panel thickness, shared by trick texts, profile icons
        // and chat gestures so all come out the same size; 108 gives 75.
        int widthMeasureSpec2 = MeasureSpec.makeMeasureSpec(
                (int) (playerPanelHeight * .7), MeasureSpec.EXACTLY);
        int heightMeasureSpec2 = widthMeasureSpec2;

        // Bid counters may take up to twice the panel thickness in each direction.
        int smallBidTextSize = playerPanelHeight * 2;
        // solo games show four scores side by side, so each gets less room
        int scoreWidth = Math.min((minDim - playerPanelWidth) / 2 - 5,
                (int) (minDim * .22));
        // Example at short side 1080 and panel 432: partnership gives min(319, 237) = 237, and
        // solo gives min(162, 237) = 162.
        if (partnershipType == PartnershipType.Solo) {
            scoreWidth = Math.min((minDim - playerPanelWidth) / 2 / 2,
                    (int) (minDim * .22));
        }
        // Score height is 52% of its width in portrait and 42% in landscape; 237 wide gives 123 in
        // portrait.
        int scoreHeight = (int) (landscapeOrientation ? scoreWidth * .42
                : scoreWidth * .52);
        int scoreWidthMeasureSpec = MeasureSpec.makeMeasureSpec(scoreWidth,
                MeasureSpec.AT_MOST);
        int scoreHeightMeasureSpec = MeasureSpec.makeMeasureSpec(scoreHeight,
                MeasureSpec.AT_MOST);
        for (Side side : Side.values()) {
            trickCountTexts.get(side).measure(widthMeasureSpec2,
                    widthMeasureSpec2);
            scoreViews.get(side).measure(scoreWidthMeasureSpec,
                    scoreHeightMeasureSpec);
            selectedIcons.get(side).measure(selectedIconMeasureSpec,
                    selectedIconMeasureSpec);

            // A failure measuring one profile icon is logged and does not stop the loop from
            // measuring the remaining children.
            try {
                profileIcons.get(side).measure(widthMeasureSpec2,
                        heightMeasureSpec2);
            } catch (Throwable e) {
                Log.e(logTag, "Unable to measure Profile Image", e);
            }

            counterTexts.get(side).measure(
                    MeasureSpec.makeMeasureSpec(smallBidTextSize,
                            MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(smallBidTextSize,
                            MeasureSpec.AT_MOST));

            arrowViews.get(side).measure(arrowMeasureSpec, arrowMeasureSpec);

        }
        // Only three chat gestures exist, so they are measured outside the all-sides loop, with
        // the icon's spec so each covers its icon exactly.
        chatGestureViews.get(Side.North).measure(widthMeasureSpec2, heightMeasureSpec2);
        chatGestureViews.get(Side.East).measure(widthMeasureSpec2, heightMeasureSpec2);
        chatGestureViews.get(Side.West).measure(widthMeasureSpec2, heightMeasureSpec2);

        // Card size starts from the empty-slot image's aspect. Portrait fits 7 cards per row
        // across the width. Landscape fits 13 in one row, then shrinks if needed to fit the bottom
        // panel and the gap between panels.
        d = cardContainers.get(0).getDrawable();
        cardWidth = d.getIntrinsicWidth();
        cardHeight = d.getIntrinsicHeight();
        float cardRatio = (float) cardHeight / cardWidth;
        int maxCardWidth;
        int maxCardHeight;
        if (height >= width) {
            // For example, width 1080 gives (1080 - 24) / 7 = 150 wide and, at a 1.4 ratio, 210
            // tall.
            maxCardWidth = (width - 8 * cardSpacing) / 7;
            maxCardHeight = (int) (cardRatio * maxCardWidth);
        } else {
            // The first landscape limit is the bottom panel minus the 70% of the instruction box
            // that hangs into it, minus 2: 324 - 42 - 2 = 280.
            int maxCardHeight1 = bottomPanelHeight
                    - (int) (0.7 * instructionBoxHeight) - 2;
            {
                // For example, width 1920 gives (1920 - 39) / 13 = 144 wide and 201 tall at ratio
                // 1.4, which fits under 280.
                maxCardWidth = (width - 13 * cardSpacing) / 13;

                maxCardHeight = (int) (maxCardWidth * cardRatio);

                // When a limit wins, the width is recomputed from the capped height so the card
                // keeps its aspect.
                if (maxCardHeight1 < maxCardHeight) {
                    maxCardHeight = maxCardHeight1;
                    maxCardWidth = (int) (maxCardHeight / cardRatio);
                }

            }
            // The second limit is half of the height left after the bottom panel and two panel
            // thicknesses: (1080 - 324 - 204) / 2 = 276.
            int maxCardHeight2 = (height - bottomPanelHeight - 2
                    * playerPanelHeight) / 2;
            if (maxCardHeight2 < maxCardHeight) {
                maxCardHeight = maxCardHeight2;
                maxCardWidth = (int) (maxCardHeight / cardRatio);
            }
        }
        // Stored so the side bubble width below can leave room for the central card.
        cardWidth = maxCardWidth;
        cardHeight = maxCardHeight;
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxCardWidth,
                MeasureSpec.AT_MOST);
        int heightMeasureSpec1 = MeasureSpec.makeMeasureSpec(maxCardHeight,
                MeasureSpec.AT_MOST);
        for (ImageView imageView : cardContainers) {
            imageView.measure(widthMeasureSpec, heightMeasureSpec1);
        }
        // Empty slots hold null and are skipped.
        for (ImageView imageView : handCardViews) {
            if (imageView != null) {
                imageView.measure(widthMeasureSpec, heightMeasureSpec1);
            }
        }

        // The bid button size is the smaller of two terms. The first is half the room below the
        // side panels' middle after half a panel, the instruction overhang and two spacings; the
        // second is a seventh of the short side. For 1080x1920: ((1920 - 672) / 2 - 216 - 18 - 6)
        // / 2 = 192 against (1080 - 21) / 7 = 151, so 151.
        int maxTrickCounterSize = Math.min(
                (int) (((maxDim - bottomPanelHeight) / 2f
                        - playerPanelWidth / 2f - instructionBoxHeight * .3 - 2
                        * cardSpacing) / 2), (minDim - 7 * cardSpacing) / 7);
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxTrickCounterSize,
                MeasureSpec.AT_MOST);
        for (TextView textView : bidButtons) {
            textView.measure(widthMeasureSpec, widthMeasureSpec);
        }

        // The North bubble gets half the short side less an icon and 10 px: 540 - 75 - 10 = 455
        // wide and 118 tall at panel thickness 108.
        int speechBubbleWidth = minDim / 2 - (int) (playerPanelHeight * .7) - 10;
        int speechBubbleHeight = (int) (1.1 * playerPanelHeight);

        widthMeasureSpec = MeasureSpec.makeMeasureSpec(speechBubbleWidth,
                MeasureSpec.AT_MOST);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(speechBubbleHeight,
                MeasureSpec.AT_MOST);
        speechBubbles.get(Side.North).measure(widthMeasureSpec, heightMeasureSpec);

        // The East bubble's height is capped lower than West's, at 85% of panel thickness versus
        // 110%.
        int eastBubbleHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
                (int) (playerPanelHeight * .85), MeasureSpec.AT_MOST);

        // The side bubbles get the width left on one side of a central card, less 10: (1080 - 150)
        // / 2 - 10 = 455.
        int speechBubbleHorizontalWidth = (minDim - cardWidth)/2-10;
        int horizontalWidthMeasureSpec = MeasureSpec.makeMeasureSpec(speechBubbleHorizontalWidth,
                MeasureSpec.AT_MOST);

        speechBubbles.get(Side.East).measure(horizontalWidthMeasureSpec, eastBubbleHeightMeasureSpec);
        speechBubbles.get(Side.West).measure(horizontalWidthMeasureSpec, heightMeasureSpec);
        // This view always takes the full size offered, whatever the spec mode.
        setMeasuredDimension(width, height);
    }

    /**
     * Places every child from the sizes set in onMeasure and records the rects the animation
     * methods use. Order matters: the bottom panel fixes mainHeight, the instruction box fixes the
     * South panel's bottom, and the panels fix tableArea. tableArea fixes the card spots, and the
     * North card spot in turn bounds the speech bubbles.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int width = r - l;
        final int height = b - t;
        boolean landscapeOrientation = width > height;
        // Top edge of the bottom panel; the table and side panels fit in the area above it.
        int mainHeight = b
                - bottomPanel.getMeasuredHeight();
        bottomPanel.layout(l, mainHeight, r, b);

        int measuredHeight = readyButton.getMeasuredHeight();
        int measuredWidth = readyButton.getMeasuredWidth();
        // The ready button is centred both ways in the bottom panel.
        readyButton.layout(l + width / 2 - measuredWidth / 2, mainHeight
                        + (b - mainHeight) / 2 - measuredHeight / 2,
                l + width / 2 + measuredWidth / 2, mainHeight + (b - mainHeight)
                        / 2 + measuredHeight / 2);

        final int instructionBoxLeft = ((r - instructionBox.getMeasuredWidth()) / 2)
                + l;
        // The box straddles the bottom panel's top edge, 70% below mainHeight and 30% above. With
        // height 60, the bottom is mainHeight + 42 and the top is mainHeight - 18. The text's
        // height equals the box's, since both were measured EXACTLY to the same value.
        final int instructionBoxBottom = mainHeight
                + (int) (instructionText.getMeasuredHeight() * .7);
        final int instructionBoxTop = instructionBoxBottom
                - instructionText.getMeasuredHeight();
        instructionBox.layout(instructionBoxLeft, instructionBoxTop,
                instructionBoxLeft + instructionBox.getMeasuredWidth(),
                instructionBoxBottom);
        int instructionTextLeft = ((r - instructionText.getMeasuredWidth()) / 2)
                + l;
        instructionText.layout(instructionTextLeft, instructionBoxTop,
                instructionTextLeft + instructionText.getMeasuredWidth(),
                instructionBoxBottom);

        // Leave-table goes in the top-right corner. Last-round and chat sit just above the
        // instruction box at the right and left with a 2 px gap, and last-round is inset 4 px.
        leaveTableButton.layout(r - leaveTableButton.getMeasuredWidth(), t, r,
                t + leaveTableButton.getMeasuredHeight());
        lastRoundButton.layout(r - leaveTableButton.getMeasuredWidth() -4, instructionBoxTop-2-leaveTableButton.getMeasuredHeight()-2,r-4, instructionBoxTop-2);
        chatButton.layout(l+4, instructionBoxTop-2-chatButton.getMeasuredHeight(), l+4 + chatButton.getMeasuredWidth(), instructionBoxTop-2);

        final ImageView westPanel = playerPanels.get(Side.West);
        // The (measuredHeight - textHeightAdjustmentFactor) / 2 terms below centre a trick text
        // within an icon-sized square. Icons and trick texts get the same EXACTLY spec, so that
        // offset is 0 unless an icon failed to measure.
        int textHeightAdjustmentFactor = trickCountTexts.get(Side.West).getMeasuredHeight();
        // componentHeight is the panel's length and componentWidth its thickness, because of
        // onMeasure's swap; North and South reuse them turned the other way.
        final int componentHeight = westPanel.getMeasuredHeight();
        final int componentWidth = westPanel.getMeasuredWidth();
        // The side panels are centred vertically in the area above the bottom panel.
        final int sidePanelTop = mainHeight / 2 - componentHeight / 2;
        final int sidePanelBottom = sidePanelTop + componentHeight;
        westPanel.layout(l, sidePanelTop, componentWidth, sidePanelBottom);
        // measuredHeight now holds the profile icon size, used for every icon, chat gesture and
        // trick square below, and later as tableRect's width.
        measuredHeight = profileIcons.get(Side.East).getMeasuredHeight();
        // The West icon sits 18% of the panel length up from the bottom and 24% of the thickness
        // in from the inner (right) edge; its chat gesture covers the same square.
        final int westIconTop = sidePanelBottom - (int) (componentHeight * .18f) - measuredHeight;
        profileIcons.get(Side.West).layout(
                componentWidth - (int) (componentWidth * .24f) - measuredHeight,
                westIconTop,
                componentWidth - (int) (componentWidth * .24f),
                sidePanelBottom - (int) (componentHeight * .18f));
        chatGestureViews.get(Side.West).layout(
                componentWidth - (int) (componentWidth * .24f) - measuredHeight,
                westIconTop,
                componentWidth - (int) (componentWidth * .24f),
                sidePanelBottom - (int) (componentHeight * .18f));
        // The West trick text sits 18% down from the panel top, in the icon's column.
        final int westTrickTop = sidePanelTop + (int) (componentHeight * .18f)
                + (measuredHeight - textHeightAdjustmentFactor) / 2;
        trickCountTexts.get(Side.West).layout(
                componentWidth - (int) (componentWidth * .24f) - measuredHeight ,
                westTrickTop,
                componentWidth - (int) (componentWidth * .24f),
                westTrickTop + textHeightAdjustmentFactor);
        View counterView = counterTexts.get(Side.West);
        int counterHeight = counterView.getMeasuredHeight();
        Rect counterRect = counterRects.get(Side.West);
        // The West counter sits at the same inner inset, centred on the panel's middle.
        counterRect.set(
                componentWidth - (int) (componentWidth * .24f) - counterView
                        .getMeasuredWidth(),
                sidePanelTop + componentHeight / 2 - counterHeight / 2, componentWidth
                        - (int) (componentWidth * .24f), sidePanelTop + componentHeight
                / 2 + counterHeight / 2);
        final ImageView eastPanel = playerPanels.get(Side.East);
        // East is flush right and mirrors West: icon near the top, trick text near the bottom,
        // both 24% in from the inner (left) edge.
        final int eastPanelLeft = r - componentWidth;
        eastPanel.layout(eastPanelLeft, sidePanelTop, r, sidePanelBottom);

        final int eastIconTop = sidePanelTop + (int) (componentHeight * .18f);
        profileIcons.get(Side.East).layout(eastPanelLeft + (int) (componentWidth * .24f),
                eastIconTop, eastPanelLeft
                + (int) (componentWidth * .24f) + measuredHeight,
                eastIconTop + measuredHeight);
        chatGestureViews.get(Side.East).layout(eastPanelLeft + (int) (componentWidth * .24f),
                eastIconTop, eastPanelLeft
                + (int) (componentWidth * .24f) + measuredHeight,
                eastIconTop + measuredHeight);
        trickCountTexts.get(Side.East).layout(
                eastPanelLeft +(int) (componentWidth * .24f),
                sidePanelBottom - (int) (componentHeight * .18f) - measuredHeight+ (measuredHeight-textHeightAdjustmentFactor)/2 ,
                eastPanelLeft + (int) (componentWidth * .24f) + measuredHeight,
                sidePanelBottom - (int) (componentHeight * .18f) -(measuredHeight-textHeightAdjustmentFactor)/2);
        counterView = counterTexts.get(Side.East);
        counterHeight = counterView.getMeasuredHeight();
        counterRect = counterRects.get(Side.East);
        counterRect.set(eastPanelLeft + (int) (componentWidth * .24f), sidePanelTop
                + componentHeight / 2 - counterHeight / 2,
                eastPanelLeft + (int) (componentWidth * .24f)
                        + counterView.getMeasuredWidth(), sidePanelTop + componentHeight
                / 2 + counterHeight / 2);
        // North and South panels lie flat, componentHeight wide and componentWidth tall, centred
        // across the width.
        final int northPanelLeft = l + (width / 2 - componentHeight / 2);
        final int northPanelRight = northPanelLeft + componentHeight;
        final ImageView northPanel = playerPanels.get(Side.North);
        final int northPanelBottom = t + componentWidth;

        northPanel.layout(northPanelLeft, t, northPanelRight, northPanelBottom);
        // The North icon is 18% along from the left and 24% of the thickness up from the inner
        // (bottom) edge; the trick text mirrors it from the right.
        final int northIconLeft = northPanelLeft + (int) (componentHeight * .18f);
        final int northIconTop = northPanelBottom - (int) (componentWidth * .24f) - measuredHeight;
        final int northIconRight = northIconLeft + measuredHeight;
        final int northIconBottom = northPanelBottom - (int) (componentWidth * .24f);
        profileIcons.get(Side.North).layout(
                northIconLeft, northIconTop, northIconRight, northIconBottom);
        chatGestureViews.get(Side.North).layout(
                northIconLeft, northIconTop, northIconRight, northIconBottom);
        final int northTrickRight = northPanelRight - (int) (componentHeight * .18f);
        trickCountTexts.get(Side.North).layout(
                northTrickRight - measuredHeight,
                northIconTop + (measuredHeight-textHeightAdjustmentFactor)/2 ,
                northTrickRight,
                northIconBottom - (measuredHeight-textHeightAdjustmentFactor)/2);
        counterView = counterTexts.get(Side.North);
        counterHeight = counterView.getMeasuredHeight();
        measuredWidth = counterView.getMeasuredWidth();
        counterRect = counterRects.get(Side.North);
        // The North counter is centred across the panel, with its bottom at the icon's inset.
        counterRect.set(northPanelLeft + componentHeight / 2 - measuredWidth / 2, northPanelBottom
                - (int) (componentWidth * .24f) - counterHeight, northPanelLeft
                + componentHeight / 2 + measuredWidth / 2, northPanelBottom
                - (int) (componentWidth * .24f));

        // The South panel ends where the instruction box begins, so it moves with the box.
        final int southPanelTop = instructionBoxTop - componentWidth;
        final int southPanelBottom = instructionBoxTop;
        final ImageView southPanel = playerPanels.get(Side.South);
        southPanel.layout(northPanelLeft, southPanelTop, northPanelRight, southPanelBottom);
        // South mirrors North: icon on the right, trick text on the left, counter centred, all 24%
        // down from the inner (top) edge.
        profileIcons.get(Side.South).layout(
                northPanelRight - (int) (componentHeight * .18f) - measuredHeight,
                southPanelTop + (int) (componentWidth * .24f), northPanelRight
                        - (int) (componentHeight * .18f), southPanelTop
                + (int) (componentWidth * .24f) + measuredHeight);
        trickCountTexts.get(Side.South).layout(
                northPanelLeft +  (int) (componentHeight * .18f),
                southPanelTop + (int) (componentWidth * .24f)+ (measuredHeight-textHeightAdjustmentFactor)/2 ,
                northPanelLeft + (int) (componentHeight * .18f) + measuredHeight,
                southPanelTop + (int) (componentWidth * .24f) + measuredHeight-(measuredHeight-textHeightAdjustmentFactor)/2);
        counterView = counterTexts.get(Side.South);
        counterHeight = counterView.getMeasuredHeight();
        measuredWidth = counterView.getMeasuredWidth();
        counterRect = counterRects.get(Side.South);
        counterRect.set(northPanelLeft + componentHeight / 2 - measuredWidth / 2,
                southPanelTop + (int) (componentWidth * .24f), northPanelLeft
                        + componentHeight / 2 + measuredWidth / 2,
                southPanelTop + (int) (componentWidth * .24f) + counterHeight);

        // Markers are 20% of the panel length, centred on and just outside each panel's inner
        // edge.
        int selectedIconSize = (int) (componentHeight * .2);
        int selectedIconLeft = northPanelLeft + componentHeight / 2 - selectedIconSize / 2;
        selectedIcons.get(Side.North).layout(selectedIconLeft,
                northPanelBottom, selectedIconLeft + selectedIconSize,
                northPanelBottom + selectedIconSize);
        selectedIcons.get(Side.South).layout(selectedIconLeft,
                southPanelTop - selectedIconSize, selectedIconLeft + selectedIconSize,
                southPanelTop);
        int selectedIconTop = sidePanelTop
                + (componentHeight / 2 - selectedIconSize / 2);
        int selectedIconBottom = selectedIconTop + selectedIconSize;
        selectedIcons.get(Side.East).layout(eastPanelLeft - selectedIconSize, selectedIconTop,
                eastPanelLeft, selectedIconBottom);
        selectedIcons.get(Side.West).layout(componentWidth, selectedIconTop,
                componentWidth + selectedIconSize, selectedIconBottom);
        // curY ends as the bottom of the second score row, which keeps the West bubble below the
        // scores.
        int curY;
        // Partnership: North's score goes at the top-left with East's under it. South's and West's
        // views, hidden in this mode by setPartnershipType, are still placed side by side 2 px
        // lower than East.
        if (partnershipType == PartnershipType.Partnership) {
            final TextView upperScore = scoreViews.get(Side.North);
            int scoreTop = t
                    + upperScore.getMeasuredHeight();
            upperScore.layout(l, t,
                    l + upperScore.getMeasuredWidth(), scoreTop);

            final TextView leftScore = scoreViews.get(Side.East);
            leftScore
                    .layout(l, scoreTop,
                            l + leftScore.getMeasuredWidth(),
                            scoreTop
                                    + leftScore.getMeasuredHeight());

            TextView bottomScore = scoreViews.get(Side.South);
            scoreTop += 2;
            int scoreLeft = l + bottomScore.getMeasuredWidth();
            bottomScore.layout(l, scoreTop, scoreLeft,
                    scoreTop + bottomScore.getMeasuredHeight());

            TextView rightScore = scoreViews.get(Side.West);
            curY = scoreTop + rightScore.getMeasuredHeight();
            rightScore.layout(scoreLeft, scoreTop, scoreLeft
                    + rightScore.getMeasuredWidth(), curY);
        } else {

            // Solo: two rows of two, North and East on top, and South and West below after a 2 px
            // gap.
            TextView northScore = scoreViews.get(Side.North);
            int scoreLeft = l + northScore.getMeasuredWidth();
            int scoreTop = t + northScore.getMeasuredHeight();
            northScore.layout(l, t, scoreLeft, scoreTop);

            TextView eastScore = scoreViews.get(Side.East);
            eastScore.layout(scoreLeft, t, scoreLeft
                            + eastScore.getMeasuredWidth(),
                    t + eastScore.getMeasuredHeight());

            final TextView southScore = scoreViews.get(Side.South);
            scoreTop = t
                    + northScore.getMeasuredHeight() + 2;
            scoreLeft = l + southScore.getMeasuredWidth();
            southScore.layout(l, scoreTop, scoreLeft,
                    scoreTop + southScore.getMeasuredHeight());

            final TextView westScore = scoreViews.get(Side.West);
            curY = scoreTop + westScore.getMeasuredHeight();
            westScore.layout(scoreLeft, scoreTop, scoreLeft
                    + westScore.getMeasuredWidth(), curY);

        }

        // The slot size comes from the first container; all 13 were measured alike.
        final ImageView cardContainer = cardContainers.get(0);

        final int cardContainerMeasuredWidth = cardContainer.getMeasuredWidth();
        final int cardContainerMeasuredHeight = cardContainer.getMeasuredHeight();
        if (landscapeOrientation) {
            // Landscape: one row of 13 slots, centred across the width and vertically centred
            // below the instruction box. For width 1920, slot 144 and spacing 3, left is (1920 -
            // 1872 - 36) / 2 + 2 = 8.
            int southCardAreaTop = instructionBoxBottom
                    + (height - instructionBoxBottom
                    - cardContainerMeasuredHeight - 2) / 2;
            int cardLeft = (width - 13
                    * cardContainerMeasuredWidth - 12 * cardSpacing) / 2 + 2;
            int cardBottom = southCardAreaTop + cardContainerMeasuredHeight;
            for (int i = 0; i < 13; i++) {
                Rect slotRect = handSlotRects.get(i);
                final ImageView cc = cardContainers.get(i);
                slotRect.set(cardLeft, southCardAreaTop, cardLeft + cardContainerMeasuredWidth, cardBottom);
                layoutView(cc, slotRect);
                // handSlotRects keeps each slot's rect for playCardAnimated; layoutView skips
                // empty (null) slots.
                layoutView(handCardViews.get(i), slotRect);
                cardLeft += cardContainerMeasuredWidth + cardSpacing;
            }
        } else {
            // Portrait: two rows, 7 then 6, with a 2 px gap between them, the pair centred
            // vertically below the instruction box.
            int southCardAreaTop = instructionBoxBottom
                    + (height - instructionBoxBottom
                    - cardContainerMeasuredHeight * 2 - 4) / 2;
            int cardLeft = (width - 7
                    * cardContainerMeasuredWidth - 6 * cardSpacing) / 2 + 2;
            int cardBottom = southCardAreaTop + cardContainerMeasuredHeight;
            for (int i = 0; i < 13; i++) {
                Rect slotRect = handSlotRects.get(i);
                // From slot 7 the second row starts one card lower and is re-centred for six
                // cards. For width 1080 and slot 150, the first row's left is (1080 - 1050 - 18) /
                // 2 + 2 = 8 and the second's is (1080 - 900 - 15) / 2 + 2 = 84.
                if (i == 7) {
                    southCardAreaTop = southCardAreaTop + cardContainerMeasuredHeight + 2;

                    cardLeft = (width - 6
                            * cardContainerMeasuredWidth - 5 * cardSpacing) / 2 + 2;
                    cardBottom = southCardAreaTop + cardContainerMeasuredHeight;
                }
                final ImageView cc = cardContainers.get(i);
                slotRect.set(cardLeft, southCardAreaTop, cardLeft + cardContainerMeasuredWidth, cardBottom);
                layoutView(cc, slotRect);
                layoutView(handCardViews.get(i), slotRect);
                cardLeft += cardContainerMeasuredWidth + cardSpacing;
            }
        }

        this.tableArea.set(componentWidth, northPanelBottom,
                eastPanelLeft, southPanelTop);
        center.set(tableArea.centerX(), tableArea.centerY());

        // tableRect is centred on the table, measuredHeight (the icon size) wide and counterHeight
        // (South's counter, last read above) tall.
        tableRect.set(center.x - measuredHeight / 2, center.y
                - counterHeight / 2, center.x + measuredHeight / 2, center.y
                + counterHeight / 2);
        // Played cards may reach 20% of a card height past the table's top or bottom edge, into
        // the panel, before being clamped.
        int yDelta = (int) (cardContainerMeasuredHeight * .2);
        {
            // North
            cardRects.get(Side.North).set(
                    center.x - (int) (cardContainerMeasuredWidth * .5),
                    center.y - (int) (cardContainerMeasuredHeight * 1.5),
                    center.x + (int) (cardContainerMeasuredWidth * .5),
                    center.y - (int) (cardContainerMeasuredHeight * .5));
            Rect northRect = cardRects.get(Side.North);
            // Clamp North. With card height 210 and yDelta 42, a centre 250 px below tableArea.top
            // puts the top 65 px above it, beyond 42, so the top is pinned at 42 above. A centre
            // 300 px below leaves it 15 above, unchanged.
            if (northRect.top < tableArea.top - yDelta) {
                northRect.set(
                        center.x - (int) (cardContainerMeasuredWidth * .5),
                        tableArea.top - yDelta,
                        center.x + (int) (cardContainerMeasuredWidth * .5),
                        tableArea.top - yDelta + cardContainerMeasuredHeight);
            }
            // South
            cardRects.get(Side.South).set(
                    center.x - (int) (cardContainerMeasuredWidth * .5),
                    center.y + (int) (cardContainerMeasuredHeight * .5),
                    center.x + (int) (cardContainerMeasuredWidth * .5),
                    center.y + (int) (cardContainerMeasuredHeight * 1.5));
            Rect southRect = cardRects.get(Side.South);
            // South is clamped the same way so its bottom reaches at most yDelta below tableArea.
            if (southRect.bottom > tableArea.bottom + yDelta) {
                southRect.set(
                        center.x - (int) (cardContainerMeasuredWidth * .5),
                        tableArea.bottom + yDelta - cardContainerMeasuredHeight,
                        center.x + (int) (cardContainerMeasuredWidth * .5),
                        tableArea.bottom + yDelta);
            }
            // West
            cardRects.get(Side.West).set(
                    center.x - (int) (cardContainerMeasuredWidth * 1.5),
                    center.y - (int) (cardContainerMeasuredHeight * .5),
                    center.x - (int) (cardContainerMeasuredWidth * .5),
                    center.y + (int) (cardContainerMeasuredHeight * .5));

            // East
            cardRects.get(Side.East).set(
                    center.x + (int) (cardContainerMeasuredWidth * .5),
                    center.y - (int) (cardContainerMeasuredHeight * .5),
                    center.x + (int) (cardContainerMeasuredWidth * 1.5),
                    center.y + (int) (cardContainerMeasuredHeight * .5));

            // Trick-win spots lie beyond each player. North's is two card heights above the table,
            // South's starts at the bottom edge b, and West's and East's are one to two card
            // widths outside the table sides. Only left and top are read by the animations.
            trickWinRects.get(Side.North).set(
                    center.x - (int) (cardContainerMeasuredWidth * .5),
                    tableArea.top - cardContainerMeasuredHeight * 2,
                    center.x + (int) (cardContainerMeasuredWidth * .5),
                    tableArea.top - cardContainerMeasuredHeight * 3);
            trickWinRects.get(Side.South).set(
                    center.x - (int) (cardContainerMeasuredWidth * .5),
                    b, center.x + (int) (cardContainerMeasuredWidth * .5),
                    b + cardContainerMeasuredHeight);
            trickWinRects
                    .get(Side.West)
                    .set(tableArea.left - cardContainerMeasuredWidth * 2,
                            center.y - (int) (cardContainerMeasuredHeight * .5),
                            tableArea.left - cardContainerMeasuredWidth * 1,
                            center.y + (int) (cardContainerMeasuredHeight * .5));
            trickWinRects
                    .get(Side.East)
                    .set(tableArea.right + cardContainerMeasuredWidth * 1,
                            center.y - (int) (cardContainerMeasuredHeight * .5),
                            tableArea.right + cardContainerMeasuredWidth * 2,
                            center.y + (int) (cardContainerMeasuredHeight * .5));
        }
        // Two rows of seven square bid buttons span the width, starting at the side panels'
        // bottom. gap shares the spare width over 8 gaps. For width 1080 and size 151, gap = 23 /
        // 8 = 2 and leftX = (1080 - 1057 - 16) / 2 + 2 = 5.
        int bidTextSize = bidButtons.get(0).getMeasuredWidth();
        int gap = (width - bidTextSize * 7) / 8;
        int trickBottom = sidePanelBottom + bidTextSize;
        // The second row starts yGap below the first; yGap is a third of the height left after
        // both rows between sidePanelBottom and southPanelBottom.
        int yGap = (southPanelBottom - sidePanelBottom - 2 * bidTextSize) / 3;
        int leftX = (width - bidTextSize * 7 - gap * 8) / 2 + gap;
        int trickTop = sidePanelBottom;
        for (int i = 0; i <= 13; i++) {
            if (7 == i) {
                trickTop = trickBottom + yGap;
                leftX = (width - bidTextSize * 7 - gap * 8) / 2 + gap;
                trickBottom = trickTop + bidTextSize;
            }

            TextView trickView = bidButtons.get(i);
            trickView.layout(leftX, trickTop, leftX + bidTextSize, trickBottom);

            leftX += bidTextSize + gap;

        }

        // Arrows are squares of 40% of the panel length, just inside each panel's inner edge;
        // North's is 2 px taller.
        int rectWidth = (int) (componentHeight * .4);
        int middlePanelLeft = northPanelLeft + componentHeight / 2 - rectWidth / 2;
        int northY = northPanelBottom + 2;
        int southY = southPanelTop - rectWidth;
        // While bidding, South's arrow ends 2 px above the first row of bid buttons instead of
        // resting on the hidden South panel.
        if (counterFlipped) {
            southY = sidePanelBottom - rectWidth - 2;
        }
        arrowRects.get(Side.North).set(middlePanelLeft, northY,
                middlePanelLeft + rectWidth, northY + rectWidth + 2);
        arrowRects.get(Side.South).set(middlePanelLeft, southY,
                middlePanelLeft + rectWidth, southY + rectWidth);
        int middleSideY = sidePanelTop + componentHeight / 2 - rectWidth / 2;
        arrowRects.get(Side.West).set(componentWidth, middleSideY,
                componentWidth + rectWidth, middleSideY + rectWidth);
        arrowRects.get(Side.East).set(eastPanelLeft - rectWidth, middleSideY, eastPanelLeft,
                middleSideY + rectWidth);

        // North's bubble runs from the icon's right edge along the top, no lower than the North
        // card spot. Its body starts past the trick text, leaving the strip over the icon for the
        // tail. The tail tip is at x 0, y northIconTop + 10.
        final TextView northBubbleView = speechBubbles.get(Side.North)
                .getTextView();
        float northBubbleRectLeft = northIconRight;
        float northBubbleRectRight = Math.min(r, northBubbleView.getMeasuredWidth() + northTrickRight + 10);
        float northBubbleRectTop = t;
        float northBubbleRectBottom = Math.min(cardRects.get(Side.North).top, northBubbleView.getMeasuredHeight() + northBubbleRectTop + 10f);

        bubbleTails.get(Side.North).set(0, northIconTop + 10);
        bubbleRects.get(Side.North).set(northBubbleRectLeft, northBubbleRectTop, northBubbleRectRight, northBubbleRectBottom);

        bubbleBounds.get(Side.North).set(northTrickRight - northIconRight, 0, northBubbleRectRight - northBubbleRectLeft, northBubbleRectBottom - northBubbleRectTop);

        final TextView eastBubbleView = speechBubbles.get(Side.East)
                .getTextView();

        // East's bubble is right-aligned to r, reaches no further left than the North card's right
        // edge, and has its bottom on the East icon's top. Its top is at least 10 px below the
        // North card's top. The body leaves 20 px at the bottom for the tail, whose tip is on the
        // bottom edge 30 px from the right.
        int eastBubbleRectLeft = Math.max(r - (eastBubbleView.getMeasuredWidth() + 10), cardRects.get(Side.North).right);
        int eastBubbleRectTop = Math.max(eastIconTop - (eastBubbleView.getMeasuredHeight() + 30), cardRects.get(Side.North).top + 10);
        bubbleRects.get(Side.East).set(eastBubbleRectLeft, eastBubbleRectTop, r, eastIconTop);

        bubbleTails.get(Side.East).set(r - eastBubbleRectLeft - 30, eastIconTop - eastBubbleRectTop);
        bubbleBounds.get(Side.East).set(0, 0, r - eastBubbleRectLeft, eastIconTop - eastBubbleRectTop - 20);

        //west bubble
        final TextView westBubbleView = speechBubbles.get(Side.West)
                .getTextView();
        // West's bubble starts at the left edge and stops 5 px before the North card. Its top is
        // no higher than curY and its bottom is on the West icon's top. The tail tip is 20 px in
        // on the bottom edge, and the body is the text height plus 10.
        int speechBubbleWidth = Math.min(westBubbleView.getMeasuredWidth() + 10, cardRects.get(Side.North).left - 5);
        int speechBubbleTop = Math.max(westTrickTop - 20 - westBubbleView.getMeasuredHeight(), curY);
        int bubbleHeight = westBubbleView.getMeasuredHeight() + 10;
        bubbleRects.get(Side.West).set(0, speechBubbleTop, speechBubbleWidth, westIconTop);

        bubbleTails.get(Side.West).set(20, westIconTop - speechBubbleTop);
        bubbleBounds.get(Side.West).set(0, 0, speechBubbleWidth + 0, bubbleHeight);

        // Places the per-side views at the rects above. For each bubble it then builds an outline:
        // a tail triangle whose base lies on the body's edge, plus the body as a rounded rect of
        // radius 10.
        for (Side s : Side.values()) {

            layoutView(this.playedCards.get(s), cardRects.get(s));
            layoutView(this.counterTexts.get(s), this.counterRects.get(s));
            layoutView(this.arrowViews.get(s), this.arrowRects.get(s));
            if (s != Side.South) {
                SpeechBubbleView speechBubble = speechBubbles.get(s);
                RectF bubbleBounds = this.bubbleBounds.get(s);
                PointF bubbleTail = this.bubbleTails.get(s);
                // A new Path is made on every layout, so the outline follows the current bounds
                // and tail.
                speechBubble.bounds = bubbleBounds;
                speechBubble.point = bubbleTail;
                speechBubble.path = new Path();
                // Under WINDING fill, overlapping contours that turn opposite ways cancel. In each
                // above and below case, the body is added turning the same way as the tail
                // triangle, so their overlap at a corner stays filled.
                speechBubble.path.setFillType(Path.FillType.WINDING);
                // Tail more than 10 px above the body: the base sits at the top-left corner, at
                // the top-right corner, or centred under the tail's x, whichever matches where the
                // tail lies.
                if (bubbleBounds.top - 10 > bubbleTail.y) {
                    if (bubbleTail.x < bubbleBounds.left + 10) {
                        speechBubble.path.moveTo(
                                bubbleBounds.left + 10, bubbleBounds.top);
                        speechBubble.path.lineTo(bubbleTail.x, bubbleTail.y);
                        speechBubble.path.lineTo(bubbleBounds.left,
                                bubbleBounds.top + 10);
                        speechBubble.path.addRoundRect(
                                bubbleBounds, 10, 10, Path.Direction.CCW);
                    } else if (bubbleTail.x > bubbleBounds.right - 10) {

                        speechBubble.path.moveTo(
                                bubbleBounds.right - 10, bubbleBounds.top);
                        speechBubble.path.lineTo(bubbleTail.x, bubbleTail.y);
                        speechBubble.path.lineTo(
                                bubbleBounds.right, bubbleBounds.top + 10);
                        speechBubble.path.addRoundRect(
                                bubbleBounds, 10, 10, Path.Direction.CW);

                    } else {
                        speechBubble.path.moveTo(
                                bubbleTail.x - 10, bubbleBounds.top);
                        speechBubble.path.lineTo(bubbleTail.x, bubbleTail.y);
                        speechBubble.path.lineTo(bubbleTail.x + 10,
                                bubbleBounds.top);
                        speechBubble.path.addRoundRect(
                                bubbleBounds, 10, 10, Path.Direction.CW);
                    }

                } else if (bubbleBounds.bottom < bubbleTail.y) {
                    // Tail below the body: the same three choices on the bottom edge. East's body
                    // bottom is always 20 px above its tail, so East reaches here whenever the
                    // first test fails. With width 300, its tail x of 270 gives a centred base
                    // from 260 to 280.
                    if (bubbleTail.x < bubbleBounds.left + 10) {
                        speechBubble.path.moveTo(
                                bubbleBounds.left + 10, bubbleBounds.bottom);
                        speechBubble.path.lineTo(bubbleTail.x, bubbleTail.y);
                        speechBubble.path.lineTo(bubbleBounds.left,
                                bubbleBounds.bottom - 10);
                        speechBubble.path.addRoundRect(
                                bubbleBounds, 10, 10, Path.Direction.CW);
                    } else if (bubbleTail.x > bubbleBounds.right - 10) {

                        speechBubble.path.moveTo(
                                bubbleBounds.right - 10, bubbleBounds.bottom);
                        speechBubble.path.lineTo(bubbleTail.x, bubbleTail.y);
                        speechBubble.path.lineTo(
                                bubbleBounds.right, bubbleBounds.bottom - 10);
                        speechBubble.path.addRoundRect(
                                bubbleBounds, 10, 10, Path.Direction.CCW);

                    } else {
                        speechBubble.path.moveTo(
                                bubbleTail.x - 10, bubbleBounds.bottom);
                        speechBubble.path.lineTo(bubbleTail.x, bubbleTail.y);
                        speechBubble.path.lineTo(bubbleTail.x + 10,
                                bubbleBounds.bottom);
                        speechBubble.path.addRoundRect(
                                bubbleBounds, 10, 10, Path.Direction.CCW);
                    }

                } else {

                    // Tail beside the body: a 20 px base on the left or right edge, centred on the
                    // tail's y.
                    if (bubbleTail.x < bubbleBounds.left) {
                        speechBubble.path.moveTo(
                                bubbleBounds.left, bubbleTail.y - 10);
                        speechBubble.path.lineTo(bubbleTail.x, bubbleTail.y);
                        speechBubble.path.lineTo(bubbleBounds.left,
                                bubbleTail.y + 10);
                        speechBubble.path.addRoundRect(
                                bubbleBounds, 10, 10, Path.Direction.CW);
                    } else {
                        speechBubble.path.moveTo(
                                bubbleBounds.right, bubbleTail.y - 10);
                        speechBubble.path.lineTo(bubbleTail.x, bubbleTail.y);
                        speechBubble.path.lineTo(bubbleBounds.right,
                                bubbleTail.y + 10);
                        speechBubble.path.addRoundRect(
                                bubbleBounds, 10, 10, Path.Direction.CW);
                    }

                }
                speechBubble.path.close();
                View speechBubbleView = speechBubbles.get(s);
                RectF bubbleRect = bubbleRects.get(s);
                // The bubble view itself is placed at its rect in this view's coordinates.
                if (speechBubbleView != null) {
                    speechBubbleView.layout((int) bubbleRect.left,
                            (int) bubbleRect.top, (int) bubbleRect.right,
                            (int) bubbleRect.bottom);
                }
            }


        }

    }

    /**
     * Lays out a view at a rect; a null view, such as an empty hand slot or a side with no played
     * card, is skipped.
     */
    private static void layoutView(View view, Rect r) {
        if (view != null) {
            view.layout(r.left, r.top, r.right, r.bottom);
        }
    }

    /**
     * No South entry, matching the speechBubbles map that these rects serve.
     */
    private static Map<Side, RectF> createRectFMap() {
        Map<Side, RectF> aMap = new EnumMap<Side, RectF>(Side.class);
        for (Side s : Side.values()) {
            if (s != Side.South) {
                aMap.put(s, new RectF());
            }

        }
        return aMap;
    }


    /**
     * No South entry, for the same reason as the bubble rects.
     */
    private static Map<Side, PointF> createPointFMap() {
        Map<Side, PointF> aMap = new EnumMap<Side, PointF>(Side.class);
        for (Side s : Side.values()) {
            if (s != Side.South) {
                aMap.put(s, new PointF());
            }

        }
        return aMap;
    }

    /**
     * Every side gets a Rect up front because onLayout fills them in place rather than creating
     * new ones.
     */
    private static Map<Side, Rect> createRectMap() {
        Map<Side, Rect> aMap = new EnumMap<Side, Rect>(Side.class);
        for (Side s : Side.values()) {
            aMap.put(s, new Rect());
        }
        return aMap;
    }

    /**
     * Thirteen rects, one per hand slot, filled in place by onLayout.
     */
    private static List<Rect> createRectList() {
        List<Rect> aMap = new ArrayList<Rect>(13);
        for (int i = 0; i < 13; i++) {
            aMap.add(new Rect());
        }
        return aMap;
    }

    /**
     * Sets the hint text; an empty string clears it. When animated is true, the text grows to 120%
     * for 100 ms, and the end listener shrinks it back over another 100 ms.
     */
    public void showInstruction(String text, boolean animated) {
        instructionText.setText(text);
        if (animated) {
            // The pivot is the horizontal centre and bottom edge, so the text grows upward and
            // sideways.
            Animation animation = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 1.0f);

            animation.setDuration(100);

            animation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {

                }

                // The first scale is not kept after it ends, so the restore starts at 1.2 to avoid
                // a visible jump.
                public void onAnimationEnd(Animation animation) {
                    Animation restoreAnimation = new ScaleAnimation(1.2f, 1.0f, 1.2f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 1.0f);
                    restoreAnimation.setDuration(100);
                    instructionText.startAnimation(restoreAnimation);
                }

                public void onAnimationRepeat(Animation animation) {

                }

            });
            instructionText.startAnimation(animation);
        }
    }

    /**
     * Returns the live map. onLayout rewrites its rects in place on every pass, so callers see
     * current spots, and changes made through it hold only until the next layout.
     */
    public Map<Side, Rect> getCardRectMap() {
        return cardRects;
    }

    /**
     * Any non-empty name other than Partnership's switches to Solo; null, empty or "Partnership"
     * gives Partnership. Solo gives each side its own icon, panel, score background and counter
     * style, and shows all four scores. Partnership restores red North and South and green West
     * and East, and shows only North's and East's scores. onMeasure and onLayout read the new mode
     * on their next pass.
     */
    public void setPartnershipType(String partnershipType) {
        Context context = getContext();
        if (partnershipType != null && !partnershipType.isEmpty()
                && !PartnershipType.Partnership.name().equals(partnershipType)) {
            this.partnershipType = PartnershipType.Solo;
            profileIcons.get(Side.West).setImageResource(R.drawable.solo_smiley_west);
            profileIcons.get(Side.East).setImageResource(R.drawable.solo_smiley_east);
            profileIcons.get(Side.North).setImageResource(R.drawable.solo_smiley_north);
            profileIcons.get(Side.South).setImageResource(R.drawable.solo_smiley_south);
            scoreViews.get(Side.West).setBackgroundResource(R.drawable.west_solo_score_bg);
            scoreViews.get(Side.East).setBackgroundResource(R.drawable.east_solo_score_bg);
            scoreViews.get(Side.North).setBackgroundResource(R.drawable.north_solo_score_bg);
            scoreViews.get(Side.South).setBackgroundResource(R.drawable.south_solo_score_bg);
            playerPanels.get(Side.West).setImageResource(R.drawable.solo_west_player_panel);
            playerPanels.get(Side.East).setImageResource(R.drawable.solo_east_player_panel);
            playerPanels.get(Side.North).setImageResource(R.drawable.solo_north_player_panel);
            playerPanels.get(Side.South).setImageResource(R.drawable.solo_south_player_panel);
            scoreViews.get(Side.West).setVisibility(View.VISIBLE);
            scoreViews.get(Side.East).setVisibility(View.VISIBLE);
            scoreViews.get(Side.North).setVisibility(View.VISIBLE);
            scoreViews.get(Side.South).setVisibility(View.VISIBLE);
            counterTexts.get(Side.West).setTextAppearance(context,
                    R.style.WestBidAnimation);
            counterTexts.get(Side.East).setTextAppearance(context,
                    R.style.EastBidAnimation);
            counterTexts.get(Side.North).setTextAppearance(context,
                    R.style.NorthBidAnimation);
            counterTexts.get(Side.South).setTextAppearance(context,
                    R.style.SouthBidAnimation);

        } else {
            this.partnershipType = PartnershipType.Partnership;
            profileIcons.get(Side.West).setImageResource(R.drawable.green_profile_icon);
            profileIcons.get(Side.East).setImageResource(R.drawable.green_profile_icon);
            profileIcons.get(Side.North).setImageResource(R.drawable.red_profile_icon);
            profileIcons.get(Side.South).setImageResource(R.drawable.red_profile_icon);
            scoreViews.get(Side.West).setBackgroundResource(R.drawable.green_score_bg);
            scoreViews.get(Side.East).setBackgroundResource(R.drawable.green_score_bg);
            scoreViews.get(Side.North).setBackgroundResource(R.drawable.red_score_bg);
            scoreViews.get(Side.South).setBackgroundResource(R.drawable.red_score_bg);
            playerPanels.get(Side.West).setImageResource(R.drawable.green_panel_left);
            playerPanels.get(Side.East).setImageResource(R.drawable.green_panel_right);
            playerPanels.get(Side.North).setImageResource(R.drawable.red_panel_top);
            playerPanels.get(Side.South).setImageResource(R.drawable.red_panel_bottom);
            scoreViews.get(Side.West).setVisibility(View.GONE);
            scoreViews.get(Side.East).setVisibility(View.VISIBLE);
            scoreViews.get(Side.North).setVisibility(View.VISIBLE);
            scoreViews.get(Side.South).setVisibility(View.GONE);
            counterTexts.get(Side.West).setTextAppearance(context,
                    R.style.GreenBidAnimation);
            counterTexts.get(Side.East).setTextAppearance(context,
                    R.style.GreenBidAnimation);
            counterTexts.get(Side.North).setTextAppearance(context,
                    R.style.RedBidAnimation);
            counterTexts.get(Side.South).setTextAppearance(context,
                    R.style.RedBidAnimation);
        }

    }


}
