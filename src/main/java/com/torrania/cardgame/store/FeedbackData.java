/*
 * Holds the player's win counts and whether feedback was given, loaded from and saved to private
 * file storage as one JSON string under a fixed key. save relies on the context that load sets, so
 * instances are meant to come from load.
 */
package com.torrania.cardgame.store;

import android.content.Context;

import com.torrania.cardgame.service.offline.JsonUtil;

import org.json.JSONObject;

public class FeedbackData {
	public static int feedbackWinThreshold = 3;
	public static int feedbackGameThreshold = 10;

	// Number of wins
	public int wins;
	// Number of consecutive wins
	public int consecutiveWins;
	// Whether the player has already given feedback
	public boolean feedbackGiven;

	private static final String TAG = FeedbackData.class.getSimpleName();
	private static String storageKey = "feedbackdata";
	private Context context;

	public static FeedbackData load(Context context) {
		FeedbackData data = new FeedbackData();
		data.context = context;

		// When nothing is stored yet, the fields keep their defaults: zero wins, zero consecutive
		// wins and no feedback given.
		String text = (String) FileStorage.load(context, storageKey);
		if (text != null) {
			JSONObject obj = JsonUtil.parseObject(text);

			data.wins = obj.optInt("wins");
			// The "consequtiveWins" key is read only when present, and save writes it under the
			// same spelling.
			if (obj.has("consequtiveWins")) {
				data.consecutiveWins = obj.optInt("consequtiveWins");
			} else {
				data.consecutiveWins = 0;
			}
			data.feedbackGiven = obj.optBoolean("feedbackGiven");
		}

		return data;
	}

	public final void save() {
		JSONObject data = new JSONObject();

		JsonUtil.putValue(data, "wins", wins);
		JsonUtil.putValue(data, "consequtiveWins", consecutiveWins);
		JsonUtil.putValue(data, "feedbackGiven", feedbackGiven);

		FileStorage.save(context, storageKey, data.toString());
	}

}
