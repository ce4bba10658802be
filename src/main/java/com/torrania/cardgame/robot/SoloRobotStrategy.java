/*
 * Chooses a computer player's bid and each card it plays in a trick-taking game with spades as
 * trump, working only from the RobotData snapshot passed in. bid estimates tricks from spades that
 * outrank every rival spade, a weighted share of lower spades, and side-suit aces and kings, then
 * adjusts for the other bids. playCard walks one labelled decision tree: nil bids and sandbag
 * limits lead to duckCard, rival nil bids lead to nilBreakCard, and other cases to winning or
 * low-card choices, most of them checked through simulateTrickWinner. All helpers are static and
 * stateless, and pass card lists between one another.
 */
package com.torrania.cardgame.robot;

import com.torrania.cardgame.service.offline.Card;
import com.torrania.cardgame.service.offline.Card.Rank;
import com.torrania.cardgame.service.offline.Card.Suit;
import com.torrania.cardgame.service.offline.CardUtils;
import com.torrania.cardgame.service.offline.DifficultyLevel;
import com.torrania.cardgame.service.offline.Position;
import com.torrania.cardgame.service.offline.RobotData;
import com.torrania.cardgame.service.offline.RobotData.DeckType;
import com.torrania.cardgame.service.offline.RobotData.PartnershipType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no state; every method reads only its arguments, so calls need no setup and no particular
 * order.
 */
public final class SoloRobotStrategy {
	
	private static final Logger log = LoggerFactory.getLogger(SoloRobotStrategy.class);
	
	/**
	 * Returns the current seat's bid. Mirror decks bid the spade count, which may be 0, and BagEm
	 * always bids 1. Every other deck goes through the estimate below, which never returns less
	 * than 1.
	 */
	public static int bid(final RobotData data) {
		final Position currentPlayer = data.getCurrentPlayer();
		final List<Card> hand = data.getRemainingHands().get(currentPlayer);
		// Every card the other seats still hold; it is the pool of outstanding cards for all the
		// estimates below.
		final List<Card> remainingCards = otherPlayersCards(data);
		final Map<Position, Integer> bids = data.getBids();
		final DeckType deck = data.getDeckType();
		final PartnershipType partnershipType = data.getPartnershipType();
		
		int bid = 0;
		
		// Mirror bids the number of spades held
		if (deck == DeckType.Mirror) {
			bid = CardUtils.filterBySuit(hand, Suit.Spade).size();
		} else if (deck == DeckType.BagEm) {
			bid = 1;
		} else {
			
			// Add all assured cardgame
			final List<Card> assuredSpades = suitWinners(hand, remainingCards, Suit.Spade, false, currentPlayer, currentPlayer, Collections.emptyMap());
			
			float bidTotal = 0.0f + assuredSpades.size();
			
			log.debug("Bid after adding assured cardgame [" + bidTotal + "]");
			
			// Find all non assured spades
			final List<Card> nonAssuredSpades = CardUtils.filterBySuit(hand, Suit.Spade);
			
			// What remains are the spades that some outstanding spade outranks.
			nonAssuredSpades.removeAll(assuredSpades);
			
			final List<Card> sortedNonAssuredSpades = CardUtils.sortCards(nonAssuredSpades);
			
			final List<Card> opponentSpades = CardUtils.filterBySuit(remainingCards, Suit.Spade);
			
			float cardsToAdd = 0.0f;
			
			// Share of the rival spades assumed to be needed against the lower spades: 0.40 for
			// Classic, 0.45 for DeucesHigh (the later check overrides the default), and 0.35 for
			// every other deck.
			if (deck == DeckType.Classic) {
				cardsToAdd = 0.40f;
			} else {
				cardsToAdd = 0.35f;
			}
			
			if (deck == DeckType.DeucesHigh) {
				cardsToAdd = 0.45f;
			}
			
			// Rounded up. A Classic deck with 9 rival spades gives ceil(3.6) = 4, so holding 6
			// non-assured spades makes maxAssured 2.
			int assuredToCount =  (int) Math.ceil(cardsToAdd *opponentSpades.size());
			
			// Highest non assured spades beyond the expected share of opponent spades count as assured
			final int maxAssured = sortedNonAssuredSpades.size() - assuredToCount;
			
			// Never negative; when fewer low spades are held than assuredToCount, nothing is
			// added.
			int assurableSpades = maxAssured >= 0 ? maxAssured : 0;
			
			bidTotal += assurableSpades;
			
			log.debug("Bid after adding cardgame to be considered assured [" + bidTotal + "]");
			
			// Drops the spades just counted from the end of the list, where the code takes
			// sortCards to place the highest card, so the rank scoring below sees only the lower
			// ones. In the example above the 4 lowest remain.
			for (; assurableSpades > 0 && sortedNonAssuredSpades.size() > 0; assurableSpades--) {
				sortedNonAssuredSpades.remove(sortedNonAssuredSpades.size() - 1);
			}
			
			// assurable spades counted.
			
			// Checking if anything to be added from remaining spades
			
			float spadesRankTotal = 0;
			
			// Each leftover spade scores its 1-based position among itself and all rival spades,
			// divided by the size of that pool. Ranking 3rd of 10 adds 0.3, so higher spades score
			// closer to 1.
			for (Card card : sortedNonAssuredSpades) {
				List<Card> sortedCards = new ArrayList<>();
				
				sortedCards.addAll(opponentSpades);
				sortedCards.add(card);
				
				final List<Card> sortedSpades = CardUtils.sortCards(sortedCards);
				
				spadesRankTotal += ((float) (sortedSpades.indexOf(card) + 1) / (float)sortedSpades.size());
			}
			
			for (Suit suit : Suit.values()) {
				if (suit != Suit.Spade) {
					List<Card> cards = CardUtils.filterBySuit(hand, suit);
					List<Card> opponentCards = CardUtils.filterBySuit(remainingCards, suit);
					
					// Aces and kings in a side suit are scored against that suit's unplayed total,
					// which is my cards plus the other seats' cards.
					final float value = honorValue(cards, cards.size() + opponentCards.size());
					
					log.debug("Suit value for suit [" + suit + "] is [" + value + "]");
					
					bidTotal += value;
				}
			}
			
			log.debug("Bid after adding assured suits [" + bidTotal + "]");
			
			// spadeMult weights the rank total. suitMult is added once for each card a side suit
			// falls short of 3: it is 0.1 by default, 0.09 for Classic and 0.08 for DeucesHigh,
			// and 0.02 lower again in partnership play.
			float spadeMult = 0.5f;
			float suitMult = 0.1f;
			
			if (deck == DeckType.Classic) {
				suitMult = 0.09f;
			} 
			
			if (deck == DeckType.DeucesHigh) {
				suitMult = 0.08f;
			}
			
			if (partnershipType == PartnershipType.Partnership) {
				suitMult -= 0.02;
			}
			
			log.debug("Spades rank total [" + spadesRankTotal + "] with cardgame in hand [" + sortedNonAssuredSpades + "]");
			
			// Short side suits raise the spade weight only when leftover spades scored. In Classic
			// solo play, one void and one singleton give 0.5 + 3*0.09 + 2*0.09 = 0.95.
			if (spadesRankTotal > 0) {
				for (Suit suit : Suit.values()) {
					if (suit != Suit.Spade) {
						List<Card> cards = CardUtils.filterBySuit(hand, suit);
						
						if (cards.size() < 3) {
							spadeMult += ((3 - cards.size()) * suitMult);
						}
					}
				}
			}
			
			bidTotal += spadesRankTotal * spadeMult;
			
			log.debug("Bid after adding missing suit values [" + bidTotal + "]");
			
			// Totals above 5 are floored instead of rounded: 5.7 bids 5, while 4.6 rounds to 5.
			if (bidTotal > 5) {
				bidTotal = (float) Math.floor(bidTotal);
			}
			
			bid = Math.round(bidTotal);
			
			// A zero estimate still bids 1 and skips the adjustments below.
			if (bid == 0) {
				bid = 1;
			} else {
				// Adds every bid already in the map to this one. A total of 13 or more takes one
				// trick off, but never below 1: a bid of 3 with the others at 11 gives 14, so the
				// bid drops to 2.
				int currentBids = bid;
				
				for (Integer b : bids.values()) {
					currentBids += b;
				}
				
				if (currentBids >= 13 && bid > 1) {
					bid--;
				}
				
				// Recomputes the sure spades so the trim never takes the bid below them: holding 3
				// sure spades raises the 2 above back to 3.
				final int forcedBids = suitWinners(hand, remainingCards, Suit.Spade, false, currentPlayer, currentPlayer, Collections.emptyMap()).size();
				
				if (bid < forcedBids) {
					bid = forcedBids;
				}
				
			}
		}
		
		log.debug("With cards [" + CardUtils.sortBySuit(hand) + "] robot bid was [" + bid + "]");
		
		return bid;
	}

