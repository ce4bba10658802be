/*
 * Builds a full-screen dialog that summarises one card-game challenge from a JSON object and
 * offers the action buttons that the data names. The outer constructor stores the activity and the
 * challenge id, then builds the SummaryView. The SummaryView constructor reads the "you" and
 * "opponent" records, picks a status sentence from the first action and the two statuses, and
 * creates every child view. SummaryView then measures and places those children itself: a
 * navigation bar at the top, two avatar columns, and a bottom panel holding the status text and
 * one or two buttons. The click listeners are fields of the outer class and pass taps back to the
 * activity, some through a yes/no confirmation.
 */
package com.torrania.cardgame.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.torrania.cardgame.SRActivity;
import com.torrania.cardgameplayofflinefree.R;

import java.util.EnumMap;

import org.json.JSONObject;

/**
 * The dialog's content is one SummaryView. All button behaviour lives in the listener fields
 * further down, which read activity and challengeId.
 */
public class SRChallengeSummaryPopup extends Dialog {

    /**
     * Used for callbacks and, from inside SummaryView, for dp conversion, the layout inflater and
     * Glide, so it must be set before the SummaryView is built.
     */
    private final SRActivity activity;
    /**
     * Taken from "challengeId" at construction and passed unchanged to every activity call the
     * listeners make.
     */
    protected String challengeId;
    private final SummaryView summaryView;

    public final String getChallengeId() {
        return challengeId;
    }

    /**
     * A hand-laid-out ViewGroup: the constructor adds all children, onMeasure sizes them from the
     * dialog's size, and onLayout positions them. No LayoutParams are read, so child geometry
     * depends only on those two methods.
     */
    final class SummaryView extends ViewGroup {

        private ImageView yourAvatar, opponentAvatar;
        private TextView yourNameView, opponentNameView, yourScoreView, opponentScoreView, vsLabel, statusText;
        private ImageButton primaryButton, secondaryButton;

        /**
         * Maps an action to its button drawable. Both maps are filled at the top of the
         * constructor, before any button is created from them.
         */
        private EnumMap<ActionType, Integer> iconResIds = new EnumMap<ActionType, Integer>(ActionType.class);
        /**
         * Maps an action to the outer listener its button triggers. The outer listener fields are
         * already set here, because Java runs field initializers before the outer constructor body
         * creates this view.
         */
        private EnumMap<ActionType, OnClickListener> actionListeners = new EnumMap<ActionType, OnClickListener>(ActionType.class);

