/*
 * Picks a robot's bid and the card it plays, reading everything from a RobotData snapshot: the
 * current player, each position's remaining cards, bids, tricks taken, cards on the table this
 * trick, and the suits each position is known to lack. chooseBid and chooseCard are the two public
 * entry points, and both first gather the other three hands with collectOtherHands, then plan
 * against those exact cards. Bidding starts from estimateTricks (sure spades, spade rank and
 * honors in the side suits). It then adjusts for deck type, the table total and the partner's bid.
 * Card choice runs a long chain of rules inside one labelled block; each rule either settles a
 * card and leaves the block or falls through to the next, and helpers such as selectSafeCards,
 * winnerIfPlayed and duckCard test candidate cards against the current trick. Nothing is stored
 * between calls except the logger.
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
 * Robot game strategy implementation for choosing cards and bids.
 */
public final class RobotStrategy {

	private static final Logger log = LoggerFactory.getLogger(RobotStrategy.class);

	/**
	 * Returns the trick count to bid for the current player by branching on deck type, and throws
	 * a RuntimeException for a deck type none of the branches handle. The bids map is read as the
	 * bids already made this hand, so a missing entry means that position has not bid yet.
	 */
	public static int chooseBid(RobotData data) {
		final Position currentPlayer = data.getCurrentPlayer();
		final List<Card> hand = data.getRemainingHands().get(currentPlayer);
		// Every card held by the three other positions; the estimators measure this hand against
		// these cards rather than against a guess.
		final List<Card> remainingCards = collectOtherHands(data);
		
		int numberOfTricks;
		
		// Standard, DeucesHigh and Classic share the full estimator; they differ only inside
		// bidValue, through deck-specific nil thresholds, spade limits and risk factors.
		if (data.getDeckType() == DeckType.Standard || 
			data.getDeckType() == DeckType.DeucesHigh || 
			data.getDeckType() == DeckType.Classic) {
			numberOfTricks = bidValue(
				hand, 
				remainingCards, 
				currentPlayer, 
				data.getBids(), 
				data.getDeckType(), 
				data.isNilBidOn(), 
				data.getPartnershipType(),
				data.isTenBidBonusOn());				
		}
		else if (data.getDeckType() == DeckType.Mirror) {
			//Bid the number of spades in hand.
			numberOfTricks = CardUtils.filterBySuit(hand, Suit.Spade).size();
			log.debug("Mirror hand [" + hand+ "] bid [" + numberOfTricks + "]");
		}
		else if (data.getDeckType() == DeckType.Suicide) {
			
			// Copied into locals because bidValue is called from two branches below with the same
			// arguments.
			final Map<Position, Integer> bids = data.getBids();
			final DeckType deckType = data.getDeckType();
			final boolean nilBidOn = data.isNilBidOn();
			final PartnershipType partnershipType = data.getPartnershipType();
			final boolean tenBidBonusOn = data.isTenBidBonusOn();
			
			// Two steps of next() give the partner. In this deck, the partner's bid, once made,
			// fixes this player's role: a positive partner bid forces a nil, and a partner nil
			// forces a bid to win. A null means the partner has not bid yet, so this player
			// chooses freely.
			Integer partnerBid = bids.get(currentPlayer.next().next());
			if (partnerBid == null) {
				
				// Spades in hand that selectSafeCards-style logic in CardUtils.assuredSpades
				// counts as sure winners against the other hands; any of them would take a trick,
				// so a nil is only considered when this list is empty.
				final List<Card> assuredTricks = CardUtils.assuredSpades(hand, remainingCards);
				
				//Partner can still bid. So I choose winning or Nil bid.
				numberOfTricks = bidValue(
					hand, 
					remainingCards, 
					currentPlayer, 
					bids, 
					deckType, 
					nilBidOn, 
					partnershipType,
					tenBidBonusOn);
				
				// The raw estimate is stretched onto 3..13 before it is compared with the nil
				// option; an estimate of 4 becomes round(3 + 40/13) = round(6.08) = 6.
				numberOfTricks = scaleTricks(numberOfTricks);

				// The win bid is replaced by nil only when three tests pass: there are no sure
				// spades, getHigherSameSuit finds no card above the Queen of spades, and canBidNil
				// accepts every suit in the hand.
				if (assuredTricks.size() <= 0) {
					boolean nilPossible = true;
					if (CardUtils.getHigherSameSuit(hand, 
						Card.create(Card.Rank.Queen, Card.Suit.Spade)).size() > 0) {
						log.debug("Suicide not possible as I have too many high cardgame.");
						nilPossible = false;
					}
					else if (!canBidNil(hand)) {
						log.debug("Suicide nil bid not possible with this hand");
						nilPossible = false;
					}
					if (nilPossible) {
						numberOfTricks = 0;
					}
				}
			}
			else {
				//Partner has bid.
				if (partnerBid > 0) {
					//Partner has not gone for Nil. I have to go for Nil.						
					log.debug("Suicide game and partner has not bid nil, so I must bid nil.");
					// With the partner bidding to win, this hand's strength does not matter: the
					// bid is 0 even if it holds sure winners.
					numberOfTricks = 0;						
				}
				else {
					//Partner has gone for Nil. I have to go for a win.
					numberOfTricks = bidValue(
						hand, 
						remainingCards, 
						currentPlayer, 
						bids, 
						deckType, 
						nilBidOn, 
						partnershipType,
						tenBidBonusOn);
					
					// The partner took the nil role, so this player bids the scaled estimate to
					// carry the team.
					numberOfTricks = scaleTricks(numberOfTricks);
				}
			}
		}
		else if (data.getDeckType() == DeckType.BagEm) {
			// BagEm always bids exactly one trick, whatever the hand; chooseCard then ducks every
			// trick for this deck type once the player is not on nil.
			numberOfTricks = 1;
		}
		else {
			// A deck type added to DeckType without a branch here fails at the first robot bid
			// rather than bidding a default.
			throw new RuntimeException(
					"Bid cannot handle deck type [" + data.getDeckType() + "]");
		}

		log.debug("With cards [" + hand + "] robot bid was [" + numberOfTricks + "]");
		
		return numberOfTricks;
	}

	/**
	 * Suicide-deck nil test. It walks each suit in the hand, skipping empty suits, and returns
	 * false at the first suit that fails. More than three spades fails outright. Otherwise the
	 * number of cards CardUtils.lowerCards reports below the Eight decides: none fails; one card
	 * in a one-card suit passes; two or more pass. A single low card in a longer suit also needs a
	 * card below the Queen.
	 */
	private static boolean canBidNil(final List<Card> hand) {
		
		final Suit[] suits = Suit.values();
				
		for (Suit suit : suits) {
			boolean stillPossible = true;
			final List<Card> suitCards = CardUtils.filterBySuit(hand, suit);
			
			if (suitCards.size() == 0) {
				//We will go to next suit.
				continue;
			}
			
			// Taken from the first card of the filtered list, so it always equals the loop's suit;
			// the card constructors below use it.
			final Suit suitType = suitCards.get(0).suit;
			// Four or more spades fail regardless of rank; three spades still go through the
			// low-card checks below.
			if (suitType == Suit.Spade && suitCards.size() > 3) {
				stillPossible = false;
			}
			else {
				final Rank low = Rank.Eight;
				final Rank overLow = Rank.Queen;
				final List<Card> extremesCatched = CardUtils.lowerCards(suitCards, 
					Card.create(low, suitType));
				if (extremesCatched.size() == 0) {
					stillPossible = false;
				}
				else if (extremesCatched.size() == 1 && 
					suitCards.size() == 1) {
					//It is ok.
				}
				else if (extremesCatched.size() > 1) {
					//Enough low cards to duck.
				}
				else if (extremesCatched.size() == 1){
					if (CardUtils.lowerCards(suitCards, 
						Card.create(overLow, suitType)).size() <= 0) {
						stillPossible = false;
					}
				}
			}
			// The first failing suit ends the scan, so the log names only that suit even if later
			// suits would also fail.
			if (!stillPossible) {
				log.debug("Suicide Nil bid not possible because of suit [" + suit + "]");
				return false;
			}
		}
		
		log.debug("Nil bid is possible.");
		return true;
		
	}
	
	/**
	 * Linear map from an estimate in 0..13 onto 3..13, rounded to nearest with Math.round on a
	 * float: 0 gives 3, 7 gives round(8.38) = 8, 13 gives 13.
	 */
	private static int scaleTricks(final int originalTricks) {
		
		return Math.round(3 + (10 * (float)originalTricks/13));
		
	}

