/*
 * Holds the whole state of an offline four-seat spades-style game: hands, bids, tricks, the turn,
 * rule flags and the running score, with list index i as seat i. The game runs in order: dealCards
 * resets each hand and picks the first seat, placeBid and playCard check a move against
 * allowedBids or allowedCards for the seat in turnOf, and advanceTurn moves on. At the end of a
 * deal, computeSoloScores or scoreForPlayer builds six-value score lists, and applySoloScores or
 * applyTeamScores records them. The event methods turn the same fields into JSON messages, and the
 * RobotData getters give robot players a view of the table by Position. Seat 0 is the only seat
 * whose allowed cards and bids are built for events, and seat 2 is its partner.
 */
package com.torrania.cardgame.service.offline;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sonar rule S1948 flags fields of a Serializable class that may not be serializable, such as
 * these List and Map fields; the warning is switched off for the whole class.
 */
@SuppressWarnings("squid:S1948")
public class OfflineGameState implements RobotData, Serializable {
    private static final long serialVersionUID = 804751472507345403L;
    static Logger log = LoggerFactory.getLogger(OfflineGameState.class);

    /**
     * Set back to spadesLeadAnytime at each deal and set true by the first spade played; passed to
     * filterPlayable to decide whether spades may be led.
     */
    boolean spadesBroken;
    boolean spadesLeadAnytime;
    boolean partnerStealsTricks;
    /**
     * Must hold four players; seat i is matched to Position.values()[i] everywhere, so Position's
     * declaration order must follow the seats.
     */
    List<OfflinePlayer> players;
    DifficultyLevel difficultyLevel;
    /**
     * Seat index 0 to 3 of the player to move; advanceTurn wraps it with % 4.
     */
    int turnOf;
    /**
     * Only read in this class, by the game-state event and toString.
     */
    private int lastRoundLeader;
    private int lastRoundWinner;
    /**
     * Seat that led the current trick; its cardPlayed gives the lead suit to filterPlayable and to
     * the void tracking in playCard.
     */
    int currentRoundLeader;
    long timeOfLastMove;
    RobotData.DeckType deckType;
    RobotData.GameOverLimit gameOverLimit;
    boolean nilBidsEnabled;
    boolean sandbagsEnabled;
    boolean tenBidBonus;
    RobotData.PartnershipType partnershipType;
    String state;
    OfflineScoreSummary scoreSummary;
    OfflineTrickDetails trickDetails;

    /**
     * Builds the full snapshot message: players keyed by the strings "0" to "3", turn and leader
     * seats, scores, the optional trick details, and a list of readable rule lines built from the
     * flags.
     */
    public final JSONObject toGameStateEvent() {
        JSONObject jsonObject = new JSONObject();
        JsonUtil.putValue(jsonObject, "eventName","GameState");
        JsonUtil.putValue(jsonObject, "spadesBroken", spadesBroken);
        JSONObject playersJson = new JSONObject();
        for (int i = 0; i < 4; i++) {
            JsonUtil.putValue(playersJson, String.valueOf(i), players.get(i).toJson());
        }
        JsonUtil.putValue(jsonObject, "players", playersJson);
        JsonUtil.putValue(jsonObject, "turnOf", turnOf);
        JsonUtil.putValue(jsonObject, "lastRoundLeader", lastRoundLeader);
        JsonUtil.putValue(jsonObject, "lastRoundWinner", lastRoundWinner);
        JsonUtil.putValue(jsonObject, "currentRoundLeader", currentRoundLeader);
        JsonUtil.putValue(jsonObject, "scoreSummary", scoreSummary.toJson());
        // trickDetails may be null here, for example before the first deal; the key is then left
        // out of the message.
        JSONObject trickWinEvent = null;
        if(trickDetails != null) {
            trickWinEvent = trickDetails.toJson();
        }
        if (trickWinEvent != null) {
            JsonUtil.putValue(jsonObject, "trickDetails", trickWinEvent);
        }
        JsonUtil.putValue(jsonObject, "state", state);
        JsonUtil.putValue(jsonObject, "secondsLeft", -1);
        JsonUtil.putValue(jsonObject, "enableLeave", true);
        JsonUtil.putValue(jsonObject, "partnershipType", partnershipType);
        List<String> rules = new ArrayList<>();
        // The first rule line joins deck type, partnership type and the game-over label, for
        // example "Standard. Partnership. " followed by the label.
        rules.add(String.format("%s. %s. %s", deckType, partnershipType, gameOverLimit.getLabel()));
        // BagEm gets no sandbag line, and only the three deck types below get a nil-bid line;
        // these are the same three for which allowedBids offers a range of bids.
        if (deckType != RobotData.DeckType.BagEm) {
            if (sandbagsEnabled) rules.add("Sandbags are enabled");
            else rules.add("Sandbags are disabled");
        }
        if (deckType == RobotData.DeckType.Standard || deckType == RobotData.DeckType.Classic || deckType == RobotData.DeckType.DeucesHigh) {
            if (nilBidsEnabled) rules.add("Nil bids are enabled");
            else rules.add("Nil bids are disabled");
        }
        rules.add(String.format("%s level robots", difficultyLevel));
        if (spadesLeadAnytime) rules.add("Spades can be led anytime");
        else rules.add("Spades can be led only after breaking them");
        if (tenBidBonus) rules.add("Ten bid and tricks gets you 100 point bonus");
        else rules.add("Ten trick bonus is disabled");
        if (partnershipType== RobotData.PartnershipType.Partnership) {
            if (partnerStealsTricks) rules.add("Your robot partner steals tricks if he wants");
            else rules.add("Your robot partner always avoids stealing tricks");
        }
        JsonUtil.putValue(jsonObject, "rules", new JSONArray(rules));
        return jsonObject;
    }

