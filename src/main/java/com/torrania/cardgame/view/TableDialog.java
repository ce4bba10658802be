/*
 * Draws a spades-style four-seat card table in a full-screen dialog and updates it from JSON
 * server events. The constructor builds the first seats, hand, scores and current turn from the
 * table data. After that, dispatchEvent either hands an event straight to handleServerEvent or
 * puts it in a FIFO queue where only one game event runs at a time. A queued handler takes the
 * canProcessEvent gate and returns it through releaseQueue, often only when a card, bid or trick
 * animation ends, so events play on screen in order. Bid and card taps are checked against the
 * allowed sets of the current turn before the move is sent through the interaction.
 */
package com.torrania.cardgame.view;

import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.torrania.cardgame.AdManager;
import com.torrania.cardgame.ChatMessage;
import com.torrania.cardgame.SRActivity;
import com.torrania.cardgame.Side;
import com.torrania.cardgame.SoundPlayer;
import com.torrania.cardgame.Team;
import com.torrania.cardgame.service.Interaction;
import com.torrania.cardgame.service.SROfflineTrackerClient;
import com.torrania.cardgame.service.offline.JsonUtil;
import com.torrania.cardgame.service.offline.RobotData;
import com.torrania.cardgameplayofflinefree.R;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The outer dialog holds the state that the inner TableView shares: the event queue and its gate,
 * the chat adapter and chat dialog, the tap mode and the challenge id.
 */
public class TableDialog extends Dialog {

    private static final String logTag = TableDialog.class.getSimpleName();

    // Events of these types are queued and handled one after another.
    protected static Set<String> queuedEventNames = new HashSet<String>(Arrays.asList("PlayerJoined", "PlayerLeft", "CardsDealt",
            "PlayerTurn", "PlayerState", "PlayerBids", "CardPlayed", "TrickWin", "ScoreSummary",
            "GameState"));

    /**
     * True while no queued event is being handled. processNextEvent sets it false before running a
     * handler and releaseQueue sets it true again, so this one flag gates the whole queue.
     */
    protected boolean canProcessEvent = true;

    protected final Interaction interaction;
    protected final SRActivity activity;
    protected final SoundPlayer soundPlayer;

    protected ChatAdapter chatAdapter = null;
    protected ChatDialog chatDialog = null;
    /**
     * Queued events waiting for the gate. dispatchEvent appends them and processNextEvent removes
     * them one at a time, oldest first.
     */
    protected Queue<JSONObject> pendingEvents = new ArrayDeque<JSONObject>();
    /**
     * Copied from the hints setting. When true, one tap sends a bid or plays a card. When false,
     * the first tap only selects and a second tap on the same view acts. Cards follow this flag as
     * well as bids.
     */
    protected boolean singleTapBids = false;
    /**
     * Null when the table data has no challengeId key. It is sent with every ready, bid, card and
     * leave call.
     */
    protected String challengeId;
    protected final TableView tableView;

    public TableDialog(SRActivity activity, Interaction interaction, SoundPlayer soundPlayer,
                       JSONObject tableData) {
        super(activity, R.style.GameDialogTheme);
        this.interaction = interaction;
        this.activity = activity;
        this.soundPlayer = soundPlayer;
        chatAdapter = new ChatAdapter(activity);
        singleTapBids = interaction.getSettings().hintsOn;
        // Set before the TableView is built, because the TableView constructor reads challengeId
        // to decide chat button visibility.
        challengeId = tableData.has("challengeId") ? tableData.optString("challengeId") : null;
        tableView = new TableView(tableData);
        setContentView(tableView);
        // Each new table dialog asks AdManager to show an interstitial.
        AdManager.showInterstitial(activity);
    }

    public final String getChallengeId() {
        return challengeId;
    }

    public final void dispatchEvent(final JSONObject event) {
        // A queued name is appended and a run is scheduled; the run does nothing while another
        // queued event still holds the gate. Any other name, such as chat, typing or preference
        // updates, is handled at once, even during a queued event, and never touches the gate.
        if (queuedEventNames.contains(event.optString("eventName"))) {
            pendingEvents.add(event);
            tableView.processNextEvent();
        } else {
            tableView.handleServerEvent(event);
        }
    }

    /**
     * Holds the table layout and all event handling. It keeps one seat per side, the allowed bids
     * and cards for South's current turn, the latest score summary and the last trick, so dialogs
     * can be reopened from them.
     */
    final class TableView extends SpadesTableView {