	/**
	 * Returns a card from allowedCards for the current seat and throws if the chosen card is not
	 * among them. bids must hold an entry for every seat, because the values are unboxed directly;
	 * missing trick and bag counts are read as 0.
	 */
	public static Card playCard(final RobotData data) {
		final Position currentPlayer = data.getCurrentPlayer();
		final List<Card> hand = data.getRemainingHands().get(currentPlayer);
		final boolean spadesBroken = data.isSpadesBroken();
		// With no leader recorded, the current seat is treated as the trick leader, which means it
		// is leading the trick.
		Position trickLeader = data.getCurrentPlayer();

		if (data.getLeader() != null) {
			trickLeader = data.getLeader();
		}

		final List<Card> allowedCards = CardUtils.filterPlayable(hand, spadesBroken, data.getCardsPlayed().get(trickLeader));

		// Cards already on the table this trick, by seat. Three entries mean the robot plays last
		// of the four seats.
		final Map<Position, Card> currentRoundCards = data.getCardsPlayed();
		final List<Card> remainingCards = otherPlayersCards(data);
		final Map<Position, Set<Suit>> missingSuits = data.getMissingSuits();
		final Map<Position, Integer> bids = data.getBids();
		final Map<Position, Integer> tricks = data.getTricks();
		final Map<Position, Integer> bags = data.getBags();
		final boolean sandbagsOn = data.isSandbagsOn();
		final DifficultyLevel level = data.getDifficulty();

		Card card = null;

		log.debug("Input parameters [" + allowedCards + "], currentRoundCards [" + currentRoundCards + "], trickLeader ["
				+ trickLeader + "], currentPlayer [" + currentPlayer + "], spadesBroken [" + spadesBroken + "], remainingCards ["
				+ remainingCards + "], missingSuits [" + missingSuits + "], bids [" + bids + "], tricks [" + tricks + "], hand ["
				+ hand + "], bags [" + bags + "]");

		// Each branch that settles on a card breaks from this label straight to the legality check
		// at the end.
		decide:
		if (allowedCards.size() == 1) {
			log.debug("There is only on playable card, so playing it");

			card = allowedCards.get(0);
		} else {
			final Card leadCard = currentRoundCards.get(trickLeader);
			
			final int myBid = bids.get(currentPlayer);

			// A nil bid always ducks, whatever the others need.
			if (myBid == 0) {
				card = duckCard(currentPlayer, remainingCards, leadCard, allowedCards, currentRoundCards, trickLeader);
			} else {

				// n1, n2 and n3 are the seats to the left, across and to the right, in next()
				// order.
				final Position n1 = currentPlayer.next();

				final int p1Bid = bids.get(n1);
				int p1Tricks = 0;

				if (tricks.containsKey(n1)) {
					p1Tricks = tricks.get(n1);
				}

				final Position n2 = n1.next();
				final int p2Bid = bids.get(n2);
				int p2Tricks = 0;

				if (tricks.containsKey(n2)) {
					p2Tricks = tricks.get(n2);
				}

				final Position n3 = n2.next();
				final int p3Bid = bids.get(n3);

				int p3Tricks = 0;

				if (tricks.containsKey(n3)) {
					p3Tricks = tricks.get(n3);
				}

				// Everyone else has made their bid, and even winning every trick left cannot reach
				// mine. With a bid of 5, 1 trick taken and 3 cards left, the most possible is 4,
				// so with sandbags on the robot ducks.
				if (p1Bid <= p1Tricks && p3Bid <= p3Tricks && p2Bid <= p2Tricks
						&& hand.size() + (tricks.containsKey(currentPlayer) ? tricks.get(currentPlayer) : 0) < myBid && sandbagsOn) {
					log.debug("Cannot get my bid even after winning all the remaining, so ducking");
					card = duckCard(currentPlayer, remainingCards, leadCard, allowedCards, currentRoundCards, trickLeader);
				} else {

					// Outstanding cards plus the cards on the table. The winner checks below
					// compare against this pool, so cards just played still count as rivals.
					final List<Card> remainingButPlayed = new ArrayList<Card>(remainingCards);
					remainingButPlayed.addAll(currentRoundCards.values());

					// spadeWinners counts top spades by their run balance. Beginner robots use the
					// stricter suitWinners count instead, which takes only spades above every
					// rival spade.
					final List<Card> spadesGoodForWin = spadeWinners(hand, remainingButPlayed);
					
					List<Card> assuredWins = spadesGoodForWin;
					
					if (level == DifficultyLevel.Beginner) {
						assuredWins = suitWinners(allowedCards, remainingButPlayed, Suit.Spade, false, currentPlayer, trickLeader, missingSuits);
					}

					// Playable spades that outrank every rival spade, listed highest first while
					// rival spades remain.
					final List<Card> assuredForWin = suitWinners(allowedCards, remainingButPlayed, Suit.Spade, false, currentPlayer,
							trickLeader, missingSuits);

					int myTricks = 0;

					if (tricks.containsKey(currentPlayer)) {
						myTricks = tricks.get(currentPlayer);
					}

					// Sum of all four bids. Below 9 the table is underbid, so extra tricks risk
					// bags.
					final int tableBid = myBid + p1Bid + p3Bid + p2Bid;

					// Sure tricks plus tricks already taken cover the bid. From here the robot
					// ducks for any seat on nil with no trick, the partner seat across included,
					// and otherwise tries to avoid overtricks.
					if (assuredWins.size() + myTricks >= myBid) {
						if ((p1Bid == 0 && p1Tricks == 0)) {
							log.debug("Player to the left of me is bidding nil, so ducking.");
							card = duckCard(currentPlayer, remainingButPlayed, leadCard, allowedCards, currentRoundCards, trickLeader);
						} else if ((p2Bid == 0 && p2Tricks == 0)) {
							log.debug("Player accross me is bidding nil, so ducking.");
							card = duckCard(currentPlayer, remainingButPlayed, leadCard, allowedCards, currentRoundCards, trickLeader);
						} else if ((p3Bid == 0 && p3Tricks == 0)) {
							log.debug("Player right of me is bidding nil, so ducking.");
							card = duckCard(currentPlayer, remainingButPlayed, leadCard, allowedCards, currentRoundCards, trickLeader);
						} else {
							
							log.debug("I have or will win my tricks, just stealing or ducking now.");

							if (tableBid < 9 && sandbagsOn) {
								log.debug("Table bid is less than 10, ducking.");
								card = duckCard(currentPlayer, remainingButPlayed, leadCard, allowedCards, currentRoundCards, trickLeader);
							} else if (p1Bid <= p1Tricks && p3Bid <= p3Tricks && p2Bid <= p2Tricks && sandbagsOn) {
								log.debug("Everyone has achieved their bids. Ducking");
								card = duckCard(currentPlayer, remainingButPlayed, leadCard, allowedCards, currentRoundCards, trickLeader);
							} else if ((p1Tricks + p3Tricks + p2Tricks - (p1Bid + p3Bid + p2Bid)) > hand.size() - assuredWins.size()
									&& sandbagsOn) {
								log.debug("Remaining hands are not enough for others to win, ducking");
								card = duckCard(currentPlayer, remainingButPlayed, leadCard, allowedCards, currentRoundCards, trickLeader);
							} else {
								
								int myBags = 0;

								if (bags.containsKey(currentPlayer)) {
									myBags = bags.get(currentPlayer);
								}
								
								// With more than 7 bags and sandbags on, every further trick is
								// ducked.
								if (myBags > 7 && sandbagsOn) {
									log.debug("I have more than 7 bags, ducking");
									card = duckCard(currentPlayer, remainingButPlayed, leadCard, allowedCards, currentRoundCards, trickLeader);
								} else {
									
									final List<Card> dumpCards = new ArrayList<>();
									
									// When following suit with the bid covered, this branch always
									// ducks.
									if (leadCard != null) {
										
										log.debug("I have more than 7 bags, ducking");
										card = duckCard(currentPlayer, remainingButPlayed, leadCard, allowedCards, currentRoundCards, trickLeader);
										
									} else {
										// Leading. While rival spades remain, assuredForWin lists
										// spades highest first, so the last entry is the lowest
										// spade nothing can beat. With no rival spades it holds
										// every playable spade in filter order.
										if (assuredForWin.size() > 0) {
											log.debug("Playing cardgame assured to kill others.");
											card = assuredForWin.get(assuredForWin.size() - 1);
										} else {
											// No sure spade: lead the lowest spade held.
											final List<Card> spadesToLose = CardUtils.filterBySuit(allowedCards, Suit.Spade);

											if (spadesToLose.size() > 0) {
												final List<Card> sortedOrder = CardUtils.sortCards(spadesToLose);

												log.debug("Playing lowest cardgame as I have acheived my tricks [" + sortedOrder.get(0)
														+ "]");

												card = sortedOrder.get(0);
											} else {
												// While spades are still out, lead a suit that a
												// seat which has made its bid is void in and is not
												// known to be out of spades. Once spades are gone,
												// use the voids of seats still short of their bid
												// instead.
												final List<Card> playedCardsToKillWinners;
												if (CardUtils.filterBySuit(remainingButPlayed, Suit.Spade).size() > 0) {
													log.debug("There are cardgame remaining, so playing cards missed by winners");
													playedCardsToKillWinners = winnerMissedCards(allowedCards, missingSuits, tricks, bids);
												} else {
													log.debug("There are no cardgame remaining, so playing cards missed by losers");
													playedCardsToKillWinners = loserMissedCards(allowedCards, missingSuits, tricks, bids);
												}

												// The lowest card among those suits.
												if (playedCardsToKillWinners.size() > 0) {
													card = CardUtils.sortCards(playedCardsToKillWinners).get(0);
												} else {
													log.debug("No card available to kill losers");

													final List<Card> confuseCards = CardUtils.filterBySuit(allowedCards, Suit.Spade);
													
													if (confuseCards.size() > 0) {
														log.debug("Playing the lowest cardgame to confuse everyone.");
														card = CardUtils.sortCards(confuseCards).get(0);
													} else {
														log.debug("I have more than 7 bags, ducking");
														card = duckCard(currentPlayer, remainingButPlayed, leadCard, allowedCards,
																currentRoundCards, trickLeader);
													}
												}
											}
										}
									}
								}											
							}
						}
					} else {

						// Still short of the bid: first try to break any opponent who bid nil and
						// has no trick yet. A null from nilBreakCard moves on to the next seat and
						// then to normal play.
						if ((p1Bid == 0 && p1Tricks == 0)) {
							log.debug("Player to the left of me is bidding nil, so breaking it.");
							card = nilBreakCard(allowedCards, currentRoundCards, trickLeader, currentPlayer, currentPlayer.next(),
									remainingButPlayed);

							if (card != null) {
								break decide;
							}
						}

						if ((p2Bid == 0 && p2Tricks == 0)) {
							log.debug("Player accross me is bidding nil, so breaking it.");
							card = nilBreakCard(allowedCards, currentRoundCards, trickLeader, currentPlayer, currentPlayer.next().next(),
									remainingButPlayed);

							if (card != null) {
								break decide;
							}
						}

						if ((p3Bid == 0 && p3Tricks == 0)) {
							log.debug("Player to the right of me is bidding nil, so breaking it.");
							card = nilBreakCard(allowedCards, currentRoundCards, trickLeader, currentPlayer, currentPlayer.next().next().next(),
									remainingButPlayed);

							if (card != null) {
								break decide;
							}
						}

						// Sorted with CardUtils.sortCards, so index 0 is the lowest playable card
						// as the code uses it.
						final List<Card> playableSorted = CardUtils.sortCards(allowedCards);

						if (leadCard == null) {
							log.debug("Leading card is null, I have to lead.");
							
							// Leading with sure spades. lastResortSpade yields a spade only when
							// the tricks still needed match the cards left, and that spade is kept
							// only if the simulated trick goes to this seat.
							if (assuredWins.size() > 0) {
								card = lastResortSpade(myBid, myTricks, hand, playableSorted, level); 					
								
								if (card == null || simulateTrickWinner(currentRoundCards, currentPlayer, card, trickLeader) != currentPlayer) {
									card = null;	
								} else {
									log.debug("Playing panic end.");
								}
							}
							
							if (card == null) {
								int myBags = 0;

								if (bags.containsKey(currentPlayer)) {
									myBags = bags.get(currentPlayer);
								}

									// Drawing out spades is tried unless the table is underbid and
									// the robot already has more than 7 bags.
									if (tableBid >= 9 || myBags <= 7) {
										List<Card> confuseWinnerCard = null;
										// Force everyone to play cardgame if we can win them
										// all
										
										confuseWinnerCard = CardUtils.sortCards(suitWinners(playableSorted, remainingButPlayed, Suit.Spade, false, currentPlayer, trickLeader, missingSuits));
										
										final List<Card> spadesToPlay = CardUtils.filterBySuit(playableSorted, Suit.Spade);
										
										final List<Card> spadeRemainin = CardUtils.filterBySuit(remainingButPlayed, Suit.Spade);
										
										int myTricksSoFar = 0;

										if (tricks.containsKey(currentPlayer)) {
											myTricksSoFar = tricks.get(currentPlayer);
										}
										
										final int tricksNeeded = bids.get(currentPlayer) - myTricksSoFar;
										
										// Needs sure spades to outnumber half the rival spades, or
										// at least 3 of them: 2 sure spades against 3 rivals pass,
										// since 4 > 3.
										if (confuseWinnerCard.size() * 2 > spadeRemainin.size() || confuseWinnerCard.size() >= 3) {

											final List<Card> sideSuitWinners = new ArrayList<>();

											sideSuitWinners.addAll(suitWinners(playableSorted, remainingButPlayed, Suit.Heart, false, currentPlayer, trickLeader, missingSuits));
											sideSuitWinners.addAll(suitWinners(playableSorted, remainingButPlayed, Suit.Club, false, currentPlayer, trickLeader, missingSuits));
											sideSuitWinners.addAll(suitWinners(playableSorted, remainingButPlayed, Suit.Diamond, false, currentPlayer, trickLeader, missingSuits));
											
											final int mySpades = spadesToPlay.size();
											
											// The lowest sure spade is led only if side-suit
											// winners plus all playable spades can still supply
											// the tricks needed.
											if (tricksNeeded <= sideSuitWinners.size() + mySpades) {
												log.debug("Forcing everyone to play cardgame so that I can win all my cardgame");
												card = confuseWinnerCard.get(0);
											} else {
												card = null;
											}											
										} else {
											card = null;
										}

										if (card != null) {
											log.debug("Killing everyone with assured cardgame");
											break decide;
										}
									}

									if (card == null) {

										// With an underbid table or too many bags, and sandbags
										// on, Advanced robots lead a non-spade below Queen through
										// midCard.
										if ((tableBid < 9 || myBags > 7) && sandbagsOn) {
											card = midCard(playableSorted, Rank.Queen, level);

											if (card != null) {
												break decide;
											}
										}
										
										// While rival spades are outstanding, a side-suit winner
										// counts only if no seat after the robot is known to be
										// void in that suit.
										boolean checkMissing = CardUtils.filterBySuit(remainingCards, Suit.Spade).size() > 0;

										final List<Card> safeLeadCards = suitWinners(allowedCards, remainingButPlayed, Suit.Heart, checkMissing, currentPlayer,
												trickLeader, missingSuits);

										safeLeadCards.addAll(suitWinners(allowedCards, remainingButPlayed, Suit.Club, checkMissing, currentPlayer,
												trickLeader, missingSuits));
										safeLeadCards.addAll(suitWinners(allowedCards, remainingButPlayed, Suit.Diamond, checkMissing,
												currentPlayer, trickLeader, missingSuits));

										if (safeLeadCards.size() > 0) {
											log.debug("Playing assured win.");

											final List<Card> sortedList = CardUtils.sortCards(safeLeadCards);

											// The highest of the side-suit winners.
											card = sortedList.get(sortedList.size() - 1);
										} else {

											final List<Card> spades = CardUtils.filterBySuit(hand, Suit.Spade);

											final List<Suit> othersMissingSuits = new ArrayList<>();

											// Only when holding a spade: shed a short side suit
											// toward a void, skipping suits that other seats are
											// known to be void in.
											if (spades.size() > 0) {
												// Avoid dumping suits that other players are known to be missing
												for (Map.Entry<Position, Set<Suit>> entry : missingSuits.entrySet()) {
													if (entry.getKey() != currentPlayer && entry.getValue() != null) {
														othersMissingSuits.addAll(entry.getValue());
													}
												}

												card = dumpCard(playableSorted, remainingButPlayed, othersMissingSuits);

												if (card != null) {
													break decide;
												}
											}

											// Find a non spade card if possible which no one is
											// missing

											final List<Card> allowedSpades = CardUtils.filterBySuit(allowedCards, Suit.Spade);

											// Spades are removed only if some other card remains,
											// so a hand of only spades still has a card to choose.
											final List<Card> remainingNonSpades = new ArrayList<>(allowedCards);

											if (allowedSpades.size() < allowedCards.size()) {
												remainingNonSpades.removeAll(allowedSpades);
											}

											// Cards of suits that no seat is known to be void in,
											// ordered by CardUtils.sortByRemainingCards. The
											// lowest of them by sortCards is led.
											final List<Card> nonSpadesNonMissed = unmissedSuitCards(remainingNonSpades, missingSuits,
													remainingButPlayed);

											if (nonSpadesNonMissed.size() > 0) {
												card = CardUtils.sortCards(nonSpadesNonMissed).get(0);
												log.debug("Playing a card of suit no one is missing [" + card + "]");
											} else {
												// Play lowest non spade card

												final List<Card> sortedNonSpades = CardUtils.sortCards(remainingNonSpades);

												log.debug("Playing lowest card.");
												card = sortedNonSpades.get(0);
											}
										}
									}
							}
						} else {
							log.debug("Leading card is not null.");

							// The suit of the first playable card decides whether the robot is
							// following suit.
							if (allowedCards.get(0).suit == leadCard.suit) {
								log.debug("I have to follow suit.");

								// Playing last: the lowest card that wins, tested in ascending
								// order; if none wins, the lowest card.
								if (currentRoundCards.size() == 3) {
									Card winningCard = null;

									for (int i = 0; i < playableSorted.size(); i++) {
										winningCard = playableSorted.get(i);

										if (simulateTrickWinner(currentRoundCards, currentPlayer, winningCard, trickLeader) == currentPlayer) {
											break;
										} else {
											winningCard = null;
										}
									}

									if (winningCard != null) {
										log.debug("Playing the lowest card which wins the trick [" + winningCard + "]");
										card = winningCard;
										break decide;
									}

									final Card c = playableSorted.get(0);

									log.debug("Playing the lowest card as I cannot win [" + c + "]");
									card = c;
								} else {

									Card winningCard = null;

									// With seats still to play, only cards that no rival can beat
									// count. The check returns nothing if a later seat is known to
									// be void in a non-spade lead suit. The first card in
									// suitWinners' order that wins the simulation is played.
									final List<Card> safeCards = suitWinners(playableSorted, remainingButPlayed, leadCard.suit, true, currentPlayer, trickLeader,
											missingSuits);

									for (Card c : safeCards) {
										winningCard = c;

										if (simulateTrickWinner(currentRoundCards, currentPlayer, winningCard, trickLeader) == currentPlayer) {
											log.debug("Playing suit assured wins");
											break;
										}
										winningCard = null;
									}

									if (winningCard != null) {
										card = winningCard;
									} else {
										final Position winningPosition = CardUtils.getWinningPosition(currentRoundCards, trickLeader);
										final Card winning = currentRoundCards.get(winningPosition);

										final List<Card> remainingOfSuit = CardUtils.filterBySuit(remainingCards, winning.suit);

										// With no safe winner, a mid card is tried when the table
										// is underbid with sandbags on, or when
										// CardUtils.isLowestOfSuit does not hold for the current
										// winning card among outstanding cards of its suit. The
										// mid card is used only if it would win.
										if ((sandbagsOn && tableBid < 9) || (remainingOfSuit.size() > 0 && !CardUtils.isLowestOfSuit(remainingOfSuit, winning))) {
											final Card c = midCard(allowedCards, Rank.Queen, level);

											if (c != null && simulateTrickWinner(currentRoundCards, currentPlayer, c, trickLeader) == currentPlayer) {
												card = c;
												break decide;
											}
										}

										final Card c = playableSorted.get(0);
										card = c;
										log.debug("No assured wins playing lowest I have [" + card + "]");
									}
								}
							} else {
								log.debug("I dont have the leading suit!");
								// Spades were led and the robot has none, so no card can win and
								// the lowest playable card goes.
								if (leadCard.suit == Suit.Spade) {
									final Card c = playableSorted.get(0);
									card = c;
									log.debug("Playing lowest I have as I dont have cardgame.");
								} else {
									// Void in the lead suit: try to win with a spade, otherwise play
									// the lowest non spade

									final List<Card> currentSpades = CardUtils.sortCards(CardUtils.filterBySuit(allowedCards, Suit.Spade));

									if (currentSpades.size() > 0) {
										Card spadeWinningCard = null;
										// I have cardgame to play

										log.debug("I have cardgame in hand.");

										// Check if we can play lowest cardgame and win
										if (currentRoundCards.size() == 3) {
											// No risk anymore

											for (int i = 0; i < currentSpades.size(); i++) {
												// Playing last: the first spade in ascending order
												// that takes the trick.
												if (simulateTrickWinner(currentRoundCards, currentPlayer, currentSpades.get(i), trickLeader) == currentPlayer) {
													spadeWinningCard = currentSpades.get(i);
													log.debug("Playing lowest cardgame which wins");
													card = spadeWinningCard;
													break decide;
												}
											}

											if (currentSpades.size() > 0) {
												// No spade wins when playing last: shed a short side
												// suit through dumpCard with no suits excluded, or
												// fall through to the lowest non-spade below.
												final Card dumpCard = dumpCard(playableSorted, remainingButPlayed, new ArrayList<>());

												if (dumpCard != null) {
													log.debug("Getting rid of a suit [" + dumpCard + "]");
													card = dumpCard;
													break decide;
												}
											}
										} else {
											// Some people left
											card = lastResortSpade(myBid, myTricks, hand, playableSorted, level);
											
											// When the panic spade is missing or would not win,
											// the checks below look for another spade.
											if (card == null || simulateTrickWinner(currentRoundCards, currentPlayer, card, trickLeader) != currentPlayer) {
												
												final int leadSuitLength = CardUtils.filterBySuit(remainingCards, leadCard.suit).size();

												boolean safeForLoss = true;
												
												// Seats still to play after the robot in this trick.
												final List<Position> remainingPositions = positionsBetween(currentPlayer, trickLeader);
												
												// A low ruff counts as safe only if no later seat is
												// known to be void in the lead suit while not known
												// to be void in spades; the loop stops at the first
												// seat that is.
												for (int i = 0; i < remainingPositions.size() && safeForLoss; i++) {
													final Set<Suit> missed = missingSuits.get(remainingPositions.get(i));
													
													if (missed == null || !missed.contains(leadCard.suit) || missed.contains(Suit.Spade)) {
														safeForLoss = true;
													} else {
														safeForLoss = false;
													}
												}											

												
												// Only with the table bid above 8 and more than 4
												// outstanding lead-suit cards is the lowest winning
												// spade tried.
												if (tableBid > 8 && leadSuitLength > 4 && safeForLoss) {
													log.debug("Checking if a low cardgame wins");

													for (int i = 0; i < currentSpades.size(); i++) {
														if (simulateTrickWinner(currentRoundCards, currentPlayer, currentSpades.get(i), trickLeader) == currentPlayer) {
															spadeWinningCard = currentSpades.get(i);
															log.debug("Playing lowest cardgame which wins");
															card = spadeWinningCard;
															break decide;
														}
													}
												}

												// Non-assured spades are tried from the highest
												// down, and the first that wins is played. Otherwise
												// the robot plays assuredCards.get(0), which is the
												// highest sure spade while rival spades remain.
												final List<Card> assuredCards = suitWinners(allowedCards, remainingButPlayed, Suit.Spade, false, currentPlayer, trickLeader, missingSuits);

												final List<Card> nonAssuredCards = new ArrayList<>(currentSpades);

												nonAssuredCards.removeAll(assuredCards);

												final List<Card> nonAssuredSorted = CardUtils.sortCards(nonAssuredCards);

												Collections.reverse(nonAssuredSorted);

												log.debug("Checking if any non assured cardgame wins");

												for (int i = 0; i < nonAssuredSorted.size() && spadeWinningCard == null; i++) {
													if (simulateTrickWinner(currentRoundCards, currentPlayer, nonAssuredSorted.get(i), trickLeader) == currentPlayer) {
														spadeWinningCard = nonAssuredSorted.get(i);
														log.debug("Playing lowest non assured cardgame which wins");
														card = spadeWinningCard;
														break decide;
													}
												}

												if (assuredCards.size() > 0) {
													spadeWinningCard = assuredCards.get(0);
													log.debug("Playing lowest assured cardgame [" + spadeWinningCard + "]");
													card = spadeWinningCard;
													break decide;
												}
											}

											// A non-null card here is lastResortSpade's spade,
											// kept either because it wins or because none of the
											// alternatives above applied.
											if (card != null) {
												log.debug("Playing panic end.");
												break decide;
											}
										}
									}

									// Fallback discard: the first card in
									// CardUtils.sortByRemainingCards order, with spades removed
									// unless every playable card is a spade.
									final List<Card> lowestCards = new ArrayList<>(
											CardUtils.sortByRemainingCards(playableSorted, remainingButPlayed));

									if (currentSpades.size() < lowestCards.size()) {
										lowestCards.removeAll(currentSpades);
									}

									final Card c = lowestCards.get(0);
									log.debug("Playing lowest non cardgame [" + c + "]");
									card = c;
								}
							}
						}
					}
				}
			}
		}

		// Every branch passes through this check, so a null or illegal choice throws instead of
		// being played.
		if (!allowedCards.contains(card)) {
			throw new RuntimeException("Robot is playing an invalid card [" + card + "]. Playable cards [" + allowedCards + "]");
		}

		return card;
	}
		