    public final void dealCards() {
        // The number of deals already scored picks the dealer; advanceTurn below then moves one
        // seat on. After 5 deals: 5 % 4 = 1, then 2, so seat 2 bids and leads first.
        this.turnOf = players.get(0).scorePerRound.size() % 4;
        List<Card> deck = Card.buildDeck(this.deckType);
        Collections.shuffle(deck);
        for (int i = 0; i < 4; i++) {
            // Four slices of 13 need a deck of at least 52 cards. subList is a view of the
            // shuffled deck, so it is copied before sorting, which keeps the deck order and the
            // hands apart.
            List<Card> cards = deck.subList(i * 13, i * 13 + 13);
            OfflinePlayer player = players.get(i);
            List<Card> cardList = new ArrayList<>();
            cardList.addAll(cards);
            // Sort by suit, then by rank from highest to lowest
            Collections.sort(cardList, new Comparator<Card>() {
                @Override
                public int compare(Card o1, Card o2) {
                    // Suits ascend in enum order; within a suit the rank comparison is negated so
                    // the highest rank comes first.
                    int d = o1.suit.compareTo(o2.suit);
                    if (d == 0) {
                        d = o1.rank.compareTo(o2.rank);
                        return d * -1;
                    } else {
                        return d;
                    }
                }
            });
            player.cards = cardList;
             if (cardList.size() != 13)
                 throw new RuntimeException("Original hand must be size 13. Original hand " + cardList);
            // Kept apart from cards, which shrinks as cards are played.
            player.originalHand = new ArrayList<>(cardList);
            player.cardPlayed = null;
            // -1 marks "not yet bid"; allowedCards, allowedBids and getBids all test for it.
            player.bid = -1;
            player.tricks = 0;
            player.missingSuits = new HashSet<>();
            player.leadCounts = new HashMap<>();
            player.expectedWins = new ArrayList<>();
            player.confident = false;
        }
        // With spades allowed as a lead at any time, they count as broken from the start of the
        // deal.
        spadesBroken = spadesLeadAnytime;
        // Advanced once the new hands are dealt, so seat 0's cached bids and cards are its new ones.
        advanceTurn();
        // trickDetails must already be set, since this line reads through it without a null check.
        trickDetails.trickLeader = this.turnOf;
        this.currentRoundLeader = this.turnOf;
    }

    /**
     * Only seat 0 gets its cardsAllowed and bidsAllowed refreshed; either one is null, depending
     * on whether that seat has bid yet.
     */
    public final  void advanceTurn() {
        this.turnOf = (this.turnOf + 1) % 4;
        if (this.turnOf == 0) {
            OfflinePlayer player = players.get(0);
            player.cardsAllowed = Card.toStrings(allowedCards());
            player.bidsAllowed = allowedBids();
        }
    }

