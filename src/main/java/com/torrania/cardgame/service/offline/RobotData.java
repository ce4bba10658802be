/*
 * Read-only accessors over a game in progress, mostly keyed by Position: rule switches, the leader
 * and current player, and per-seat maps of played cards, tricks, bags, bids, remaining hands, lead
 * counts and missing suits. It also nests the enums for rule choices, which OfflineSettings uses
 * for its defaults.
 */
package com.torrania.cardgame.service.offline;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface RobotData {

  boolean isSandbagsOn();
  boolean isTenBidBonusOn();
  Position getLeader();
  Map<Position,Card> getCardsPlayed();
  Map<Position,Set<Card.Suit>> getMissingSuits();
  Map<Position,Integer> getTricks();
  Map<Position,Integer> getBags();
  Map<Position,Map<Card.Suit,Integer>> getLeadCounts();
  DifficultyLevel getDifficulty();

  boolean isSpadesBroken();
  boolean isStealingAllowed();
  Position getCurrentPlayer();
  Map<Position,List<Card>> getExpectedWins();
  Map<Position,List<Card>> getRemainingHands();
  Map<Position,Integer> getBids();
  Map<Position,Boolean> getConfidence();
  DeckType getDeckType();
  PartnershipType getPartnershipType();
  boolean isNilBidOn();

  public static enum PartnershipType { Partnership, Solo; }
  public static enum DeckType {
    AlwaysAsk, Standard, Classic, DeucesHigh, Suicide, Mirror, BagEm;
    /**
     * Only AlwaysAsk, DeucesHigh and BagEm get spaced labels; every other constant prints its
     * plain name.
     */
    public final String toString() {
      return this == AlwaysAsk ? "Always Ask" :
          this == DeucesHigh ? "Deuces High" :
          this == BagEm ? "Bag Em" :
          super.toString();
    }
  }
  public static enum BlindNilPassingRule { BlindNilPassingDisabled, BlindNilPassingOneCard, BlindNilPassingTwoCard; }
  public static enum BlindNilRule { BlindNilDisabled, BlindNilWhenever, BlindNil100Behind, BlindNil200Behind; }
  public static enum GameOverLimit {
    FourDeals(4),
    EightDeals(8),
    TwoFifty(250),
    FiveHundred(500);

    GameOverLimit(int limit) { this.limit = limit; }
    final int limit;
    public final String getLabel() {
      // Point limits and deal limits share the limit field, and the label picks the unit: TwoFifty
      // gives "250 points" and FourDeals gives "4 deals".
      return this == FiveHundred || this == TwoFifty ? (limit + " points") : (limit + " deals");
    }
    public final String toString() {
      return getLabel();
    }
  }
}
