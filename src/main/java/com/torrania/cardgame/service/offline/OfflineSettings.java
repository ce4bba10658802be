/*
 * Mutable set of game options whose defaults describe a new offline game: Beginner difficulty, a
 * 500-point limit, partnership play and the standard deck. copy makes a field-by-field duplicate
 * through Object.clone. Every field is a primitive or an enum constant, so the copy shares nothing
 * that can change.
 */
package com.torrania.cardgame.service.offline;

import java.io.Serializable;

public class OfflineSettings implements Serializable, Cloneable {
  public boolean soundOn;
  public boolean nilBidOn = true;
  public boolean sandbagsOn = true;
  public DifficultyLevel difficultyLevel = DifficultyLevel.Beginner;
  public RobotData.GameOverLimit gameOverLimit = RobotData.GameOverLimit.FiveHundred;
  public RobotData.PartnershipType partnershipType = RobotData.PartnershipType.Partnership;
  public RobotData.DeckType deckType = RobotData.DeckType.Standard;
  public RobotData.BlindNilRule blindNilRule = RobotData.BlindNilRule.BlindNilWhenever;
  public RobotData.BlindNilPassingRule blindNilPassingRule = RobotData.BlindNilPassingRule.BlindNilPassingDisabled;
  public RobotData.DeckType chosenDeckType = RobotData.DeckType.Standard;

  public boolean autoPlayOn = false;
  public boolean showCardsOn = true;
  public boolean hintsOn = false;
  public boolean spadesWheneverOn = false;
  public boolean tutorialOn = false;

  /**
   * Cloneable is declared, so clone should not throw here. If it did, the catch falls through and
   * the same instance is returned, and changes made to the "copy" would then reach the original.
   */
  public final OfflineSettings copy() {
    try {
      return (OfflineSettings)this.clone();
    } catch (CloneNotSupportedException e) {
      // ignore
    }
    return this;
  }

  /**
   * The output omits autoPlayOn, showCardsOn, hintsOn and tutorialOn.
   */
  @Override
  public String toString() {
    return "OfflineSettings{" +
        "soundOn=" + soundOn +
        ", nilBidOn=" + nilBidOn +
        ", sandbagsOn=" + sandbagsOn +
        ", difficultyLevel=" + difficultyLevel +
        ", gameOverLimit=" + gameOverLimit +
        ", partnershipType=" + partnershipType +
        ", deckType=" + deckType +
        ", blindNilRule=" + blindNilRule +
        ", blindNilPassingRule=" + blindNilPassingRule +
        ", chosenDeckType=" + chosenDeckType +
        ", spadesWheneverOn=" + spadesWheneverOn +
        '}';
  }
}