    /**
     * Gives null once the seat has bid, which is how callers tell the bidding phase from play. A
     * seat holding 4 spades in Mirror may bid only 4, and in BagEm every bid is 1.
     */
    private List<Integer> allowedBids() {
        List<Integer> bids;
        OfflinePlayer player = players.get(this.turnOf);
        if (player.bid != -1) {
            bids = null;
        } else if (partnershipType == RobotData.PartnershipType.Solo) {
            if (deckType == RobotData.DeckType.Standard || deckType == RobotData.DeckType.Classic || deckType == RobotData.DeckType.DeucesHigh) {
                // Nil bids lower the minimum to 0; the loop below stops before 13, so solo bids
                // run from min to 12.
                int min = 1;
                if (nilBidsEnabled) {
                    min = 0;
                }
                bids = new ArrayList<>();
                for (int i = min; i < 13; i++) {
                    bids.add(i);
                }
            } else if (deckType == RobotData.DeckType.Suicide) {
                throw new RuntimeException("Suicide solo not allowed");
            } else if (deckType == RobotData.DeckType.Mirror) {
                bids = Arrays.asList(CardUtils.filterBySuit(player.cards, Card.Suit.Spade).size());
            } else if (deckType == RobotData.DeckType.BagEm) {
                bids = Arrays.asList(1);
            } else {
                throw new RuntimeException("Unknown deck type " + deckType);
            }
        } else if (deckType == RobotData.DeckType.Standard || deckType == RobotData.DeckType.Classic || deckType == RobotData.DeckType.DeucesHigh) {
            int min = 1;
            if (nilBidsEnabled) {
                min = 0;
            }
            // The partner sits two seats on. With nil enabled and a partner bid of 5, max is 8 and
            // the choices are 0 to 8. With a partner bid of 13 and nil disabled the range 1..0 is
            // empty.
            OfflinePlayer partner = players.get((this.turnOf + 2) % 4);
            int max = 13;
            if (partner.bid != -1) {
                max = 13 - partner.bid;
            }
            bids = rangeList(min, max);
        } else if (deckType == RobotData.DeckType.Suicide) {
            // In Suicide, once the partner has made a bid other than nil, this seat may only bid
            // 0; otherwise any bid from 0 to 13 is offered.
            int min = 0;
            int max = 13;
            OfflinePlayer partner = players.get((this.turnOf + 2) % 4);
            if (!(partner.bid == -1 || partner.bid == 0)) {
                max = 0;
            }
            bids = rangeList(min, max);
        } else if (deckType == RobotData.DeckType.Mirror) {
            bids = Arrays.asList(CardUtils.filterBySuit(player.cards, Card.Suit.Spade).size());
        } else if (deckType == RobotData.DeckType.BagEm) {
            bids = Arrays.asList(1);
        } else {
            throw new RuntimeException("Unknown deck type " + deckType);
        }
        return bids;
    }

    /**
     * Both ends are included, so rangeList(0, 3) gives [0, 1, 2, 3]; when start is above end the
     * list is empty.
     */
    private static List<Integer> rangeList(int start, int end) {
        List<Integer> range = new ArrayList<>();
        for(int i=start; i<=end; i++) {
            range.add(i);
        }
        return range;
    }

    /**
     * Null until the seat has bid. The lead card passed on is the trick leader's cardPlayed, which
     * is still null while the leader itself is to play.
     */
    private List<Card> allowedCards() {
        List<Card> cards;
        OfflinePlayer player = players.get(this.turnOf);
        if (player.bid == -1) {
            cards = null;
        } else {
            cards = CardUtils.filterPlayable(player.cards, spadesBroken, players.get(currentRoundLeader).cardPlayed);
        }
        return cards;
    }

    @Override
    public final Position getCurrentPlayer() {
        return Position.values()[this.turnOf];
    }

    @Override
    public final Map<Position, List<Card>> getRemainingHands() {
        Map<Position, List<Card>> remaining = new HashMap<>();
        for (int i = 0; i < 4; i++) {
            // Each hand is copied, so a caller changing the returned lists does not change the
            // players' hands.
            remaining.put(Position.values()[i], new ArrayList<>(this.players.get(i).cards));
        }
        return remaining;
    }

    @Override
    public final Map<Position, Integer> getBids() {
        Map<Position, Integer> bids = new HashMap<>();
        for (int i = 0; i < 4; i++) {
            // The robots read a seat that has not bid yet as one missing from the map.
            if (this.players.get(i).bid != -1) bids.put(Position.values()[i], this.players.get(i).bid);
        }
        return bids;
    }

    @Override
    public final RobotData.DeckType getDeckType() {
        return deckType;
    }

    @Override
    public final boolean isNilBidOn() {
        return nilBidsEnabled;
    }

    @Override
    public final RobotData.PartnershipType getPartnershipType() {
        return partnershipType;
    }

    /**
     * Only seat 2 follows the partnerStealsTricks option; every other seat may always take tricks.
     * The check uses the seat alone, whatever the partnership type.
     */
    @Override
    public final boolean isStealingAllowed() {
        if (turnOf == 2) {
            return partnerStealsTricks;
        } else {
            return true;
        }
    }