	private static float honorValue(final List<Card> cards, final int total) {
		float value = 0.0f;
		final int totalAceCount = total - 6;
		final int totalAceCount2 = total - 4;
		
		final int totalKingCount = total - 9;
		final int totalKingCount2 = total - 6;
		
		if (cards.size() != 0) {
			for (int i = 0; i < cards.size(); i++) {
				final Card card = cards.get(i);
				
				if (card.rank == Rank.Ace) {
					if (cards.size() < totalAceCount) {
						value += 1;
					} else if (cards.size() < totalAceCount2) {
						value += 0.8;
					}
				}
				
				if (card.rank == Rank.King && cards.size() > 1) {
					if (cards.size() < totalKingCount) {
						value += 1.0f;
					} else if (cards.size() < totalKingCount2) {
						value += 0.8;
					}
				}
			}
		}
		
		return value;
		
	}
	
	/**
	 * Seats strictly after start, up to but not including end, in next() order. If start equals
	 * end, every other seat is returned.
	 */
	private static List<Position> positionsBetween(final Position start, final Position end) {
		final List<Position> between = new ArrayList<>();
		
		Position move = start.next();
		
		while (move != end) {
			between.add(move);
			
			move = move.next();
		}
		
		return between;
	}
	
	/**
	 * Returns the cards of the given suit in myCards that outrank every card of that suit in
	 * remainingCards. Spades come back highest first; with no rival spades, all my spades are
	 * returned in filter order. For a side suit with checkSpadeKill set, the result is empty if
	 * any seat from current toward start is known to be void in the suit, or if the suit is
	 * exhausted while rival spades remain.
	 */
	private static List<Card> suitWinners(final List<Card> myCards, final List<Card> remainingCards, final Suit suit, final boolean checkSpadeKill, final Position current, final Position start, final Map<Position, Set<Suit>> missingSuits) {
		
		final List<Position> myAndOthersAfterMe = positionsBetween(current, start);
		
		if (suit != Suit.Spade && checkSpadeKill) {
			for (Position p : myAndOthersAfterMe) {
				final Set<Suit> suits = missingSuits.get(p);
				
				if (suits != null && suits.contains(suit)) {
					return new ArrayList<>();
				}
			}
		}
		
		final List<Card> sortedRemaining =  CardUtils.sortCards(CardUtils.filterBySuit(remainingCards, suit));
		final List<Card> cardsToConsider = CardUtils.filterBySuit(myCards, suit);
		final List<Card> spadesInRemaining = CardUtils.filterBySuit(remainingCards, Suit.Spade);
		
		if (suit == Suit.Spade) {
			if (!sortedRemaining.isEmpty()) {
				final Card highCard = sortedRemaining.get(sortedRemaining.size() - 1);
				
				final List<Card> winners = new ArrayList<>();
				
				if (!cardsToConsider.isEmpty()) {
					final List<Card> sortedCards = CardUtils.sortCards(cardsToConsider);
					
					// Highest first
					for (int i = sortedCards.size() - 1; i >= 0; i--) {
						final Card card = sortedCards.get(i);
						
						if (card.rank.compareTo(highCard.rank) > 0) {
							winners.add(card);
						}
					}
				}
				
				return winners;
			} else {
				return cardsToConsider;
			}
		}
		
		// For a side suit, the candidates are walked from the end of the filtered list, so the
		// result is in that reversed order.
		if (!sortedRemaining.isEmpty()) {
			final Card highCard = sortedRemaining.get(sortedRemaining.size() - 1);
			
			final List<Card> winners = new ArrayList<>();
			
			for (int i = cardsToConsider.size() - 1; i >= 0; i--) {
				final Card card = cardsToConsider.get(i);
				
				if (card.rank.compareTo(highCard.rank) > 0) {
					winners.add(card);
				}
			}
			
			return winners;
		} else if (checkSpadeKill && !spadesInRemaining.isEmpty()) {
			return new ArrayList<>();
		} 
		
		return cardsToConsider;
				
	}