	/**
	 * Returns the card the current player plays. Each rule inside the decide block either assigns
	 * chosenCard and breaks out, or falls through to a later rule. The final check throws if the
	 * result is not one of playableCards, so every branch must pick from that list and never
	 * return null.
	 */
	public static Card chooseCard(RobotData data) {
		
		final Position currentPlayer = data.getCurrentPlayer();
		final List<Card> hand = data.getRemainingHands().get(currentPlayer);		
		final boolean spadesBroken = data.isSpadesBroken();
		// With no recorded leader the current player is leading, so the current player stands in
		// as leader; currentRoundCards then has no card for it and the lead card below is null.
		Position leader = data.getCurrentPlayer();
		if (data.getLeader() != null) {
			leader = data.getLeader();
		}
		// The leader's card, null when this player leads, is what filterPlayable matches against;
		// spadesBroken is passed so a leader can be held back from spades.
		final List<Card> playableCards = CardUtils.filterPlayable(hand, spadesBroken, 
				data.getCardsPlayed().get(leader));
		// Cards already on the table this trick, keyed by position. Its size, 0 to 3, tells how
		// many played before this player, and many rules below treat size 3 as being last to play.
		final Map<Position, Card> currentRoundCards = data.getCardsPlayed();

		final List<Card> remainingCards = collectOtherHands(data);
		final Map<Position, Set<Suit>> missingSuits = data.getMissingSuits();
		final Map<Position, Integer> bids = data.getBids();
		final Map<Position, Integer> tricks = data.getTricks();
		final DeckType deckType = data.getDeckType();
		final Map<Position, Integer> bags = data.getBags();
		final Map<Position, Map<Suit, Integer>> leadCounts = data.getLeadCounts();
		final boolean sandbagEnabled = data.isSandbagsOn();
		final DifficultyLevel difficulty = data.getDifficulty();
		final boolean robotSteals = data.isStealingAllowed();
		final Map<Position, List<Card>> expectedWins = data.getExpectedWins();
		final Map<Position, Boolean> robotConfidence = data.getConfidence();
		
		log.debug("Input parameters [" + playableCards + "], " +
			"currentRoundCards [" + currentRoundCards + "], " +
			"trickLeader [" + leader + "], " +
			"currentPlayer [" + currentPlayer + "], " +
			"spadesBroken [" + spadesBroken + "], " +
			"remainingCards [" + remainingCards + "], " +
			"missingSuits [" + missingSuits + "], " +
			"bids [" + bids + "], tricks [" + tricks + "], " +
			"hand [" + hand + "], bags [" + bags + "], " +
			"leadCounts [" + leadCounts + "], " +
			"sandbagEnabled [" + sandbagEnabled + "], " +
			"difficultyLevel [" + difficulty + "], " +
			"robotSteals [" + robotSteals + "], " +
			"expectedWins [" + expectedWins + "], " +
			"confidece [" + robotConfidence + "]");

		Card chosenCard = null;
		
		decide: {
			// A single legal card skips all strategy, including the bid and trick lookups below,
			// so the maps need not be complete on a forced play.
			if (playableCards.size() == 1) {
				log.debug("There is only on playable card, so playing it");
				chosenCard = playableCards.get(0);
				break decide;
			}
			
			// Two steps of next() from the current player are used as the partner throughout;
			// leftOpp is one step and rightOpp three.
			final Position partner = currentPlayer.next().next();
			int playerTricks;
			if (tricks.containsKey(currentPlayer)) {
				playerTricks = tricks.get(currentPlayer);
			}
			else {
				playerTricks = 0;
			}

			// Unboxed straight from the map, so every position must have a bid by the time cards
			// are played; a missing entry throws a NullPointerException here or in the opponent
			// lookups below.
			final int playerBid = bids.get(currentPlayer);
			
			final Card leadCard = currentRoundCards.get(leader);
			
			// A nil bidder only ever ducks; duckCard is called with chooseHighestIfPossible false,
			// so it keeps the spades-first, then-others order rather than a full high-to-low sort.
			if (playerBid == 0) {
				//The player has a nil bid.
				log.debug("Ducking for nil bid");
				chosenCard = duckCard(currentPlayer, remainingCards,
						leadCard, playableCards, currentRoundCards, leader, false);
				break decide;
			}
			
			// In BagEm every non-nil player avoids tricks, using the variant that lets a
			// last-to-play robot shed its highest card when the partner already holds the trick.
			if (deckType == DeckType.BagEm) {
				log.debug("Ducking for Bagem");
				chosenCard = playFollowAvoidingWin(currentPlayer,
						remainingCards, leadCard, playableCards,
						currentRoundCards, leader);
				break decide;
			}
					
			final Position leftOpp = currentPlayer.next();
			final int leftOppBid = bids.get(leftOpp);
			final int leftOppTricks = (tricks
					.containsKey(leftOpp) ? tricks.get(leftOpp) : 0);
			final int partnerBid = bids.get(partner); 
			final int partnerTricks = (tricks.containsKey(partner) ?
					tricks.get(partner) : 0);
			final Position rightOpp = partner.next();
			final int rightOppBid = bids.get(rightOpp);
			final int rightOppTricks = (tricks.containsKey(rightOpp) ? 
					tricks.get(rightOpp) : 0);

			// Applies only while the partner's nil is unbroken. protectPartnerNil may return null,
			// and then normal play continues.
			if (partnerBid == 0 && partnerTricks == 0) {
				log.debug("Helping partner for nil.");
				chosenCard = protectPartnerNil(playableCards,
						currentRoundCards, leader, currentPlayer,
						remainingCards, missingSuits);
				if (chosenCard != null) {
					break decide;
				}
				log.debug("Cannot help partner so playing normal game.");
			}
			
			// protectPartnerNil can return null and fall through, so this repeat of the
			// forced-play check guards the rules below.
			if (playableCards.size() == 1) {
				chosenCard = playableCards.get(0);
				break decide;
			}
			
			// Sorted so that index 0 and the last index are used as the two ends of the spade
			// holding in the lead and trump rules below.
			final List<Card> playableSpades = CardUtils.sort(CardUtils.filterBySuit(
					playableCards, Suit.Spade));
			
			// Cards still out plus those on the table; the Advanced safe-spade check measures
			// against both so a spade already played this trick counts as a threat.
			final List<Card> remainingAndTable = new ArrayList<Card>(remainingCards);
			remainingAndTable.addAll(currentRoundCards.values());

			// Playable spades that outrank the top spade still out; being non-empty gates the
			// spade lead and the panic end game, and the trump rules treat them as winners to keep
			// for later.
			final List<Card> assuredTricks = selectSafeCards(playableCards, 
					remainingCards, Suit.Spade, false, currentPlayer, 
					missingSuits);
			
			// Cards left in hand equal tricks still to be played, this one included.
			final int remainingTricks = hand.size();
			
			// A side's tricks only count toward a player whose bid is above zero, so tricks taken
			// by a nil bidder are left out of both team totals.
			final int opponentTricks = countWinningTricks(leftOppBid, leftOppTricks, rightOppBid, 
					rightOppTricks);

			final int myTeamTricks = countWinningTricks(playerBid, playerTricks, partnerBid,
					partnerTricks);
			
			// All four bids are unboxed here; the thresholds 10 and 11 on this total switch
			// between ducking and trying for tricks throughout the rest of the method.
			final int totalTableBid = playerBid + partnerBid + leftOppBid + rightOppBid;
			
			// Example: opponents bid 4 and 3 and hold 7 tricks; this team bid 5 and 4, holds 2,
			// and has 5 cards left. Then 2 + 5 < 9, so with sandbags on the robot stops chasing
			// tricks.
			if (opponentTricks >= leftOppBid + rightOppBid && 
				myTeamTricks + remainingTricks < playerBid + partnerBid && 
				sandbagEnabled) {
				//Opponents have made their bid and we cannot make ours. So we choose to duck.
				log.debug("Ducking as we cannot achieve even by winning all remaining.");
				
				// When stealing is allowed, playFollowAvoidingWin may shed the highest card if the
				// partner already holds the trick and this player is last; otherwise duckCard
				// gives the highest card that loses.
				if (robotSteals) {
					chosenCard = playFollowAvoidingWin(currentPlayer,
						remainingCards, leadCard, playableCards,
						currentRoundCards, leader);
				}
				else {
					chosenCard = duckCard(currentPlayer,
						remainingCards, leadCard, playableCards,
						currentRoundCards, leader, true);
				}
				break decide;
			}

			// Safe spades are counted from the whole hand, not only playable cards, because they
			// measure how many tricks the team can still rely on later.
			List<Card> safeCards = selectSafeCards(hand, remainingCards,
				Suit.Spade, false, currentPlayer, missingSuits);
			
			// Advanced robots replace that count with CardUtils.assuredSpades measured against the
			// cards out plus those on the table.
			if (difficulty == DifficultyLevel.Advanced) {
				safeCards = CardUtils.assuredSpades(hand, remainingAndTable);								
			}
			
			// Bags default to zero for a position with no entry yet; more than 5 is one of the
			// triggers for ducking when this player holds no playable spade.
			int currentBags;
			if (bags.containsKey(currentPlayer)) {
				currentBags = bags.get(currentPlayer);
			}
			else {
				currentBags = 0;
			}

			// Set only when opponents must take every remaining trick; it suppresses the low-table
			// duck further down so the robot keeps contesting.
			boolean trySet = false;
			
			// The team counts as covered when tricks taken plus safe spades reach the combined
			// bid; for example 3 taken plus 2 safe meets bids of 3 and 2. This branch needs a
			// partner bid above zero.
			if (partnerBid > 0 && 
				(playerTricks + partnerTricks + safeCards.size()) >= 
				(playerBid + partnerBid)) {
				log.debug("We will or have achieve our tricks.");
				
				// With the team's bid in hand and a combined table bid under 11, extra tricks
				// would only turn into bags, so the robot ducks when sandbags are scored.
				if (totalTableBid < 11 && sandbagEnabled) {
					log.debug("Ducking as table bid is too low");
					if (robotSteals) {
						chosenCard = playFollowAvoidingWin(currentPlayer,
							remainingCards, leadCard, playableCards,
							currentRoundCards, leader);
					}
					else {
						chosenCard = duckCard(currentPlayer, remainingCards,
							leadCard, playableCards, currentRoundCards, leader, true);
					}
					break decide;
				}
				
				// A live opponent nil is one with a zero bid and no trick taken yet.
				if (leftOppBid == 0 && leftOppTricks == 0 || 
						rightOppBid == 0 && rightOppTricks == 0) {
					//An opponent's nil bid is still successful, so duck.
					log.debug("Ducking as opponent has successful nil bid.");
					if (robotSteals) {
						chosenCard = playFollowAvoidingWin(currentPlayer,
							remainingCards, leadCard, playableCards,
							currentRoundCards, leader);
					}
					else {
						chosenCard = duckCard(currentPlayer, remainingCards,
							leadCard, playableCards, currentRoundCards, leader, true);
					}
					break decide;
				}
				
				// Opponents are still short of their combined bid.
				if (opponentTricks < leftOppBid + rightOppBid) {
					//Opps have not reached their tricks.
					if (remainingTricks + opponentTricks + 1 - safeCards.size() 
							< leftOppBid + rightOppBid) {
						log.debug("Opponents are not going to win even after all hands.");
						
						if (sandbagEnabled) {
							if (robotSteals) {
								chosenCard = playFollowAvoidingWin(currentPlayer,
									remainingCards, leadCard, playableCards,
									currentRoundCards, leader);
							}
							else {
								chosenCard = duckCard(currentPlayer, remainingCards,
									leadCard, playableCards, currentRoundCards, leader, true);
							}
							break decide;
						}
					}
					
					// With no spade to play, the robot ducks when the table bid is low, when
					// opponents are more than 5 tricks past their bid, or when it carries more
					// than 5 bags, all only when sandbags are scored.
					if (playableSpades.size() <= 0) {
						if ((totalTableBid < 11 || 
							opponentTricks - (leftOppBid + rightOppBid) > 5 || 
							currentBags > 5) && sandbagEnabled) {
							
							// Ducking is chosen only while more tricks remain than the opponents
							// still need. For example, 5 left against 3 needed means duck. When
							// they need every remaining trick, trySet is raised instead and play
							// continues toward winning.
							if (remainingTricks > leftOppBid + rightOppBid - opponentTricks) {
								log.debug("Ducking as the table bid is too low to steal tricks.");
								if (robotSteals) {
									chosenCard = playFollowAvoidingWin(currentPlayer,
										remainingCards, leadCard, playableCards,
										currentRoundCards, leader);
								}
								else {
									chosenCard = duckCard(currentPlayer, remainingCards,
										leadCard, playableCards, currentRoundCards, leader, true);
								}
								break decide;
							}
							log.debug("Well well.. the opponents have to win all the remaining, so trying to set them.");
							trySet = true;
						}
					}
					else if (currentRoundCards.size() == 0) {
						log.debug("Opponents have not won lets lead Spades first.");
						
						// Any sure spade leads the last of the sorted playable spades.
						if (assuredTricks.size() > 0) {
							chosenCard = playableSpades.get(playableSpades.size() - 1);
							break decide;
						}
						
						// Advanced robots first try a card in a suit the partner is known to lack,
						// via pickPartnerMissingSuitCard.
						if (difficulty == DifficultyLevel.Advanced){
							chosenCard = pickPartnerMissingSuitCard(missingSuits,
								currentPlayer, playableCards);
							if (chosenCard != null) {
								log.debug("Playing partners missing suit [" + chosenCard + "]");
								break decide;
							}
						}

						// Otherwise the first spade in sorted order is led.
						chosenCard = playableSpades.get(0);
						break decide;
					}
				}
				else if (opponentTricks >= leftOppBid + rightOppBid && sandbagEnabled) {
					log.debug("Ducking as opponents have achieved their tricks!!!");
					if (robotSteals) {
						chosenCard = playFollowAvoidingWin(currentPlayer,
							remainingCards, leadCard, playableCards,
							currentRoundCards, leader);
					}
					else {
						chosenCard = duckCard(currentPlayer, remainingCards,
							leadCard, playableCards, currentRoundCards, leader, true);
					}
					break decide;
				}
			}

			// True when the team still needs fewer tricks than cards in hand after counting safe
			// spades. For example, bids 4 and 3 with 2 taken and 2 safe in a 6-card hand: 7 − 2 −
			// 2 = 3 < 6. The robot then has spare tricks to spend on breaking a nil or avoiding
			// bags.
			if (playerBid + partnerBid - myTeamTricks - safeCards.size() < hand.size()) {
				
				// The left opponent's nil is live; playToBreakNil returns null when it finds no
				// useful card, and play then continues.
				if (leftOppBid == 0 && leftOppTricks == 0) {
					chosenCard = playToBreakNil(playableCards, currentRoundCards, 
							leader, currentPlayer, currentPlayer.next(), remainingCards);
					if (chosenCard != null) {
						break decide;
					}
				}
				// Three steps of next() reach the right opponent, the same position as rightOpp.
				if (rightOppBid == 0 && rightOppTricks == 0) {
					chosenCard = playToBreakNil(playableCards, currentRoundCards, 
							leader, currentPlayer, currentPlayer.next().next().next(), remainingCards);
					if (chosenCard != null) {
						break decide;
					}
				}
				
				// With a low table bid and no set attempt, a robot that already covers its own bid
				// ducks without regard to the partner's count.
				if (totalTableBid <= 10 && !trySet) {
					if (sandbagEnabled && safeCards.size() + playerTricks >= playerBid) {
						log.debug("I got my tricks, table bid is so low that there is no need to help partner.");
						chosenCard = duckCard(currentPlayer, remainingCards,
								leadCard, playableCards, currentRoundCards, leader, false);
						break decide;
					}
				}
				else {
					log.debug("Either opponents must win all " +
							"or the table bid is more than 10.");
				}
				
				// A live opponent nil on a table bid of at most 11 opens the bag-avoiding play
				// below even when sandbags are not scored.
				final boolean possibleNilInPlay = totalTableBid <= 11 && 
					(leftOppBid == 0 && leftOppTricks == 0 || 
					 rightOppBid == 0 && rightOppTricks == 0);
				
				// Only Advanced robots use the confidence and expected-win data.
				if ((sandbagEnabled || possibleNilInPlay) && 
					difficulty == DifficultyLevel.Advanced) {
					
					// Unboxed, so the confidence map must hold an entry for the current player
					// whenever this branch is reached.
					final boolean confident = robotConfidence.get(currentPlayer);
					if ((totalTableBid <= 10 || possibleNilInPlay) && confident) {
						log.debug("Confident of winning bid so playing high cards to avoid bags.");
						//I am confident that my bid can be won.	
						//So select card that is not going to win.
						
						final Card partnerCard = currentRoundCards.get(partner);
						
						// A steal means overtaking the partner's winning card. It is allowed only
						// when the partner played a non-spade below King and is itself marked
						// confident.
						boolean shouldStealCard = false;
						if (robotSteals) {
							final boolean partnerConfident = robotConfidence.get(currentPlayer.next().next());
							if (partnerCard != null && 
								partnerCard.suit != Card.Suit.Spade && 
								(partnerCard.rank != Card.Rank.Ace && 
								 partnerCard.rank != Card.Rank.King) && 
								partnerConfident) {
								shouldStealCard = true;
							}
							else {
								shouldStealCard = false;
							}
						}
						else {
							log.debug("Cannot steal.");
						}
						
						// The steal logic runs when leading, when someone other than the partner
						// holds the trick, or when the partner holds it but a steal is allowed.
						if (leadCard == null || 
							CardUtils.getWinningPosition(currentRoundCards, leader) != partner || 
							(CardUtils.getWinningPosition(currentRoundCards, leader) == partner && 
								shouldStealCard)) {
							
							log.debug("Either leading card is null or partner is allowing to steal.");
							
							// Non-spade playable cards that top everything still out in their
							// suit. With includeXSpade true, a suit is dropped entirely when any
							// non-partner position is void in it but still holds spades.
							final List<Card> stealCandidates = new ArrayList<Card>();
							stealCandidates.addAll(
								selectSafeCards(playableCards, remainingCards,
									Suit.Heart, true, currentPlayer, missingSuits));
							stealCandidates.addAll(
								selectSafeCards(playableCards, remainingCards,
									Suit.Club, true, currentPlayer, missingSuits));
							stealCandidates.addAll(
								selectSafeCards(playableCards, remainingCards,
									Suit.Diamond, true, currentPlayer, missingSuits));
						
							// Looked up without a null check, so expectedWins must hold a list for
							// the current player when this branch runs.
							final List<Card> expectedWinCards = expectedWins.get(currentPlayer);
							log.debug("Expected win [" + expectedWinCards + "]");
							// An expected winner is played only if it wins the trick now. It also
							// has to be a steal candidate, or a spade, or this player must be
							// last. A spade counts here only when following, never when leading.
							for (Card card : expectedWinCards) {
								if ((stealCandidates.contains(card) || 
									 currentRoundCards.size() == 3 ||
									 card.suit == Suit.Spade) && 
									 playableCards.contains(card)) {
									Position winner = 
										winnerIfPlayed(currentRoundCards, currentPlayer, card, leader);		
									
									if (winner == currentPlayer && 
										(leadCard != null || card.suit != Suit.Spade)) {
										log.debug("Playing expected win " + card);
										chosenCard = card;
										break decide;
									}
								}
							}
							
							// Used as a whole ranking of the playable cards, with the last element
							// taken as the highest and index 0 as the lowest.
							final List<Card> sortedCards = CardUtils.sort(playableCards);
							// Last to play with the partner holding the trick and a steal allowed:
							// the top card goes, since the team wins the trick either way.
							if (currentRoundCards.size() == 3 && 
								CardUtils.getWinningPosition(currentRoundCards, leader) == partner
								&& shouldStealCard) {
								chosenCard = sortedCards.get(sortedCards.size() - 1);
								log.debug("Stealing partners card as he did not intend to win");
								break decide;
							}
							
							// From the top down, the first non-spade that is not an expected
							// winner and does not take the trick is shed, spending high cards on
							// tricks someone else wins.
							for (int i = sortedCards.size() - 1; i >= 0; i--) {
								Card card = sortedCards.get(i);	
								if (card.suit != Suit.Spade && 
									!expectedWinCards.contains(card)) {
				
									Position winner = 
										winnerIfPlayed(currentRoundCards, currentPlayer, card, leader);
										
									if (winner != currentPlayer) {
										chosenCard = card;
										log.debug("Playing highest card which does not win as I am confident about my bid [" + 
											chosenCard + "]");
										break decide;
									}
								}
							}
							
							// Last to play and every card would win, so the top card is spent on a
							// trick that is won anyway.
							if (currentRoundCards.size() == 3) {
								chosenCard = sortedCards.get(sortedCards.size() - 1);
								log.debug("All cards are winning so playing the highest ["
										+ chosenCard + "]");
								break decide;
							}
							
							// When leading, the lowest non-spade is led; the loop runs from index
							// 0 upward.
							if (currentRoundCards.size() == 0){
								for (int i = 0; i < sortedCards.size(); i++) {
									Card card = sortedCards.get(i);
									if (card.suit != Suit.Spade) {
										log.debug("Playing lowest non cardgame as I have to lead [" +
											card + "]");
										chosenCard = card;
										break decide;
									}
								}
							}
							
							// Not last and nothing loses for certain, so the lowest card goes and
							// later players may still take the trick.
							chosenCard = sortedCards.get(0);
							log.debug("All cards are winning but I am not last, " +
									"so playing lowest [" + chosenCard + "]");
							break decide;
						}
					}
					log.debug("We are not confident enough to duck even with low table bid.");
				}
			}
			else {
				log.debug("Remaining tricks to win is higher than cards in hand!");
			}
			
			// Leading rules; reached when none of the earlier rules broke out.
			if (leadCard == null) {

				log.debug("Player has to lead suit");
				
				// The panic end game is only tried when at least one sure spade exists.
				Card endGameCard = null;
				if (assuredTricks.size() > 0) {
					endGameCard = playPanicEndGame(playerBid, playerTricks,
						partnerBid, partnerTricks, hand, playableCards,
						difficulty);
				}
				
				if (endGameCard != null) {
					chosenCard = endGameCard;
				}
				else {
					// includeXSpade is false for spades, so this is just the playable spades above
					// every spade still out.
					final List<Card> safeSpades = selectSafeCards(playableCards, remainingCards,
						Suit.Spade, false, currentPlayer, missingSuits);
					
					if (!safeSpades.isEmpty()) {
						
						// These repeat the team's remaining need with null-safe trick lookups: the
						// combined bid minus the tricks counted by countWinningTricks.
						final int myBid = bids.get(currentPlayer);
						final int partnerBid2 = bids.get(currentPlayer.next().next());
						final int tricksRemainingToWin = myBid + partnerBid2 - countWinningTricks(myBid,
								tricks.get(currentPlayer) != null ? tricks.get(currentPlayer) : 0,
								partnerBid2,
								tricks.get(currentPlayer.next().next()) != null ? 
								tricks.get(currentPlayer.next().next()) : 0);
				
						final List<Card> myCards = CardUtils.filterBySuit(playableCards, Suit.Spade);

						//Leading spades forces them out when enough of them are safe.
						if (safeSpades.size() * 3 > CardUtils.filterBySuit(remainingCards, 
								Suit.Spade).size() ||
							safeSpades.size() >= 4) {
							// Sure non-spade winners, judged without the void-opponent check
							// because includeXSpade is false.
							final List<Card> allCards = new ArrayList<Card>();
							allCards.addAll(selectSafeCards(playableCards, remainingCards,
								Suit.Heart, false, currentPlayer, missingSuits));											
							allCards.addAll(selectSafeCards(playableCards, remainingCards,
								Suit.Club, false, currentPlayer, missingSuits));
							allCards.addAll(selectSafeCards(playableCards, remainingCards,
								Suit.Diamond, false, currentPlayer, missingSuits));
							
							// Example: 5 tricks still needed, 3 playable spades and 2 sure side
							// cards: 5 <= 5, so the first safe spade is led to draw out the
							// others.
							if (tricksRemainingToWin <= myCards.size() + allCards.size()) {
								log.debug("Forcing everyone to play cardgame so that I can win all my cardgame");
								chosenCard = safeSpades.get(0);
							}
						}
					}
					
					// With a low table bid, findMidCard looks for a non-spade below the Queen to
					// lead, so higher cards are kept back.
					if (chosenCard == null && totalTableBid < 11) {
						//try to protect Queen in hand.
						chosenCard = findMidCard(playableCards, Card.Rank.Queen,
							difficulty);
					}
					
					if (chosenCard == null) {
						// When spades are still out, side-suit winners are screened for opponents
						// who are void in the suit but may trump.
						final boolean canSpadesBeLed = 
							(CardUtils.filterBySuit(remainingCards, Suit.Spade).size() > 0);
							
						final List<Card> highRiskSafe = new ArrayList<Card>();											
						highRiskSafe.addAll(selectSafeCards(playableCards, remainingCards,
							Suit.Heart, canSpadesBeLed, currentPlayer, missingSuits));
						highRiskSafe.addAll(selectSafeCards(playableCards, remainingCards,
							Suit.Club, canSpadesBeLed, currentPlayer, missingSuits));
						highRiskSafe.addAll(selectSafeCards(playableCards, remainingCards,
							Suit.Diamond, canSpadesBeLed, currentPlayer, missingSuits));
						
						// No sure side card: playHelpingPartner leads toward suits the partner
						// lacks or has led.
						if (highRiskSafe.size() <= 0) {
							chosenCard = playHelpingPartner(playableCards, remainingCards, 
								currentPlayer, missingSuits, hand, leadCounts, difficulty);
						}
						else {													
							// Ordered by CardUtils.sortByRemainingCards, and the last element is
							// led.
							final List<Card> sortedCards = 
								CardUtils.sortByRemainingCards(highRiskSafe, remainingCards);
							
							chosenCard = sortedCards.get(sortedCards.size() - 1);
						}
					}
				}
			}
			else if (playableCards.get(0).suit == leadCard.suit){
				log.debug("Player has the suit");
				
				// Sorted once; index 0 is the lowest card, used by the duck and fallback plays in
				// this branch.
				final List<Card> sortedCards = CardUtils.sort(playableCards);

				final Position leadPosition = CardUtils.getWinningPosition(currentRoundCards, leader);

				// Not last to play, so later players can still change the winner.
				if (currentRoundCards.size() != 3) {
					// Third to play with the partner holding the trick on a positive bid. If
					// CardUtils.isLowestOfSuit holds for the partner's card against the led suit
					// still out, the lowest card is played.
					if (currentRoundCards.size() == 2 
						&& partnerBid > 0 && leadPosition == partner) {
						final Card partnerCard = currentRoundCards.get(partner);
						
						final List<Card> cardsOfPartnerSuit = CardUtils.filterBySuit(remainingCards, 
								leadCard.suit);
						if (cardsOfPartnerSuit.size() > 0 && 
								CardUtils.isLowestOfSuit(cardsOfPartnerSuit, partnerCard)) {
							chosenCard = sortedCards.get(0);
							break decide;
						}
					}
					
					// Safe cards of the led suit, screened for void opponents while spades are
					// out; the first one that takes the trick is played.
					final List<Card> safeOfSuit = selectSafeCards(sortedCards, remainingCards, 
						leadCard.suit, 
						CardUtils.filterBySuit(remainingCards, Suit.Spade).size() > 0, 
						currentPlayer, missingSuits);
					for (Card card : safeOfSuit) {
						if (winnerIfPlayed(currentRoundCards, currentPlayer, 
								card, leader) == currentPlayer) {
							chosenCard = card;
							break decide;
						}
					}
					
					final Card winningCard = currentRoundCards.get(leadPosition);
					final List<Card> cardsOfWinningSuit = CardUtils.filterBySuit(remainingCards, 
							winningCard.suit);
					// The lowest card is played outright only when bags are not a concern
					// (sandbags off or table bid of 11 or more). It also requires that the winning
					// card's suit has nothing left out, or that isLowestOfSuit holds for the
					// winning card.
					boolean playLowest = (!sandbagEnabled || totalTableBid >= 11) && 
						(cardsOfWinningSuit.size() <= 0 || 
						 CardUtils.isLowestOfSuit(cardsOfWinningSuit, winningCard));
					// Otherwise a non-spade below the Queen from findMidCard is tried, and the
					// lowest card is played instead when there is none or the mid card would win.
					if (!playLowest) {
						chosenCard = findMidCard(playableCards, Card.Rank.Queen, difficulty);
						playLowest = chosenCard == null || 
							winnerIfPlayed(currentRoundCards, currentPlayer, 
								chosenCard, leader) != currentPlayer;
					}
					if (playLowest) {
						log.debug("No suit assured wins, playing the lowest.");
						chosenCard = sortedCards.get(0);
					}
				}
				else if (partnerBid <= 0 || leadPosition != partner) {
					log.debug("Last to play and partner is not winning, will try to win with smallest.");
					
					//Find the smallest card that might win.
					boolean foundWinningCard = false;
					for (Card card : sortedCards) {														
						Position winner = 
							winnerIfPlayed(currentRoundCards, currentPlayer, 
								card, leader);		
						
						if (winner == currentPlayer) {
							foundWinningCard = true;
							chosenCard = card;
							break;
						}
					}
					
					if (!foundWinningCard) {
						log.debug("No card will win, so playing the smallest.");
						chosenCard = sortedCards.get(0);
					}
				}
				else {
					log.debug("Playing smallest as partner is winning.");
					chosenCard = sortedCards.get(0);
				}
			}
			else {										
				//Cannot follow the suit.											
				log.debug("Missing suit.");

				// Void in spades when spades are led, so any card loses; the lowest goes.
				if (leadCard.suit == Suit.Spade) {
					log.debug("Playing lowest as i dont have cardgame");
					//Do not have any spades.
					chosenCard = CardUtils.sort(playableCards).get(0);
				}
				else {
					
					boolean partnerIsWinning = false;
					
					if (CardUtils.getWinningPosition(currentRoundCards, leader) == partner &&
						partnerBid > 0) {
						
						final Card partnerCard = currentRoundCards.get(partner);
						
						final Set<Suit> nextMissingSuits = 
							missingSuits.get(currentPlayer.next());
						if (nextMissingSuits != null &&
							nextMissingSuits.contains(leadCard.suit)){
							
							final List<Card> cardsOfPartnerSuit = CardUtils.filterBySuit(remainingCards, 
								partnerCard.suit);
							boolean dontCut = false;
							if (cardsOfPartnerSuit.size() > 0) {
								dontCut = CardUtils.isLowestOfSuit(cardsOfPartnerSuit, partnerCard);
							}
							if (currentRoundCards.size() != 3) {
								if (partnerCard.rank != Card.Rank.Ace &&
									partnerCard.rank != Card.Rank.King &&
									partnerCard.rank != Card.Rank.Queen &&
									(cardsOfPartnerSuit.size() <= 2 || partnerCard.rank != Card.Rank.Jack) ||
									dontCut) {
								}
							}
							else {
								log.debug("Partner is playing to win, so will not play cardgame if possible");
							}
						}

						log.debug("Partner is playing to win, so will not play cardgame if possible");
						// Whenever the partner holds the trick on a positive bid, this flag is
						// set, so this player neither trumps nor over-trumps.
						partnerIsWinning = true;
					}
						
					// Void in the led side suit, holding spades, and the partner is not winning:
					// the rules below decide which spade, if any, to trump with.
					if (playableSpades.size() > 0 && !partnerIsWinning)  {

						// Last to play: the lowest spade that wins settles the trick with nothing
						// left to beat it.
						if (currentRoundCards.size() == 3) {
							for (Card card : playableSpades) {
								Position winner = 
									winnerIfPlayed(currentRoundCards, currentPlayer, 
										card, leader);
								if (winner == currentPlayer) {
									log.debug("Playing lowest cardgame which can win");
									chosenCard = card;
									break decide;
								}
							}
						}

						// Accepted only if the panic spade actually takes the trick as it stands.
						final Card endGameCard = playPanicEndGame(playerBid, 
								playerTricks, partnerBid, partnerTricks, 
								hand, playableCards, difficulty);
						
						if (endGameCard != null && 
							winnerIfPlayed(currentRoundCards, currentPlayer, 
							endGameCard, leader) == currentPlayer) {
							log.debug("Playing panic end");
							chosenCard = endGameCard;
						}
						else {	

							// Counts only opponents still to play who are known void in the led
							// suit, since they could overtrump.
							final int voidOpponents = countOpponentsMissingSuit(
								currentPlayer, currentRoundCards, missingSuits,
								leadCard.suit);
							final int leadCardsRemaining = CardUtils.filterBySuit(remainingCards,
								leadCard.suit).size();
							
							// With a high table bid, more than 4 cards of the led suit still out
							// and no void opponent to come, the lowest winning spade is used.
							if (totalTableBid > 10 && leadCardsRemaining > 4 && 
								voidOpponents == 0) {
								
								for (Card card : playableSpades) {
									Position winner = 
										winnerIfPlayed(currentRoundCards, currentPlayer, 
											card, leader);
									if (winner == currentPlayer) {
										log.debug("There are a lot of cards remaining in this suit " +
											"and nobody remaining is missing it. So playing smallest " +
											"cardgame to win.");
										chosenCard = card;
										break decide;
									}
								}
							}
							
							// From the top down, the highest winning spade that is not a sure
							// spade is used, so sure spades stay in hand for later tricks.
							for (int i = playableSpades.size() - 1; i >= 0; i--) {
								
								Card card = playableSpades.get(i);
								
								if (!assuredTricks.contains(card) && 
									winnerIfPlayed(currentRoundCards, currentPlayer, 
										card, leader) == currentPlayer) {
									log.debug("Playing the highest cardgame which is not in cardgame assured.");																	
									chosenCard = card;
									break decide;
								}
							}
							
							// Otherwise the first sure spade is used. selectSafeCards builds that
							// list from the top of the sorted spades downward.
							if (assuredTricks.size() > 0) {
								chosenCard = assuredTricks.get(0);
							}
							else {
								// With no sure spade, the lowest spade that wins; failing that,
								// the panic card or the lowest playable card.
								for (Card card : playableSpades) {
									Position winner = 
										winnerIfPlayed(currentRoundCards, currentPlayer, 
											card, leader);
									if (winner == currentPlayer) {
										log.debug("Playing lowest cardgame which can win");
										chosenCard = card;
										break decide;
									}
								}
								
								log.debug("Playing panic end");
								chosenCard = endGameCard != null ? endGameCard : CardUtils.lowestCard(playableCards);
							}
						}
					}
					else {
						
						// Not trumping: a short side suit is shed via getSuitDiscard, but only
						// when the hand holds spades to use once that suit is empty.
						Card discard = null;
						if (playableSpades.size() > 0) {
							discard = getSuitDiscard(playableCards, remainingCards, 
								Collections.emptyList());
						}

						if (discard != null) {
							chosenCard = discard;
						}
						else {
							//No spades or no suit to get rid of.
							//So choose lowest card.
							List<Card> spadeCards = CardUtils.filterBySuit(playableCards, Suit.Spade);								
							List<Card> cardListToChooseFrom = 
								new ArrayList<Card>(playableCards);
							
							// Spades are held back when any non-spade is playable; if every
							// playable card is a spade, they stay in the list so it is never
							// empty.
							if (spadeCards.size() < playableCards.size()) {
								cardListToChooseFrom.removeAll(
									spadeCards);
							}
							chosenCard = CardUtils.sortByRemainingCards(
									cardListToChooseFrom, remainingCards).get(0);
							log.debug("Playing lowest as I cannot win with anyting I have.");
						}
					}
				}
			}
		}
		
		// Guards every path: a null or illegal choice surfaces here as a RuntimeException instead
		// of reaching the game.
		if (!playableCards.contains(chosenCard)) {
			throw new RuntimeException("Robot is playing an invalid card [" + 
					chosenCard + "]. Playable cards [" + playableCards + "]");
		}
		
		return chosenCard;
	}

