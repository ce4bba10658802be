/*
 * Collects per-player and per-team score rows for a round, along with the game-over outcome, and
 * toJson flattens them into JSON. Each OfflinePlayerScore and OfflineTeamScore becomes a plain
 * object in an array, in list order, so an array index matches the list index.
 */
package com.torrania.cardgame.service.offline;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OfflineScoreSummary implements Serializable {

  List<OfflinePlayerScore> playerScores;
  List<OfflineTeamScore> teamScores;
  boolean gameOver;
  int winningTeam;
  int margin;
  int roundNumber;
  /**
   * lastMoveTime is shown by toString but is never written by toJson.
   */
  long lastMoveTime;
  List<Integer> soloWinners;

  /**
   * playerScores and teamScores must be non-null, or the loops throw NullPointerException.
   * soloWinners may be null or empty, in which case putList leaves its key out.
   */
  public final JSONObject toJson() {
    JSONObject result = new JSONObject();

    JSONArray jScores = new JSONArray();
    for (int i=0; i<playerScores.size(); i++) {
      OfflinePlayerScore ps = playerScores.get(i);
      JSONObject jPs = new JSONObject();
      JsonUtil.putValue(jPs, "bid", ps.bid);
      JsonUtil.putValue(jPs, "tricks", ps.tricks);
      JsonUtil.putValue(jPs, "score", ps.score);
      JsonUtil.putValue(jPs, "bags", ps.bags);
      jScores.put(jPs);
    }
    JsonUtil.putValue(result, "playerScores", jScores);

    JSONArray jTs = new JSONArray();
    for (int i=0; i<teamScores.size(); i++) {
      OfflineTeamScore ts = teamScores.get(i);
      JSONObject jTeam = new JSONObject();
      JsonUtil.putValue(jTeam, "totalScore", ts.totalScore);
      JsonUtil.putValue(jTeam, "totalBags", ts.totalBags);
      JsonUtil.putValue(jTeam, "sandbags", ts.sandbags);
      JsonUtil.putValue(jTeam, "finalScore", ts.finalScore);
      jTs.put(jTeam);
    }
    JsonUtil.putValue(result, "teamScores", jTs);
    JsonUtil.putValue(result, "gameOver", gameOver);
    JsonUtil.putValue(result, "winningTeam", winningTeam);
    JsonUtil.putList(result, "soloWinners", soloWinners);
    JsonUtil.putValue(result, "margin", margin);
    JsonUtil.putValue(result, "roundNumber", roundNumber);
    return result;
  }

  @Override
  public String toString() {
    return "OfflineScoreSummary{" +
        "gameOver=" + gameOver +
        ", winningTeam=" + winningTeam +
        ", margin=" + margin +
        ", lastMoveTime=" + lastMoveTime +
        ", playerScores=" + playerScores +
        ", teamScores=" + teamScores +
        ", roundNumber=" + roundNumber +
        ", soloWinners=" + soloWinners +
        '}';
  }
}