	/**
	 * Joins the remaining hands of every seat except the current one. Each of those seats needs a
	 * list in getRemainingHands.
	 */
	private static List<Card> otherPlayersCards(final RobotData data) {
		final Position currentPlayer = data.getCurrentPlayer();

		final List<Card> othersCards = new ArrayList<>();

		for (Position p : Position.values()) {
			if (p != currentPlayer) {
				final List<Card> cards = data.getRemainingHands().get(p);

				othersCards.addAll(cards);
			}
		}

		return othersCards;
	}

	/**
	 * Chooses the card least likely to take the trick, with all playable cards considered highest
	 * first.
	 */
	private static Card duckCard(final Position currentPlayer,
								 final List<Card> remainingCards,
								 final Card leadCard, 
								 final List<Card> playable, 
								 final Map<Position, Card> currentRoundCards,
								 final Position trickLeader) {
		
		final List<Card> duckOrder = new ArrayList<>();
		
		final List<Card> remainingSpades = CardUtils.filterBySuit(playable, Suit.Spade);

		final List<Card> dumpOrderSpades = CardUtils.sortCards(remainingSpades);

		Collections.reverse(dumpOrderSpades);

		duckOrder.addAll(dumpOrderSpades);
		
		final List<Card> remainingOthers = new ArrayList<>(playable);
		
		remainingOthers.removeAll(dumpOrderSpades);
		
		final List<Card> dumpOrderOthers = CardUtils.sortCards(remainingOthers);
		
		Collections.reverse(dumpOrderOthers);
		duckOrder.addAll(dumpOrderOthers);
		
		// Highest first
		final List<Card> sortedOrder = CardUtils.sortCards(duckOrder);
		
		Collections.reverse(sortedOrder);
		
		Card card = null;
		
		// Leading: play the first card from the top for which CardUtils.isHighestOfSuit holds
		// against the unseen cards of its suit, skipping suits with no unseen cards. If there is
		// none, play the lowest card.
		if (leadCard == null) {
			Card emptyCard = null;
			
			final Map<Suit, List<Card>> destributedCards = CardUtils.groupBySuit(remainingCards);
			
			for (Card c : sortedOrder) {
				final List<Card> suitCards = destributedCards.get(c.suit);
				
				if (suitCards != null && suitCards.size() > 0) {
					if (CardUtils.isHighestOfSuit(suitCards, c)) {
						emptyCard = c;
						log.debug("Playing the highest card [" + c + "] which has only higher cards remaining.");
						break;
					}
				}
			}
			
			if (emptyCard == null) {
				log.debug("Playing the lowest card I have.");
				emptyCard = sortedOrder.get(sortedOrder.size() - 1);
			}
			
			return emptyCard;
		}
		
		// Following: the highest card that the simulation says loses the trick.
		for (Card c : sortedOrder) {
			if (currentPlayer != simulateTrickWinner(currentRoundCards, currentPlayer, c, trickLeader)) {
				log.debug("Playing the highest card which does not win the trick");
				card = c;
				break;
			}
		}
		
		if (card == null) {
			// Every card wins. Playing last, the highest card is spent because the trick is taken
			// anyway; with seats still to play, the lowest card leaves them a chance to overtake.
			if (currentRoundCards.size() == 3) {
				log.debug("I am the last and cannot avoid winning, so playing highest.");
				card = sortedOrder.get(0);
			} else {
				log.debug("Playing the lowest as there are people remaining after me.");
				card = sortedOrder.get(sortedOrder.size() - 1);
			}
		}

		return card;
	}
	
