/*
 * Records who led and who won a finished trick, the winner's tricks and bid, and which card each
 * seat played. toJson turns this into a TrickWin event object whose cards map is keyed by seat
 * number as a string.
 */
package com.torrania.cardgame.service.offline;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONObject;

public class OfflineTrickDetails implements Serializable {
  int trickWinner, trickLeader, trickWinnerTricks, trickWinnerBid;
  Map<Integer,Card> cards;

  public final JSONObject toJson() {
    // Returns null instead of an object when no cards were recorded, so callers must check the
    // result before using it.
    if (cards == null) {
      return null;
    }
    JSONObject obj = new JSONObject();
    JsonUtil.putValue(obj, "eventName", "TrickWin");
    JsonUtil.putValue(obj, "trickLeader", trickLeader);
    JsonUtil.putValue(obj, "trickWinner", trickWinner);
    JsonUtil.putValue(obj, "trickWinnerTricks", trickWinnerTricks);
    JsonUtil.putValue(obj, "trickWinnerBid", trickWinnerBid);
    // jCards is attached before it is filled. org.json keeps the reference to the nested object,
    // so entries added afterwards still appear in obj.
    JSONObject jCards = new JSONObject();
    JsonUtil.putValue(obj, "cards", jCards);
    for (Map.Entry<Integer,Card> e : cards.entrySet()) {
      JsonUtil.putValue(jCards, String.valueOf(e.getKey()), e.getValue().toString());
    }
    return obj;
  }

  @Override
  public String toString() {
    return "OfflineTrickDetails{" +
        "trickWinner=" + trickWinner +
        ", trickLeader=" + trickLeader +
        ", trickWinnerTricks=" + trickWinnerTricks +
        ", trickWinnerBid=" + trickWinnerBid +
        ", cards=" + cards +
        '}';
  }
}
