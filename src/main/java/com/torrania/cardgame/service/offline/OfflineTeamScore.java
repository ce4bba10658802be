/*
 * Serializable row of a team's score and bag totals, read field by field in
 * OfflineScoreSummary.toJson.
 */
package com.torrania.cardgame.service.offline;

import java.io.Serializable;

public class OfflineTeamScore implements Serializable {
    int totalScore, totalBags, sandbags, finalScore;
};
