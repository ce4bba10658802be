/*
 * Non-cancellable dialog for choosing how to play. Its ModeLayout places a logo, an instruction
 * line and two buttons by fractions of its own size. The offline button reports a LoginConfig with
 * Mode.Offline to the caller's callback and dismisses the dialog, and the rate button opens this
 * app's store listing. When the dialog is built with Mode.Online, onStart also shows a LoginTask
 * holding loginCallback. That callback wraps a chosen LoginSystem in an Online LoginConfig for the
 * same callback.
 */
package com.torrania.cardgame.view;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrania.cardgame.SRActivity;
import com.torrania.cardgame.service.Interaction.LoginConfig;
import com.torrania.cardgame.service.Interaction.LoginSystem;
import com.torrania.cardgame.service.Interaction.Mode;
import com.torrania.cardgame.service.Transformer;
import com.torrania.cardgameplayofflinefree.R;

public final class SelectModeDialog extends Dialog {
  /**
   * Its field initializers read the dialog's activity field, so it may only be built after that
   * field is set, as the constructor does.
   */
  final class ModeLayout extends ViewGroup {
    /**
     * These initializers run before the constructor body, so the logo and buttons are created
     * before instructionText is added.
     */
    private ImageView logoView = ViewHelper.addImageView(activity, this, R.drawable.spades_logo, null);

    private ImageView offlineButton = ViewHelper.addImageView(activity, this, R.drawable.offline_btn, new OnClickListener() {
      public void onClick(View view) {
        modeCallback.apply(new LoginConfig(Mode.Offline, null));
        dismiss();
      }
    });

    private TextView instructionText;