        /**
         * Requires "you" and "opponent" objects and an "action1" name in challengeData. A missing
         * object makes the following optString call throw NullPointerException. Any status or
         * action text that is not an enum constant name, including a missing key, makes valueOf
         * throw IllegalArgumentException.
         */
        public SummaryView(Context context, JSONObject challengeData) {
            super(context);

            iconResIds.put(ActionType.IGNORE, R.drawable.ignore_btn);
            iconResIds.put(ActionType.ACCEPT, R.drawable.accept_btn);
            iconResIds.put(ActionType.PLAY, R.drawable.play_btn);
            iconResIds.put(ActionType.RESIGN, R.drawable.resign_btn);
            iconResIds.put(ActionType.OK, R.drawable.ok_btn);
            iconResIds.put(ActionType.NUDGE, R.drawable.nudge_btn);

            actionListeners.put(ActionType.IGNORE, ignoreListener);
            actionListeners.put(ActionType.ACCEPT, acceptListener);
            actionListeners.put(ActionType.PLAY, playListener);
            actionListeners.put(ActionType.RESIGN, resignListener);
            actionListeners.put(ActionType.OK, okListener);

            JSONObject you = challengeData.optJSONObject("you");
            String yourProfileUrl = you.optString("profileUrl");
            String yourName = you.optString("name");
            String yourScore = you.optString("score");
            StatusType yourStatus = StatusType.valueOf(you.optString("acceptStatus"));

            JSONObject opponent = challengeData.optJSONObject("opponent");
            String opponentProfileUrl = opponent.optString("profileUrl");
            String opponentName = opponent.optString("name");
            String opponentScore = opponent.optString("score");
            StatusType opponentStatus = StatusType.valueOf(opponent.optString("acceptStatus"));

            // The first action decides both the primary button and, in the switch below, which
            // status sentence is shown.
            ActionType action1Type = ActionType.valueOf(challengeData.optString("action1"));

            // optInt gives 0 when the key is absent, so the sentences then read "0 deals" or "0
            // points".
            int numberOfDeals = challengeData.optInt("numberOfDeals");
            int pointsChange = challengeData.optInt("pointsChange");

            // Stays null for ACCEPT and for any action without a case, which leaves the status
            // text empty.
            String statusMessage = null;

            switch (action1Type) {
                case ACCEPT:
                    break;
                case IGNORE:
                    statusMessage = "You have been challenged by " + opponentName + ". " + "Play " + numberOfDeals + " deals of Spades with the same cards as your challenger, "
                            + "compare scores and improve your rating by scoring higher!";
                    break;
                case PLAY:
                    statusMessage = "You have challenged " + opponentName + ". Play " + numberOfDeals + " deals of Spades with the same cards as your challengee, "
                            + "compare scores and improve your rating by scoring higher!";
                    break;
                case OK:
                    // The checks run in a fixed order and the first match wins: your ignore, their
                    // ignore, your abandon, their abandon, their resign, your resign, then their
                    // waiting. If both sides show RESIGNED, the opponent-resigned sentence is
                    // used. Losses print Math.abs(pointsChange), so -15 reads "You lost 15
                    // points".
                    if (yourStatus == StatusType.IGNORED) {
                        statusMessage = "You ignored this challenge";
                    } else if (opponentStatus == StatusType.IGNORED) {
                        statusMessage = "Your opponent has ignored this challenge.";
                    } else if (yourStatus == StatusType.ABANDONED) {
                        statusMessage = "You abandoned this challenge. You lost " + Math.abs(pointsChange) + " points. "
                                + "Challenges are abandoned after seven days of inactivity.";
                    } else if (opponentStatus == StatusType.ABANDONED) {
                        statusMessage = "Your opponent abandoned this challenge. You won " + pointsChange + " points. "
                                + "Challenges are abandoned after seven days of inactivity.";
                    } else if (opponentStatus == StatusType.RESIGNED) {
                        statusMessage = "Your opponent resigned in this challenge. You won " + pointsChange + " points from this challenge.";
                    } else if (yourStatus == StatusType.RESIGNED) {
                        statusMessage = "You resigned in this challenge. You lost " + Math.abs(pointsChange) + " points from this challenge";
                    } else if (opponentStatus == StatusType.WAITING) {
                        statusMessage = "Waiting for your opponent to accept this challenge. "
                                + "Please request them to accept this challenge. Challenges get deleted after seven days of inactivity.";
                    } else {
                        // Reached only when no status above matched. An absent "result" key keeps
                        // WAITING, which falls to the default branch and the waiting-for-deals
                        // sentence.
                        Result result = Result.WAITING;
                        if (challengeData.has("result")) {
                            result = Result.valueOf(challengeData.optString("result"));
                        }

                        switch (result) {
                            case TIE:
                                String tieMessage;
                                // The sign of pointsChange picks the tie sentence: 12 gives "You
                                // won 12 points", -8 gives "You lost 8 points", and 0 gives the
                                // no-change sentence.
                                if (pointsChange > 0) {
                                    tieMessage = "You won " + pointsChange + " points as your points were below your opponent before the challenge and you were expected to lose.";
                                } else if (pointsChange < 0) {
                                    tieMessage = "You lost " + Math.abs(pointsChange) + " points as your points were above your opponent before the challenge and you were expected to win.";
                                } else {
                                    tieMessage = "You did not win or lose any points.";
                                }

                                statusMessage = "You and " + opponentName + " scored the same points after " + numberOfDeals + " deals. " + tieMessage;

                                break;
                            case YOU_WON:
                                statusMessage = "Congratulations! You won this challenge against " + opponentName + ". You gained " + pointsChange + " points from this challenge";
                                break;
                            case YOU_LOST:
                                statusMessage = "Sorry. You lost this challenge to " + opponentName + ". You lost " + Math.abs(pointsChange) + " points from this challenge.";
                                break;
                            default:
                                statusMessage = "Waiting for your opponent to finish their deals. Your score is not visible to them until they finish their " + numberOfDeals
                                        + " deals. Please ask them to finish this challenge. Challenges are deleted after seven days of inactivity.";
                                break;

                        }
                    }
                    break;
                case NUDGE:

                    // WAITING means the opponent has not accepted yet; any other status gets the
                    // not-finished wording.
                    if (opponentStatus == StatusType.WAITING) {
                        statusMessage = "Your opponent has not responded to this challenge yet. Tap on Nudge to remind them.";
                    } else {
                        statusMessage = "Your opponent has not finished this challenge yet. Tap on Nudge to remind them.";
                    }
                    break;
                case RESIGN:
                    statusMessage = "Tap on Play to resume setting a score on your Challenge";
                    break;

                default:
                    break;
            }

            // The bottom panel is added first, so children added later are drawn over it.
            backgroundImage = ViewHelper.createBottomPanel(context);
            addView(backgroundImage);

            // Replaces the 80 set by the field initializer with its pixel value for the activity's
            // density. onMeasure and onLayout both read headerHeight as pixels.
            headerHeight = (int) ViewHelper.dpToPx(activity, 80);
            // Inflated without a parent, so it gets its layout params from
            // generateDefaultLayoutParams when it is added.
            navigationBar = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.navigation_bar_layout, null);
            addView(navigationBar);

