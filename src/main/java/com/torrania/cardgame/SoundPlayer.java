/*
 * Plays card sounds from a SoundPool. The constructor loads an error sample and, for every Side,
 * one sample for a spade and one for any other card, keeping the sample IDs in two EnumMaps.
 * playCardSound picks the map by the card's suit and the entry by the side that played it. Sound
 * stays off until applySettings sees soundOn set to true.
 */
package com.torrania.cardgame;

import android.media.AudioManager;
import android.media.SoundPool;

import com.torrania.cardgame.service.offline.Card;
import com.torrania.cardgameplayofflinefree.R;

import java.util.EnumMap;

import org.json.JSONObject;

public final class SoundPlayer {

	/**
	 * Sample IDs from SoundPool.load, one per side, used for non-spade cards.
	 */
	private EnumMap<Side, Integer> cardSounds = new EnumMap(Side.class);
	public boolean soundOn;
	public SoundPool soundPool;
	/**
	 * Public along with soundPool; this class loads the error sample but never plays it.
	 */
	public int errorSoundId;
	private EnumMap<Side, Integer> spadesSounds = new EnumMap(Side.class);
	private final SRActivity activity;

	public SoundPlayer(SRActivity activity) {
		this.activity = activity;
		// Allows up to 20 simultaneous music streams, and
		// srcQuality 0 is the default.
		SoundPool soundPool = new SoundPool(20, AudioManager.STREAM_MUSIC, 0);
		this.soundPool = soundPool;
		// load returns the ID at once and decodes in the background, so a play call made before
		// decoding finishes gives no sound.
		this.errorSoundId = soundPool.load(activity, R.raw.error, 1);
		// The blocks below repeat one pattern for East, West, North and South in turn: load the
		// card sample, then the spade sample, and store each ID under that side.
		EnumMap cardSounds = this.cardSounds;
		Side east = Side.East;
		SoundPool soundPool1 = this.soundPool;
		int east_card = soundPool1.load(activity, R.raw.east_card, 1);
		int east_card_cls = Integer.valueOf(east_card);
		cardSounds.put(east, east_card_cls);
		EnumMap spadesSounds = this.spadesSounds;
		Side east1 = Side.East;
		SoundPool soundPool2 = this.soundPool;
		int east_spades = soundPool2.load(activity, R.raw.east_spades, 1);
		int east_spades_cls = Integer.valueOf(east_spades);
		spadesSounds.put(east1, east_spades_cls);
		EnumMap cardSounds1 = this.cardSounds;
		Side west = Side.West;
		SoundPool soundPool3 = this.soundPool;
		int west_card = soundPool3.load(activity, R.raw.west_card, 1);
		int west_card_cls = Integer.valueOf(west_card);
		cardSounds1.put(west, west_card_cls);
		EnumMap spadesSounds1 = this.spadesSounds;
		Side west1 = Side.West;
		SoundPool soundPool4 = this.soundPool;
		int west_spades = soundPool4.load(activity, R.raw.west_spades, 1);
		int west_spades_cls = Integer.valueOf(west_spades);
		spadesSounds1.put(west1, west_spades_cls);
		EnumMap cardSounds2 = this.cardSounds;
		Side north = Side.North;
		SoundPool soundPool5 = this.soundPool;
		int north_card = soundPool5.load(activity, R.raw.north_card, 1);
		int north_card_cls = Integer.valueOf(north_card);
		cardSounds2.put(north, north_card_cls);
		EnumMap spadesSounds2 = this.spadesSounds;
		Side north2 = Side.North;
		SoundPool soundPool6 = this.soundPool;
		int north_spades = soundPool6.load(activity, R.raw.north_spades, 1);
		int north_spades_cls = Integer.valueOf(north_spades);
		spadesSounds2.put(north2, north_spades_cls);
		EnumMap cardSounds3 = this.cardSounds;
		Side south = Side.South;
		SoundPool soundPool7 = this.soundPool;
		int south_card = soundPool7.load(activity, R.raw.south_card, 1);
		int south_card_cls = Integer.valueOf(south_card);
		cardSounds3.put(south, south_card_cls);
		EnumMap spadesSounds3 = this.spadesSounds;
		Side south1 = Side.South;
		SoundPool soundPool8 = this.soundPool;
		int south_spades = soundPool8.load(activity, R.raw.south_spades, 1);
		int south_spades_cls = Integer.valueOf(south_spades);
		spadesSounds3.put(south1, south_spades_cls);
	}

	public final void playCardSound(Side side, String cardString) {
		if (this.soundOn) {
			// Only the parsed card's suit is used here.
			Card card = Card.parse(cardString);
			Card.Suit suit = card.suit;
			Card.Suit spade = Card.Suit.Spade;
			if (suit == spade) {
				EnumMap spadesSounds = this.spadesSounds;
				// The constructor put an entry for all four sides into both maps, so the lookup
				// finds a value for any Side.
				Integer i = (Integer) spadesSounds.get(side);
				int i1 = i.intValue();
				// Arguments: full left and right volume, priority 1, no loop so it plays once, and
				// normal rate.
				this.soundPool.play(i1, 1.0F, 1.0F, 1, 0, 1.0F);
			} else {
				EnumMap cardSounds = this.cardSounds;
				Integer i = (Integer) cardSounds.get(side);
				int i1 = i.intValue();
				this.soundPool.play(i1, 1.0F, 1.0F, 1, 0, 1.0F);
			}
		}
	}

	public final void applySettings(JSONObject paramJSONObject) {
		// A settings object without soundOn leaves the current value unchanged.
		if (paramJSONObject.has("soundOn")) {
			this.soundOn = paramJSONObject.optBoolean("soundOn");
		}
	}
}