    private ImageView rateButton = ViewHelper.addImageView(activity, this, R.drawable.rateus_btn, new OnClickListener() {
      public final void onClick(View view) {
      // The market scheme with this app's own package name targets its store page; startActivity
      // throws when no installed app handles that link.
      Intent localIntent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + activity.getPackageName()));
      try {
        activity.startActivity(localIntent);
      } catch (ActivityNotFoundException e) {
        // No app store on the device takes market links, so the tap does nothing.
      }
      }
    });

    public ModeLayout() {
      super(activity);
      this.instructionText = new TextView(activity);
      this.instructionText.setGravity(Gravity.CENTER);
      this.instructionText.setTextAppearance(activity, R.style.Instruction);
      this.instructionText.setText(R.string.mode_instruction);
      addView(this.instructionText);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
      int w = r - l;
      // Buttons start at 70% of the height. paddingX, 1% of the width, sets the gap between the
      // buttons and, tripled, the gap above them.
      int paddingYLong = (int) ((b - t) * 0.7D);
      int paddingX = (int) (w * 0.01D);
      
      // layout offline button
      int buttonWidth = this.rateButton.getMeasuredWidth();
      // The two buttons plus the gap are centred on the width. For example, with w=1000, l=0,
      // buttonWidth=350 and paddingX=10: offlineLeft=145, so offline spans 145..495 and rate spans
      // 505..855.
      int offlineLeft = w / 2 + l - (buttonWidth * 2 + paddingX) / 2;
      int offlineRight = offlineLeft + buttonWidth;
      // Both buttons use the rate button's measured size, which matches the offline button because
      // onMeasure gives both the same specs.
      int buttonBottom = paddingYLong + this.rateButton.getMeasuredHeight();
      int buttonTop = paddingYLong;
      this.offlineButton.layout(offlineLeft, buttonTop, offlineRight, buttonBottom);

      // layout rate us button
      int rateLeft = offlineRight + paddingX;
      int rateRight = rateLeft + buttonWidth;
      this.rateButton.layout(rateLeft, buttonTop, rateRight, buttonBottom);
      
      // layout instruction text
      int instructionTop = paddingYLong - this.instructionText.getMeasuredHeight() - paddingX * 3;
      // The text is centred horizontally and ends 3 * paddingX above the buttons.
      int left = w / 2 + l - this.instructionText.getMeasuredWidth() / 2;
      int right = left + this.instructionText.getMeasuredWidth();
      int bottom = instructionTop + this.instructionText.getMeasuredHeight();
      this.instructionText.layout(left, instructionTop, right, bottom);
      
      // layout spades logo
      int logoWidth = this.logoView.getMeasuredWidth();
      int logoHeight = this.logoView.getMeasuredHeight();
      // The logo is centred in the space between the top and the instruction text. With t=0,
      // instructionTop=500 and logoHeight=300, the spare 200 splits 100 to each side, so
      // logoTop=100 and the logo spans 100..400.
      int logoTop = instructionTop - (instructionTop - t - logoHeight) / 2 - logoHeight;
      int ll = w / 2 + l - (logoWidth / 2);
      int lt = logoTop;
      int lr = ll + logoWidth;
      int lb = lt + logoHeight;
      this.logoView.layout(ll, lt, lr, lb);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      int width = MeasureSpec.getSize(widthMeasureSpec);
      int height = MeasureSpec.getSize(heightMeasureSpec);
      
      // The logo may use up to 60% of the width in both directions, so its image scales inside
      // that square.
      int logoSize = (int)((double) width * 0.6D);
      int logoMeasureSpec = MeasureSpec.makeMeasureSpec(logoSize, MeasureSpec.AT_MOST);
      this.logoView.measure(logoMeasureSpec, logoMeasureSpec);
      
      int buttonWidth = (int) ((double) width * 0.35D);
      Drawable offlineDrawable = this.offlineButton.getDrawable();
      // The button height follows the offline image's aspect ratio. A width of 1000 gives
      // buttonWidth 350, and a 400x100 drawable (ratio 4) gives buttonHeight 87.
      float ratio = (float) offlineDrawable.getIntrinsicWidth() / (float)offlineDrawable.getIntrinsicHeight();
      int buttonHeight = (int)(buttonWidth / ratio);
      int buttonWidthSpec = MeasureSpec.makeMeasureSpec(buttonWidth, MeasureSpec.AT_MOST);
      int buttonHeightSpec = MeasureSpec.makeMeasureSpec(buttonHeight, MeasureSpec.AT_MOST);
      this.offlineButton.measure(buttonWidthSpec, buttonHeightSpec);
      this.rateButton.measure(buttonWidthSpec, buttonHeightSpec);
      
      // The text gets the height left after the logo and buttons, for example 1600 - 600 - 87 =
      // 913, at exactly the full width.
      int instructionHeight = height - logoSize - buttonHeight;
      int instructionHeightSpec = MeasureSpec.makeMeasureSpec(instructionHeight, MeasureSpec.AT_MOST);
      int instructionWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
      this.instructionText.measure(instructionWidthSpec, instructionHeightSpec);
      
      // super.onMeasure only records this layout's own size from the specs; the children were
      // measured above.
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }

  private final Transformer<LoginConfig, Void> modeCallback;
  /**
   * Bridges the login step to modeCallback by turning the chosen system into an Online config; it
   * always returns null.
   */
  private final Transformer<LoginSystem, Void> loginCallback = new Transformer<LoginSystem, Void>() {
    @Override
    public Void apply(final LoginSystem source) {
      modeCallback.apply(new LoginConfig(Mode.Online, source));
      return null;
    }
  };

  private final SRActivity activity;
  private Mode mode;
  
  public SelectModeDialog(SRActivity activity, final Transformer<LoginConfig, Void> callback, Mode mode) {
    super(activity, R.style.ModeDialogTheme);
    this.modeCallback = callback;
    this.activity = activity;
    this.mode = mode;
    // With cancel disabled, Back and outside taps do not close the dialog; the offline button
    // dismisses it itself.
    setCancelable(false);
    // This must follow the activity assignment, since ModeLayout's initializers use that field.
    setContentView(new ModeLayout());
  }

  @Override
  protected void onStart() {
    super.onStart();
    // onStart runs each time the dialog becomes visible, so in online mode a fresh LoginTask is
    // shown each time.
    if (mode == Mode.Online) {
      final LoginTask loginTask = new LoginTask(this.activity, this.loginCallback);
      activity.showDialog(loginTask);
    }
  }

}