	/**
	 * Works on a copy, so the caller's table map stays unchanged. The robot's card is added under
	 * its seat, and CardUtils.getWinningPosition judges the trick from the leader.
	 */
	private static Position simulateTrickWinner(final Map<Position, Card> currentRoundCards, final Position currentPlayer, final Card currentCard, final Position trickLeader) {
		final Map<Position, Card> simulated = new HashMap<>();
		
		simulated.putAll(currentRoundCards);
		simulated.put(currentPlayer, currentCard);
		
		return CardUtils.getWinningPosition(simulated, trickLeader);
	}

	/**
	 * Counts how many of my top spades hold up against rival spades. All spades are scored from
	 * the highest down, +1 for mine and -1 for a rival's. bestRunTotal reduces these scores, and
	 * that many of my highest spades are returned, highest first. With no rival spades, every
	 * spade in hand is returned in ascending order.
	 */
	private static List<Card> spadeWinners(final List<Card> hand,
			final List<Card> remainingCards) {
		List<Card> gunCards = CardUtils.filterBySuit(hand, Suit.Spade);

		if (gunCards.size() == 0) {
			gunCards = new ArrayList<>();
		} else {

			final List<Card> sortedGunCards = CardUtils.sortCards(gunCards);

			List<Card> otherCards = CardUtils.filterBySuit(remainingCards, Suit.Spade);

			if (otherCards.size() == 0) {
				return sortedGunCards;
			} else {

				final List<Card> allCards = new ArrayList<>();

				allCards.addAll(sortedGunCards);
				allCards.addAll(otherCards);

				final List<Card> sortedAll = CardUtils.sortCards(allCards);

				// From the highest spade down: +1 for mine, -1 for others
				final List<Integer> scores = new ArrayList<>();

				// For example, ace and king mine, queen a rival's, jack mine and ten a rival's
				// give [1, 1, -1, 1, -1].
				for (int i = sortedAll.size() - 1; i >= 0; i--) {
					final Card card = sortedAll.get(i);

					if (sortedGunCards.contains(card)) {
						scores.add(1);
					} else {
						scores.add(-1);
					}
				}

				final int total = bestRunTotal(scores);

				gunCards = new ArrayList<>();

				for (int i = 0; i < total; i++) {
					gunCards.add(sortedGunCards.get(sortedGunCards.size() - 1 - i));
				}
			}
		}

		return gunCards;
	}