    public final JSONObject cardsDealtEvent() {
        JSONObject event = new JSONObject();
        JsonUtil.putValue(event, "eventName","CardsDealt");
        // Only seat 0's hand is sent; the other hands stay in the state.
        List<Card> cards = this.players.get(0).cards;
        JsonUtil.putList(event, "cards", Card.toStrings(cards));
        return event;
    }

    /**
     * True only when all four seats have a cardPlayed, meaning the trick is complete. dealCards
     * clears cardPlayed for each seat.
     */
    public final boolean allCardsPlayed() {
        boolean allCardsPlayed = true;
        for (int i = 0; i< 4; i++) {
            if (this.players.get(i).cardPlayed == null) {
                allCardsPlayed = false;
                break;
            }
        }
        return allCardsPlayed;
    }

    /**
     * Picks the cards in a seat's hand expected to take the tricks it still needs (bid minus
     * tricks taken). For a seat that has made its bid, bid nil or not bid yet, the count is 0 or
     * less, so the list stays empty.
     */
    public final void setExpectedWins(int position) {
        List<Card> expectedWins = new ArrayList<>();
        OfflinePlayer player = players.get(position);
        List<Card> yourHand = player.cards;
        // The list is stored before it is filled, so the later additions are visible through
        // player.expectedWins.
        player.expectedWins = expectedWins;
        List<Card> otherCards = new ArrayList<>();
        for (int i = 0; i< 4; i++) {
            if (position != i) {
                List<Card> cards = this.players.get(i).cards;
                otherCards.addAll(cards);
            }
        }
        int numExpectedWins = player.bid - player.tricks;
        if (numExpectedWins > 0) {
            // First counted are the spades that assuredSpades finds sure to win against every card
            // held by the other three seats.
            List<Card> expectedSpadeWins = CardUtils.assuredSpades(yourHand, otherCards);
            expectedWins.addAll(expectedSpadeWins);
            if (expectedSpadeWins.size() > 0) {
                log.debug("Spades player expected wins " + expectedSpadeWins);
            }
            Set<Card.Suit> missingSuits = new HashSet<>();
            // The seats on each side are the opponents. A suit either one is known to be void in
            // is left out, since that opponent could trump the ace or king.
            OfflinePlayer rhoPlayer = players.get((position + 3) % 4);
            OfflinePlayer lhoPlayer = players.get((position + 1) % 4);
            Set<Card.Suit> missingSuitLHO = lhoPlayer.missingSuits;
            Set<Card.Suit> missingSuitRHO = rhoPlayer.missingSuits;
            if (missingSuitRHO != null) {
                missingSuits.addAll(missingSuitRHO);
            }
            if (missingSuitLHO != null) {
                missingSuits.addAll(missingSuitLHO);
            }
            log.debug("Opponent missing suits " + missingSuits);
            if (numExpectedWins > expectedWins.size()) {
                for (Card card : yourHand) {
                    if (card.suit != Card.Suit.Spade) {
                        if (card.rank == Card.Rank.Ace || card.rank == Card.Rank.King) {
                            if (!missingSuits.contains(card.suit)) {
                                log.debug("Adding " + card + " as player expected win");
                                expectedWins.add(card);
                            }
                        }
                    }
                }
            }
            if (numExpectedWins > expectedWins.size()) {
                List<Card> spades = CardUtils.filterBySuit(yourHand, Card.Suit.Spade);
                spades.removeAll(expectedSpadeWins);
                CardUtils.sortByRank(spades);
                // The loop stops while one spade is still left, so the last spade in the sorted
                // list is never counted here.
                while(spades.size() > 1) {
                    expectedWins.add(spades.remove(spades.size()-1));
                    if (expectedWins.size() >= numExpectedWins) {
                        break;
                    }
                }
            }
            // Drops extra cards from the end. Example: 3 tricks still needed, A of spades is sure,
            // and the hand has the king of hearts and the ace of diamonds with no known voids,
            // which makes 3. An extra ace of clubs would be the fourth and be removed.
            while (numExpectedWins < expectedWins.size()) {
                expectedWins.remove(expectedWins.size()-1);
            }
            log.debug("Player expected wins " + expectedWins + " for cards " + yourHand + " with bid " + numExpectedWins + " for player " + position);
        }
    }

    public final JSONObject trickWinEvent() {
        JSONObject tricksWinEvent = new JSONObject();
        JsonUtil.putValue(tricksWinEvent, "eventName", "TrickWin");
        // Reads trickDetails with no null check, so it is only valid once a trick has been
        // recorded.
        JsonUtil.putValue(tricksWinEvent, "trickDetails", trickDetails.toJson());
        return tricksWinEvent;
    }

