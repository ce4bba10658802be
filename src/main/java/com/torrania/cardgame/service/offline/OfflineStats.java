/*
 * Partnership counterpart of the solo statistics. Static helpers read per-round bid, trick and
 * score histories from an OfflineGameState and count team bid outcomes and nil results for any
 * seat, while a map holds named counters that start at zero. Pair results come back as [successes,
 * failures], and formatPercent and createStat turn counts into display strings and JSON entries.
 */
package com.torrania.cardgame.service.offline;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class OfflineStats implements Serializable {

  // partners are index and (index+2)%4
  static List<Integer> teamBidCounts(OfflineGameState state, int index) {
    int p = 0, n = 0;
    OfflinePlayer player1 = state.players.get(index);
    // The modulo wraps the seat number, so seat 3's partner is seat 1; index must be 0 to 3.
    OfflinePlayer player2 = state.players.get((index+2)%4);
    // The loop runs over the length of scorePerRound, so both partners' bid and trick lists must
    // be at least that long.
    for (int i=0; i<player1.scorePerRound.size(); i++) {
      int bid1 = player1.bidsPerRound.get(i);
      int bid2 = player2.bidsPerRound.get(i);
      int tricks1 = player1.tricksPerRound.get(i);
      int tricks2 = player2.tricksPerRound.get(i);
      // A team round succeeds only if neither nil bidder took a trick and the combined tricks
      // reach the combined bid. Example: bids 0 and 4 with tricks 1 and 4 fail on the nil, while
      // bids 3 and 4 with tricks 2 and 5 succeed because 7 ≥ 7.
      boolean bidSuccess = true;
      if (bid1 == 0 && tricks1 != 0) {
        bidSuccess = false;
      }
      if (bid2 == 0 && tricks2 != 0) {
        bidSuccess = false;
      }
      if (tricks2 + tricks1 < bid1 + bid2) {
        bidSuccess = false;
      }
      if (bidSuccess) {
        ++p;
      } else {
        ++n;
      }
    }
    return Arrays.asList(p, n);
  }

  /**
   * Unlike the solo version, the seat is chosen by index, so a partner's nils can be counted as
   * well.
   */
  static int countFailedNils(OfflineGameState state, int index) {
    int result = 0;
    OfflinePlayer player = state.players.get(index);
    for (int i=0; i<player.bidsPerRound.size(); i++) {
      int bid = player.bidsPerRound.get(i);
      int tricks = player.tricksPerRound.get(i);
      if (bid == 0 && tricks != 0) {
        ++result;
      }
    }
    return result;
  }

  static int countSuccessfulNils(OfflineGameState state, int index) {
    int result = 0;
    OfflinePlayer player = state.players.get(index);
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
    // Example: 1 and 2 give 33.33, which is printed as "33 %".
    return String.format("%.00f %%", f);
  }

  /**
   * Besides the solo keys, this map holds partner nil and team bid counters.
   */
  Map<String,Object> stats = new HashMap<>();

  public OfflineStats() {
    stats.put("wins", 0);
    stats.put("losses", 0);
    stats.put("successfulNils", 0);
    stats.put("failedNils", 0);
    stats.put("successfulPartnerNils", 0);
    stats.put("failedPartnerNils", 0);
    stats.put("successfulTeamBids", 0);
    stats.put("failedTeamBids", 0);
    stats.put("sandbags", 0);
    stats.put("successfulSets", 0);
    stats.put("winLossSteak", 0);
  }
}