        private JSONObject scoreSummary;
        /**
         * Table phase, read from the table data and changed by CardsDealt and by any player update
         * that carries tableState. updateTableControls treats "PLAYING" as one layout and every
         * other value as the waiting layout.
         */
        private String tableState;
        private final JSONObject tableData;
        /**
         * The weak references let resetView close these dialogs while they are alive without
         * keeping closed dialogs reachable.
         */
        private WeakReference<TrickWinnerDialog> trickDialogRef;
        /**
         * The last completed trick, shown by the last-round button. updateTrickDetails stores it
         * here.
         */
        private JSONObject trickDetails;
        private final boolean leaveEnabled;
        private WeakReference<RoundResultDialog> scoreDialogRef;
        /**
         * These sets are filled only during South's turn and cleared once a bid or card is sent,
         * so empty sets mean it is not the local player's turn.
         */
        private Set<Integer> allowedBids = new HashSet<Integer>();
        private Set<String> allowedCards = new HashSet<String>();

        /**
         * The constructor treats the South entry as the local player: only South's data sets up
         * the hand and the allowed moves.
         */
        private EnumMap<Side, PlayerSeat> playerSeatMap = new EnumMap<Side, PlayerSeat>(Side.class);
        /**
         * This client's seat index, read from the table data and 0 when missing. Every conversion
         * to a Side uses it as the reference seat.
         */
        private int clientPosition = 0;