            TextView navigationTxt = (TextView) navigationBar.findViewById(R.id.navigationBarTxt);
            navigationTxt.setText("Challenge");

            ImageButton backButton = (ImageButton) navigationBar.findViewById(R.id.navigationBackBtn);
            ViewHelper.setPressFeedback(backButton);
            // The back arrow reuses okListener, so it dismisses the popup and closes the challenge
            // just as the OK button does.
            backButton.setOnClickListener(okListener);

            opponentNameView = new TextView(context);
            opponentNameView.setTextAppearance(context, R.style.ChallengeSummaryLabel);
            addView(opponentNameView);

            vsLabel = new TextView(context);
            vsLabel.setTextAppearance(context, R.style.ChallengeSummaryVs);
            vsLabel.setText("VS");
            addView(vsLabel);

            yourNameView = new TextView(context);
            yourNameView.setTextAppearance(context, R.style.ChallengeSummaryLabel);
            addView(yourNameView);

            opponentScoreView = new TextView(context);
            opponentScoreView.setTextAppearance(context, R.style.ChallengeSummaryLabel);
            addView(opponentScoreView);

            yourScoreView = new TextView(context);
            yourScoreView.setTextAppearance(context, R.style.ChallengeSummaryLabel);
            addView(yourScoreView);

            // Each avatar starts with a coloured icon, green for the opponent and red for you;
            // loadProfileImage may replace it.
            opponentAvatar = new ImageView(context);
            opponentAvatar.setImageResource(R.drawable.green_profile_icon);
            addView(opponentAvatar);

            yourAvatar = new ImageView(context);
            yourAvatar.setImageResource(R.drawable.red_profile_icon);
            addView(yourAvatar);

            // The primary button is always created. Its icon and listener are looked up by
            // action1.
            primaryButton = ViewHelper.createImageButton(context, iconResIds.get(action1Type));
            primaryButton.setOnClickListener(actionListeners.get(action1Type));
            addView(primaryButton);

            // The second button is created only when "action2" is present. Otherwise
            // secondaryButton stays null, and onMeasure and onLayout both check for that.
            if (challengeData.has("action2")) {
                ActionType action2Type = ActionType.valueOf(challengeData.optString("action2"));

                secondaryButton = ViewHelper.createImageButton(context, iconResIds.get(action2Type));
                secondaryButton.setOnClickListener(actionListeners.get(action2Type));
                addView(secondaryButton);
            }

            // Names and scores are shown exactly as optString returns them.
            loadProfileImage(yourAvatar, R.drawable.red_profile_icon, yourProfileUrl);
            yourNameView.setText(yourName);
            yourScoreView.setText(yourScore);

            loadProfileImage(opponentAvatar, R.drawable.green_profile_icon, opponentProfileUrl);
            opponentNameView.setText(opponentName);
            opponentScoreView.setText(opponentScore);

            // The status text takes the label style as its default style resource through the
            // constructor, not through setTextAppearance.
            statusText = new TextView(context, null, 0, R.style.ChallengeSummaryLabel);
            statusText.setText(statusMessage);
            addView(statusText);

            // buttonWidth and buttonHeight start as dp values from their initializers (140 and 40)
            // and are converted in place here. At a density of 3 they become 420 and 120 px.
            buttonWidth = (int) ViewHelper.dpToPx(context, buttonWidth);
            buttonHeight = (int) ViewHelper.dpToPx(context, buttonHeight);
        }

        private ImageView backgroundImage;
        /**
         * Java runs these initializers before the constructor body despite their position, so all
         * four fields hold their starting values when the constructor reads or overwrites them.
         */
        private int headerHeight = 80;
        private int buttonHeight = 40;
        private int buttonWidth = 140;
        private ViewGroup navigationBar;

