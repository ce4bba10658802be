/*
 * Shows a text message in a dialog, over a scaled background image, with an optional column of
 * tappable images below the text. PopupLayout is a hand-written ViewGroup. onMeasure sizes the
 * background to 75% of the given width, keeping its drawable's aspect ratio, gives the visible
 * images one shared size limit, and gives the message whatever height is left. onLayout centres
 * the background, stacks the images up from its bottom edge and puts the message near its top.
 * addImage adds each image both to the images list used by those two passes and to the view group
 * itself.
 */
package com.torrania.cardgame.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrania.cardgameplayofflinefree.R;

import java.util.ArrayList;
import java.util.List;

public final class MessageDialog
  extends Dialog
{
  private final PopupLayout content;
  
  public MessageDialog(Context context, String text)
  {
    super(context, R.style.SpadesDialog);
    // The layout is kept so that addImage can add images to it later.
    this.content = new PopupLayout(context, text);
    setContentView(this.content);
  }
  
  public final void addImage(int imageResource, View.OnClickListener listener)
  {
    ImageView imageView = new ImageView(getContext());
    imageView.setImageResource(imageResource);
    imageView.setOnClickListener(listener);
    // The list order sets the stacking: onLayout puts the last image added at the bottom and the
    // first at the top.
    this.content.images.add(imageView);
    this.content.addView(imageView);
  }
  
  final class PopupLayout
    extends ViewGroup
  {
    private ImageView background;
    private TextView message;
    private List<ImageView> images = new ArrayList<>();
    
    public PopupLayout(Context context, String text)
    {
      super(context);
      this.background = new ImageView(context);
      this.background.setScaleType(ImageView.ScaleType.FIT_XY);
      this.background.setImageResource(R.drawable.last_round_popup_bg);
      addView(this.background);
      this.message = new TextView(context);
      this.message.setTextAppearance(context, R.style.LoginInstruction);
      this.message.setText(R.string.player_rating_instruction);
      // The text is centred both ways within its measured box.
      this.message.setGravity(Gravity.CENTER);
      addView(this.message);
      // This replaces the string resource set above, so the dialog always shows the text passed
      // in.
      this.message.setText(text);
    }
    
    protected final void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
      int width = right - left;
      // padding is 10% of the background width and spacing is 6% of what remains. Example: a
      // background 600 wide gives padding 60, innerWidth 480 and spacing 28 (28.8 cut down).
      int padding = (int)(this.background.getMeasuredWidth() * 0.1D);
      int innerWidth = this.background.getMeasuredWidth() - padding * 2;
      int spacing = (int)(innerWidth * 0.06D);
      // The background is centred across the width and, on the next line, down the height.
      int backgroundLeft = left + (width - this.background.getMeasuredWidth()) / 2;
      int backgroundTop = top + (bottom - top - this.background.getMeasuredHeight()) / 2;
      int backgroundBottom = this.background.getMeasuredHeight() + backgroundTop;
      this.background.layout(backgroundLeft, backgroundTop, this.background.getMeasuredWidth() + backgroundLeft, backgroundBottom);
      // images are stacked upwards from the bottom edge of the background
      int imageBottom = backgroundBottom - padding;
      if (!this.images.isEmpty())
      {
        // Going from the last index down places each earlier image one image height plus spacing
        // higher than the one after it.
        for (int index = this.images.size() - 1; index >= 0; index--)
        {
          ImageView imageView = this.images.get(index);
          int imageTop = imageBottom - imageView.getMeasuredHeight();
          // Each image is centred across the full width, not just across the background.
          int imageLeft = (width - imageView.getMeasuredWidth()) / 2 + left;
          imageView.layout(imageLeft, imageTop, imageView.getMeasuredWidth() + imageLeft, imageBottom);
          imageBottom = imageTop - spacing;
        }
      }
      // The message sits inside the background, padding in from its left and spacing down from its
      // top. innerWidth matches the exact width given in onMeasure, since both use the same
      // percentages of the background width.
      int messageLeft = backgroundLeft + padding;
      int messageTop = backgroundTop + spacing;
      this.message.layout(messageLeft, messageTop, messageLeft + innerWidth, messageTop + this.message.getMeasuredHeight());
    }
    
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
      int size = View.MeasureSpec.getSize(widthMeasureSpec);
      Drawable backgroundDrawable = this.background.getDrawable();
      // Example: a width of 800 gives a background 600 wide. A 400x300 drawable then gives it a
      // height of 450.
      int backgroundWidth = (int)(size * 0.75F);
      int backgroundHeight = (int)((float)backgroundDrawable.getIntrinsicHeight() / backgroundDrawable.getIntrinsicWidth() * backgroundWidth);
      int padding = (int)(backgroundWidth * 0.1D);
      int spacing = (int)((backgroundWidth - padding * 2) * 0.06D);
      // EXACTLY forces the background to the computed size.
      this.background.measure(View.MeasureSpec.makeMeasureSpec(backgroundWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(backgroundHeight, View.MeasureSpec.EXACTLY));
      // Images may be at most 30% of the width. The AT_MOST mode lets
      // each image shrink to keep its aspect ratio.
      int imageWidth = (int)(size * 0.3D);
      // This starts at the largest int so that the first visible image sets the value. With no
      // images at all, the size term in messageHeight is zero.
      int imageHeight = Integer.MAX_VALUE;
      // all visible images share the smallest height that fits the width
      for (ImageView imageView : this.images)
      {
        if (imageView.getVisibility() != View.GONE)
        {
          Drawable imageDrawable = imageView.getDrawable();
          // The height is the width divided by the width-to-height ratio. Example: size 800 gives
          // imageWidth 240, and a 200x100 drawable (ratio 2) gives 120.
          imageHeight = Math.min(imageHeight, (int)(imageWidth / ((float)imageDrawable.getIntrinsicWidth() / imageDrawable.getIntrinsicHeight())));
        }
      }
      int imageWidthSpec = View.MeasureSpec.makeMeasureSpec(imageWidth, View.MeasureSpec.AT_MOST);
      int imageHeightSpec = View.MeasureSpec.makeMeasureSpec(imageHeight, View.MeasureSpec.AT_MOST);
      for (ImageView imageView : this.images)
      {
        if (imageView.getVisibility() != View.GONE) {
          imageView.measure(imageWidthSpec, imageHeightSpec);
        }
      }
      // The message gets the background height minus both paddings, every image height and one gap
      // per image plus one. With the numbers above and one image: 450 - 120 - 120 - 56 = 154.
      int messageHeight = backgroundHeight - padding * 2 - imageHeight * this.images.size() - (this.images.size() + 1) * spacing;
      this.message.measure(View.MeasureSpec.makeMeasureSpec(backgroundWidth - padding * 2, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(messageHeight, View.MeasureSpec.EXACTLY));
      // This sets only this group's own size, from the incoming specs; all the children have
      // already been measured by hand above.
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