        TableView(final JSONObject tableData) {
            super(activity);
            this.tableData = tableData;

            // Seats are created before any listener or update below uses playerSeatMap. scoreViews
            // needs an entry for every Side, or this loop fails.
            for (Side s : Side.values()) {
                playerSeatMap.put(s, new PlayerSeat(s));
                scoreViews.get(s).setOnClickListener(scoreClickListener);
            }

            readyButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Only the ready call is sent and the button hidden. The seat's READY state
                    // arrives later through a PlayerState event.
                    interaction.playerReady(challengeId);
                    showInstruction("Waiting for other players...", false);
                    readyButton.setVisibility(View.GONE);
                }
            });

            lastRoundButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Reopens the last trick from the stored trickDetails. The weak reference lets
                    // resetView dismiss this dialog when a turn starts or cards are dealt.
                    TrickWinnerDialog dialog = new TrickWinnerDialog(activity, trickDetails,
                            clientPosition, getCardRectMap(), partnershipType);
                    activity.showDialog(dialog);
                    trickDialogRef = new WeakReference<TrickWinnerDialog>(dialog);
                }
            });

            for (BidButton b : bidButtons) {
                b.setOnClickListener(bidClickListener);
            }
            leaveTableButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.leaveTable(challengeId);
                }
            });

            chatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The chat dialog is created on first use and then reused, so the shared
                    // chatAdapter keeps its history between openings.
                    if (chatDialog == null) {
                        chatDialog = new ChatDialog(activity, chatAdapter);
                    }
                    activity.showDialog(chatDialog);
                }
            });

            // partnershipType must be set before the seats are updated below, because avatar
            // choice in updateStatus and the score layout both read it.
            setPartnershipType(tableData.optString("partnershipType"));
            leaveEnabled = tableData.optBoolean("enableLeave");
            // Chat counts as enabled when the key is missing.
            boolean chatEnabled = true;
            if (tableData.has("chatEnabled")) {
                chatEnabled = tableData.optBoolean("chatEnabled");
            }

            if (!chatEnabled) {
                chatButton.setVisibility(View.GONE);
            } else if (challengeId == null) {
                chatButton.setVisibility(View.VISIBLE);
            }

            clientPosition = tableData.optInt("clientPosition");
            JSONObject players = tableData.optJSONObject("players");
            tableState = tableData.optString("state");
            // -1 means the timer is unknown. startTurn calls resetView only for a time of 0 or
            // more, so restoring a table without secondsLeft leaves open dialogs alone.
            int timeLeft = -1;
            if (tableData.has("secondsLeft")) {
                timeLeft = tableData.optInt("secondsLeft");
            }
            JSONArray bids = null;
            JSONArray cards = null;

            String myStatus = null;
            // Players are keyed "0" to "3". A missing key leaves that seat without player data,
            // and updateTableControls counts it as a free seat.
            for (int i = 0; i < 4; i++) {
                JSONObject player = players.optJSONObject(String.valueOf(i));
                if (player != null) {
                    Side s = Side.fromPlayerPosition(clientPosition, player);
                    if (s == Side.South) {
                        int bid = -1;
                        String cardPlayed = null;
                        if (player.has("bid")) {
                            bid = player.optInt("bid");
                        }
                        myStatus = player.optString("state");
                        if (player.has("cardPlayed")) {
                            cardPlayed = player.optString("cardPlayed");
                        }
                        if (player.has("cards")) {
                            setupHand(player);
                        }
                        // Allowed moves are kept only if South has not yet bid or played. For
                        // example, data with "bid": 4 and a bidsAllowed array leaves bids null, so
                        // no bidding restarts.
                        if (player.has("bidsAllowed") && bid == -1) {
                            bids = player.optJSONArray("bidsAllowed");
                        }
                        if (player.has("cardsAllowed") && cardPlayed == null) {
                            cards = player.optJSONArray("cardsAllowed");
                        }
                    }
                    playerSeatMap.get(s).updatePlayer(player);
                }
            }

            // Runs after every seat is filled, because it counts occupied seats and reads South's
            // state.
            updateTableControls();
            updateTrickDetails(tableData);
            if (tableData.has("scoreSummary")) {
                scoreSummary = tableData.optJSONObject("scoreSummary");
                updateScoreViews();
            }

            // On a live hand the turn is resumed. Passing false means another seat's counter will
            // not release the queue, since no queued event holds it during construction.
            if ("PLAYING".equals(tableState)) {
                if (tableData.has("turnOf")) {
                    int client = tableData.optInt("turnOf");
                    Side turnOf = Side.fromSeatOffset(clientPosition, client);
                    startTurn(turnOf, timeLeft, bids, cards, false);
                }
            } else if ("WATCHING_SCORE".equals(tableState)) {
                // After a round, the score dialog opens only if South has not already pressed
                // ready.
                if (!"READY".equals(myStatus)) {
                    showScoreDialog(false);
                }
            }
        }

        /**
         * Sends through activity.interaction, not through the dialog's own interaction field.
         */
        private void sendBid(int bid) {
            activity.interaction.placeBid(bid, challengeId);
        }

        private OnClickListener bidClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!(v instanceof BidButton)) {
                    return;
                }
                BidButton b = (BidButton) v;
                // In two-tap mode, for example, a first tap on 4 resets every button and selects
                // 4. A second tap on 4 then sends 4 if it is in allowedBids. Any disallowed value
                // only shows the error text.
                if (b.selected || singleTapBids) {
                    int bid = b.getBid();
                    if (allowedBids.contains(bid)) {
                        sendBid(bid);
                        b.reset();
                        showSouthPanel();
                        // Clearing the set sends every later tap to the error branch until the
                        // next turn fills it again. releaseQueue then frees the queue, which the
                        // PlayerTurn event held while waiting for this bid.
                        allowedBids.clear();
                        releaseQueue();
                    } else {
                        showInstruction("Your team bid exceeds 13. Please choose a lesser bid",
                                true);
                    }
                } else {
                    for (BidButton bb : bidButtons) {
                        bb.reset();
                    }
                    b.selected = true;
                    b.setBackgroundResource(R.drawable.bid_selected);
                }
            }
        };

        /**
         * Dismisses the score dialog, the last-trick dialog and every seat's profile dialog that
         * is still alive. It skips references that are null or already cleared.
         */
        private void resetView() {
            if (scoreDialogRef != null) {
                RoundResultDialog d = scoreDialogRef.get();
                if (d != null) {
                    d.dismiss();
                }
            }
            if (trickDialogRef != null) {
                TrickWinnerDialog d = trickDialogRef.get();
                if (d != null) {
                    d.dismiss();
                }
            }
            for (PlayerSeat s : playerSeatMap.values()) {
                if (s.profileDialogRef != null) {
                    PlayerRatingDialog dialog = s.profileDialogRef.get();
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            }
        }

        private OnClickListener cardClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                CardView cardView = (CardView) v;
                String card = cardView.getCard();

                // A selected card, or any card in single-tap mode, is checked in order: not the
                // player's turn, allowed, a spade lead, and otherwise a suit rule.
                if (cardView.selected || singleTapBids) {
                    if (allowedCards.isEmpty()) {
                        showInstruction("Please wait for your turn.", true);
                    } else if (allowedCards.contains(card)) {
                        activity.interaction.playCard(card, challengeId);
                        // Removing the listener stops a second tap from playing the same card. The
                        // queue is released when the card's animation ends, not here.
                        cardView.setOnClickListener(null);
                        cardView.clearSelection();
                        playCardAnimated(Side.South, card, releaseQueueOnEnd());
                        soundPlayer.playCardSound(Side.South, card);
                        allowedCards.clear();
                    } else if (cardView.card.startsWith("S") && !hasPlayedCards()) {
                        showInstruction("Spades cannot be led unless its broken", true);
                    } else {
                        showInstruction("You must follow the leading suit", true);
                    }
                } else {
                    // On a first tap, every hand card's selection is cleared, skipping empty
                    // slots, and this card alone gets the selection background and padding.
                    for (CardView c : handCardViews) {
                        if (c != null) {
                            c.clearSelection();
                        }
                    }
                    cardView.setBackgroundResource(R.drawable.card_selection);
                    cardView.selected = true;
                    cardView.setPadding(2, 2, 2, 2);
                }
            }
        };

        private OnClickListener scoreClickListener = new OnClickListener() {
            @Override
            public void onClick(final View v) {
                showScoreDialog(true);
            }
        };

        /**
         * Places each card code from player.cards into hand slot i. A slot for which setHandCard
         * returns null gets no click listener.
         */
        private void setupHand(JSONObject player) {
            showCardContainers();
            JSONArray cards = player.optJSONArray("cards");
            for (int i = 0; i < cards.length(); i++) {
                String card = cards.optString(i);
                CardView view = setHandCard(i, card);
                if (view != null) {
                    view.setOnClickListener(cardClickListener);
                }
            }
        }

        private void updateScoreViews() {
            JSONArray scores = scoreSummary.optJSONArray("teamScores");
            // The parity of the client seat picks our team's entry: seats 0 and 2 use
            // teamScores[0], and seats 1 and 3 use teamScores[1].
            int ourScores = clientPosition % 2;
            int size = scores.length();
            if (partnershipType == RobotData.PartnershipType.Solo) {
                for (int i = 0; i < size; i++) {
                    JSONObject o = scores.optJSONObject(i);
                    // In solo mode each entry i belongs to one player and is shown on the side of
                    // seat i. Bags are shown modulo 10, so 120 points with 23 bags reads "120/3".
                    String text = o.optInt("finalScore") + "/" + o.optInt("totalBags") % 10;
                    scoreViews.get(Side.fromSeatOffset(clientPosition, i)).setText(text);
                }
            } else {
                // In partnership mode only the first two entries are read. With clientPosition 3,
                // ourScores is 1, so teamScores[1] goes on North and South and teamScores[0] on
                // West and East.
                for (int i = 0; i < 2; i++) {
                    JSONObject o = scores.optJSONObject(i);
                    String text = o.optInt("finalScore") + "/" + o.optInt("totalBags") % 10;
                    if (ourScores == i) {
                        scoreViews.get(Side.North).setText(text);
                        scoreViews.get(Side.South).setText(text);
                    } else {
                        scoreViews.get(Side.West).setText(text);
                        scoreViews.get(Side.East).setText(text);
                    }
                }
            }
        }

        /**
         * checkFinal is true only when a score view is tapped; after a round's summary it is
         * false. The rules array comes from the table data given to the constructor.
         */
        public void showScoreDialog(boolean checkFinal) {
            RoundResultDialog dialog = new RoundResultDialog(activity, scoreSummary, clientPosition,
                    checkFinal, partnershipType, tableData.optJSONArray("rules"));
            // The score dialog is shown with the activity's dismiss listener, and its weak
            // reference lets resetView close it later.
            activity.showDialogWithListeners(dialog, activity.dialogDismissListener, null);
            scoreDialogRef = new WeakReference<>(dialog);
        }

        /**
         * Called with the table data at start and with each TrickWin event. Input without
         * trickDetails hides the button but keeps the stored details.
         */
        private void updateTrickDetails(final JSONObject tableData) {
            if (tableData.has("trickDetails")) {
                trickDetails = tableData.optJSONObject("trickDetails");
                lastRoundButton.setVisibility(View.VISIBLE);
            } else {
                lastRoundButton.setVisibility(View.GONE);
            }
        }

        private void updateTableControls() {
            // An online table's tracker runs only while it waits for players: it ends here and is
            // restarted below while seats are still empty.
            if (activity.mode == Interaction.Mode.Online && activity.offlineTracker != null) {
                activity.offlineTracker.stop();
                activity.offlineTracker = null;
            }
            // During play, the leave button follows enableLeave. In any other state it is always
            // shown.
            if ("PLAYING".equals(tableState)) {
                if (leaveEnabled) {
                    leaveTableButton.setVisibility(View.VISIBLE);
                } else {
                    leaveTableButton.setVisibility(View.GONE);
                }
                readyButton.setVisibility(View.GONE);
                showInstruction("", false);
            } else {
                leaveTableButton.setVisibility(View.VISIBLE);
                // A seat counts as taken when it has player data. PlayerLeft resets that data to
                // null.
                int playerCount = 0;
                for (PlayerSeat s : playerSeatMap.values()) {
                    if (s.playerData != null) {
                        playerCount++;
                    }
                }
                if (playerCount != 4) {
                    showInstruction("Waiting for players...", false);
                    readyButton.setVisibility(View.GONE);
                    // Restart offline tracking while waiting for the table to fill up.
                    activity.offlineTracker = new SROfflineTrackerClient(activity);
                    SROfflineTrackerClient client = activity.offlineTracker;
                    client.start();
                    client.active = true;
                    client.retryCount = 0;
                    client.sequence = 1L;
                    client.startingAction = SROfflineTrackerClient.StartingAction.OfflineInvite;
                } else if ("READY".equals(playerSeatMap.get(Side.South).playerState)) {
                    showInstruction("Waiting for others to get ready...", false);
                    readyButton.setVisibility(View.GONE);
                } else {
                    showInstruction("Tap on Ready", false);
                    readyButton.setVisibility(View.VISIBLE);
                    if (chatDialog != null) {
                        chatDialog.showInstruction("Table is full. Please tap on ready!");
                    }
                }
            }
            // Buttons and texts may have changed visibility above, so a new layout pass is
            // requested.
            requestLayout();
        }

        /**
         * Runs on the view's thread after the current callback returns. It handles at most one
         * queued event, and only when canProcessEvent is true. The flag stays false until the
         * handler calls releaseQueue, so a handler that never reaches releaseQueue stops the
         * queue.
         */
        public void processNextEvent() {
            post(new Runnable() {
                public void run() {
                    if (canProcessEvent) {
                        JSONObject command = pendingEvents.poll();
                        if (command != null) {
                            canProcessEvent = false;
                            Log.d(logTag, "Processing:" + command);
                            handleServerEvent(command);
                            Log.d(logTag, "next:" + pendingEvents.peek());
                        }
                    }
                }
            });
        }

        /**
         * For South the queue stays held until the player acts: a bid click or a played card's
         * animation calls releaseQueue. With one allowed bid it is sent at once.
         * forwardPlayingEvents only decides whether another seat's counter releases the queue.
         */
        private void startTurn(Side side, int time, JSONArray bids, JSONArray cards,
                boolean forwardPlayingEvents) {
            // For South, the allowed bids or cards are stored and instructions shown. For any
            // other seat, a counter is started and the chat instruction is cleared.
            if (side == Side.South) {
                if (chatDialog != null) {
                    chatDialog.showInstruction("Your turn!");
                }
                if (bids != null) {
                    allowedBids.clear();
                    for (int i = 0; i < bids.length(); i++) {
                        allowedBids.add(bids.optInt(i));
                    }
                    // With exactly one choice, no buttons are offered: that bid is sent and the
                    // queue released at once.
                    if (bids.length() == 1) {

                        sendBid(bids.optInt(0));
                        releaseQueue();
                    } else {
                        startBidding(time);
                        if (singleTapBids) {
                            showInstruction("Tap on the desired bid.", false);
                        } else {
                            showInstruction("Tap twice on the desired bid.", false);
                        }
                    }
                } else if (cards != null) {
                    allowedCards.clear();
                    for (int i = 0; i < cards.length(); i++) {
                        allowedCards.add(cards.optString(i));
                    }
                    if (singleTapBids) {
                        showInstruction("Tap on the card you want to play.",
                                false);
                    } else {
                        showInstruction("Tap twice on the card you want to play.",
                                false);
                    }
                    // The counter gets no listener, so the queue stays held until the tapped
                    // card's animation releases it.
                    showCounter(side, time, null);
                }
                // A known time marks a live turn, so leftover dialogs are closed. The
                // constructor's -1 skips this step.
                if (time >= 0) {
                    resetView();
                }
            } else {
                if (chatDialog != null) {
                    chatDialog.showInstruction("");
                }
                // PlayerTurn events pass true, so another seat's turn holds the queue until its
                // counter animation ends.
                if (forwardPlayingEvents) {
                    showCounter(side, time, releaseQueueOnEnd());
                } else {
                    showCounter(side, time, null);
                }
            }
        }

        /**
         * Each call returns a new listener, which releases the queue when the animation it is
         * attached to ends.
         */
        private Animation.AnimationListener releaseQueueOnEnd() {
            return new AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    releaseQueue();
                }
            };
        }

        /**
         * Every queued event must end here, directly or through a releaseQueueOnEnd listener. This
         * releases the queue and schedules the next pending event.
         */
        final void releaseQueue() {
            canProcessEvent = true;
            processNextEvent();
        }

        @Override
        public void showInstruction(String instruction, boolean error) {
            super.showInstruction(instruction, error);
            if (error) {
                // SoundPool.play is called with full volume on both channels, priority 1, no loop
                // and normal rate, and only while sound is on.
                if (soundPlayer.soundOn) {
                    soundPlayer.soundPool.play(soundPlayer.errorSoundId, 1.0F, 1.0F, 1, 0, 1.0F);
                }
            }
        }

        /**
         * Each of the ten queued event names has a branch that releases the queue, either directly
         * or through an animation or counter listener. The branches for the non-queued names never
         * release it.
         */
        public void handleServerEvent(final JSONObject data) {
            String eventName = data.optString("eventName");

            // A missing bidsAllowed or cardsAllowed stays null. startTurn checks bids first, so
            // bidding wins if both are present.
            if ("PlayerTurn".equals(eventName)) {
                Side s = Side.fromPlayerPosition(clientPosition, data);
                // optInt returns 0 when secondsLeft is absent, which still counts as a live time
                // in startTurn.
                int timeLeft = data.optInt("secondsLeft");

                JSONArray bids = null;
                if (data.has("bidsAllowed")) {
                    bids = data.optJSONArray("bidsAllowed");
                }

                JSONArray cards = null;
                if (data.has("cardsAllowed")) {
                    cards = data.optJSONArray("cardsAllowed");
                }

                startTurn(s, timeLeft, bids, cards, true);
            } else if ("PlayerBids".equals(eventName)) {
                Side side = Side.fromPlayerPosition(clientPosition, data);
                PlayerSeat player = playerSeatMap.get(side);
                int bid = data.optInt("bid");
                // setBid also zeroes the seat's trick count. The queue is released when the
                // bid-count animation ends.
                player.setBid(bid);
                animateBidCount(player.side, bid, releaseQueueOnEnd());
            } else if ("CardPlayed".equals(eventName)) {
                Side side = Side.fromPlayerPosition(clientPosition, data);
                String card = data.optString("card");
                // South's card was already animated when it was tapped. If the server confirms the
                // same card, only the queue is released, so the card does not play twice. A
                // different card for South is animated as usual.
                if (side == Side.South) {
                    CardView played = getPlayedCard(side);
                    if (played != null && card.equals(played.getCard())) {
                        releaseQueue();
                        return;
                    }
                }
                playCardAnimated(side, card, releaseQueueOnEnd());
                soundPlayer.playCardSound(side, card);
            } else if ("TrickWin".equals(eventName)) {
                JSONObject trickDetails = data.optJSONObject("trickDetails");
                int winnerPosition = trickDetails.optInt("trickWinner");
                Side side = Side.fromSeatOffset(clientPosition, winnerPosition);
                JSONObject cards = trickDetails.optJSONObject("cards");
                // The played card of all four seats is set from the trick data before the win
                // animation, so each seat shows its card from this trick.
                for (int i = 0; i < 4; i++) {
                    String card = cards.optString(String.valueOf(i));
                    Side s = Side.fromSeatOffset(clientPosition, i);
                    setPlayedCard(s, card);
                }
                final PlayerSeat seat = playerSeatMap.get(side);
                animateTrickWin(side, new AnimationEndListener() {

                    // The trick is credited once all four card animations have ended.
                    private int remainingAnimations = 4;

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        remainingAnimations--;
                        if (remainingAnimations <= 0) {
                            seat.tricksWon++;
                            seat.refreshScoreText();
                            clearPlayedCards();
                            releaseQueue();
                        }
                    }
                });
                // The event carries trickDetails, so this stores the trick for the last-round
                // button and makes the button visible.
                updateTrickDetails(data);
            } else if ("CardsDealt".equals(eventName)) {
                // The state is set before updateTableControls so the playing layout is applied.
                // resetView closes dialogs left open from the previous round.
                tableState = "PLAYING";
                updateTableControls();
                resetView();
                // The hand is rebuilt only when the event carries cards, and selected icons are
                // hidden for the new round.
                if (data.has("cards")) {
                    setupHand(data);
                }
                hideSelectedIcons();
                releaseQueue();
            } else if ("PlayerState".equals(eventName)) {
                Side side = Side.fromPlayerPosition(clientPosition, data);
                // updateStatus can also change tableState, so the controls are refreshed after it.
                playerSeatMap.get(side).updateStatus(data);
                updateTableControls();
                releaseQueue();
            } else if ("ScoreSummary".equals(eventName)) {
                for (PlayerSeat s : playerSeatMap.values()) {
                    // A bid of -1 makes every seat show " ?/? " until the next round's bids
                    // arrive.
                    s.setBid(-1);
                }
                // The stored summary feeds both the score views and any score dialog opened later
                // by a tap.
                scoreSummary = data.optJSONObject("scoreSummary");
                hideCardContainers();
                updateScoreViews();
                showScoreDialog(false);
                releaseQueue();
            } else if ("PlayerJoined".equals(eventName)) {
                Side side = Side.fromPlayerPosition(clientPosition, data);
                // The joined seat gets player data, so the seat count in updateTableControls
                // rises.
                playerSeatMap.get(side).updatePlayer(data);
                updateTableControls();
                releaseQueue();
            } else if ("PlayerLeft".equals(eventName)) {
                Side side = Side.fromPlayerPosition(clientPosition, data);
                // reset clears the seat's player data, so the seat counts as free again.
                playerSeatMap.get(side).reset();
                updateTableControls();
                releaseQueue();
            } else if ("GameState".equals(eventName)) {
                // The activity opens a new table for each game state, so here it only releases the
                // queue.
                releaseQueue();
            } else if ("PreferenceUpdate".equals(eventName)) {
                // Not queued, so this branch neither takes nor releases the gate.
                Side side = Side.fromSeatOffset(clientPosition, data.optInt("otherPlayerPosition"));
                PlayerSeat player = playerSeatMap.get(side);
                if (data.has("preference")) {
                    // The value is written into the seat's stored data, so a rating dialog opened
                    // later shows it.
                    JsonUtil.putValue(player.playerData, "preference", data.optString("preference"));
                }
                if (player.profileDialogRef != null) {
                    PlayerRatingDialog dialog = player.profileDialogRef.get();
                    if (dialog != null) {
                        PlayerRatingDialog.RatingPopupView view = dialog.popupView;
                        // The preference text grows to 120% around its horizontal centre and
                        // bottom edge for 100 ms. RatingAnimationListener receives the popup view.
                        ScaleAnimation animation = new ScaleAnimation(1.0F, 1.2F, 1.0F, 1.2F,
                                Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 1.0F);
                        animation.setDuration(100L);
                        animation.setAnimationListener(new RatingAnimationListener(view));
                        view.preferenceText.startAnimation(animation);
                    }
                }
            } else if ("Chat".equals(eventName)) {
                // The message carries the seat's profileUrl, which updateStatus stores when it
                // loads a profile image.
                Side side = Side.fromSeatOffset(clientPosition, data.optInt("position"));
                ChatMessage message = new ChatMessage(side, data.optString("message"),
                        data.optString("name"), playerSeatMap.get(side).profileUrl);
                // The chat dialog shares this adapter, so messages received before it opens still
                // show up.
                chatAdapter.items.add(message);
                chatAdapter.notifyDataSetChanged();
                tableView.showChatMessage(message);
                if (chatDialog != null) {
                    chatDialog.scrollToBottom();
                }
            } else if ("StartedTyping".equals(eventName)) {
                // Typing start and stop only toggle a gesture on the sender's side.
                Side side = Side.fromSeatOffset(clientPosition, data.optInt("position"));
                tableView.showChatGesture(side);
            } else if ("StoppedTyping".equals(eventName)) {
                Side side = Side.fromSeatOffset(clientPosition, data.optInt("position"));
                tableView.hideChatGesture(side);
            }
        }

        /**
         * Keeps one side's player data, bid, tricks and state, and drives that side's avatar,
         * ready icon and trick/bid text.
         */
        final class PlayerSeat {

            /**
             * Null when the seat is empty. updateTableControls counts players by this null test.
             */
            JSONObject playerData;
            int tricksWon = 0;
            Side side;
            WeakReference<PlayerRatingDialog> profileDialogRef;

            /**
             * -1 means no bid yet, which the score text shows as " ?/? ".
             */
            private int bidValue = -1;
            String profileUrl;
            String playerState;
            /**
             * Tapping the avatar opens the rating dialog only when this is true and the seat is
             * occupied.
             */
            boolean ratingEnabled = false;


            private TextView scoreText;
            private ImageView readyIcon, avatarView;

            /**
             * Binds to this side's ready icon, avatar and trick text, so those view maps need an
             * entry for every Side.
             */
            public PlayerSeat(Side s) {
                side = s;
                readyIcon = selectedIcons.get(s);
                avatarView = profileIcons.get(s);
                avatarView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ratingEnabled && playerData != null) {
                            PlayerRatingDialog dialog = new PlayerRatingDialog(activity, playerData,
                                    side);
                            profileDialogRef = new WeakReference<PlayerRatingDialog>(dialog);
                            activity.showDialog(dialog);
                        }
                    }
                });
                scoreText = trickCountTexts.get(s);
            }

            public final void reset() {
                playerData = null;
                tricksWon = 0;
                bidValue = -1;
                refreshScoreText();
                // Any type other than Partnership uses the per-side solo avatar. Partnership seats
                // use their team colour.
                if (partnershipType != RobotData.PartnershipType.Partnership) {
                    avatarView.setImageResource(getSoloAvatarRes());
                } else if (side.team == Team.Red) {
                    avatarView.setImageResource(R.drawable.red_profile_icon);
                } else {
                    avatarView.setImageResource(R.drawable.green_profile_icon);
                }
                readyIcon.setVisibility(View.GONE);
                ratingEnabled = false;
                playerState = null;
                // Dropping the reference means resetView will no longer dismiss a rating dialog
                // opened for the departed player.
                if (profileDialogRef != null) {
                    profileDialogRef.clear();
                    profileDialogRef = null;
                }
            }

            public final void updatePlayer(final JSONObject player) {
                playerData = player;
                bidValue = -1;
                if (player.has("bid")) {
                    bidValue = player.optInt("bid");
                }
                // For example, "tricks": 2 with "bid": 5 shows "2/5". Without a bid key the text
                // stays " ?/? ".
                tricksWon = player.optInt("tricks");
                ratingEnabled = player.optBoolean("ratingEnabled");
                Log.d(logTag, "ratingEnabled for " + side + " is " + ratingEnabled);
                refreshScoreText();
                // updateStatus reads playerData, which is set at the top of this method.
                updateStatus(player);
                if (player.has("cardPlayed")) {
                    String card = player.optString("cardPlayed");
                    setPlayedCard(side, card);
                }
            }

            /**
             * A new bid always starts the trick count at 0, so the text reads "0/bid".
             */
            public final void setBid(int bid) {
                bidValue = bid;
                tricksWon = 0;
                refreshScoreText();
            }

            /**
             * For example, 3 tricks against a bid of 5 shows "3/5". Any negative bid shows the
             * placeholder.
             */
            public final void refreshScoreText() {
                if (bidValue < 0) {
                    scoreText.setText(" ?/? ");
                } else {
                    scoreText.setText(tricksWon + "/" + bidValue);
                }
            }

            final void updateStatus(final JSONObject player) {
                // This writes TableView's shared tableState, so a player update can change which
                // layout updateTableControls picks.
                if (player != null && player.has("tableState")) {
                    tableState = player.optString("tableState");
                }
                if (player != null && player.has("state")) {
                    playerState = player.optString("state");
                }
                // The ready icon appears only while the table is in WAITING. Once play starts, it
                // is hidden even for ready players.
                if ("READY".equals(playerState) && "WAITING".equals(
                        tableState)) {
                    readyIcon.setVisibility(View.VISIBLE);
                } else {
                    readyIcon.setVisibility(View.GONE);
                }
                // The fallback avatar is the green smiley, the per-side solo avatar in Solo mode,
                // or the red smiley for the Red team.
                int imageResource = R.drawable.smiley_happy_green;
                if (partnershipType == RobotData.PartnershipType.Solo) {
                    imageResource = getSoloAvatarRes();
                } else if (side.team == Team.Red) {
                    imageResource = R.drawable.smiley_happy_red;
                }

                // A disconnected player gets the team-coloured disconnected icon, whatever the
                // partnership type or profile image.
                if ("DISCONNECTED".equals(playerState)) {
                    if (side.team == Team.Red) {
                        avatarView.setImageResource(R.drawable.red_disconnected);
                    } else {
                        avatarView.setImageResource(R.drawable.green_disconnected);
                    }
                } else if (!"REPLACED_BY_BOT".equals(playerState) && playerData.has("profileUrl")) {
                    profileUrl = playerData.optString("profileUrl");
                    Glide.with(activity).load(profileUrl).centerCrop().placeholder(imageResource).crossFade()
                            .into(avatarView);
                } else {
                    avatarView.setImageResource(imageResource);
                }
            }

            /**
             * Maps each of the four sides to its solo avatar. The default branch returns the red
             * profile icon.
             */
            private int getSoloAvatarRes() {
                int imageResource;
                switch (side) {
                    case East:
                        imageResource = R.drawable.solo_smiley_east;
                        break;
                    case North:
                        imageResource = R.drawable.solo_smiley_north;
                        break;
                    case West:
                        imageResource = R.drawable.solo_smiley_west;
                        break;
                    case South:
                        imageResource = R.drawable.solo_smiley_south;
                        break;
                    default:
                        imageResource = R.drawable.red_profile_icon;
                }
                return imageResource;
            }
        }
    }

}
