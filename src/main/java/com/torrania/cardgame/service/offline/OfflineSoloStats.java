/*
 * Static helpers that derive end-of-game statistics from the per-round player histories in an
 * OfflineGameState, plus a map of named counters that start at zero. The nil counts look only at
 * the player at index 0. createStat packages a name and its value, converted to a string, as a
 * JSON object.
 */
package com.torrania.cardgame.service.offline;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class OfflineSoloStats implements Serializable {

  /**
   * Counts the rounds in which this player scored zero or more against the rounds with a negative
   * score, returned as [nonNegative, negative]. Example: scores 40, -50 and 0 give [2, 1].
   */
  static List<Integer> scoreSignCounts(OfflineGameState state, int index) {
    int p = 0, n = 0;
    List<Integer> rv = state.players.get(index).scorePerRound;
    for (Integer score : rv) {
      if (score >= 0) {
        ++p;
      } else {
        ++n;
      }
    }
    return Arrays.asList(p, n);
  }

  /**
   * A nil is a round with bid 0, and it fails if any trick was taken. Assumes tricksPerRound is at
   * least as long as bidsPerRound.
   */
  static int countFailedNils(OfflineGameState state) {
    int result = 0;
    OfflinePlayer player = state.players.get(0);
    for (int i=0; i<player.bidsPerRound.size(); i++) {
      int bid = player.bidsPerRound.get(i);
      int tricks = player.tricksPerRound.get(i);
      if (bid == 0 && tricks != 0) {
        ++result;
      }
    }
    return result;
  }

  static int countSuccessfulNils(OfflineGameState state) {
    int result = 0;
    OfflinePlayer player = state.players.get(0);
    for (int i=0; i<player.bidsPerRound.size(); i++) {
      int bid = player.bidsPerRound.get(i);
      int tricks = player.tricksPerRound.get(i);
      if (bid == 0 && tricks == 0) {
        ++result;
      }
    }
    return result;
  }

  static JSONObject createStat(String name, Object value) {
    JSONObject result = new JSONObject();
    JsonUtil.putValue(result, "name", name);
    JsonUtil.putValue(result, "value", String.valueOf(value));
    return result;
  }

  // share of value1 in value1 + value2, e.g. "75 %"
  static String formatPercent(int value1, int value2) {
    int total = value1 + value2;
    if (total == 0) {
      return "0 %";
    }
    float f = ((float)value1 / (float)total) * 100;
    // A zero total returns early, since 0/0 in float would give NaN. Example: 2 and 1 give 66.67,
    // which is rounded with no decimals to "67 %".
    return String.format("%.00f %%", f);
  }

  Map<String,Object> stats = new HashMap<>();

  public OfflineSoloStats() {
    stats.put("wins", 0);
    stats.put("losses", 0);
    stats.put("successfulNils", 0);
    stats.put("failedNils", 0);
    stats.put("successfulSoloBids", 0);
    stats.put("failedSoloBids", 0);
    stats.put("sandbags", 0);
    stats.put("successfulSets", 0);
    stats.put("winLossSteak", 0);
  }
}