	/**
	 * Turns the estimateTricks result into a bid. It first tries nil when allowed, then adjusts
	 * the count for the table total, the partner's bid and the ten-bid bonus, and finally lifts it
	 * to at least the number of safe spades while keeping the team at or under 13.
	 */
	private static int bidValue(final List<Card> hand, 
		final List<Card> remainingCards,
		final Position currentPlayer, 
		final Map<Position, Integer> bids,
		final DeckType deckType, 
		final boolean nilBidOn,
		final PartnershipType partnershipType,
		final boolean tenBidBonusOn) {
		
		log.debug("Bid parameters [" + hand + "], " +
			"remainingCards [" + remainingCards + "], " +
			"currentPlayer [" + currentPlayer + "], " +
			"bids [" + bids + "]");

		int numberOfTricks;
		
		numberOfTricks = estimateTricks(currentPlayer, hand, remainingCards,
				deckType, partnershipType);

		boolean differentStrategy = false;
		
		// Null while the partner has not bid; a partner nil switches off this player's own nil
		// option.
		Integer partnerBid = bids.get(currentPlayer.next().next());
		if (partnerBid != null && partnerBid == 0) {
			differentStrategy = true;
		}
		
		boolean playNil = false;
		
		// Nil is only considered when nil is enabled, the partner is not on nil and the estimate
		// is under 6.
		if (nilBidOn && !differentStrategy && numberOfTricks < 6) {
		
			boolean bidNil = false;
			
			// The highest spade a nil hand may hold depends on the deck: above the Ten by default,
			// above the Queen for Classic, above the King for DeucesHigh.
			Card nilBidCard = Card.create(Card.Rank.Ten, Card.Suit.Spade);
			if (deckType == DeckType.Classic) {
				nilBidCard = Card.create(Card.Rank.Queen, Card.Suit.Spade);
			}
			else if (deckType == DeckType.DeucesHigh) {
				nilBidCard = Card.create(Card.Rank.King, Card.Suit.Spade);
			}
			
			if (CardUtils.getHigherSameSuit(hand, nilBidCard).size() <= 0) {
				bidNil = canBidNilWithDeck(hand, deckType);
			}
			else {
				log.debug("Nil not possible, high cardgame");
			}
			
			if (bidNil) {
				playNil = true;
				numberOfTricks = 0;
			}
		}
		
		if (playNil) {
			return numberOfTricks;
		}
	
		// A zero estimate that did not become nil is raised to 1, and that path skips every later
		// adjustment.
		if (numberOfTricks == 0) {
			numberOfTricks = 1;
		}
		else {
			//Table bid including my own estimate.
			int currentTableBid = numberOfTricks;
			// Adds every bid already made to this estimate; for example, an estimate of 4 with
			// bids 3, 2 and 4 gives 13.
			for (int item : bids.values()) {
				currentTableBid += item;
			}
			
			// A crowded table of 12 or more lowers the bid by one, but never below 1.
			if (currentTableBid >= 12 && numberOfTricks > 1) {
				numberOfTricks --;
			}
			
			// Three bids in the map means this player bids last; a total under 10 raises the bid
			// by one.
			if (currentTableBid < 10 && bids.size() == 3) {
				numberOfTricks ++;
			}
			
			// For example, a partner bid of 8 with an estimate of 4 gives 12 > 10, so the bid
			// drops to 3.
			if (partnerBid != null && (partnerBid + numberOfTricks > 10 && 
				numberOfTricks > 1)) {
				//Partner has Already gone overboard.
				numberOfTricks --;
			}

			// With the ten-bid bonus on, the team total is held at 10 with at least 1 for this
			// player: a partner on 9 and an estimate of 3 gives 1.
			if (tenBidBonusOn && partnerBid != null) {
				if (partnerBid + numberOfTricks > 10) {
					numberOfTricks = 10 - partnerBid;
					if (numberOfTricks  <= 0) {
						numberOfTricks = 1;
					}
				}
			}

			// This runs after the caps, so the count of safe spades can lift the bid above them,
			// though not past the team's 13.
			final List<Card> safeCards = selectSafeCards(hand, remainingCards, Suit.Spade, false,
				currentPlayer, Collections.emptyMap());
			if (numberOfTricks < safeCards.size()) {
				numberOfTricks = safeCards.size();
			}
			// The team total is capped at 13: a partner bid of 9 with a count of 5 becomes 4.
			if (partnerBid != null) {
				if (partnerBid + numberOfTricks > 13) {
					numberOfTricks = 13 - partnerBid;
	
					// For example, a partner bid of 13 leaves 0, which becomes a nil when nil is
					// allowed and 1 otherwise.
					if (numberOfTricks <= 0) {
						log.debug("Partner has gone mad, so going for whatever is remaining.");
						if (nilBidOn) {
							numberOfTricks = 0;
						}
						else {
							numberOfTricks = 1;
						}
					}
					
				}
			}
		}

		return numberOfTricks;
	}
	
