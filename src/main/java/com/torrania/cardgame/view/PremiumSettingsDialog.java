/*
 * Builds a full-screen dialog that edits the offline game settings held by an OfflineGameService.
 * The constructor takes the result of getSettings().copy() as a working object, attaches a
 * listener to each row's button, and then calls every setter once so each row shows the working
 * values. Each setter redraws one row's checkbox image and text and writes the value into the
 * working object. Checkbox listeners pass the negated current value to their setter, and picker
 * listeners open an AlertDialog list of the enum's values. Nothing reaches the service until the
 * back button compares the working object with a fresh getSettings() and, when they differ and
 * premiumUnlocked is set, calls saveSettings.
 */
package com.torrania.cardgame.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torrania.cardgame.AdManager;
import com.torrania.cardgame.SRActivity;
import com.torrania.cardgame.service.offline.DifficultyLevel;
import com.torrania.cardgame.service.offline.OfflineGameService;
import com.torrania.cardgame.service.offline.OfflineSettings;
import com.torrania.cardgame.service.offline.RobotData;
import com.torrania.cardgameplayofflinefree.R;

import java.util.Random;

/**
 * Every row is a pair of an ImageButton and a TextView found in the offline_settings layout, and
 * the row's setter always updates both.
 */
final public class PremiumSettingsDialog extends Dialog {

    /**
     * Serves as the context for every AlertDialog built here and for the MessageDialog, as the
     * target of showProgress, and as the owner of the soundPlayer that the sound toggle writes to.
     */
    final SRActivity activity;
    /**
     * Read twice: once in the constructor to take the working copy, and again in the back handler
     * as the baseline for comparison and as the target of saveSettings.
     */
    OfflineGameService settingsStore;
    /**
     * Working settings that every setter and toggle writes into; the only path from here to the
     * service is the saveSettings call in the back handler.
     */
    OfflineSettings settings;

    private final ImageButton soundButton;
    private final TextView soundText;

    private final ImageButton nilBidButton;
    private final TextView nilBidText;

    private final ImageButton difficultyLevelButton;
    private final TextView difficultyLevelText;

    private final ImageButton sandbagsButton;
    private final TextView sandbagsText;

    private final ImageButton gameOverAtButton;
    private final TextView gameOverAtText;

    private final ImageButton partnershipTypeButton;
    private final TextView partnershipTypeText;

    private final ImageButton gameTypeButton;
    private final TextView gameTypeText;

    private final ImageButton spadesWheneverButton;
    private final TextView spadesWheneverText;

    private final ImageButton tenTrickBonusButton;
    private final TextView tenTrickBonusText;

    private final ImageButton robotStealsButton;
    private final TextView robotStealsText;

    private final ImageButton ignoreInvitationButton;
    private final TextView ignoreInvitationText;

    private final ImageButton singleTapPlayButton;
    private final TextView singleTapPlayText;

    private final ImageButton purchaseButton;

    private View purchasePremiumBox;
    /**
     * Decides whether changed settings are saved on back; it starts false, and no code in this
     * class sets it.
     */
    boolean premiumUnlocked = false;