	// Repeatedly merges runs of positive and negative scores until a single run is left
	private static int bestRunTotal(List<Integer> scores) {
		// Stays 0 when the scores reduce to nothing or end as a single negative total.
		int runs = 0;

		do {
			final List<Integer> totals = new ArrayList<>();

			int index = 0;

			while (index < scores.size()) {
				int total = 0;

				while (index < scores.size() && scores.get(index) >= 0) {
					total += scores.get(index);

					index++;
				}

				// Zeros join the non-negative run, so a rescan of [2, 0] yields just 2.
				if (total > 0) {
					totals.add(total);
				}

				total = 0;

				while (index < scores.size() && scores.get(index) < 0) {
					total += scores.get(index);

					index++;
				}

				if (total < 0) {
					totals.add(total);
				}
			}

			if (totals.isEmpty()) {
				break;
			}

			if (totals.size() == 1) {
				final int total = totals.get(0);

				if (total >= 0) {
					runs = total;
				}

				break;
			}

			// Each positive total is kept, and each negative total is merged into the positive
			// total after it. [2, -1, 1, -1] becomes [2, 0], because the trailing -1 has nothing
			// to merge into, and that rescans to 2, so two top spades count. [-1, 1] becomes [0]
			// and returns 0.
			final List<Integer> runTotal = new ArrayList<>();

			int p = 0;

			while (p < totals.size()) {
				final int i = totals.get(p);

				if (i > 0) {
					runTotal.add(i);

					p++;
				} else if (i < 0) {
					p++;

					if (p < totals.size()) {
						final int totalWithoutNeg = totals.get(p);

						runTotal.add(totalWithoutNeg + i);

						p++;
					}
				} else if (i == 0) {
					p++;
				}
			}

			scores = runTotal;
		} while (true);

		return runs;
	}