	/**
	 * Check whether robot can nil bid or not.
	 */
	private static boolean canBidNilWithDeck(List<Card> hand,
			DeckType deckType) {
		
		// Standard nil test shared by Standard, Classic and DeucesHigh. Each suit in the hand must
		// pass; the first failing suit returns false, and a hand with three or more Aces is then
		// rejected as well.
		final Suit[] suits = Suit.values();
				
		for (Suit suit : suits) {
			boolean stillPossible = true;
			final List<Card> suitCards = CardUtils.filterBySuit(hand, suit);
			
			if (suitCards.size() == 0) {
				//We will go to next suit.
				continue;
			}
			
			final Suit suitType = suitCards.get(0).suit;
			// Up to 2 spades by default, and up to 3 for Classic and DeucesHigh; one spade more
			// fails the hand.
			int spadeLimit = 2;
			if (deckType == DeckType.Classic || deckType == DeckType.DeucesHigh) {
				spadeLimit = 3;
			}
			if (suitType == Suit.Spade && suitCards.size() > spadeLimit) {
				stillPossible = false;
			}
			else {
				// The low and over-low ranks per deck: Six and Ten by default; Seven and Jack for
				// Classic hearts, clubs and spades; for DeucesHigh, Eight and Queen in spades and
				// Seven and Jack in the other suits.
				Rank low = Rank.Six;				
				Rank overLow = Rank.Ten;
				if (deckType == DeckType.Classic && (suitType == Suit.Heart ||
						suitType == Suit.Club || suitType == Suit.Spade)) {
					low = Rank.Seven;
					overLow = Rank.Jack;
				}
				else if (deckType == DeckType.DeucesHigh) {
					if (suitType == Suit.Spade) {
						low = Rank.Eight;
						overLow = Rank.Queen;
					}					
					else {
						low = Rank.Seven;
						overLow = Rank.Jack;
					}
				}
				// CardUtils.lowerCards against the low rank decides the suit: no low card fails; a
				// lone low card in a one-card suit passes; two or more pass. A single low card in
				// a longer suit needs at least two cards below the over-low rank.
				final List<Card> extremesCatched = CardUtils.lowerCards(suitCards, 
					Card.create(low, suitType));
				if (extremesCatched.size() == 0) {
					stillPossible = false;
				}
				else if (extremesCatched.size() == 1 && 
					suitCards.size() == 1) {
					//It is ok.
				}
				else if (extremesCatched.size() >= 2) {
					//Enough low cards to duck.
				}
				else if (extremesCatched.size() > 0){
					if (CardUtils.lowerCards(suitCards, 
						Card.create(overLow, suitType)).size() < 2) {
						stillPossible = false;
					}
				}
			}
			if (!stillPossible) {
				log.debug("Nil not possible because of suit [" + suit + "]");
				
				return false;
			}
		}
		
		//We should not play Nil if more than 2 Aces.
		int acesCount = 0;
		// Counted across the whole hand after all suits passed.
		for (Card card : hand) {
			if (card.rank == Rank.Ace) {
				acesCount ++;
			}
		}
		
		if (acesCount >= 3) {
			log.debug("Cannot bid nil as I have too many Aces.");
			return false;
		}
		
		log.debug("Nil bid possible.");
		return true;
	}
	