    /**
     * True when every seat has played out its hand, which ends the deal.
     */
    public final boolean handsEmpty() {
        boolean isEmpty = true;
        for (int i = 0; i< 4; i++) {
            if (!this.players.get(i).cards.isEmpty()) {
                isEmpty = false;
                break;
            }
        }
        return isEmpty;
    }

    /**
     * Solo scoring. There is one score list per seat, laid out as described at computeSoloScores.
     * teamScores is indexed by seat here, so it needs four entries.
     */
    final void applySoloScores(List<List<Integer>> playerScores) {
        // For a deal-count limit, seat 0 sees the old roundNumber and the later seats see it
        // raised to this deal's count, so gameOver ends true when this deal reaches the limit.
        int totalRounds = gameOverLimit.limit;
        int player = 0;
        boolean finalRound = false;
        int maxScore = Integer.MIN_VALUE;
        for (List<Integer> playerScore : playerScores) {
            int score = playerScore.get(5);
            maxScore = Math.max(score, maxScore);
            if (totalRounds == GameOverLimit.FourDeals.limit || totalRounds == GameOverLimit.EightDeals.limit) {
                if (scoreSummary.roundNumber == totalRounds) {
                    finalRound = true;
                } else {
                    finalRound = false;
                }
            } else if (score >= totalRounds) {
                finalRound = true;
            }
            scoreSummary.gameOver = finalRound;
            int roundScore = playerScore.get(0);
            int roundBags = playerScore.get(1);
            OfflinePlayer p = players.get(player);
            OfflinePlayerScore ops = scoreSummary.playerScores.get(player);
            OfflineTeamScore tps = scoreSummary.teamScores.get(player);
            p.scorePerRound.add(roundScore);
            p.bagsPerRound.add(roundBags);
            ops.score = roundScore;
            ops.bags = roundBags;
            tps.totalScore = playerScore.get(2);
            tps.totalBags = playerScore.get(3);
            tps.sandbags = playerScore.get(4);
            tps.finalScore = playerScore.get(5);
            p.bidsPerRound.add(p.bid);
            p.tricksPerRound.add(p.tricks);
            ops.bid = p.bid;
            ops.tricks = p.tricks;
            // Each seat's history has the same length after this deal, so every write gives the
            // same count.
            scoreSummary.roundNumber = p.scorePerRound.size();
            player++;
        }
        // All seats tied on the top final score are winners, so the list may hold more than one
        // seat.
        List<Integer> winners = new ArrayList<>();
        int pl = 0;
        for (List<Integer> playerScores1 : playerScores) {
            if (playerScores1.get(5) == maxScore) {
                winners.add(pl);
            }
            pl++;
        }
        scoreSummary.soloWinners = winners;
    }

    // Each score list holds: round score, round bags, total score, total bags, sandbag penalties, final score
    final List<List<Integer>> computeSoloScores() {
        List<List<Integer>> playerScores = new ArrayList<>();
        for (int i = 0; i< 4; i++) {
            OfflinePlayer player = this.players.get(i);
            int bid = player.bid;
            int tricks = player.tricks;
            List<Integer> scorePerRound = new ArrayList<>(player.scorePerRound);
            List<Integer> bagsPerRound = new ArrayList<>(player.bagsPerRound);
            int score = 0;
            int bags = 0;
            // Nil, only when enabled: 100 for no tricks, or -100 with every trick counted as a
            // bag. With nil disabled a bid of 0 takes the normal path, where every trick is an
            // overtrick.
            if (nilBidsEnabled && bid == 0) {
                if (tricks == 0) {
                    score = 100;
                } else {
                    score = -100;
                    bags = tricks;
                }
            } else {
                // Made bid: 10 per bid trick plus 1 per overtrick, each overtrick also being a
                // bag. Bid 4 taking 6 gives 2 bags and 42. Missed bid: -10 per trick bid.
                if (tricks >= bid) {
                    bags = tricks - bid;
                    score = bid * 10 + bags;
                } else {
                    score = bid * -10;
                }
            }
            if (tenBidBonus) {
                if (tricks >= 10 && bid >= 10) {
                    score += 100;
                }
            }
            List<Integer> playerScore = new ArrayList<>();
            playerScore.add(score);
            playerScore.add(bags);
            // Totals are summed from the whole history each deal rather than kept as running
            // values.
            playerScore.add(score + sumOf(scorePerRound));
            int totalBags = bags + sumOf(bagsPerRound);
            playerScore.add(totalBags);
            if (sandbagsEnabled) {
                // One penalty per full 10 bags in the total. The final score takes 100 per penalty
                // from the total, so with 11 bags each later deal keeps 1 penalty until the total
                // reaches 20.
                playerScore.add(totalBags / 10);
            } else {
                playerScore.add(0);
            }
            playerScore.add(playerScore.get(2) - playerScore.get(4) * 100);
            playerScores.add(playerScore);
        }
        return playerScores;
    }

