/*
 * Holds one seat's state in an offline game: the current hand, bid, tricks won, per-round
 * histories, and the suits and lead counts tracked during play. toJson turns the fields a client
 * needs into a JSONObject through JsonUtil. The hand is sent only for position 0, as a 13-slot
 * array lined up with originalHand, so a slot keeps its place after its card is played.
 */
package com.torrania.cardgame.service.offline;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class OfflinePlayer implements Serializable {

  Card cardPlayed;
  int position, bid, tricks;
  String name, profileUrl;
  List<Card> cards = new ArrayList<>(), originalHand;
  List<Card> expectedWins = new ArrayList<>();
  List<Integer> bidsPerRound = new ArrayList<>();
  List<Integer> tricksPerRound = new ArrayList<>();
  List<Integer> scorePerRound = new ArrayList<>();
  List<Integer> bagsPerRound = new ArrayList<>();
  List<Integer> bidsAllowed = new ArrayList<>();
  List<String> cardsAllowed = new ArrayList<>();
  Map<Card.Suit, Integer> leadCounts = new HashMap<>();
  Set<Card.Suit> missingSuits = new HashSet<>();
  boolean confident = false;

  private boolean ratingEnabled = false;

  public final JSONObject toJson() {
    JSONObject obj = new JSONObject();
    JsonUtil.putValue(obj, "position", position);
    JsonUtil.putValue(obj, "name", name);
    // putList leaves bidsAllowed and cardsAllowed out entirely when they are empty, so a reader
    // must treat a missing key as having no choices.
    JsonUtil.putList(obj, "bidsAllowed", bidsAllowed);
    JsonUtil.putList(obj, "cardsAllowed", cardsAllowed);
    JsonUtil.putValue(obj, "bid", bid);
    JsonUtil.putValue(obj, "tricks", tricks);
    JsonUtil.putValue(obj, "cardPlayed", cardPlayed);
    JsonUtil.putValue(obj, "profileUrl", profileUrl);

    // send original hand (set to null if user has played this card)
    if (position == 0 && originalHand != null) {
      JSONArray jCards = new JSONArray();
      // Assumes originalHand holds at least 13 cards; a shorter list throws
      // IndexOutOfBoundsException. Example: after the card in slot 0 is played, that slot is null
      // and slots 1 to 12 still carry their card strings.
      for (int i=0; i<13; i++) {
        Card card = originalHand.get(i);
        if (cards.contains(card)) {
          jCards.put(card.toString());
        } else {
          // The cast selects the put(Object) overload for the null literal; without it the call is
          // ambiguous among JSONArray's put overloads.
          jCards.put((String)null);
        }
      }
      JsonUtil.putValue(obj, "cards", jCards);
    }

    JsonUtil.putValue(obj, "ratingEnabled", ratingEnabled);
    return obj;
  }

  @Override
  public String toString() {
    return "OfflinePlayer{" +
        "position=" + position +
        ", name='" + name + '\'' +
        ", cards=" + cards +
        ", bidsAllowed=" + bidsAllowed +
        ", cardsAllowed=" + cardsAllowed +
        ", bid=" + bid +
        ", tricks=" + tricks +
        ", cardPlayed=" + cardPlayed +
        ", profileUrl='" + profileUrl + '\'' +
        ", missingSuits=" + missingSuits +
        ", leadCounts=" + leadCounts +
        ", expectedWins=" + expectedWins +
        ", confident=" + confident +
        ", bidsPerRound=" + bidsPerRound +
        ", tricksPerRound=" + tricksPerRound +
        ", scorePerRound=" + scorePerRound +
        ", bagsPerRound=" + bagsPerRound +
        ", originalHand=" + originalHand +
        ", ratingEnabled=" + ratingEnabled +
        '}';
  }
}