	/**
	 * Estimates tricks as a float and rounds it. Safe spades count 1 each. Some of the remaining
	 * spades are also counted as sure, based on how many spades are still out. The rest are
	 * weighted by their rank among the spades still out, scaled up for short side suits. Aces and
	 * Kings in the side suits add value through rateHonors.
	 */
	private static int estimateTricks(final Position currentPlayer, final List<Card> hand, 
			final List<Card> remainingCards, DeckType deckType, 
			final PartnershipType partnershipType) {
		
		final List<Card> safeCards = selectSafeCards(hand, remainingCards, Suit.Spade, false,
			currentPlayer, Collections.emptyMap());
		
		float estimatedTricks = 0 + safeCards.size();
		
		log.debug("Bid after adding assured cardgame [" + estimatedTricks + "]");		
		
		// Spades in hand that are not already safe; this list is trimmed and ranked below.
		final List<Card> cardsOfSpadeSuit = CardUtils.filterBySuit(hand, Suit.Spade);
		cardsOfSpadeSuit.removeAll(safeCards);
		final List<Card> sortedSpades = CardUtils.sort(cardsOfSpadeSuit);

		final List<Card> remainingSpades = CardUtils.filterBySuit(
			remainingCards, Suit.Spade);
		
		int riskCards = sortedSpades.size();

		// Fraction of outstanding spades expected to cover the non-safe spades: 0.35, 0.4 for
		// Classic, 0.45 for DeucesHigh.
		float riskBetaFactor = 0.35f;

		if (deckType == DeckType.Classic){
			riskBetaFactor = 0.4f;
		}
		
		if (deckType == DeckType.DeucesHigh) {
			riskBetaFactor = 0.45f;
		}
		// Example: 4 non-safe spades with 5 spades out at 0.35 gives 4 − ceil(1.75) = 2 extra sure
		// tricks; a negative result is clamped to 0.
		riskCards -= (int) Math.ceil(
				riskBetaFactor * remainingSpades.size()); 
		
		if (riskCards < 0) {
			riskCards = 0;
		}

		estimatedTricks += riskCards;

		log.debug("Bid after adding cardgame to be considered assured [" + estimatedTricks + "]");		

		// Removes as many cards from the top of the sorted list as were just counted, so those
		// spades are not ranked again below.
		while (riskCards > 0 && sortedSpades.size() > 0) {
			sortedSpades.remove(sortedSpades.size() - 1);
			riskCards--;
		}

		// Rank each remaining spade in hand against the spades still out.
		float spadeGoals = 0;
		// Each remaining spade scores its 1-based position divided by the list size among
		// outstanding spades plus itself. For example, 4th of 9 scores 4/9 ≈ 0.44.
		for (Card card : sortedSpades) {
			final List<Card> remainingSpadeCards = new ArrayList<Card>();
			remainingSpadeCards.addAll(remainingSpades);
			remainingSpadeCards.add(card);
		
			final List<Card> sortedRemainingCards = 
				CardUtils.sort(remainingSpadeCards);
			
			int pos = sortedRemainingCards.indexOf(card);
			float goalEstimate = (float)(pos + 1)/ 
				(float) sortedRemainingCards.size();
			spadeGoals += goalEstimate;
		}

		for (Card.Suit suit : Card.Suit.values()) {
		                
		    if (suit != Suit.Spade) {
		                
		        final List<Card> handCards = CardUtils.filterBySuit(hand, suit);
		                
		        final List<Card> othersCards = CardUtils.filterBySuit(remainingCards, suit);
		        // The suit size passed is the cards of that suit in all four hands, which sets
		        // rateHonors' length limits.
		        float suitValue = rateHonors(handCards, handCards.size() + othersCards.size());
		        log.debug("Suit value for suit [" + suit + "] is [" + suitValue + "]");
		        estimatedTricks += suitValue;
		    }
		}
		
		log.debug("Bid after adding assured suits [" + estimatedTricks + "]");
		
		// The base multiplier for the spade rank total, raised for each side suit holding fewer
		// than 3 cards.
		float missingValue = 0.5f;
		
		float missingSuitFactor = 0.10f;
		
		if (deckType == DeckType.Classic) {
			missingSuitFactor = 0.09f;
		}
		
		if (deckType == DeckType.DeucesHigh) {
			missingSuitFactor = 0.08f;
		}
		
		// A Partnership game lowers the per-card short-suit factor by 0.02.
		if (partnershipType == PartnershipType.Partnership) {
			missingSuitFactor -= 0.02;
		}
		
		log.debug("Spades rank total [" + spadeGoals + "] with cardgame in hand [" + 
				sortedSpades + "]");		
		
		if (spadeGoals > 0) {
			for (Card.Suit suit : Card.Suit.values()) {
	                
	            if (suit != Suit.Spade) {
	                final List<Card> cardsOfThisSuit = CardUtils.filterBySuit(hand, suit);
	                
	                // Example: Standard deck in Partnership (0.08), one club and no diamonds: 0.5
	                // + 2×0.08 + 3×0.08 = 0.9. Hearts of 3 or more add nothing.
	                if (cardsOfThisSuit.size() < 3) { 
                    	missingValue += (3 - cardsOfThisSuit.size()) *
                    			(missingSuitFactor);
	                }
	            }
			}
		}
		estimatedTricks += spadeGoals * missingValue;
		
		log.debug("Bid after adding missing suit values [" + estimatedTricks + "]");
		
		// Estimates above 5 are floored before rounding, so 6.9 becomes 6; below that, Math.round
		// rounds halves up, so 4.5 becomes 5.
		if (estimatedTricks > 5) {
			estimatedTricks = (float)Math.floor(estimatedTricks);
		}
		
		return Math.round(estimatedTricks);
	}
	