    /**
     * Both lists use the six-value layout of computeSoloScores. Seats 0 and 2 form team 0 and
     * seats 1 and 3 form team 1.
     */
    final void applyTeamScores(List<Integer> teamZero, List<Integer> teamOne) {
        int numRounds = gameOverLimit.limit;
        int teamZeroTotalScore = teamZero.get(5);
        int teamOneTotalScore = teamOne.get(5);
        boolean finalRound;
        if (gameOverLimit == GameOverLimit.FourDeals || gameOverLimit == GameOverLimit.EightDeals) {
            // Counts this deal, which is recorded in roundNumber only below.
            if (scoreSummary.roundNumber + 1 == numRounds) {
                finalRound = true;
            } else {
                finalRound = false;
            }
        } else {
            // For a points limit, the game ends when either team's final score reaches the limit.
            if (teamZeroTotalScore >= numRounds || teamOneTotalScore >= numRounds) {
                finalRound = true;
            } else {
                finalRound = false;
            }
        }
        scoreSummary.gameOver = finalRound;
        if (teamZeroTotalScore > teamOneTotalScore) {
            scoreSummary.winningTeam = 0;
        } else if (teamZeroTotalScore < teamOneTotalScore) {
            scoreSummary.winningTeam = 1;
        } else {
            // -1 marks a tie on final score.
            scoreSummary.winningTeam = -1;
        }
        int team0Score = teamZero.get(0);
        int team0Bags = teamZero.get(1);
        int team1Score = teamOne.get(0);
        int team1Bags = teamOne.get(1);
        for (int player = 0; player < 4; player++) {
            OfflinePlayer p = players.get(player);
            OfflinePlayerScore ops = scoreSummary.playerScores.get(player);
            // Each team entry is written twice with the same values, once for each partner.
            OfflineTeamScore tps = scoreSummary.teamScores.get(player % 2);
            if (player % 2 == 0) {
                // Both partners store the team's deal score, so either partner's history sums to
                // the team's totals in scoreForPlayer.
                p.scorePerRound.add(team0Score);
                p.bagsPerRound.add(team0Bags);
                ops.score = team0Score;
                ops.bags = team0Bags;
                tps.totalScore = teamZero.get(2);
                tps.totalBags = teamZero.get(3);
                tps.sandbags = teamZero.get(4);
                tps.finalScore = teamZero.get(5);
            } else {
                p.scorePerRound.add(team1Score);
                p.bagsPerRound.add(team1Bags);
                ops.score = team1Score;
                ops.bags = team1Bags;
                tps.totalScore = teamOne.get(2);
                tps.totalBags = teamOne.get(3);
                tps.sandbags = teamOne.get(4);
                tps.finalScore = teamOne.get(5);
            }
            p.bidsPerRound.add(p.bid);
            p.tricksPerRound.add(p.tricks);
            ops.bid = p.bid;
            ops.tricks = p.tricks;
            scoreSummary.roundNumber = p.scorePerRound.size();
        }
        // Gap between the two teams' final scores, whichever is ahead.
        scoreSummary.margin = Math.abs(teamZeroTotalScore - teamOneTotalScore);
    }

    /**
     * Scores the team of the given seat and its partner for this deal, in the six-value layout.
     * Bids 4 and 3 with tricks 5 and 4 give a team of 7 bid and 9 taken: 2 bags and 72 points.
     */
    final List<Integer> scoreForPlayer(int player) {
        OfflinePlayer p = players.get(player);
        OfflinePlayer partner = players.get((player + 2) % 4);
        int bid = p.bid;
        int tricks = p.tricks;
        int partnerBid = partner.bid;
        int partnerTricks = partner.tricks;
        List<Integer> scorePerRound = new ArrayList<>(p.scorePerRound);
        List<Integer> bagsPerRound = new ArrayList<>(p.bagsPerRound);
        int score = 0;
        int bags = 0;
        // Nil bids are scored on their own; the other bids and tricks are combined for the team
        int teamBid = 0;
        int teamTricks = 0;
        // A nil bidder's tricks never count toward the team bid. Nil with 0 tricks beside a
        // partner who bid 5 and took 6 gives 100 + 51 = 151 and 1 bag.
        if (nilBidsEnabled && bid == 0) {
            if (tricks == 0) {
                score += 100;
            } else {
                score -= 100;
                bags += tricks;
            }
        } else {
            teamTricks += tricks;
            teamBid += bid;
        }
        if (nilBidsEnabled && partnerBid == 0) {
            if (partnerTricks == 0) {
                score += 100;
            } else {
                score -= 100;
                bags += partnerTricks;
            }
        } else {
            teamBid += partnerBid;
            teamTricks += partnerTricks;
        }
        // When both seats bid nil, teamBid and teamTricks stay 0 and the else branch adds 0.
        if (teamTricks >= teamBid && teamTricks > 0) {
            bags += teamTricks - teamBid;
            score += teamBid * 10 + (teamTricks - teamBid);
        } else {
            score += teamBid * -10;
        }
        if (tenBidBonus) {
            if (teamTricks >= 10 && teamBid >= 10) {
                score += 100;
            }
        }
        List<Integer> playerScore = new ArrayList<>();
        playerScore.add(score);
        playerScore.add(bags);
        playerScore.add(score + sumOf(scorePerRound));
        int totalBags = bags + sumOf(bagsPerRound);
        playerScore.add(totalBags);
        if (sandbagsEnabled) {
            playerScore.add(totalBags / 10);
        } else {
            playerScore.add(0);
        }
        playerScore.add(playerScore.get(2) - playerScore.get(4) * 100);
        return playerScore;
    }