	/**
	 * Looks for a non-spade card below King to shed toward a void. First comes a singleton whose
	 * suit has more than 7 cards in remainingCards; then the first card of a doubleton when more
	 * than 10 remain. Excluded suits are skipped, and null means no candidate.
	 */
	private static Card dumpCard(final List<Card> hand,
			final List<Card> remainingCards,
			final List<Suit> excludedSuits) {

		final Map<Card.Suit, List<Card>> destributedCards = CardUtils.groupBySuit(remainingCards);

		Card dumpCard = null;

		for (Card.Suit suit : Card.Suit.values()) {

			if (suit != Card.Suit.Spade) {
				final List<Card> cardsOfSuit = CardUtils.filterBySuit(hand, suit);

				if (cardsOfSuit.size() == 1) {
					final Card card = cardsOfSuit.get(0);

					final List<Card> allCardsOfSuit = destributedCards.get(suit);
					
					if ((allCardsOfSuit != null ? allCardsOfSuit.size() : 0) > 7 && card.rank.compareTo(Rank.King) < 0 && !excludedSuits.contains(suit)) {
						log.debug("Getting rid of a suit by playing [" + card + "]");
						dumpCard = card;
						break;
					}
				}
			}
		}

		if (dumpCard == null) {
			for (Card.Suit suit : Card.Suit.values()) {

				if (suit != Card.Suit.Spade) {
					final List<Card> cardsOfSuit = CardUtils.filterBySuit(hand, suit);

					if (cardsOfSuit.size() == 2) {
						final Card card = cardsOfSuit.get(0);

						final List<Card> allCardsOfSuit = destributedCards.get(suit);
						
						if ((allCardsOfSuit != null ? allCardsOfSuit.size() : 0) > 10 && card.rank.compareTo(Rank.King) < 0 && !excludedSuits.contains(suit)) {
							log.debug("Reducing cards in suit by playing [" + card + "]");
							dumpCard = card;
							break;
						}
					}
				}
			}
		}

		return dumpCard;
	}
	