        /**
         * Loads the image at url into target with Glide, centre-cropped and cross-faded, showing
         * defaultImage until it arrives. With a null url nothing is requested and the icon set
         * earlier remains.
         */
        private void loadProfileImage(ImageView target, int defaultImage, String url) {
            if (url != null) {
                Glide.with(activity).load(url).centerCrop().placeholder(defaultImage).crossFade().into(target);
            }
        }

        /**
         * Children added without their own params get MATCH_PARENT params. onMeasure passes its
         * own specs, so these values do not affect sizes.
         */
        @Override
        protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
            return new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The view takes the full size it is offered and splits it by fractions. With 1080 by
            // 1920 and a 240 px header, the bottom panel is 672, the area for avatars and labels
            // is 1152 - 240 = 912, and each column is 540 wide.
            int myWidth = MeasureSpec.getSize(widthMeasureSpec);
            int myHeight = MeasureSpec.getSize(heightMeasureSpec);

            int bottomPanelHeight = (int) (myHeight * 0.35);
            int availableHeight = (int) (myHeight * 0.6f - headerHeight);

            int avatarHalfWidth = myWidth / 2;
            // The avatar side is the larger of 70% of a column and 40% of the available height:
            // max(378, 364.8) gives 378 in the example. It is only an upper bound, since the spec
            // is AT_MOST.
            int imageSide = (int) Math.max(avatarHalfWidth * 0.7, availableHeight * 0.4);

            int avatarMeasureSpec = MeasureSpec.makeMeasureSpec(imageSide, MeasureSpec.AT_MOST);

            // The name and score labels share what the avatar leaves: (912 - 378) / 2 = 267 px
            // high each, and at most 530 px wide, 10 less than a column.
            int textHeight = (availableHeight - imageSide) / 2;
            int textMeasureSpec = MeasureSpec.makeMeasureSpec(textHeight, MeasureSpec.AT_MOST);

            int labelWidth = MeasureSpec.makeMeasureSpec(avatarHalfWidth - 10, MeasureSpec.AT_MOST);

            yourNameView.measure(labelWidth, textMeasureSpec);
            opponentNameView.measure(labelWidth, textMeasureSpec);

            yourScoreView.measure(labelWidth, textMeasureSpec);
            opponentScoreView.measure(labelWidth, textMeasureSpec);

            opponentAvatar.measure(avatarMeasureSpec, avatarMeasureSpec);
            yourAvatar.measure(avatarMeasureSpec, avatarMeasureSpec);

            // VS may be as wide as one third of the width left after both avatars: (1080 - 756) /
            // 3 = 108 px.
            int vsSpec = MeasureSpec.makeMeasureSpec((myWidth - imageSide * 2) / 3, MeasureSpec.AT_MOST);
            vsLabel.measure(vsSpec, textMeasureSpec);

