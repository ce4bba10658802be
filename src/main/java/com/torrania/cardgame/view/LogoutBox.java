/*
 * Fills the play_box layout with a Logout header, the logout image and the player's name, taken
 * from the activity's socialToken. If the name is not there yet, the body shows a placeholder and
 * a callback stored on the activity fills it in later. A tap on the button calls the activity's
 * logout.
 */
package com.torrania.cardgame.view;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torrania.cardgame.SRActivity;
import com.torrania.cardgame.service.Transformer;
import com.torrania.cardgameplayofflinefree.R;

/**
 * A box showing the logged-in name, with a logout button.
 */
public final class LogoutBox
  extends Box
{
  /**
   * Field initialisers run after Box's constructor, so boxView is already set here.
   */
  private final ImageButton button = (ImageButton)this.boxView.findViewById(R.id.playBoxButton);
  /**
   * Package-private rather than private, unlike the button, and reached from the anonymous
   * callback below through LogoutBox.this.
   */
  final TextView bodyText = (TextView)this.boxView.findViewById(R.id.playBoxBody);
  
  public LogoutBox(final SRActivity activity)
  {
    super(activity);
    ((TextView)this.boxView.findViewById(R.id.playBoxHeader)).setText("Logout");
    this.button.setImageResource(R.drawable.logout_btn);
    String str = activity.socialToken;
    if (str == null)
    {
      this.bodyText.setText("Loading Player Name ...");
      // Replaces the placeholder text with the name once the activity has it. It always returns
      // null.
      Transformer<String, Void> nameCallback = new Transformer()
      {
        public final Object apply(Object value)
        {
          String name = (String)value;
          // For the value "Player 1", the body reads "You are logged in as Player 1".
          LogoutBox.this.bodyText.setText("You are logged in as " + name);
          return null;
        }
      };
      // the name may have arrived meanwhile; otherwise wait for it
      if (activity.socialToken != null) {
        nameCallback.apply(activity.socialToken);
      } else {
        // The activity holds a single callback, so this replaces any earlier one.
        activity.tokenCallback = nameCallback;
      }
    }
    else
    {
      this.bodyText.setText("You are logged in as " + str);
    }
    this.button.setOnClickListener(new View.OnClickListener()
    {
      public final void onClick(View view)
      {
        // Logout runs on every tap while the box is shown.
        activity.logout();
      }
    });
    // The logout button gets the same ViewHelper press feedback as the other boxes built on Box.
    ViewHelper.setPressFeedback(this.button);
  }
}
