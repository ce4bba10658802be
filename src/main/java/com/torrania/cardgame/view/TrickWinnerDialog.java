/*
 * Replays one finished trick in a dialog. The four cards fade in one at a time in playing order,
 * starting with the trick leader. The losing cards are then dimmed, the winning card is framed,
 * and a line naming the winner fades in. The "cards" object is keyed by player index 0 to 3, and
 * Side.fromSeatOffset turns each index, and the leader and winner indices, into a table side
 * relative to the local seat. onStart resets the replay state and calls animateNextCard. Each
 * fade-in's end callback lowers pendingAnimations and either chains the next card or, when the
 * count reaches zero, runs the finish. TrickView arranges the cards as a cross sized from the
 * South seat's bounds, with the label, the winner text and the OK button around it.
 */
package com.torrania.cardgame.view;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrania.cardgame.SRActivity;
import com.torrania.cardgame.Side;
import com.torrania.cardgame.Team;
import com.torrania.cardgame.service.offline.RobotData;
import com.torrania.cardgameplayofflinefree.R;

import java.util.EnumMap;
import java.util.Map;

import org.json.JSONObject;

public final class TrickWinnerDialog
  extends Dialog
{
  private final TrickView content;
  
  public TrickWinnerDialog(SRActivity activity, JSONObject trick, int seat, Map<Side, Rect> seatBounds, RobotData.PartnershipType partnershipType)
  {
    super(activity, R.style.SpadesDialog);
    this.content = new TrickView(activity, trick, seat, seatBounds, partnershipType);
    setContentView(this.content);
  }
  
  protected final void onStart()
  {
    super.onStart();
    // The replay runs each time the dialog starts, beginning with the trick leader, so the cards
    // and the count of an earlier replay are taken back first.
    for (CardView cardView : this.content.cardViews.values()) {
      this.content.removeView(cardView);
    }
    // Four is the number of cards, one fade-in each; each end callback takes one off.
    this.content.pendingAnimations = 4;
    this.content.currentSide = this.content.trickLeader;
    this.content.animateNextCard();
  }
  
  final class TrickView
    extends ViewGroup
  {
    /**
     * Iterating an EnumMap follows the declaration order of Side, not the order of play.
     */
    final Map<Side, CardView> cardViews = new EnumMap<>(Side.class);
    /**
     * winnerText is package-visible so that ShowWinnerListener can make it visible.
     */
    final TextView winnerText;
    final Side trickWinner;
    private final TextView lastRoundLabel;
    private final ImageView okButton;
    private final RobotData.PartnershipType partnershipType;
    private final Side trickLeader;
    private Side currentSide;
    /**
     * Only South's rectangle is read. All four cards are measured to its size.
     */
    private Map<Side, Rect> seatBounds;
    private ImageView background;
    /**
     * Counts the card fade-ins that have not yet ended. The finish starts when it reaches zero.
     */
    private int pendingAnimations = 4;
    /**
     * Milliseconds used for every fade-in, the dimming and the winner reveal.
     */
    long duration = 500L;
    
    public TrickView(SRActivity activity, JSONObject trick, int seat, Map<Side, Rect> seatBounds, RobotData.PartnershipType partnershipType)
    {
      super(activity);
      int winnerStyle = R.style.GreenTextStyle;
      this.seatBounds = seatBounds;
      this.partnershipType = partnershipType;
      this.background = new ImageView(activity);
      this.background.setScaleType(ImageView.ScaleType.FIT_XY);
      this.background.setImageResource(R.drawable.last_round_popup_bg);
      addView(this.background);
      this.winnerText = new TextView(activity);
      this.winnerText.setTextAppearance(activity, R.style.LoginInstruction);
      this.winnerText.setGravity(Gravity.CENTER);
      // The text keeps its layout space but stays hidden until the reveal
      // ends.
      this.winnerText.setVisibility(View.INVISIBLE);
      addView(this.winnerText);
      this.lastRoundLabel = new TextView(activity);
      this.lastRoundLabel.setTextAppearance(activity, R.style.Instruction);
      this.lastRoundLabel.setText("LAST ROUND");
      this.lastRoundLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
      addView(this.lastRoundLabel);
      // optInt gives 0 when the key is missing, so the leader would then be player 0's side.
      this.trickLeader = Side.fromSeatOffset(seat, trick.optInt("trickLeader"));
      this.currentSide = this.trickLeader;
      JSONObject cards = trick.optJSONObject("cards");
      for (int player = 0; player < 4; player++)
      {
        String card = cards.optString(String.valueOf(player));
        this.cardViews.put(Side.fromSeatOffset(seat, player), new CardView(activity, card));
      }
      this.trickWinner = Side.fromSeatOffset(seat, trick.optInt("trickWinner"));
      // the winner's name is coloured by seat, or by team in partnership games
      if (partnershipType != RobotData.PartnershipType.Partnership)
      {
        switch (this.trickWinner)
        {
        case West: 
          winnerStyle = R.style.WestWinTextStyle;
          break;
        case East: 
          winnerStyle = R.style.EastWinTextStyle;
          break;
        case North: 
          winnerStyle = R.style.NorthWinTextStyle;
          break;
        case South: 
          winnerStyle = R.style.SouthWinTextStyle;
          break;
        default: 
          break;
        }
      }
      else if (this.trickWinner.team == Team.Red)
      {
        winnerStyle = R.style.RedTextStyle;
      }
      SpannableStringBuilder builder = new SpannableStringBuilder();
      // The enum constant's name is used as is, giving for example "North won this trick."
      builder.append(this.trickWinner.name());
      TextAppearanceSpan span = new TextAppearanceSpan(getContext(), winnerStyle);
      int nameLength = builder.length();
      builder.append(" won this trick.");
      // The style covers only the name, not " won this trick.".
      builder.setSpan(span, 0, nameLength, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
      this.winnerText.setText(builder);
      this.okButton = new ImageView(getContext());
      this.okButton.setImageResource(R.drawable.ok_btn);
      this.okButton.setOnClickListener(new View.OnClickListener()
      {
        public final void onClick(View view)
        {
          TrickWinnerDialog.this.dismiss();
        }
      });
      addView(this.okButton);
    }
    
    public final void animateNextCard()
    {
      CardView cardView = this.cardViews.get(this.currentSide);
      // addView throws if the card already has a parent. That is why onStart removes every card
      // before a replay.
      addView(cardView);
      AlphaAnimation fadeIn = new AlphaAnimation(0.0F, 1.0F);
      fadeIn.setDuration(this.duration);
      // Starting the next card only from this end callback makes the cards appear one after
      // another, not all at once.
      fadeIn.setAnimationListener(new Animation.AnimationListener()
      {
        public final void onAnimationEnd(Animation animation)
        {
          TrickView.this.pendingAnimations -= 1;
          // The count reaches zero only after the fourth fade-in ends, and the finish runs from
          // there.
          if (TrickView.this.pendingAnimations <= 0)
          {
            TrickView trickView = TrickView.this;
            // highlight the winning card and dim the others
            for (Map.Entry<Side, CardView> entry : trickView.cardViews.entrySet())
            {
              CardView card = entry.getValue();
              if (entry.getKey() != trickView.trickWinner)
              {
                AlphaAnimation dim = new AlphaAnimation(1.0F, 0.5F);
                dim.setDuration(trickView.duration);
                // Fill-after keeps each losing card at half opacity once the dimming ends, instead
                // of snapping back.
                dim.setFillEnabled(true);
                dim.setFillAfter(true);
                card.startAnimation(dim);
              }
              else
              {
                // The 3-pixel padding leaves a border of the highlight background showing around
                // the winning card.
                card.setBackgroundResource(R.drawable.trick_win);
                card.setPadding(3, 3, 3, 3);
              }
            }
            AlphaAnimation reveal = new AlphaAnimation(0.0F, 1.0F);
            reveal.setDuration(trickView.duration);
            // The listener makes the text visible when the reveal ends; until then it stays
            // INVISIBLE from the constructor.
            reveal.setAnimationListener(new ShowWinnerListener(trickView));
            trickView.winnerText.startAnimation(reveal);
            return;
          }
          TrickView.this.animateNextCard();
        }
        
        public final void onAnimationRepeat(Animation animation) {}
        
        public final void onAnimationStart(Animation animation) {}
      });
      cardView.startAnimation(fadeIn);
      // move on to the next seat in playing order
      Side nextSide;
      // Each case names the seat that plays after the current side.
      switch (this.currentSide)
      {
      case South: 
        nextSide = Side.West;
        break;
      case West: 
        nextSide = Side.North;
        break;
      case North: 
        nextSide = Side.East;
        break;
      case East: 
        nextSide = Side.South;
        break;
      default: 
        nextSide = null;
        break;
      }
      // The side moves on as soon as the fade starts, so the end callback's next call picks up the
      // following seat. Example: leader East plays East, South, West, North, and pendingAnimations
      // reaches zero after North.
      this.currentSide = nextSide;
    }
    
    protected final void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
      int height = bottom - top;
      int width = right - left;
      // This is the same 10%-of-75%-width padding as in onMeasure, worked out again from this
      // view's width. Example: width 800 gives 600, then 60.
      int padding = (int)((int)(width * 0.75F) * 0.1D);
      int backgroundLeft = left + (width - this.background.getMeasuredWidth()) / 2;
      int backgroundRight = backgroundLeft + this.background.getMeasuredWidth();
      int backgroundTop = (height - this.background.getMeasuredHeight()) / 2 + top;
      this.background.layout(backgroundLeft, backgroundTop, backgroundRight, this.background.getMeasuredHeight() + backgroundTop);
      int labelLeft = backgroundLeft + padding;
      int labelTop = backgroundTop + padding;
      this.lastRoundLabel.layout(labelLeft, labelTop, this.lastRoundLabel.getMeasuredWidth() + labelLeft, this.lastRoundLabel.getMeasuredHeight() + labelTop);
      CardView south = this.cardViews.get(Side.South);
      // North and South share this centred column. All cards are the same size because onMeasure
      // gives each one South's bounds.
      int cardLeft = (width - south.getMeasuredWidth()) / 2 + left;
      int cardRight = south.getMeasuredWidth() + cardLeft;
      // This centres a block three cards tall, moves down two card heights to its bottom row and
      // lifts it by padding. Example: height 1200, cards 150 tall, padding 60 and top 0 give 375 +
      // 300 - 60 = 615, so North's top is 315 and the side cards' top is 465.
      int southTop = (height - south.getMeasuredHeight() * 3) / 2 + top + south.getMeasuredHeight() * 2 - padding;
      int southBottom = south.getMeasuredHeight() + southTop;
      south.layout(cardLeft, southTop, cardRight, southBottom);
      CardView north = this.cardViews.get(Side.North);
      int northTop = southTop - north.getMeasuredHeight() * 2;
      north.layout(cardLeft, northTop, cardRight, north.getMeasuredHeight() + northTop);
      CardView west = this.cardViews.get(Side.West);
      // West sits just left of the centre column and East just right, both in the middle row, so
      // the centre cell of the cross stays empty.
      int westLeft = cardLeft - west.getMeasuredWidth();
      int sideTop = southTop - west.getMeasuredHeight();
      int sideBottom = west.getMeasuredHeight() + sideTop;
      west.layout(westLeft, sideTop, west.getMeasuredWidth() + westLeft, sideBottom);
      CardView east = this.cardViews.get(Side.East);
      east.layout(cardRight, sideTop, east.getMeasuredWidth() + cardRight, sideBottom);
      // The winner text is centred across the background, 3 pixels below the South card.
      int textLeft = (backgroundRight - backgroundLeft - this.winnerText.getMeasuredWidth()) / 2 + backgroundLeft;
      int textTop = southBottom + 3;
      int textBottom = this.winnerText.getMeasuredHeight() + textTop;
      this.winnerText.layout(textLeft, textTop, this.winnerText.getMeasuredWidth() + textLeft, textBottom);
      int buttonTop = textBottom + padding;
      // The button is centred across the whole view, padding below the winner text.
      int buttonLeft = (width - this.okButton.getMeasuredWidth()) / 2 + left;
      int buttonRight = this.okButton.getMeasuredWidth() + buttonLeft;
      this.okButton.layout(buttonLeft, buttonTop, buttonRight, this.okButton.getMeasuredHeight() + buttonTop);
    }
    
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
      int size = View.MeasureSpec.getSize(widthMeasureSpec);
      int maxHeight = View.MeasureSpec.getSize(heightMeasureSpec);
      Drawable backgroundDrawable = this.background.getDrawable();
      // f is height over width. It sizes the first background estimate here and turns the final
      // content height back into a width further down.
      float f = (float)backgroundDrawable.getIntrinsicHeight() / (float)backgroundDrawable.getIntrinsicWidth();
      int backgroundWidth = (int)(size * 0.75F);
      int backgroundHeight = (int)(backgroundWidth * f);
      int padding = (int)(backgroundWidth * 0.1D);
      // The label may use the full background width but at most 40% of its estimated height.
      this.lastRoundLabel.measure(View.MeasureSpec.makeMeasureSpec(backgroundWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec((int)(backgroundHeight * 0.4D), View.MeasureSpec.AT_MOST));
      this.winnerText.measure(View.MeasureSpec.makeMeasureSpec(backgroundWidth - padding * 2, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(backgroundHeight, View.MeasureSpec.AT_MOST));
      // EXACTLY forces every card to the South seat's width and height.
      int cardWidthSpec = View.MeasureSpec.makeMeasureSpec(this.seatBounds.get(Side.South).width(), View.MeasureSpec.EXACTLY);
      int cardHeightSpec = View.MeasureSpec.makeMeasureSpec(this.seatBounds.get(Side.South).height(), View.MeasureSpec.EXACTLY);
      for (Side side : Side.values()) {
        this.cardViews.get(side).measure(cardWidthSpec, cardHeightSpec);
      }
      int buttonWidth = (int)(size * 0.3D);
      Drawable buttonDrawable = this.okButton.getDrawable();
      int buttonWidthSpec = View.MeasureSpec.makeMeasureSpec(buttonWidth, View.MeasureSpec.AT_MOST);
      // The button's height follows its drawable's aspect ratio at 30% of the width, capped at the
      // available height. Example: size 800 gives width 240, and a 240x80 drawable gives height
      // 80.
      int buttonHeightSpec = View.MeasureSpec.makeMeasureSpec(Math.min(maxHeight, (int)(buttonWidth / ((float)buttonDrawable.getIntrinsicWidth() / buttonDrawable.getIntrinsicHeight()))), View.MeasureSpec.AT_MOST);
      this.okButton.measure(buttonWidthSpec, buttonHeightSpec);
      // the background is sized to hold three rows of cards plus the texts and the button
      int contentHeight = this.cardViews.get(Side.South).getMeasuredHeight() * 3 + this.lastRoundLabel.getMeasuredHeight() + this.okButton.getMeasuredHeight() + this.winnerText.getMeasuredHeight() + padding * 4;
      // The width is worked back from that height through f, so the background keeps its aspect
      // ratio. The earlier backgroundHeight only limits the label and the text. Example: 860 /
      // 0.75 gives 1146.
      this.background.measure(View.MeasureSpec.makeMeasureSpec((int)(contentHeight / f), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(contentHeight, View.MeasureSpec.EXACTLY));
      // This sets only this group's own size from the incoming specs; the children were measured
      // above.
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