            // Only the bottom panel's height is exact, because onLayout reads its measured height
            // back as the panel height.
            backgroundImage.measure(MeasureSpec.makeMeasureSpec(myWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(bottomPanelHeight, MeasureSpec.EXACTLY));

            // The navigation bar gets at most the header height. onLayout places it at the top
            // from its measured height, while the avatars are placed from headerHeight.
            navigationBar.measure(MeasureSpec.makeMeasureSpec(myWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(headerHeight, MeasureSpec.AT_MOST));

            int buttonMeasureSpecHeight = MeasureSpec.makeMeasureSpec(buttonHeight, MeasureSpec.AT_MOST);
            int buttonMeasureSpecWidth = MeasureSpec.makeMeasureSpec(buttonWidth, MeasureSpec.AT_MOST);
            // Buttons are capped at buttonWidth by buttonHeight, which the constructor has already
            // converted to pixels. In the example the status text below then gets at most 1060 px
            // of width and 1920 - 1152 - 224 - 10 = 534 px of height.
            primaryButton.measure(buttonMeasureSpecWidth, buttonMeasureSpecHeight);
            if (secondaryButton != null) {
                secondaryButton.measure(buttonMeasureSpecWidth, buttonMeasureSpecHeight);
            }

            // The status text may take the height from the top area's 60% line down to 10 px
            // above the button row at 4/6 of the panel.
            statusText.measure(MeasureSpec.makeMeasureSpec(myWidth - 20, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(myHeight - (int) (myHeight * 0.6f) - bottomPanelHeight * 2 / 6 - 10, MeasureSpec.AT_MOST));

            // The dimensions come from the specs' sizes, whatever their mode.
            setMeasuredDimension(myWidth, myHeight);
        }

        // Avatars, names and scores sit in two columns below the navigation bar;
        // the status text and action buttons go on the bottom panel.
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int myWidth = r - l;

            // The panel height is read back from the measured background, so the panel is
            // bottom-aligned. With b at 1920 and a 672 px panel it spans 1248 to 1920.
            int bottomPanelHeight = backgroundImage.getMeasuredHeight();
            int bottomPanelTop = b - bottomPanelHeight;
            backgroundImage.layout(l, bottomPanelTop, r, b);

            // The opponent avatar's measured height serves as the side of both avatars, for width
            // as well as height.
            int imageSide = opponentAvatar.getMeasuredHeight();
            // Each avatar is centred in its half: (540 - 378) / 2 = 81. Yours spans 81..459 on the
            // left and the opponent's spans 621..999 on the right, both starting 10 px below the
            // header.
            int yourAvatarLeft = l + (((myWidth / 2) - imageSide) / 2);
            int yourAvatarTop = t + headerHeight + 10;
            int yourAvatarBottom = yourAvatarTop + imageSide;
            yourAvatar.layout(yourAvatarLeft, yourAvatarTop, yourAvatarLeft + imageSide, yourAvatarBottom);

            int opponentAvatarLeft = l + (myWidth / 2) + (((myWidth / 2) - imageSide) / 2);
            opponentAvatar.layout(opponentAvatarLeft, yourAvatarTop, opponentAvatarLeft + imageSide, yourAvatarBottom);

            navigationBar.layout(l, t, r, t + navigationBar.getMeasuredHeight());

            // Below the avatars the middle runs VS, then the names, then the scores, each 10 px
            // under the one above. VS is centred on the full width.
            int vsL = myWidth / 2 - (vsLabel.getMeasuredWidth() / 2);
            int vsT = yourAvatarBottom + 10;
            int vsB = vsT + vsLabel.getMeasuredHeight();
            vsLabel.layout(vsL, vsT, vsL + vsLabel.getMeasuredWidth(), vsB);

            int yourNameL = l + ((myWidth / 2) - yourNameView.getMeasuredWidth()) / 2;
            int yourNameT = vsB + 10;
            yourNameView.layout(yourNameL, yourNameT, yourNameL + yourNameView.getMeasuredWidth(), yourNameT + yourNameView.getMeasuredHeight());

            int opponentNameL = l + myWidth / 2 + ((myWidth / 2) - opponentNameView.getMeasuredWidth()) / 2;
            // The right-column labels have their right edge capped at r, so a wide name cannot
            // extend past the view.
            opponentNameView.layout(opponentNameL, yourNameT, Math.min(opponentNameL + opponentNameView.getMeasuredWidth(), r), yourNameT + opponentNameView.getMeasuredHeight());

            int yourScoreL = l + ((myWidth / 2) - yourScoreView.getMeasuredWidth()) / 2;
            // Both score labels start below the opponent name's height, so a taller opponent name
            // pushes both scores down.
            int yourScoreT = yourNameT + opponentNameView.getMeasuredHeight() + 10;
            yourScoreView.layout(yourScoreL, yourScoreT, yourScoreL + yourScoreView.getMeasuredWidth(), yourScoreT + yourScoreView.getMeasuredHeight());

            int opponentScoreL = l + myWidth / 2 + ((myWidth / 2) - opponentScoreView.getMeasuredWidth()) / 2;
            opponentScoreView.layout(opponentScoreL, yourScoreT, Math.min(opponentScoreL + opponentScoreView.getMeasuredWidth(), r), yourScoreT + opponentScoreView.getMeasuredHeight());

            // With two buttons, the primary ends 10 px left of centre; with 420 px buttons it
            // spans 110..530.
            int primaryButtonL = l + myWidth / 2 - 10 - primaryButton.getMeasuredWidth();
            // Buttons sit at 4/6 of the panel and the status text at 1/6 (higher when it is long).
            // With a 672 px panel that is 448 and 112 px below its top.
            int primaryButtonT = bottomPanelTop + bottomPanelHeight * 4 / 6;
            int primaryButtonR = primaryButtonL + primaryButton.getMeasuredWidth();
            int primaryButtonB = primaryButtonT + primaryButton.getMeasuredHeight();

            // A lone primary button is centred instead: 540 - 210 = 330, so it spans 330..750.
            if (secondaryButton == null) {
                primaryButtonL = l + myWidth / 2 - (primaryButton.getMeasuredWidth() / 2);
                primaryButtonR = primaryButtonL + primaryButton.getMeasuredWidth();
            }

            primaryButton.layout(primaryButtonL, primaryButtonT, primaryButtonR, primaryButtonB);

            // The second button starts 20 px after the first and reuses the primary's width and
            // vertical bounds. That gives 550..970 in the example, so the pair is symmetric about
            // the centre.
            if (secondaryButton != null) {
                primaryButtonL = primaryButtonR + 20;
                primaryButtonR = primaryButtonL + primaryButton.getMeasuredWidth();
                secondaryButton.layout(primaryButtonL, primaryButtonT, primaryButtonR, primaryButtonB);
            }

            // The text is centred at its measured width. It starts at 1/6 of the panel, or higher
            // when it would otherwise come closer than 10 px to the buttons.
            int statusTextL = l + myWidth / 2 - statusText.getMeasuredWidth() / 2;
            // Example: the panel top is 1248 and the button top is 1696. A 300 px text gives
            // min(1360, 1386) = 1360; a 400 px text gives min(1360, 1286) = 1286.
            int statusTextT = Math.min(bottomPanelTop + bottomPanelHeight / 6, primaryButtonT - 10 - statusText.getMeasuredHeight());
            statusText.layout(statusTextL, statusTextT, statusTextL + statusText.getMeasuredWidth(), statusTextT + statusText.getMeasuredHeight());
        }
    }

