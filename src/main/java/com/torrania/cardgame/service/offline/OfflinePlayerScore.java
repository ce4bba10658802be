/*
 * Serializable record of one player's bid, tricks, score and bags, read field by field in
 * OfflineScoreSummary.toJson.
 */
package com.torrania.cardgame.service.offline;

import java.io.Serializable;

public class OfflinePlayerScore implements Serializable {
  int bid, tricks, score, bags;
}