    /**
     * Gives 0 for an empty history, as in the first deal.
     */
    private static int sumOf(List<Integer> list) {
        int sum = 0;
        for (int i : list) {
            sum += i;
        }
        return sum;
    }

    public final JSONObject scoreSummaryEvent() {
        JSONObject scoresSummaryEvent = new JSONObject();
        JsonUtil.putValue(scoresSummaryEvent, "eventName", "ScoreSummary");
        JsonUtil.putValue(scoresSummaryEvent, "scoreSummary", scoreSummary.toJson());
        return scoresSummaryEvent;
    }

    /**
     * Only seat 0's message lists allowed moves: the bid choices before it bids, and the playable
     * cards after. The lists are computed fresh here, not read from the cached fields.
     */
    public final JSONObject playerTurnEvent() {
        JSONObject event = new JSONObject();
        JsonUtil.putValue(event, "position", this.turnOf);
        JsonUtil.putValue(event, "secondsLeft", -1);
        if (this.turnOf == 0) {
            List<Card> cards = allowedCards();
            if (cards != null) {
                JsonUtil.putList(event, "cardsAllowed", Card.toStrings(cards));
            }
            List<Integer> bids = allowedBids();
            if (bids != null) {
                JsonUtil.putList(event, "bidsAllowed", bids);
            }
        }
        JsonUtil.putValue(event,"eventName", "PlayerTurn");
        return event;
    }

    @Override
    public final boolean isTenBidBonusOn() {
        return tenBidBonus;
    }

    @Override
    public final Position getLeader() {
        return Position.values()[this.currentRoundLeader];
    }

    @Override
    public final Map<Position, Card> getCardsPlayed() {
        Map<Position, Card> cardsPlayed = new HashMap<>();
        for (int i = 0; i< 4; i++) {
            Position position = Position.values()[i];
            OfflinePlayer player = this.players.get(i);
            if (player.cardPlayed != null) {
                cardsPlayed.put(position, player.cardPlayed);
            }
        }
        return cardsPlayed;
    }

    @Override
    public final Map<Position, Set<Card.Suit>> getMissingSuits() {
        Map<Position, Set<Card.Suit>> missingSuits = new HashMap<>();
        for (int i = 0; i< 4; i++) {
            // Copied per seat, so callers cannot change the recorded voids.
            missingSuits.put(Position.values()[i], new HashSet<>(this.players.get(i).missingSuits));
        }
        return missingSuits;
    }

    @Override
    public final Map<Position, Integer> getTricks() {
        Map<Position, Integer> tricks = new HashMap<>();
        for (int i = 0; i< 4; i++) {
            tricks.put(Position.values()[i], this.players.get(i).tricks);
        }
        return tricks;
    }

    @Override
    public final Map<Position, Integer> getBags() {
        Map<Position, Integer> bags = new HashMap<>();
        for (int i = 0; i< 4; i++) {
            // Bags toward the next sandbag penalty: a total of 23 reports 3. The entry is indexed
            // by seat in solo and by team (seat % 2) otherwise.
            bags.put(Position.values()[i], scoreSummary.teamScores.get(partnershipType == PartnershipType.Solo ? i : i % 2).totalBags % 10);
        }
        return bags;
    }

    @Override
    public final Map<Position, Map<Card.Suit, Integer>> getLeadCounts() {
        Map<Position, Map<Card.Suit, Integer>> leadCounts = new HashMap<>();
        for (int i = 0; i < 4; i++) {
            // The players' own maps are handed out rather than copies, so changes made through the
            // result show in the state.
            leadCounts.put(Position.values()[i], this.players.get(i).leadCounts);
        }
        return leadCounts;
    }