    /**
     * Values of a player's "acceptStatus"; the JSON text must match a constant name exactly for
     * valueOf.
     */
    public enum StatusType {
        ACCEPTED, IGNORED, ABANDONED, RESIGNED, WAITING
    }

    /**
     * Values of "result", read only when neither player's status decides the sentence. WAITING is
     * also the value used when the key is absent.
     */
    public enum Result {
        WAITING, YOU_WON, YOU_LOST, TIE
    }

    /**
     * Values of "action1" and "action2", each selecting a button icon and listener.
     */
    public enum ActionType {
        IGNORE, ACCEPT, PLAY, RESIGN, NUDGE, OK
    }

    /**
     * The listener field initializers run before this body. activity is assigned before the
     * SummaryView is built, because the SummaryView needs it.
     */
    public SRChallengeSummaryPopup(SRActivity activity, JSONObject challengeData) {
        super(activity, R.style.FullscreenTheme);

        this.activity = activity;

        // optString returns a string for a missing key instead of throwing, so the popup is still
        // built without an id.
        this.challengeId = challengeData.optString("challengeId");

        // The SummaryView constructor reads the rest of challengeData and throws on malformed
        // input, as described there.
        summaryView = new SummaryView(activity, challengeData);
        setContentView(summaryView);
    }

    /**
     * Asks for confirmation in a yes/no MessageDialog shown through the activity rather than
     * acting at once.
     */
    private View.OnClickListener ignoreListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only Yes calls ignoreChallenge (IgnoreChallenge), and both choices close the confirmation
            // first. The popup itself stays open.
            final MessageDialog dialog = new MessageDialog(activity, "Are you sure you want to Ignore this challenge?");

            dialog.addImage(R.drawable.yes_btn, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    activity.interaction.ignoreChallenge(challengeId);
                }
            });
            dialog.addImage(R.drawable.no_btn, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            activity.showDialog(dialog);
        }
    };

    /**
     * Serves both the OK action button and the navigation back button.
     */
    private View.OnClickListener okListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The popup is dismissed before the challenge is closed.
            SRChallengeSummaryPopup.this.dismiss();
            activity.closeChallenge(challengeId);
        }
    };

    /**
     * Play and accept both open the challenge with the same id; neither listener dismisses this
     * popup itself.
     */
    private View.OnClickListener playListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            activity.openChallenge(challengeId);
        }
    };

    private View.OnClickListener acceptListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            activity.openChallenge(challengeId);
        }
    };

    /**
     * Follows the same confirmation pattern as ignoreListener. No only closes the confirmation;
     * Yes closes it and then asks the activity's interaction object to resign the challenge.
     */
    private View.OnClickListener resignListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final MessageDialog dialog = new MessageDialog(activity, "Are you sure you want to Resign? Your challenger might be doing worse than you...");

            dialog.addImage(R.drawable.yes_btn, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    activity.interaction.resignChallenge(challengeId);
                }
            });
            dialog.addImage(R.drawable.no_btn, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            activity.showDialog(dialog);
        }
    };

}