	/**
	 * Picks a card that leaves nilPlayer exposed to taking the trick, or null so playCard moves
	 * on. currentCards includes the table cards, as playCard passes them.
	 */
	private static Card nilBreakCard(final List<Card> playable, final Map<Position, Card> currentRoundCards, final Position trickLeader, final Position currentPlayer, final Position nilPlayer, final List<Card> currentCards) {
		Card card = null;
		
		final Card leadCard = currentRoundCards.get(trickLeader);
		// Only its suit is used, to tell whether the robot is following suit.
		final Card myPlayableLowestNilBreakCard = playable.get(0);	
		
		final List<Card> playableSpades = CardUtils.sortCards(CardUtils.filterBySuit(playable, Suit.Spade));		
		final List<Card> playableNonSpades = new ArrayList<>(playable);
		
		playableNonSpades.removeAll(playableSpades);		
		final List<Card> playableWithoutSpade = CardUtils.sortCards(playableNonSpades);
		
		// Leading: the lowest playable card.
		if (leadCard == null) {
			card = CardUtils.sortCards(playable).get(0);
		} else if (leadCard != null && !currentRoundCards.keySet().contains(nilPlayer)) {
			
			// Nil player has not played yet
			
			final Position highestPos = CardUtils.getWinningPosition(currentRoundCards, trickLeader);
			
			final Card highestCard = currentRoundCards.get(highestPos);
						
			if (myPlayableLowestNilBreakCard.suit == leadCard.suit) {
				final List<Card> cardsInSuit = CardUtils.filterBySuit(currentCards, leadCard.suit);
				
				boolean isLowerCard = CardUtils.isLowestOfSuit(cardsInSuit, highestCard);
				
				// If the current top card is not the lowest of the unplayed lead-suit cards by
				// CardUtils.isLowestOfSuit, the robot plays its lowest card; otherwise the result
				// is null.
				if (!isLowerCard) {
					card = CardUtils.lowestCard(playable);
				}
			} else {
				// Void in the lead suit: discard the lowest non-spade, since a spade could take
				// the trick away from the nil bidder. A hand holding only spades returns null.
				if (playableWithoutSpade.isEmpty()) {
					return card;
				} else {
					card = playableWithoutSpade.get(0);
				}				
			}			
			
		} else {
			
			// Nil player has played

			boolean shouldPlay = false;

			final Position pos = CardUtils.getWinningPosition(currentRoundCards, trickLeader);

			// The nil bidder is on top. Keep it there with the lowest non-spade, then with the
			// lowest spade, each one checked by simulation.
			if (pos == nilPlayer) {
				
				// Try playing a non spade card
				
				if (!playableWithoutSpade.isEmpty()) {
					card = playableWithoutSpade.get(0);
					
					final Position simulatedWinner =  simulateTrickWinner(currentRoundCards, currentPlayer, card, trickLeader);
					
					shouldPlay = simulatedWinner == nilPlayer;
					
					if (shouldPlay) {
						return card;
					}
				}
				
				if (!playableSpades.isEmpty()) {
					card = playableSpades.get(0);
					
					final Position simulatedWinner = simulateTrickWinner(currentRoundCards, currentPlayer, card, trickLeader);
					
					shouldPlay = simulatedWinner == nilPlayer;
					
					if (shouldPlay) {
						return card;
					}
				}
				
				// No card leaves the nil bidder winning; a nil bidder who is not on top also gets
				// null.
				card = null;
			}
			
		}
		
		return card;
	}
	
	/**
	 * Returns the highest playable spade when the tricks still needed equal the cards left, or the
	 * cards left plus one. A bid of 6 with 2 taken needs 4, so holding 4 or 3 cards triggers it.
	 * Beginner robots and hands with no playable spade get null.
	 */
	private static Card lastResortSpade(final int gamebid, final int tricks, final List<Card> hand, final List<Card> allowedCards, final DifficultyLevel level) {
		
		Card card = null;
		
		if (level != DifficultyLevel.Beginner) {
			final List<Card> currentSpades = CardUtils.sortCards(CardUtils.filterBySuit(allowedCards, Suit.Spade));
			
			final int remainingTricks = gamebid - tricks;
			
			if ((remainingTricks == hand.size() + 1 || remainingTricks == hand.size()) && currentSpades.size() > 0) {
				card = currentSpades.get(currentSpades.size() - 1);
			}
		}
		
		return card;
	}
	
	/**
	 * Keeps the cards whose suit no seat, the robot included, is recorded as missing, ordered by
	 * CardUtils.sortByRemainingCards against currentCards.
	 */
	private static List<Card> unmissedSuitCards(final List<Card> cards, final Map<Position, Set<Suit>> missingSuits, final List<Card> currentCards) {
		
		final Set<Suit> suits = new HashSet<>();
		
		suits.addAll(Arrays.asList(Suit.values()));
		
		for (Iterator<Set<Suit>> iter = missingSuits.values().iterator(); iter.hasNext();) {
			final Set<Suit> nextSuit = iter.next();
			
			if (nextSuit != null) {
				suits.removeAll(nextSuit);
			}
		}
		
		return CardUtils.sortByRemainingCards(cardsOfSuits(cards, suits), currentCards);
	}	
	
	/**
	 * Suits that are void for seats which have reached their bid and are not known to be void in
	 * spades. Only seats with a trick count are checked, and each of them needs a bid in the map.
	 */
	private static List<Card> winnerMissedCards(final List<Card> cards, final Map<Position, Set<Suit>> missingSuits, final Map<Position, Integer> tricks, final Map<Position, Integer> bids) {
		
		final Set<Suit> suits = new HashSet<>();
		
		for (Iterator<Position> iter = tricks.keySet().iterator(); iter.hasNext();) {
			
			final Position pos = iter.next();
			final Set<Suit> missing = missingSuits.get(pos);
			
			if (!(tricks.get(pos) < bids.get(pos)) && missing != null && !missing.contains(Suit.Spade)) {
				suits.addAll(missing);				
			}
		}
		
		return cardsOfSuits(cards, suits);
	}	
	
	/**
	 * The same selection as winnerMissedCards, but for seats still below their bid.
	 */
	private static List<Card> loserMissedCards(final List<Card> cards, final Map<Position, Set<Suit>> missingSuits, final Map<Position, Integer> tricks, final Map<Position, Integer> bids) {
		
		final Set<Suit> suits = new HashSet<>();
		
		for (Iterator<Position> iter = tricks.keySet().iterator(); iter.hasNext();) {
			
			final Position pos = iter.next();
			final Set<Suit> missing = missingSuits.get(pos);
			
			if (tricks.get(pos) < bids.get(pos) && missing != null && !missing.contains(Suit.Spade)) {
				suits.addAll(missing);
			}
		}
		
		return cardsOfSuits(cards, suits);
	}	
	
	/**
	 * Gathers the cards suit by suit in HashSet order, so callers sort the result themselves.
	 */
	private static List<Card> cardsOfSuits(final List<Card> cards, final Set<Suit> suits) {
		
		final List<Card> allCards = new ArrayList<Card>();
		
		for (Iterator<Suit> iter = suits.iterator(); iter.hasNext();) {
			
			final Suit suit = iter.next();
			
			allCards.addAll(CardUtils.filterBySuit(cards, suit));
		}
		
		return allCards;
	}	
	
	/**
	 * Advanced robots only: the highest non-spade below mid, scanning from the top. The loop stops
	 * before index 0, so the lowest card is never returned here. Other levels get null.
	 */
	private static Card midCard(final List<Card> playableSorted, final Rank mid, final DifficultyLevel level) {
		if (level == DifficultyLevel.Advanced) {
			final List<Card> sortedCards = CardUtils.sortCards(playableSorted);
			
			for (int i = sortedCards.size() - 1; i > 0; i--) {
				final Card c = sortedCards.get(i);
				
				if (c.suit != Suit.Spade && c.rank.compareTo(mid) < 0) {
					
					log.debug("Returning mid card [" + c + "]");
					return c;
				}
			}
			
			log.debug("No mid card found");
		}
				
		return null;
	}
}