	/**
	 * Values Aces and Kings in one side suit, given this hand's cards of that suit and the suit's
	 * total size across all hands. The hand's own length is compared with limits derived from that
	 * size, so a long holding makes honors worth less. For example, with 13 cards of a suit out
	 * and A, K plus 2 more held: the Ace scores 1 (4 < 7) and the King scores 0.8 (4 is not < 4,
	 * but is < 7), 1.8 in all.
	 */
	private static float rateHonors(final List<Card> cardsOfYours,
			final int suitSize) {
		float suitValue = 0;
		
		if (cardsOfYours.size() == 0) {
			suitValue = 0.0f;
		}
		else {
			//Count high cardgame.
			int aceLimitQuick = suitSize - 6;
			int aceLimitMedium = suitSize - 4;
			int kingLimitQuick = suitSize - 9;
			int kingLimitMedium = suitSize - 6;
			suitValue = 0.0f;
			
			for (int i = 0; i < cardsOfYours.size(); i++) {
				final Card card = cardsOfYours.get(i);
				if (card.rank == Rank.Ace) {
					// An Ace scores 1 when the hand holds fewer than suitSize − 6 cards of the
					// suit, or 0.8 under suitSize − 4.
					if (cardsOfYours.size() < aceLimitQuick) {
						suitValue += 1;
					}
					else if (cardsOfYours.size() < aceLimitMedium) {
						suitValue += 0.8;
					}
				}
				// A bare King scores nothing; with company it scores 1 under suitSize − 9 cards,
				// or 0.8 under suitSize − 6.
				if (card.rank == Rank.King && cardsOfYours.size() > 1) {
					if (cardsOfYours.size() < kingLimitQuick) {
						suitValue += 1;
					}
					else if (cardsOfYours.size() < kingLimitMedium) {
						suitValue += 0.8;
					}
				}
			}
		}
		return suitValue;
	}

	/**
	 * Select cards of the given suit in hand that rank above every remaining
	 * card of that suit.
	 */
	private static List<Card> selectSafeCards(List<Card> hand,
		final List<Card> remainingCards, Suit suit, 
		boolean includeXSpade, Position currentPlayer, 
		Map<Position, Set<Suit>> missingSuits) {

		// Outstanding cards of the suit, sorted; its last element is the highest rank the hand's
		// cards must beat, compared by Rank enum order only.
		final List<Card> assuredTracker = CardUtils.sort(
			CardUtils.filterBySuit(remainingCards, suit));
		
		final List<Card> toReturn = new ArrayList<Card>();
		
		final Position partner = currentPlayer.next().next();
		// For a side suit with includeXSpade, any non-partner position known void in the suit
		// while not known void in spades empties the result, since that player could trump.
		if (suit != Suit.Spade && includeXSpade) {
			//Check whether any of the opps are not missing this suit and spade.
			for (Position position : missingSuits.keySet()) {
				if (position != partner) {
					Set<Suit> positionMissing = missingSuits.get(position);
					if (positionMissing != null && positionMissing.contains(suit) && 
						!positionMissing.contains(Suit.Spade)) {
						//Opponent who had missing suit had Spades.
						//So putting cards of that suit in doubt.
						return toReturn;
					}
				}
			}
		}
		
		final List<Card> cardsOfSuitInHand = CardUtils.filterBySuit(hand, suit);

		final List<Card> cardsOfSpadeSuit = CardUtils.filterBySuit(
			remainingCards, Suit.Spade);
		
		// With no spades out, every spade in hand counts as safe.
		if (suit == Suit.Spade) {
			if (assuredTracker == null || assuredTracker.size() == 0) {
				return cardsOfSuitInHand;
			}
			else {
				final Card topTrack = 
					assuredTracker.get(assuredTracker.size() - 1);
				
				if (cardsOfSuitInHand.size() != 0) {
					final List<Card> sortedList = 
						CardUtils.sort(
							cardsOfSuitInHand);
					// Walks from the last sorted card downward, so the result lists qualifying
					// cards highest first; callers that take index 0 get the top card.
					for (int i = 
						sortedList.size(); i > 0; i--) {
						Rank visibleTop = topTrack.rank;
						Rank myTop = sortedList.get(i - 1).rank;
						
						if (visibleTop.compareTo(myTop) < 0) {
							toReturn.add(sortedList.get(i - 1));
						}
					}
				}
			}
		}
		else {
			// No cards of the suit are out. Without includeXSpade, all of the hand's cards in the
			// suit count as safe. With it, they count only when no spades are out either;
			// otherwise the empty list is returned.
			if (assuredTracker.size() == 0) {
				
				if (!includeXSpade) {
					return cardsOfSuitInHand;
				}
				else {
					if (cardsOfSpadeSuit.size() == 0) {
						return cardsOfSuitInHand;
					}
				}
			}
			else {
				final Card topTrack = 
					assuredTracker.get(assuredTracker.size() - 1);
				
				if (cardsOfSuitInHand.size() != 0) {
					final List<Card> sortedList = 
						CardUtils.sort(cardsOfSuitInHand);
					for (int i = sortedList.size(); i > 0; i--) {
						Rank visibleTop = topTrack.rank;
						Rank myTop = sortedList.get(i - 1).rank;
						
						if (visibleTop.compareTo(myTop) < 0) {
							toReturn.add(sortedList.get(i - 1));
						}
					}
				}
			}
		}
		return toReturn;
	}

	/**
	 * Gathers every card still held by the other three positions; the play and bid logic plans
	 * against these exact hands.
	 */
	private static List<Card> collectOtherHands(RobotData data) {
		
		final Position currentPlayer = data.getCurrentPlayer();
		final Position[] values = Position.values();
		final List<Card> otherHands = new ArrayList<Card>();
		
		// Requires a hand entry for every Position; a missing one passes null to ArrayList.addAll,
		// which throws.
		for (Position position : values) {
			if (position != currentPlayer) {
				otherHands.addAll(data.getRemainingHands().get(position));
			}
		}
		return otherHands;
	}
	
	/**
	 * Picks a card meant to lose the trick. The candidate order is built first and then scanned,
	 * so the order decides which losing card is chosen. chooseHighestIfPossible replaces the
	 * spades-first grouping with one plain ranking of all cards, reversed.
	 */
	private static Card duckCard(Position currentPlayer, List<Card> remainingCards,
			Card leadCard, List<Card> playableCards, Map<Position, Card> currentRoundCards,
			final Position leader, final boolean chooseHighestIfPossible) {
		
		final List<Card> sortedList = new ArrayList<Card>();
		
		final List<Card> cardsOfSpadeSuit = CardUtils.sort(
				CardUtils.filterBySuit(playableCards, Suit.Spade));
		
		// Spades come first and from the top, then the other suits from the top, when
		// chooseHighestIfPossible is false.
		Collections.reverse(cardsOfSpadeSuit);

		sortedList.addAll(cardsOfSpadeSuit);
		
		List<Card>list = new ArrayList<Card>(playableCards);
		list.removeAll(cardsOfSpadeSuit);
		final List<Card> cardsOfOtherSuit = 
			CardUtils.sort(list);
		
		Collections.reverse(cardsOfOtherSuit);

		sortedList.addAll(cardsOfOtherSuit);
		
		if (chooseHighestIfPossible) {
			final List<Card> sortedList2 = CardUtils.sort(sortedList);
			Collections.reverse(sortedList2);
			
			sortedList.clear();
			sortedList.addAll(sortedList2);
		}
		
		Card selectedCard = null;
		// Leading: the first candidate for which CardUtils.isHighestOfSuit holds against that
		// suit's cards still out is led; suits with nothing out are skipped. Otherwise the last
		// candidate in the order is led.
		if (leadCard == null) {
			
			final Map<Suit, List<Card>> allCards = CardUtils.groupBySuit(remainingCards);
			
			boolean foundCard = false;
			for (Card playableCard : sortedList) {
				final List<Card> remainingCardsForSuit = allCards.get(playableCard.suit);
				if (remainingCardsForSuit != null && remainingCardsForSuit.size() > 0) {
					if (CardUtils.isHighestOfSuit(remainingCardsForSuit, playableCard)) {
						log.debug("Playing the highest card [" + playableCard + "] which has only " +
								"higher cards remaining.");
						selectedCard = playableCard;
						foundCard = true;
						break;
					}
				}
			}
			
			if (!foundCard) {
				selectedCard = sortedList.get(sortedList.size() - 1);
				log.debug("Playing the lowest card I have.");
			}
		}
		else {
			// Following: the first candidate in the order that does not take the trick, tested
			// with winnerIfPlayed.
			boolean found = false;
			for (Card card : sortedList) {
								
				final Position winner = winnerIfPlayed(
						currentRoundCards, currentPlayer,
						card, leader);
				if (currentPlayer != winner) {
					selectedCard = card;
					log.debug("Playing the highest card which does not win the trick");
					found = true;
					break;
				}
			}
			
			// When every card wins, a last player spends the first candidate; an earlier player
			// plays the last candidate, since later players may still overtake it.
			if (!found) {
				if (currentRoundCards.size() == 3) {
					//I am the last player and every card wins.
					log.debug("I am the last and cannot avoid winning, so playing highest.");
					selectedCard = sortedList.get(0);
				}
				else {
					//Players after me may still take the trick.
					selectedCard = sortedList.get(sortedList.size() - 1);
					log.debug("Playing the lowest as there are people remaining after me.");
				}
			}
		}

		return selectedCard;
	}

	/**
	 * Works on a copy, so the caller's table map is not changed by trying a card.
	 */
	private static Position winnerIfPlayed(
			Map<Position, Card> currentRoundCards, Position currentPlayer,
			Card card, Position leader) {
		Position winner;
		
		final Map<Position, Card> selectedtrickMap = new HashMap<Position, Card>();
		selectedtrickMap.putAll(currentRoundCards);
		selectedtrickMap.put(currentPlayer, card);

		winner = 
			CardUtils.getWinningPosition(selectedtrickMap, leader);
		return winner;
	}
	