    @Override
    public final boolean isSandbagsOn() {
        return sandbagsEnabled;
    }

    @Override
    public final DifficultyLevel getDifficulty() {
        // Seat 2 always plays at the Advanced level, whatever difficultyLevel is set.
        if (this.turnOf == 2) {
            return DifficultyLevel.Advanced;
        }
        return difficultyLevel;
    }

    @Override
    public final Map<Position, List<Card>> getExpectedWins() {
        Map<Position, List<Card>> handsExpectedWins = new HashMap<>();
        for (int i = 0; i< 4; i++) {
            // As with lead counts, the players' own lists are returned, not copies.
            handsExpectedWins.put(Position.values()[i], this.players.get(i).expectedWins);
        }
        return handsExpectedWins;
    }

    @Override
    public final Map<Position, Boolean> getConfidence() {
        Map<Position, Boolean> confidence = new HashMap<>();
        for (int i = 0; i< 4; i++) {
            confidence.put(Position.values()[i], this.players.get(i).confident);
        }
        return confidence;
    }

    /**
     * Checks the bid against the choices for the seat in turnOf. The turn is not moved on here, so
     * playerBidsEvent can still read this seat's bid before advanceTurn.
     */
    public final void placeBid(int bid) {
        List<Integer> allowedBids = allowedBids();
        if (!allowedBids.contains(bid)) {
            throw new RuntimeException("Bid " + bid + " is not allowed. Allowed bids are [" + allowedBids + "]");
        }
        players.get(this.turnOf).bid = bid;
    }

    public final JSONObject playerBidsEvent() {
        JSONObject bidsEvent = new JSONObject();
        JsonUtil.putValue(bidsEvent, "eventName", "PlayerBids");
        // Reads the seat in turnOf, so it must run before advanceTurn.
        JsonUtil.putValue(bidsEvent, "bid", players.get(this.turnOf).bid);
        JsonUtil.putValue(bidsEvent, "position", this.turnOf);
        return bidsEvent;
    }

    /**
     * Compares by string form with the cards allowedCards gives for the seat to move, then records
     * the card and takes it out of the hand. Any spade played, led or not, breaks spades.
     */
    public final void playCard(Card card) {
        List<Card> allowedCards = allowedCards();
        List<String> cardsAllowed = Card.toStrings(allowedCards);
        if (!cardsAllowed.contains(card.toString())) {
            throw new RuntimeException("Card played " +
                    card + " not allowed. Allowed cards are [" + cardsAllowed + "]");
        }
        if (card.suit == Card.Suit.Spade) {
            spadesBroken = true;
        }
        OfflinePlayer player = players.get(this.turnOf);
        player.cardPlayed = card;
        player.cards.remove(card);
        OfflinePlayer lead = players.get(this.currentRoundLeader);
        // When a following seat does not match the leader's suit, that seat is marked void in the
        // led suit; setExpectedWins and getMissingSuits read these marks. The leader itself is
        // skipped.
        if (player != lead) {
            if (player.cardPlayed.suit != lead.cardPlayed.suit) {
                player.missingSuits.add(lead.cardPlayed.suit);
            }
        }
    }

    public final JSONObject cardPlayedEvent() {
        // Reads the seat in turnOf, so it must run after playCard and before advanceTurn.
        OfflinePlayer player = players.get(this.turnOf);
        JSONObject event = new JSONObject();
        JsonUtil.putValue(event, "card", player.cardPlayed.toString());
        JsonUtil.putValue(event, "position", this.turnOf);
        JsonUtil.putValue(event, "eventName", "CardPlayed");
        return event;
    }

    @Override
    public final boolean isSpadesBroken() {
        return spadesBroken;
    }

    @Override
    public String toString() {
        // Shows the turn, leaders, players, timing and score fields; the rule flags other than
        // difficultyLevel are left out.
        return "OfflineGameState{" +
                "spadesBroken=" + spadesBroken +
                ", players=" + players +
                ", turnOf=" + turnOf +
                ", lastRoundWinner=" + lastRoundWinner +
                ", lastRoundLeader=" + lastRoundLeader +
                ", currentRoundLeader=" + currentRoundLeader +
                ", timeOfLastMove=" + timeOfLastMove +
                ", state='" + state + '\'' +
                ", scoreSummary=" + scoreSummary +
                ", offlineTrickDetails=" + trickDetails +
                ", difficultyLevel=" + difficultyLevel +
                '}';
    }
}