    private final View.OnClickListener difficultyLevelListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // The current difficultyLevel is passed to the adapter with the enum's values;
            // choosing row i sends adapter.getItem(i) to setDifficultyLevel, which updates the row
            // text and the working copy, while Cancel only closes the list and changes nothing.
            final EnumArrayAdapter<DifficultyLevel> adapter = new EnumArrayAdapter<DifficultyLevel>(activity, DifficultyLevel.values(), settings.difficultyLevel);
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface di, int i) {
                    di.dismiss();
                }
            });
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface di, int i) {
                    setDifficultyLevel(adapter.getItem(i));
                }
            });
            builder.show();
        }
    };
    private final View.OnClickListener gameOverLimitListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // Same picker pattern as the difficulty list, offering GameOverLimit values and
            // routing the choice through setGameOverLimit.
            final EnumArrayAdapter<RobotData.GameOverLimit> adapter = new EnumArrayAdapter<RobotData.GameOverLimit>(activity, RobotData.GameOverLimit.values(), settings.gameOverLimit);
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface di, int i) {
                    di.dismiss();
                }
            });
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface di, int i) {
                    setGameOverLimit(adapter.getItem(i));
                }
            });
            builder.show();
        }
    };
    private final View.OnClickListener deckTypeListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // Same picker pattern for DeckType; the choice goes through setDeckType, which is also
            // the method that fills gameTypeText.
            final EnumArrayAdapter<RobotData.DeckType> adapter = new EnumArrayAdapter<RobotData.DeckType>(activity, RobotData.DeckType.values(), settings.deckType);
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface di, int i) {
                    di.dismiss();
                }
            });
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface di, int i) {
                    setDeckType(adapter.getItem(i));
                }
            });
            builder.show();
        }
    };
    private final View.OnClickListener ignoreInvitationListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            // The ignore-invitations choice is kept in settings.autoPlayOn, so the toggle negates
            // that field; for example, autoPlayOn true becomes false and the row switches to the
            // notification text.
            setIgnoreInvitations(!settings.autoPlayOn);
        }
    };
    private final View.OnClickListener nilBidListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            setNilBids(!settings.nilBidOn);
        }
    };
    private final View.OnClickListener sandbagsListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            setSandbags(!settings.sandbagsOn);
        }
    };
    private final View.OnClickListener robotStealsListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            // The robot-steals choice is kept in settings.showCardsOn, which is the field negated
            // here.
            setRobotSteals(!settings.showCardsOn);
        }
    };
    private final View.OnClickListener singleTapPlayListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            // The single-tap choice is kept in settings.hintsOn, which is the field negated here.
            setSingleTapPlay(!settings.hintsOn);
        }
    };
    private final View.OnClickListener soundListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            // Sound is also pushed to activity.soundPlayer at once, so it follows the toggle while
            // the dialog is open, whatever back later does with the working settings.
            boolean anEnabled = !settings.soundOn;
            setSoundEnabled(anEnabled);
            activity.soundPlayer.soundOn = anEnabled;
        }
    };
    private final View.OnClickListener spadesWheneverListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            setSpadesWhenever(!settings.spadesWheneverOn);
        }
    };
    private final View.OnClickListener tenTrickBonusListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            // The ten-trick bonus choice is kept in settings.tutorialOn, which is the field
            // negated here.
            setTenTrickBonus(!settings.tutorialOn);
        }
    };

    private final View.OnClickListener partnershipListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // Same picker pattern for PartnershipType, with the choice routed through
            // setPartnershipType.
            final EnumArrayAdapter<RobotData.PartnershipType> adapter = new EnumArrayAdapter<RobotData.PartnershipType>(activity, RobotData.PartnershipType.values(), settings.partnershipType);
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface di, int i) {
                    di.dismiss();
                }
            });
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                    setPartnershipType(adapter.getItem(which));
                }
            });
            builder.show();
        }
    };
    private final View.OnClickListener purchaseListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            // Only shows a progress message through the activity; it changes neither the working
            // settings nor premiumUnlocked.
            activity.showProgress("Connecting to play store");
        }
    };

    public PremiumSettingsDialog(final SRActivity context, OfflineGameService settingsStore) {
        super(context, R.style.FullscreenTheme);
        activity = context;
        this.settingsStore = settingsStore;
        // All later setters write into the object returned by copy(), and the back handler reads
        // getSettings() again to compare against it.
        settings = settingsStore.getSettings().copy();
        // The layout must be set before any findViewById below, because each lookup searches this
        // content view.
        setContentView(R.layout.offline_settings);

        // Show an interstitial on about half of the openings
        if (new Random().nextInt(2) == 1) {
            AdManager.showInterstitial(activity);
        }
        ((TextView) findViewById(R.id.navigationBarTxt)).setText("Premium Settings");
        // The back button is the only place in this class that can save the working settings or
        // close the dialog.
        final ImageButton backBtn = (ImageButton) findViewById(R.id.navigationBackBtn);
        ViewHelper.setPressFeedback(backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Unchanged settings close right away; changes are saved only with premium unlocked
                boolean equal = false;
                OfflineSettings s = settings;
                OfflineSettings saved = settingsStore.getSettings();
                // When both references point to one object there is nothing to compare, so the
                // settings count as unchanged.
                if (s == saved) {
                    equal = true;
                } else {
                    // Fifteen fields are compared with ==, and any single difference means a
                    // change. Three of them (blindNilRule, blindNilPassingRule, chosenDeckType)
                    // have no row here, yet they still take part. For example, toggling nil bids
                    // twice restores the original value, so the check passes and back closes
                    // without a prompt.
                    if (s.soundOn == saved.soundOn
                            && s.nilBidOn == saved.nilBidOn
                            && s.sandbagsOn == saved.sandbagsOn
                            && s.spadesWheneverOn == saved.spadesWheneverOn
                            && s.tutorialOn == saved.tutorialOn
                            && s.showCardsOn == saved.showCardsOn
                            && s.hintsOn == saved.hintsOn
                            && s.autoPlayOn == saved.autoPlayOn
                            && s.difficultyLevel == saved.difficultyLevel
                            && s.gameOverLimit == saved.gameOverLimit
                            && s.partnershipType == saved.partnershipType
                            && s.deckType == saved.deckType
                            && s.blindNilRule == saved.blindNilRule
                            && s.blindNilPassingRule == saved.blindNilPassingRule
                            && s.chosenDeckType == saved.chosenDeckType) {
                        equal = true;
                    }
                }
                if (equal) {
                    dismiss();
                } else {
                    // With premium unlocked, the working copy is saved first and the dialog is
                    // closed afterwards.
                    if (premiumUnlocked) {
                        settingsStore.saveSettings(settings);
                        dismiss();
                    } else {
                        // When changes exist without premium, a MessageDialog offers two image
                        // buttons, one for purchasing and one for reverting, and this dialog stays
                        // open until one of them acts.
                        final MessageDialog message = new MessageDialog(activity, "These settings will be reverted to default values unless you purchase premium options feature?");
                        message.addImage(R.drawable.purchase_btn, new View.OnClickListener() {
                            @Override
                            public final void onClick(View v) {
                                // The purchase choice closes only the message, so this dialog
                                // stays open with the edits still in the working copy.
                                activity.showProgress("Connecting to play store");
                                message.dismiss();
                            }
                        });
                        message.addImage(R.drawable.revert_btn, new View.OnClickListener() {
                            @Override
                            public final void onClick(View v) {
                                // The revert choice closes the message and then this dialog
                                // without calling saveSettings, so the service keeps its values
                                // and the working copy is dropped.
                                message.dismiss();
                                dismiss();
                            }
                        });
                        message.show();
                    }
                }
            }
        });

        // These final view fields are each assigned exactly once, after setContentView, and the
        // setters at the end of the constructor depend on all of them being set.
        soundButton = (ImageButton) findViewById(R.id.soundBoxBtn);
        soundText = (TextView) findViewById(R.id.soundBoxText);

        nilBidButton = (ImageButton) findViewById(R.id.nilBidBtn);
        nilBidText = (TextView) findViewById(R.id.nilBidText);

        difficultyLevelButton = (ImageButton) findViewById(R.id.difficultyLevelBtn);
        difficultyLevelText = (TextView) findViewById(R.id.difficultyLevelText);

        sandbagsButton = (ImageButton) findViewById(R.id.sandbagsBtn);
        sandbagsText = (TextView) findViewById(R.id.sandbagsText);

        gameOverAtButton = (ImageButton) findViewById(R.id.gameOverAtBoxBtn);
        gameOverAtText = (TextView) findViewById(R.id.gameOverAtText);

        partnershipTypeButton = (ImageButton) findViewById(R.id.partnershipTypeBtn);
        partnershipTypeText = (TextView) findViewById(R.id.partnershipTypeText);

        gameTypeButton = (ImageButton) findViewById(R.id.gameTypeBoxBtn);
        gameTypeText = (TextView) findViewById(R.id.gameTypeBoxText);

        spadesWheneverButton = (ImageButton) findViewById(R.id.spadesWheneverBoxBtn);
        spadesWheneverText = (TextView) findViewById(R.id.spadesWheneverBoxText);

        tenTrickBonusButton = (ImageButton) findViewById(R.id.tenTrickBonusBoxBtn);
        tenTrickBonusText = (TextView) findViewById(R.id.tenTrickBonusBoxText);

        robotStealsButton = (ImageButton) findViewById(R.id.robotStealsBoxBtn);
        robotStealsText = (TextView) findViewById(R.id.robotStealsBoxText);

        ignoreInvitationButton = (ImageButton) findViewById(R.id.ignoreInvitationBoxBtn);
        ignoreInvitationText = (TextView) findViewById(R.id.ignoreInvitationBoxText);

        singleTapPlayButton = (ImageButton) findViewById(R.id.singleTapPlayBoxBtn);
        singleTapPlayText = (TextView) findViewById(R.id.singleTapPlayBoxText);

        purchaseButton = (ImageButton) findViewById(R.id.purchaseBtn);
        purchasePremiumBox = findViewById(R.id.purchasePremiumBox);

        // Press feedback is applied to every row button and to the purchase button, but not a
        // second time to the back button, which already received it above.
        ViewHelper.setPressFeedback(soundButton);
        ViewHelper.setPressFeedback(nilBidButton);
        ViewHelper.setPressFeedback(difficultyLevelButton);
        ViewHelper.setPressFeedback(sandbagsButton);
        ViewHelper.setPressFeedback(gameOverAtButton);
        ViewHelper.setPressFeedback(partnershipTypeButton);
        ViewHelper.setPressFeedback(gameTypeButton);
        ViewHelper.setPressFeedback(spadesWheneverButton);
        ViewHelper.setPressFeedback(tenTrickBonusButton);
        ViewHelper.setPressFeedback(robotStealsButton);
        ViewHelper.setPressFeedback(ignoreInvitationButton);
        ViewHelper.setPressFeedback(singleTapPlayButton);
        ViewHelper.setPressFeedback(purchaseButton);

        // The listener fields are initialised before this constructor body runs, but they read
        // activity and settings only when clicked, and by then both have been assigned.
        soundButton.setOnClickListener(soundListener);
        nilBidButton.setOnClickListener(nilBidListener);
        sandbagsButton.setOnClickListener(sandbagsListener);
        gameOverAtButton.setOnClickListener(gameOverLimitListener);
        partnershipTypeButton.setOnClickListener(partnershipListener);
        gameTypeButton.setOnClickListener(deckTypeListener);
        spadesWheneverButton.setOnClickListener(spadesWheneverListener);
        tenTrickBonusButton.setOnClickListener(tenTrickBonusListener);
        robotStealsButton.setOnClickListener(robotStealsListener);
        ignoreInvitationButton.setOnClickListener(ignoreInvitationListener);
        singleTapPlayButton.setOnClickListener(singleTapPlayListener);
        purchaseButton.setOnClickListener(purchaseListener);

        difficultyLevelButton.setOnClickListener(difficultyLevelListener);

        // Passing each setter the copy's own value draws its row and writes back the same value,
        // so the working copy still equals the stored settings and an immediate back closes at
        // once.
        setSoundEnabled(settings.soundOn);
        setNilBids(settings.nilBidOn);
        setDifficultyLevel(settings.difficultyLevel);
        setSandbags(settings.sandbagsOn);
        setDeckType(settings.deckType);
        setGameOverLimit(settings.gameOverLimit);
        setPartnershipType(settings.partnershipType);
        setSpadesWhenever(settings.spadesWheneverOn);
        setTenTrickBonus(settings.tutorialOn);
        setRobotSteals(settings.showCardsOn);
        setSingleTapPlay(settings.hintsOn);
        setIgnoreInvitations(settings.autoPlayOn);
    }

    /**
     * Like the other checkbox setters, this picks the on or off image and text, then stores the
     * flag, here in settings.hintsOn.
     */
    final public void setSingleTapPlay(boolean enabled) {
        if (enabled) {
            singleTapPlayButton.setImageResource(R.drawable.checkbox_on);
            singleTapPlayText.setText("Single tap play is enabled.");
        } else {
            singleTapPlayButton.setImageResource(R.drawable.checkbox_off);
            singleTapPlayText.setText("Single tap play is disabled. Tap twice to make your bid or play your card.");
        }
        settings.hintsOn = enabled;
    }

    /**
     * Stores the flag in settings.autoPlayOn, the same field that ignoreInvitationListener
     * negates.
     */
    final public void setIgnoreInvitations(boolean enabled) {
        if (enabled) {
            ignoreInvitationButton.setImageResource(R.drawable.checkbox_on);
            ignoreInvitationText.setText("Invitations from Online players are ignored.");
        } else {
            ignoreInvitationButton.setImageResource(R.drawable.checkbox_off);
            ignoreInvitationText.setText("Every time someone joins an online table you will be notified. You can skip it until the next game.");
        }
        settings.autoPlayOn = enabled;
    }

    /**
     * Stores the flag in settings.showCardsOn, the same field that robotStealsListener negates.
     */
    final public void setRobotSteals(boolean enabled) {
        if (enabled) {
            robotStealsButton.setImageResource(R.drawable.checkbox_on);
            robotStealsText.setText("Robot Partner (North) steals your tricks if it thinks it is better for the team.");
        } else {
            robotStealsButton.setImageResource(R.drawable.checkbox_off);
            robotStealsText.setText("Robot Partner (North) never steals your tricks even if he thinks its better for the team.");
        }
        settings.showCardsOn = enabled;
    }

    /**
     * Stores the flag in settings.spadesWheneverOn; the text states whether spades can be led at
     * any time or only after they are broken.
     */
    final public void setSpadesWhenever(boolean checked) {
        if (checked) {
            spadesWheneverButton.setImageResource(R.drawable.checkbox_on);
            spadesWheneverText.setText("Spades can be led anytime during the game.");
        } else {
            spadesWheneverButton.setImageResource(R.drawable.checkbox_off);
            spadesWheneverText.setText("Spades can be led only after they have been broken.");
        }
        settings.spadesWheneverOn = checked;
    }

    /**
     * Stores the flag in settings.tutorialOn, the same field that tenTrickBonusListener negates.
     */
    final public void setTenTrickBonus(boolean enabled) {
        if (enabled) {
            tenTrickBonusButton.setImageResource(R.drawable.checkbox_on);
            tenTrickBonusText.setText("A team bidding and winning 10 or more tricks gets 100 extra points.");
        } else {
            tenTrickBonusButton.setImageResource(R.drawable.checkbox_off);
            tenTrickBonusText.setText("Ten trick bonus is disabled.");
        }
        settings.tutorialOn = enabled;
    }

    /**
     * Only the checkbox, text and working settings change here. The listener is what also updates
     * the activity's soundPlayer.
     */
    final public void setSoundEnabled(boolean enabled) {
        if (enabled) {
            soundButton.setImageResource(R.drawable.checkbox_on);
            soundText.setText("Sound is enabled in offline games.");
        } else {
            soundButton.setImageResource(R.drawable.checkbox_off);
            soundText.setText("Sound is disabled in offline games.");
        }
        settings.soundOn = enabled;
    }

    /**
     * Stores the flag in settings.nilBidOn, which nilBidListener negates on each click.
     */
    final public void setNilBids(boolean enabled) {
        if (enabled) {
            nilBidButton.setImageResource(R.drawable.checkbox_on);
            nilBidText.setText("Nil bids are enabled. A player bidding zero must not get any tricks.");
        } else {
            nilBidButton.setImageResource(R.drawable.checkbox_off);
            nilBidText.setText("Nil bids are disabled.");
        }
        settings.nilBidOn = enabled;
    }

    /**
     * Stores the flag in settings.sandbagsOn; the on text describes a deduction of 100 points for
     * every ten bags.
     */
    final public void setSandbags(boolean enabled) {
        if (enabled) {
            sandbagsButton.setImageResource(R.drawable.checkbox_on);
            sandbagsText.setText("Sandbags are enabled. A hundred points are deducted from your score for every ten bags.");
        } else {
            sandbagsButton.setImageResource(R.drawable.checkbox_off);
            sandbagsText.setText("Sandbags are disabled.");
        }
        settings.sandbagsOn = enabled;
    }

    /**
     * The row shows the constant's name() exactly as declared; a null type fails at name() before
     * the working copy changes.
     */
    final public void setDifficultyLevel(DifficultyLevel type) {
        difficultyLevelText.setText(type.name());
        settings.difficultyLevel = type;
    }

    /**
     * Each listed constant maps to one description. A constant that is not listed reaches the
     * default branch and throws before either the text or the working copy changes. A null type
     * throws NullPointerException at the switch.
     */
    final public void setDeckType(RobotData.DeckType type) {
        String description = "";
        switch (type) {
            case AlwaysAsk:
                description = "Always everytime - You will be prompted to choose the game type everytime you start an offline game.";
                break;
            case Standard:
                description = "Standard - Uses a standard deck of cards without any jokers.";
                break;
            case Classic:
                description = "Classic - Uses a deck with two jokers.";
                break;
            case DeucesHigh:
                description = "Deuces High - All four dueces have been replaced by Jokers. Low, High, Small and Big!";
                break;
            case Suicide:
                description = "Suicide - Uses a standard deck of cards. One player in each team must bid Nil!";
                break;
            case Mirror:
                description = "Mirror - Uses a standard deck of cards. Each player must bid equal to the number of Spades they have in their hand!";
                break;
            case BagEm:
                description = "BagEm - A BagEm game uses a standard deck of cards. All players bid 1 and just bag the opponents.";
                break;
            default:
                throw new RuntimeException("What is this deck type " + type);
        }
        // Every path that reaches this point has replaced the empty starting description.
        gameTypeText.setText(description);
        settings.deckType = type;
    }

    /**
     * Only Partnership and Solo have descriptions; any other constant throws, and the row and
     * working copy are left untouched.
     */
    final public void setPartnershipType(RobotData.PartnershipType type) {
        String description;
        switch (type) {
            case Partnership:
                description = "Partnership - You partner with the Robot sitting accross and play against the other two.";
                break;
            case Solo:
                description = "Solo - Each player bids and plays for himself. There is no partnership.";
                break;
            default:
                throw new RuntimeException("What is this Partnership type " + type);
        }
        partnershipTypeText.setText(description);
        settings.partnershipType = type;
    }

    /**
     * FiveHundred and TwoFifty show point targets, while EightDeals and FourDeals show deal
     * counts. Any other constant throws before the row or the working copy changes.
     */
    final public void setGameOverLimit(RobotData.GameOverLimit type) {
        String description = "";
        switch (type) {
            case FiveHundred:
                description = "500 points";
                break;
            case TwoFifty:
                description = "250 points";
                break;
            case EightDeals:
                description = "8 Deals";
                break;
            case FourDeals:
                description = "4 Deals";
                break;
            default:
                throw new RuntimeException("What is this deck type " + type);
        }
        // The text and the working copy are updated only after a description was found, so a throw
        // leaves both unchanged.
        gameOverAtText.setText(description);
        settings.gameOverLimit = type;
    }
}