	/**
	 * Get a low single or doubleton card of a long non-spade suit to get rid of
	 * that suit, skipping the excluded suits.
	 */
	private static Card getSuitDiscard(final List<Card> hand, 
			final List<Card> remainingCards, final List<Suit> discardExcluding) {
		// Two passes over the side suits: singletons first, then doubletons. A suit qualifies only
		// if more than 5 of its cards are still out, the card is below King and the suit is not in
		// discardExcluding. The first match in Suit order wins, and for a doubleton the first card
		// of the filtered pair is used.
		final List<Card> toReturn = new ArrayList<Card>();

		final Map<Suit, List<Card>> allCards = CardUtils.groupBySuit(remainingCards);
		
		for (Suit suit : Suit.values()) {
			
			if (suit != Suit.Spade) {
				
				final List<Card> suitCards = CardUtils.filterBySuit(hand, suit);
				if (suitCards.size() == 1) {
					
					final Card card = suitCards.get(0);
					final List<Card> list = allCards.get(suit);
					final int currentCardCount = 
						list != null ? list.size() : 0;
					
					if (currentCardCount > 5) {
						if (card.rank.compareTo(Rank.King) < 0) {
							
							boolean shouldDiscard = true;
							for (Suit disExcsuit : discardExcluding) {
								if (disExcsuit == card.suit) {
									shouldDiscard = false;
									break;
								}
							}
							
							if (shouldDiscard) {
								toReturn.add(card);
								log.debug("Getting rid of a suit by playing [" + card + "]");
								break;
							}
						}
					}
				}
			}
		}
		
		if (toReturn.size() == 0) {
			for (Suit suit : Suit.values()) {
				
				if (suit != Suit.Spade) {
					
					final List<Card> suitCards = CardUtils.filterBySuit(hand, suit);
					if (suitCards.size() == 2) {
						
						final Card card = suitCards.get(0);
						final List<Card> list = allCards.get(suit);
						final int currentCardCount = 
							list != null ? list.size() : 0;
						
						if (currentCardCount > 5) {
							if (card.rank.compareTo(Rank.King) < 0) {
								
								boolean shouldDiscard = true;
								for (Suit disExcsuit : discardExcluding) {
									if (disExcsuit == card.suit) {
										shouldDiscard = false;
										break;
									}
								}
								
								if (shouldDiscard) {
									toReturn.add(card);
									break;
								}
							}
						}
					}
				}
			}
		}
		
		if (toReturn.size() > 0) {
			return toReturn.get(0);
		}
		else {
			return null;
		}
	}
	
	/**
	 * Tries to make a nil-bidding opponent take a trick, returning null when no card helps. The
	 * plan depends on whether the nil bidder has yet to play, or has played and currently holds
	 * the trick. The first playable card's suit is used to tell whether this player is following
	 * suit.
	 */
	private static Card playToBreakNil(List<Card> playableCards,
			Map<Position, Card> currentRoundCards, Position leader,
			Position currentPlayer, Position nilBidder, 
			List<Card> remainingCards) {
		Card chosenCard = null;
		final Card leadCard = currentRoundCards.get(leader);
		final Card myCard = playableCards.get(0);
		final List<Card> cardsOfSpadeSuit = CardUtils.sort(CardUtils.filterBySuit(playableCards, Suit.Spade));
		final List<Card> list = new ArrayList<Card>(playableCards);
		list.removeAll(cardsOfSpadeSuit);
		final List<Card> cardsOfMySuit = CardUtils.sort(playableCards);
		final List<Card> cardsOfNonSpadeSuit = 
			CardUtils.sort(list);
		// Nil bidder still to play: a low card leaves room for them to be forced over it.
		if (!currentRoundCards.keySet().contains(nilBidder)) {
			final Card winningCard = currentRoundCards.get(CardUtils.getWinningPosition(
					currentRoundCards, leader));
			
			// Following suit: the lowest card is played when cards of the led suit are still out
			// and the winning card is not the lowest of them, so the nil bidder may still have to
			// beat it.
			if (leadCard != null && myCard.suit == leadCard.suit) {
				final List<Card> myExtra = 
					CardUtils.filterBySuit(remainingCards, leadCard.suit);
				
				if (myExtra.size() != 0 && !
					CardUtils.isLowestOfSuit(myExtra, winningCard)) {
					log.debug("Playing the lowest card as I might break nil bid.");
					chosenCard = CardUtils.lowestCard(cardsOfMySuit);	
				}
				else {
					log.debug("All the remaining cards are lower, so no point in breaking nil bid.");
				}
			}
			else {
				// Not following suit, or leading: the first non-spade in sorted order, or null
				// when only spades are playable.
				chosenCard = cardsOfNonSpadeSuit.isEmpty() ? null : cardsOfNonSpadeSuit.get(0);
			}
		}
		else if (CardUtils.getWinningPosition(currentRoundCards, leader) == nilBidder) {
			//The nil bidder is winning, so try to keep it that way.				
			if (myCard.suit == leadCard.suit) {
				// The lowest card of the led suit is played only if the nil bidder still wins
				// after it.
				final Position selectedWinner = 
					winnerIfPlayed(currentRoundCards, currentPlayer,
						cardsOfMySuit.get(0), leader);
				
				if (selectedWinner != nilBidder) {
					log.debug("Even the lowest will not break nil bid.");
				}
				else {
					log.debug("Playing the lowest as with that nil bidder wins this round.");
					chosenCard = cardsOfMySuit.get(0);
				}
			}
			else if (cardsOfNonSpadeSuit.size() > 0) {
				CardUtils.sortByRemainingCards(cardsOfNonSpadeSuit, remainingCards);
				final Position selectedWinner = 
					winnerIfPlayed(currentRoundCards, currentPlayer,
						cardsOfNonSpadeSuit.get(0), leader);
				if (selectedWinner == nilBidder) {
					log.debug("Playing the lowest non cardgame to break nil bid.");
					chosenCard = cardsOfNonSpadeSuit.get(0);
				}
				else {
					log.debug("Playing the lowest non cardgame.");
				}
			}
			else {
				// Only spades remain: the lowest spade is played only if the nil bidder still wins
				// after it.
				final Position selectedWinner = 
					winnerIfPlayed(currentRoundCards, currentPlayer,
						cardsOfSpadeSuit.get(0), leader);
				if (selectedWinner == nilBidder) {
					log.debug("Playing the lowest cardgame as it breaks nil bid");
					chosenCard = cardsOfSpadeSuit.get(0);
				}
				else {
					log.debug("Even the lowest cardgame cannot break nil bid.");
				}
			}
		}
		
		return chosenCard;
	}
	
	/**
	 * Sums tricks only for bids above zero, so a nil bidder's tricks never count toward the team
	 * total. For example, bids 3 and 0 with 2 and 1 tricks give 2.
	 */
	private static int countWinningTricks(final int bid1, int tricks1, int bid2, int tricks2) {
		
		int total = 0;

		if (bid1 > 0) {
			total += tricks1;
		}
		
		if (bid2 > 0) {
			total += tricks2;
		}

		return total;
	}

	/**
	 * Returns the top playable spade when the team still needs every remaining trick or one more,
	 * counting only tricks from non-nil bids. Beginner robots always get null. For example, bids 4
	 * and 3 with 3 tricks counted and 4 cards in hand gives 4 needed, which triggers the spade.
	 */
	private static Card playPanicEndGame(int bid1, int tricks1, int bid2, int tricks2,
			List<Card> hand, List<Card> playableCards, DifficultyLevel difficulty) {
		
		Card toPlay = null;
		if (difficulty != DifficultyLevel.Beginner) {
			final List<Card> cardsOfSpadeSuit = CardUtils.sort(
					CardUtils.filterBySuit(playableCards, Suit.Spade));
	
			int winningTricks = countWinningTricks(bid1, tricks1, bid2, tricks2);
	
			int tricksToWin = (bid1 + bid2) - winningTricks;
			if ((tricksToWin == hand.size() + 1 || 
				tricksToWin == hand.size()) && 
				!cardsOfSpadeSuit.isEmpty()) {
	
				toPlay = cardsOfSpadeSuit.get(cardsOfSpadeSuit.size() - 1);
			}
			else if (tricksToWin == hand.size() + 1 || 
				tricksToWin == hand.size()) {
				log.debug("Playing panic end game");
				if (cardsOfSpadeSuit.size() > 0) {
					log.debug("Playing highest cardgame");
					toPlay = cardsOfSpadeSuit.get(cardsOfSpadeSuit.size() - 1);
				}
			}
		}

		return toPlay;
	}

	//Picks a card of a suit the partner is missing, preferring suits the opponents still hold.
	private static Card pickPartnerMissingSuitCard(Map<Position, Set<Suit>> missingSuits,
		Position currentPlayer, List<Card> hand) {
		
		// Returns null when the partner's void suits are unknown or already include spades, since
		// then the partner cannot trump that suit.
		Position partnerPosition = currentPlayer.next().next();
		Set<Suit> set = missingSuits.get(partnerPosition);
		
		if (set == null || set.contains(Suit.Spade))	{
			return null;
		}
		
		final Position player1 = currentPlayer.next();
		final Position player2 = currentPlayer.next().next().next();
		final Set<Suit> toProtect = new HashSet<Suit>();
		final Set<Suit> player1Missing = missingSuits.get(player1);
		final Set<Suit> player2Missing = missingSuits.get(player2);
		
		if (player1Missing != null) {
			toProtect.addAll(player1Missing);
		}
		
		if (player2Missing != null) {
			toProtect.addAll(player2Missing);
		}
		
		// Suits the partner lacks but neither opponent is known to lack are preferred; if none
		// remain, all of the partner's void suits are used.
		final Set<Suit> finalPreference = new HashSet<Suit>();
		finalPreference.addAll(set);
		finalPreference.removeAll(toProtect);
		
		if (finalPreference.size() == 0) {
			finalPreference.addAll(set);
		}
		
		// Returns the first card in the given list order, not a ranked choice.
		for (Card card : hand) {
			if (finalPreference.contains(card.suit)) {
				return card;
			}
		}
		
		return null;
	}

	/**
	 * Counts positions still to play this trick, excluding this player and the partner, that are
	 * known to lack checkSuit. This is the number of opponents who could still trump.
	 */
	private static int countOpponentsMissingSuit(Position currentUser,
		Map<Position, Card> roundCards, Map<Position, Set<Suit>> missingSuits, Suit checkSuit) {
		
		int toReturn = 0;
		
		for (Position position : Position.values()) {
			if (position != currentUser) {
				if (!roundCards.containsKey(position)) {
					if (position != currentUser.next().next()) {
						Set<Suit> set = missingSuits.get(position);
						if (set != null && set.contains(checkSuit)) {
							toReturn++;
						}
					}
				}
			}
		}
		
		return toReturn;
	}

	/**
	 * Chooses a lead meant to help the partner, in this order: a suit the partner lacks, a suit
	 * the partner has led most, a short-suit discard, a mid card below the Queen, and finally the
	 * first card in the order. Spades are left out of the candidate list unless every playable
	 * card is a spade.
	 */
	private static Card playHelpingPartner(final List<Card> playableCards, final List<Card> remainingCards,
		Position currentPlayer, Map<Position, Set<Suit>> missingSuits,
		final List<Card> hand, Map<Position, Map<Suit, Integer>> leadCounts,
		DifficultyLevel difficulty) {
		
		final List<Card> cardsOfSpadeSuit = CardUtils.filterBySuit(playableCards, Suit.Spade);
		final List<Card> cardsOfNonSpade = new ArrayList<Card>(playableCards);
		// The guard keeps spades in the list when they are all that is playable, so the final
		// index 0 fallback always has a card.
		if (cardsOfSpadeSuit.size() < playableCards.size()) {
			cardsOfNonSpade.removeAll(cardsOfSpadeSuit);
		}
		final List<Card> toPlayList = CardUtils.sortByRemainingCards(cardsOfNonSpade, remainingCards);
		Card toPlay = null;
		
		final Position partner = currentPlayer.next().next();
		Set<Suit> partnerMissingSuits = missingSuits.get(partner);
		if (partnerMissingSuits == null) {
			partnerMissingSuits = new HashSet<Suit>();
		}

		final Position player1 = currentPlayer.next();
		final Position player2 = partner.next();
		final List<Suit> opponentMissingSuits = new ArrayList<Suit>();
		
		final Set<Suit> player1Missing = missingSuits.get(player1);
		final Set<Suit> player2Missing = missingSuits.get(player2);
				
		if (player1Missing != null) {
			opponentMissingSuits.addAll(player1Missing);
		}
		
		if (player2Missing != null) {
			opponentMissingSuits.addAll(player2Missing);
		}
		
		final Set<Suit> finalPreference = new HashSet<Suit>();
		finalPreference.addAll(partnerMissingSuits);
		finalPreference.removeAll(opponentMissingSuits);
		
		if (finalPreference.size() == 0) {
			log.debug("Partner has no exclusive missing suits.");
			finalPreference.addAll(partnerMissingSuits);
		}
		
		log.debug("Partners missing suit [" + finalPreference + "], " +
			"Opponents missing suit [ " + opponentMissingSuits + "]");
		if (finalPreference.size() > 0) {
			for (Card card : toPlayList) {
				if (finalPreference.contains(card.suit)) {
					toPlay = card;
					log.debug("Playing the lowest ranked card for which my partner is missing suit");
					break;
				}			
			}
		}

		if (toPlay == null) {
			// The suits the partner has led are tried from most-led down, and the first card below
			// the Queen in that suit is played.
			Map<Suit, Integer> partnerLeadCounts = leadCounts.get(partner);
			
			if (partnerLeadCounts != null && partnerLeadCounts.size() > 0) {
				final List<Suit> checkList = new ArrayList<Suit>();
				for (Suit suit : Suit.values()){
					if (partnerLeadCounts.containsKey(suit)) {
						checkList.add(suit);
					}
				}
				
				while (checkList.size() > 0) {
					final Suit selected = maxSuit(checkList, partnerLeadCounts);
					
					if (selected == null) {
						break;
					}
					
					checkList.remove(selected);
					final List<Card> notImportant = CardUtils.filterBySuit(toPlayList, selected);
					for (Card card : notImportant) {
						if (card.rank.compareTo(Card.Rank.Queen) < 0) {
							toPlay = card;							
							log.debug("Playing card [" + toPlay + "] when partners lead counts are [" + leadCounts + "]");
							break;
						}
					}
					
					if (toPlay != null) {
						break;
					}
				}
			}
		}
		
		// A short-suit discard is tried only when the hand holds spades, and suits the opponents
		// lack are excluded so they cannot trump them.
		if (toPlay == null) {
			if (CardUtils.filterBySuit(hand, Suit.Spade).size() > 0) {
				toPlay = getSuitDiscard(toPlayList, remainingCards, opponentMissingSuits);
			}
		}

		if (toPlay == null) {
			// The Queen limit keeps honors in hand; Beginner robots get null here and fall to the
			// first card.
			toPlay = findMidCard(toPlayList, Card.Rank.Queen, difficulty);
			
			if (toPlay == null) {
				toPlay = toPlayList.get(0);
				log.debug("Playing lowest ranked card as I do not have an assured trick now");
			}
		}
		return toPlay;
	}

	/**
	 * Returns the first listed suit whose count equals the maximum over the whole map, not only
	 * over the listed suits. For example, with hearts 3 and clubs 1, once hearts is removed the
	 * maximum is still 3, so clubs does not match and null is returned, which ends the caller's
	 * loop.
	 */
	private static Suit maxSuit(List<Suit> suits, Map<Suit, Integer> suitMap) {
		Suit toReturn = null;
		
		int maxValue = Collections.max(suitMap.values());
		for (Suit suit : suits) {
			if (suitMap.get(suit) == maxValue) {
				toReturn = suit;
				break;
			}
		}
		
		return toReturn;
	}
	
	/**
	 * Last to play with the partner winning, the team takes the trick anyway. The highest card of
	 * the led suit is shed, or the highest spade when void. Otherwise duckCard picks the
	 * highest card that loses.
	 */
	private static Card playFollowAvoidingWin(Position currentPlayer,
			List<Card> remainingCards, Card leadCard, List<Card> playableCards,
			Map<Position, Card> currentRoundCards, Position leader) {
	
		final List<Card> cardsOfSpadeSuit = CardUtils.sort(
				CardUtils.filterBySuit(playableCards, Suit.Spade));
		
		final Position winner = CardUtils.getWinningPosition(currentRoundCards, leader);
		
		final Position partner = currentPlayer.next().next();
		
		if (currentRoundCards.size() == 3 && winner == partner) {
			
			// With three cards already down, the leader has played, so leadCard is set here.
			if (playableCards.get(0).suit == leadCard.suit) {
				final List<Card> sorted = CardUtils.sort(playableCards);
				log.debug("Partner is winning so playing the highest card i have");
				return sorted.get(sorted.size() - 1);
			}
			else if (!cardsOfSpadeSuit.isEmpty()) {
				log.debug("Partner is winning so playing the highest spade I have");
				return cardsOfSpadeSuit.get(cardsOfSpadeSuit.size() - 1);
			}
		}
			
		return duckCard(currentPlayer, remainingCards, leadCard, 
			playableCards, currentRoundCards, leader, true);
	}

	/**
	 * Picks a card to shield a partner's unbroken nil. It returns null when the partner has played
	 * and is winning but every card would take the trick, and chooseCard then continues with
	 * normal play. Cards are ordered by CardUtils.sortByRemainingCards, and index 0 is used as the
	 * low end.
	 */
	private static Card protectPartnerNil(final List<Card> playableCards,
			Map<Position, Card> currentRoundCards, Position leader,
			Position currentPlayer, List<Card> remainingCards, Map<Position, Set<Suit>> missingSuits) {
		
		Card toPlay = null;
		
		if (playableCards.size() == 1) {
			toPlay = playableCards.get(0);
		}
		else {
		
			List<Card> cardsOfPlayer = CardUtils.sortByRemainingCards(playableCards, remainingCards);
			
			final Position partner = currentPlayer.next().next();
			final Set<Suit> partnerMissingSuits = missingSuits.get(partner);
			Card leadCard = currentRoundCards.get(leader);
			if (leadCard == null) {

				log.debug("Leading card is null, so I have to lead high card");
				
				// When leading, a suit the partner lacks is preferred so the partner can discard;
				// otherwise the first card in order is led.
				if (partnerMissingSuits != null) {
					boolean found = false;
					for (Card card : cardsOfPlayer) {
						if (partnerMissingSuits.contains(card.suit)) {
							found = true;
							toPlay = card; 
							break;
						}
					}
					if (found) {
						log.debug("Playing a card of suit missed by partner");
						return toPlay;
					}
					log.debug("No card found with a suit my parter is missing");
				}
					
				log.debug("Playing the lowest ranked card which has all lower");
				
				final Iterator<Card> iterator = cardsOfPlayer.iterator();
				if (iterator.hasNext()) {
					toPlay = iterator.next();
				}
				else {
					toPlay = 
						cardsOfPlayer.get(cardsOfPlayer.size() - 1);
				}
			}
			else {
				log.debug("Following suit");
				final Position tempLeader = 
					CardUtils.getWinningPosition(currentRoundCards, leader);
				
				// The partner has played, so only this card and later players can change the
				// outcome.
				if (currentRoundCards.containsKey(partner)) {
					log.debug("Partner has played");
					if (tempLeader == partner) {
						log.debug("Partner is winning");
						boolean found = false;
						// Partner holds the trick: the first card that keeps someone else winning
						// is chosen, and toPlay stays null when every card would win.
						for (Card card : cardsOfPlayer) {
							Position winner = winnerIfPlayed(
								currentRoundCards, currentPlayer,
								card, leader);

							if (winner != currentPlayer) {
								found = true;
								toPlay = card;
								break;
							}
						}
						
						if (found) {
							log.debug("Playing a card with which partner does not win");
						}
					}
					else {
						log.debug("Partner is not winning");
						// Partner is already beaten: the first non-spade is played, or the first
						// card when only spades are playable.
						final List<Card> cardsOfSpadeSuit = CardUtils.filterBySuit(
								cardsOfPlayer, Suit.Spade);
						
						if (cardsOfSpadeSuit.size() < cardsOfPlayer.size()) {
							cardsOfPlayer.removeAll(cardsOfSpadeSuit);
						}
						toPlay = cardsOfPlayer.get(0);
					}
				}
				else {
					log.debug("Partner has not played");
					// Partner still to play and this player follows suit. If even the top card
					// loses, the lowest is played. If it wins and cards of the led suit are still
					// out that isLowestOfSuit does not place below the winning card, the top card
					// is played to cover the partner.
					if (leadCard.suit == cardsOfPlayer.get(0).suit) {
						if (winnerIfPlayed(currentRoundCards, currentPlayer,
								cardsOfPlayer.get(cardsOfPlayer.size() - 1), leader) != currentPlayer) {
							log.debug("My highest card does not win, playing lowest.");
							toPlay = cardsOfPlayer.get(0);
						}
						else {
							final Card toSave = currentRoundCards.get(tempLeader);
							
							final List<Card> cardsOfSameType = CardUtils.filterBySuit(remainingCards, 
									leadCard.suit);
								
							if (cardsOfSameType.size() != 0 &&
								!CardUtils.isLowestOfSuit(cardsOfSameType, toSave)) {
								log.debug("Playing highest to help partner");
								toPlay = cardsOfPlayer.get(cardsOfPlayer.size() - 1);
							}
							else {
								log.debug("All the remaining cards are lower, so playing my lowest");
								toPlay = cardsOfPlayer.get(0);
							}
						}
					}
					else {
						final List<Card> cardsOfPreference = CardUtils.filterBySuit(
								cardsOfPlayer, Suit.Spade);
						
						final List<Card> cardsOfNonSpade = new ArrayList<Card>(cardsOfPlayer);
						cardsOfNonSpade.removeAll(cardsOfPreference);
						
						// Void in the led suit with the partner void in both that suit and spades:
						// the partner must discard anyway, so a non-spade is played.
						if (partnerMissingSuits != null && partnerMissingSuits.contains(
							leadCard.suit) && partnerMissingSuits.contains(Suit.Spade)) {
							log.debug("Partner is missing the leading card's suit and cardgame");
							if (cardsOfNonSpade.size() > 0) {
								toPlay = cardsOfNonSpade.get(0);
							}
							else {
								toPlay = cardsOfPlayer.get(0);
							}
						}
						else if (cardsOfPreference.size() > 0) { 
							// Otherwise a spade: the lowest when the partner may still follow the
							// led suit, the highest when the partner lacks it and might have to
							// trump.
							if (partnerMissingSuits == null || 
								!partnerMissingSuits.contains(
								leadCard.suit)) {
								toPlay = cardsOfPreference.get(0);
								log.debug("Playing lowest cardgame to help partner");
							}
							else {
								toPlay = cardsOfPreference.get(
									cardsOfPreference.size() - 1);
							}
						}
						else {
							log.debug("No cardgame, cannot help partner");
							toPlay = cardsOfPlayer.get(0);
						}
					}
				}
			}
		}
		
		return toPlay;
	}
	
	/**
	 * Returns the highest non-spade below topCard, or null; Beginner robots always get null. The
	 * scan runs from the last sorted card down to index 1.
	 */
	private static Card findMidCard(List<Card> cardsOfPlayer, 
		Card.Rank topCard, DifficultyLevel difficulty) {
		Card toReturn = null;
		
		if (difficulty != DifficultyLevel.Beginner) {
			final List<Card> copy = CardUtils.sort(cardsOfPlayer);
			for (int i = copy.size() - 1; i > 0; i--) {
				final Card currentCard = copy.get(i);
				if (currentCard.suit != Suit.Spade &&
					currentCard.rank.compareTo(topCard) < 0) {
					toReturn = currentCard;
					log.debug("Returning mid card [" + currentCard + "]");
					break;
				}
			}
			
			if (toReturn == null) {
				log.debug("No mid card found");
			}
		}
		return toReturn;
	}
}
