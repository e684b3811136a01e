/*
 * Tracks one player's side of a card game whose dealt cards are laid out in head, body and stand
 * rows: the local player, the opponents, bet and config values, and the card map. Card codes are
 * ints where v / CARD_HAND_MAX picks the suit and v % CARD_HAND_MAX the rank, and getCardName and
 * getValue convert between codes and letter-plus-number names. setGameMatch builds the card map
 * from a dealt hand, updateCardMatch moves cards between positions, and getMatchSet, cardMapSet
 * and setMatchAspect read the rows to grade them. getAction(Action, Revoke) packs requests into an
 * Android Bundle and uses the started flag so that validate, rematch and revoke are only sent for
 * a started match. Setup must come first: reading the player entity, the config map or the card
 * map before it is set throws NullPointerException.
 */
package com.cyrinix.pusoy;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PusoyHandler extends GameMatch {
	private static final String TAG = PusoyHandler.class.getSimpleName();
	
	/**
	 * Current deal. It is replaced by setGameMatch, and every card-map method reads through it.
	 */
	protected GameMatch playerGameMatch;
	
	/**
	 * The local player. It is created by setPlayerEntity; the getters and setPlayerMatch throw
	 * NullPointerException until then.
	 */
	private PlayerEntity playerEntity;
	/**
	 * Opponents keyed by slot. The map exists only when the constructor saw isRegs() hold.
	 */
	private HashMap<Contender, PlayerEntity> contenderEntity;
	/**
	 * Filled by initGameSetting and read by getConfigValue.
	 */
	protected HashMap<GameConfig, Integer> pusoyGameConfig;

	/**
	 * Holds one participant's name, level, score and token, plus the three rows as label and card
	 * strings. The id is set separately and stays 0 until setId is called.
	 */
	private class PlayerEntity {
		
		private String name, headMatch, headCard, bodyMatch, bodyCard, standMatch, standCard;
		private int level, id, token, score;
		
		public PlayerEntity(String name, int level, int score, int token) {
			setName(name);
			setLevel(level);
			setScore(score);
			setToken(token);
		}
		
		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}
		
		public int getLevel() {
			return level;
		}

		public void setLevel(int level) {
			this.level = level;
		}
		
		public int getScore() {
			return score;
		}

		public void setScore(int score) {
			this.score = score;
		}
		
		public int getToken() {
			return token;
		}

		public void setToken(int token) {			
			this.token = token;
		}
		
		/**
		 * These six strings are what a VALIDATE_MATCH bundle sends, so they must be set before
		 * that action.
		 */
		public void setPlayerMatch(String headMatch, String headCard, String bodyMatch, String bodyCard, String standMatch, String standCard) {
			this.headMatch = headMatch;
			this.headCard = headCard;
			this.bodyMatch = bodyMatch;
			this.bodyCard = bodyCard;
			this.standMatch = standMatch;
			this.standCard = standCard;
		}
		
		private String getHeadMatch() {
			return headMatch;
		}

		private String getHeadCard() {
			return headCard;
		}

		private String getBodyMatch() {
			return bodyMatch;
		}

		private String getBodyCard() {
			return bodyCard;
		}

		private String getStandMatch() {
			return standMatch;
		}

		private String getStandCard() {
			return standCard;
		}		
	}
	
	/**
	 * One deal: matchCard holds every card code, and cardMap splits them by position once the hand
	 * checks pass.
	 */
	private class GameMatch {
		
		protected List<Integer> matchCard;
		protected HashMap<Position, List<Integer>> cardMap;
		
		/**
		 * Each string must parse as an int, or NumberFormatException is thrown. For example,
		 * CARD_HAND_MAX player codes and challenger "2" give CARD_HAND_MAX codes followed by 2 *
		 * CARD_HAND_MAX zeros.
		 */
		public GameMatch(String[] card, String challenger) {
			matchCard = new ArrayList<Integer>();
			
			for (String c : card) {
				matchCard.add(Integer.parseInt(c));
			}
			
			// Each challenger adds a full hand of 0 placeholders for cards this player cannot see.
			for (int count = 0; count < (Integer.parseInt(challenger) * CARD_HAND_MAX); count++) {
				matchCard.add(0);
			}
			
			if (matchCard.size() > CARD_HAND_MAX) {
				List<Integer> playerCard = new ArrayList<Integer>();
				List<Integer> challengerCard = new ArrayList<Integer>();
				
				// Positive codes are the player's own cards, and zeros or negatives are the hidden
				// challenger cards.
				for (Integer i : matchCard) {
					if (i  > 0) {
						playerCard.add(i);
					} else {
						challengerCard.add(i);
					}
				}
				
				// cardMap stays null unless exactly one full hand of positive codes was dealt, and
				// the card-map getters then return null.
				if (playerCard.size() == CARD_HAND_MAX) {
					cardMap = new HashMap<Position, List<Integer>>();
					cardMap.put(Position.HAND, playerCard);
					// HAND and DECK start as the same list object. updateCardMatch later swaps in
					// a fresh HAND list when a card leaves it, which leaves DECK holding the full
					// deal.
					cardMap.put(Position.DECK, playerCard);
					cardMap.put(Position.UNKNOWN, challengerCard);
				}
			}
		}
	}
	
	/**
	 * State must be at least REGISTER by its state() number, and a null regs or state gives false.
	 */
	public boolean isRegs() {
		return (regs != null && getState() != null && getState().state() >= State.REGISTER.state());
	}
	
	public String getGameId() {
		return gameId;
	}
	
	/**
	 * Assigning through the class name means gameId is static, so every handler shares one value.
	 * The same holds for maintenance and gameStarted.
	 */
	public void setGameId(String gameId) {
		PusoyHandler.gameId = gameId;
	}
	
	public boolean isMaintenance() {
		return maintenance;
	}

	public void setMaintenance(boolean maintenance) {
		PusoyHandler.maintenance = maintenance;
	}
	
	public void setGameStarted(boolean gameStarted) {
		PusoyHandler.gameStarted = gameStarted;
	}
	
	public boolean isGameStarted() {
		return gameStarted;
	}
	
	public void setGameMatchLevel(int level) {
		gameLevel = level;		
	}
	
	public void setState(State state) {
		gameState = state;
	}

	public State getState() {
		return gameState;
	}

	public void setRevoke(Revoke revoke) {
		gameRevoke = revoke;
	}

	public Revoke getRevoke() {
		return gameRevoke;
	}
	
	public void updatePlayerLevel(int level) {
		playerEntity.setLevel(level);
	}
	
	public int getPlayerLevel() {
		return playerEntity.getLevel();
	}
	
	public String getPlayerName() {
		return playerEntity.getName();
	}
	
	public int getPlayerToken() {
		return playerEntity.getToken();
	}
	
	public int getPlayerScore() {
		return playerEntity.getScore();
	}
	
	/**
	 * The setting is '|'-separated, and each GameConfig's gameConfig() gives the index of its
	 * piece, so "100|50|..." puts 100 at index 0. A missing index throws
	 * IndexOutOfBoundsException, and a non-number throws NumberFormatException.
	 */
	@Override
	public void initGameSetting(String pusoyGameSetting) {
		pusoyGameConfig = new HashMap<GameConfig, Integer>();
		List<String> config = new ArrayList<String>();
		for (String s : pusoyGameSetting.split("\\|")) {
			config.add(s);
		}
		pusoyGameConfig.put(GameConfig.MIN_GAME_BET, Integer.parseInt(config.get(GameConfig.MIN_GAME_BET.gameConfig())));
		pusoyGameConfig.put(GameConfig.MIN_PUSOY_BET, Integer.parseInt(config.get(GameConfig.MIN_PUSOY_BET.gameConfig())));
		pusoyGameConfig.put(GameConfig.MIN_HEAD_ACE, Integer.parseInt(config.get(GameConfig.MIN_HEAD_ACE.gameConfig())));
		pusoyGameConfig.put(GameConfig.MIN_LUCK_SET, Integer.parseInt(config.get(GameConfig.MIN_LUCK_SET.gameConfig())));
		pusoyGameConfig.put(GameConfig.TIME_LAPSED_FEE, Integer.parseInt(config.get(GameConfig.TIME_LAPSED_FEE.gameConfig())));
		pusoyGameConfig.put(GameConfig.FAST_MODE, Integer.parseInt(config.get(GameConfig.FAST_MODE.gameConfig())));
		pusoyGameConfig.put(GameConfig.NORMAL_MODE, Integer.parseInt(config.get(GameConfig.NORMAL_MODE.gameConfig())));
		pusoyGameConfig.put(GameConfig.FAST_REMATCH, Integer.parseInt(config.get(GameConfig.FAST_REMATCH.gameConfig())));
		pusoyGameConfig.put(GameConfig.NORMAL_REMATCH, Integer.parseInt(config.get(GameConfig.NORMAL_REMATCH.gameConfig())));
		pusoyGameConfig.put(GameConfig.CLOCK_THICK, Integer.parseInt(config.get(GameConfig.CLOCK_THICK.gameConfig())));
	}
	
	/**
	 * Unboxing throws NullPointerException when initGameSetting has not run or the key is absent.
	 */
	public int getConfigValue(GameConfig config) {
		return pusoyGameConfig.get(config);
	}
	
	/**
	 * Each numeric string must parse, or NumberFormatException is thrown and the old entity is
	 * kept.
	 */
	public void setPlayerEntity(String name, String level, String score, String token) {
		playerEntity = new PlayerEntity(name, Integer.parseInt(level), Integer.parseInt(score), Integer.parseInt(token));
	}

	/**
	 * Does nothing when no entity exists yet, unlike the getters, which throw.
	 */
	public void updatePlayerEntity(int level, int score, int token) {
		if (playerEntity != null) {
			playerEntity.setLevel(level);
			playerEntity.setScore(score);
			playerEntity.setToken(token);
		}
	}

	public void setPlayerMatch(String headMatch, String headCard, String bodyMatch, String bodyCard, String standMatch, String standCard) {
		playerEntity.setPlayerMatch(headMatch, headCard, bodyMatch, bodyCard, standMatch, standCard);
	}

	/**
	 * Thresholds run top-down. For example, 30000 gives 1, 30001 gives 2, 50001 gives 3, 100000
	 * still gives 3, and 100001 gives 4.
	 */
	public int getMatchGameLevel() {
		int level = 1; 
		int score = getPlayerScore();
		if (score >= 100001)
			level = 4; 
		else if (score > 50000)
			level = 3;
		else if (score > 30000)
			level = 2;		
		return level;
	}

	/**
	 * Returns 0 for any level outside 1 to 4.
	 */
	public int getLevelMaxScore(int level) {
		int maxScore = 0;
		switch(level) {
			case 4:
				maxScore = 100000;
				break;
			case 3:
				maxScore = 50000;
				break;
			case 2:
				maxScore = 30000;
				break;		
			case 1:
				maxScore = 10000;
		}
		return maxScore;
	}
	
	@Override
	protected void setContenderPlayer(String contender, int level) {
		int counter = 0;
		
		// The split limit is level, so at most level pieces are read and the last one keeps any
		// further dashes. Each piece must be "name:token". For example, "p1:500-p2:300" at level 2
		// gives two contenders. A piece without ':' throws, and a level outside 1..3 adds nothing.
		// Each new match brings the whole set, so the last match's contenders go first.
		contenderEntity.clear();
		for (String c : contender.split("-", level)) {
			if (level == 1 && counter == 0) {
				addContender(Contender.CONTENDER1, c.substring(0, c.indexOf(":")), null, null, c.substring(c.indexOf(":")+1));
			} else if (level == 2 && counter == 0) {
				addContender(Contender.CONTENDER1, c.substring(0, c.indexOf(":")), null, null, c.substring(c.indexOf(":")+1));
			} else if (level == 2 && counter == 1) {
				addContender(Contender.CONTENDER2, c.substring(0, c.indexOf(":")), null, null, c.substring(c.indexOf(":")+1));
			} else if (level == 3 && counter == 0) {
				addContender(Contender.CONTENDER1, c.substring(0, c.indexOf(":")), null, null, c.substring(c.indexOf(":")+1));
			} else if (level == 3 && counter == 1) {
				addContender(Contender.CONTENDER2, c.substring(0, c.indexOf(":")), null, null, c.substring(c.indexOf(":")+1));
			} else if (level == 3 && counter == 2) {
				addContender(Contender.CONTENDER3, c.substring(0, c.indexOf(":")), null, null, c.substring(c.indexOf(":")+1));
			}			
			counter++;
		}
	}
	
	/**
	 * A null level or score becomes 0, but token must parse. A second put for the same slot
	 * replaces the earlier contender.
	 */
	public void addContender(Contender contender, String name, String level, String score, String token) {
		PlayerEntity challenger = new PlayerEntity(name, level != null ? Integer.parseInt(level) : 0, score != null ? Integer.parseInt(score) : 0, Integer.parseInt(token));
		contenderEntity.put(contender, challenger);
	}
	
	/**
	 * The contender getters and setters throw NullPointerException for a slot that was never
	 * added.
	 */
	public void setContenderTokenId(Contender contender, int id) {
		contenderEntity.get(contender).setId(id);		
	}
	
	public int getContenderTokenId(Contender contender) {
		return contenderEntity.get(contender).getId();
	}
	
	public String getContenderName(Contender contender) {
		return contenderEntity.get(contender).getName();
	}
	
	public int getContenderToken(Contender contender) {
		return contenderEntity.get(contender).getToken();
	}
	
	public void updateContenderToken(Contender contender, int token) {
		contenderEntity.get(contender).setToken(token);
	}

	/**
	 * Counts only the opponents in contenderEntity, not the local player.
	 */
	public int getPlayerCount() {
		return contenderEntity.size();
	}
	
	public void setGameSetting(int gameBet, int pusoyBet, int blackPair, int redPair, int headAce, int ace, int luckSet) {
		this.gameBet = gameBet;
		this.pusoyBet = pusoyBet;
		this.blackPair = blackPair;
		this.redPair = redPair;
		this.headAce = headAce;
		this.ace = ace;
		this.luckSet = luckSet;
	}
	
	public boolean isGameFastMode() {
		return gameFastMode;
	}

	public void setGameFastMode(boolean isFastMode) {
		gameFastMode = isFastMode;
	}
	
	/**
	 * Adds a fixed 10 to the two bets, so gameBet 100 and pusoyBet 50 give 160.
	 */
	public int getBetAmount() {
		return (gameBet+pusoyBet+10);		
	}
	
	public int getGameBet() {
		return gameBet;		
	}
	
	public int getPusoyBet() {
		return pusoyBet;
	}
	
	public int getBlackPair() {
		return blackPair;
	}
	
	public int getRedPair() {
		return redPair;
	}
	
	public int getHeadAce() {
		return headAce;
	}

	public int getAce() {
		return ace;
	}
	
	public int getLuckSet() {
		return luckSet;
	}

	private void setAction(Action action) {
		gameAction = action;
	}	

	public Action getAction() {
		return gameAction;
	}
	
	/**
	 * Throws NullPointerException before any getAction(Action, Revoke) call has recorded an
	 * action.
	 */
	public boolean isAction(Action action) {
		return getAction().equals(action);
	}
	
	/**
	 * Builds the request for one action. Each branch except LOAD_CYRINIX is gated on the shared
	 * started flag, and an unmatched action returns only the registration token.
	 */
	public Bundle getAction(Action action, Revoke revoke) {		
		Bundle bundle = new Bundle();
		// When not registered, the bundle comes back empty, but the action is still recorded
		// below.
		if (isRegs()) {
			bundle.putString(REGISTRATION_TOKEN, regs);
			if (action.equals(Action.LOAD_CYRINIX)) {
				bundle.putString(ACTION, LOAD_CYRINIX_ACTION);
			} else if (!isGameStarted() && action.equals(Action.NEW_DROID_MATCH)) {
				// The flag is set here, so a second NEW_DROID_MATCH before a revoke falls through
				// with no ACTION.
				setGameStarted(true);
				bundle.putString(ACTION, NEW_GAME_MATCH_ACTION);
				bundle.putString(PLAY_MATCH_LEVEL, Integer.toString(gameLevel));
				// Bet string order is game|pusoy|headAce|luckSet, for example "100|50|20|10".
				StringBuffer bet = new StringBuffer();
				bet.append(getGameBet()).append("|");
				bet.append(getPusoyBet()).append("|");
				bet.append(getHeadAce()).append("|");
				bet.append(getLuckSet());
				bundle.putString(PLAY_MATCH_BET, bet.toString());
			} else if (isGameStarted() && action.equals(Action.VALIDATE_MATCH)) {
				bundle.putString(ACTION, VALIDATE_DROID_ACTION);
				bundle.putString(GAME_ID, getGameId());
				bundle.putString(HEAD_MATCH, playerEntity.getHeadMatch());
				bundle.putString(HEAD_CARD, playerEntity.getHeadCard());
				bundle.putString(BODY_MATCH, playerEntity.getBodyMatch());
				bundle.putString(BODY_CARD, playerEntity.getBodyCard());
				bundle.putString(STAND_MATCH, playerEntity.getStandMatch());
				bundle.putString(STAND_CARD, playerEntity.getStandCard());
				bundle.putString(SURRENDER_MATCH, revoke.equals(Revoke.SURRENDER) ? "Y" : "N");
			} else if (isGameStarted() && action.equals(Action.GAME_REMATCH)) {
				bundle.putString(ACTION, REMATCH_GAME_ACTION);
				bundle.putString(GAME_ID, getGameId());
			} else if (isGameStarted() && action.equals(Action.REVOKE_MATCH)) {
				// Clearing the flag lets the next NEW_DROID_MATCH or TOP_MATCH through.
				setGameStarted(false);
				bundle.putString(ACTION, REVOKE_ACTION);
				bundle.putString(GAME_ID, getGameId());
				bundle.putString(REVOKE_TYPE, Integer.toString(revoke.revoke()));
			} else if (!isGameStarted() && action.equals(Action.TOP_MATCH)) {
				bundle.putString(ACTION, TOP_MATCH_ACTION);
			}
		}
		// Recorded even when no branch matched, so getAction() shows the last request, not the
		// last one sent.
		setAction(action);
		return bundle;
	}

	/**
	 * setState must come before isRegs(), because isRegs() is false while the state is null.
	 * Without a registration, contenderEntity stays null.
	 */
	public PusoyHandler(String regs) {
		super(regs);	
		setState(State.REGISTER);
		if (isRegs()) {
			contenderEntity = new HashMap<Contender, PlayerEntity>();
		}
	}
	
	/**
	 * Replaces the previous deal entirely, including any cards already moved into rows.
	 */
	protected void setGameMatch(String[] card, String challenger) {
		playerGameMatch = new GameMatch(card, challenger);
	}

	/**
	 * Can return null when the deal failed the hand checks, or throw NullPointerException when
	 * setGameMatch never ran.
	 */
	@Override
	protected HashMap<Position, List<Integer>> getPlayerCardMap() {
		return playerGameMatch.cardMap;		
	}

	@Override
	protected List<Integer> getPlayerCardMap(Position position) {
		return (playerGameMatch.cardMap != null && playerGameMatch.cardMap.containsKey(position)) ? playerGameMatch.cardMap.get(position) : null;
	}

	@Override
	protected List<Integer> getMatchCard() {
		return playerGameMatch.matchCard;
	}

	/**
	 * Moves one named card into position. A null card instead resets the map so DECK holds what
	 * HAND held and every other position is dropped.
	 */
	@Override
	protected void updateCardMatch(Position position, String card) {
		
		// First pass removes every copy of the card from the position list that holds it. DECK,
		// the whole dealt hand, is never taken from.
		boolean m = false;
		
		if (card != null) { 
			// Only the first position in map order that holds the card is rewritten. Putting a
			// fresh list for HAND breaks its link to DECK.
			for (Position p : getPlayerCardMap().keySet()) {
				List<Integer> list = new ArrayList<Integer>();
				for (Integer v : getPlayerCardMap().get(p)) {
					if (v.equals(getValue(card)) && !p.equals(Position.DECK)) {
						m = true;
					} else {
						list.add(v);
					}
				}
				if (m) {
					getPlayerCardMap().put(p, list);
					break;
				}
			}
			// Reused to mark whether the target position already exists.
			m = false;
			for (Position p : getPlayerCardMap().keySet()) {
				if (p.equals(position)) {					
					// A target row that already has FIVE_CARDS cards sends the card to HAND
					// instead.
					if (getPlayerCardMap().get(p).size() == (FIVE_CARDS)) {
						List<Integer> list = getPlayerCardMap().get(Position.HAND);						
						list.add(getValue(card));
						getPlayerCardMap().put(Position.HAND, list);
					} else {
						getPlayerCardMap().get(p).add(getValue(card));
					}
					m = true;
					break;
				}
			}
			
			/** Position not in the map yet: start its list with this card */
			if (!m && !position.equals(Position.HAND)) {
				List<Integer> list = new ArrayList<Integer>();
				list.add(getValue(card));
				getPlayerCardMap().put(position, list);	
			} 
		} else { 
			// After this reset, getPlayerCardMap(Position.HAND) returns null until cards are put
			// back.
			List<Integer> hand = getPlayerCardMap(Position.HAND);
			playerGameMatch.cardMap = new HashMap<Position, List<Integer>>();
			getPlayerCardMap().put(Position.DECK, hand);
		}
	}

	/**
	 * With M for CARD_HAND_MAX, codes 1..M are clubs, M+1..2M spades, 2M+1..3M diamonds and
	 * 3M+1..4M hearts.
	 */
	protected static String getCardName(int v) {
		int q = v / CARD_HAND_MAX;
		int r = v % CARD_HAND_MAX;
		
		String n = null;
		
		// An exact multiple is the top rank of a suit, for example 3*M gives "d13". A code of 0 or
		// above 4*M returns null.
		if (r == 0) {
			if (v == CARD_HAND_MAX) {
				n = "c13";
			} else if (v == CARD_HAND_MAX * 2) {
				n = "s13";
			} else if (v == CARD_HAND_MAX * 3) {
				n = "d13";
			} else if (v == CARD_HAND_MAX * 4) {
				n = "h13";
			}
		} else {
			// For example, 2*M + 5 gives q 2 and r 5, so "d5".
			n = (q == 0 ? "c" : q == 1 ? "s" : q == 2 ? "d" : q == 3 ? "h" : "c") + r;
		}
		return n;
	}
	
	/**
	 * This is the inverse of getCardName for letters c, s, d and h. For example, "s4" gives 4 +
	 * CARD_HAND_MAX.
	 */
	protected int getValue(String v) {
		String s = v.substring(0, 1);
		int r = Integer.parseInt(v.substring(1));
		int n = 0;
		
		// Both tests hold only for a number part of 0, so "d0" gives 3 * CARD_HAND_MAX.
		if ((r % CARD_HAND_MAX == 0) && (r / CARD_HAND_MAX == 0)) {
			if (s.equals("c")) {
				n = CARD_HAND_MAX;
			} else if (s.equals("s")) {
				n = CARD_HAND_MAX * 2;
			} else if (s.equals("d")) {
				n = CARD_HAND_MAX * 3;
			} else if (s.equals("h")) {
				n = CARD_HAND_MAX * 4;
			}
		} else {		
			if (s.equals("c")) {
				n = r;
			} else if (s.equals("s")) {
				r += CARD_HAND_MAX;
				n = r;
			} else if (s.equals("d")) {
				r += CARD_HAND_MAX * 2;
				n = r;
			} else if (s.equals("h")) {
				r += CARD_HAND_MAX * 3;
				n = r;
			} else {
				n = r;
			}
		}
		return n;
	}
	
	/**
	 * Grades one position. A five-card row is tested for flush and straight first, and anything
	 * else goes to pair counting.
	 */
	protected MatchSet getMatchSet(Position position) {
		if (getMatchList(position) == null)
			return null;
		
		byte counter = 0;
		byte flush = 1;
		byte straight = 1;
		boolean royal = false;
		
		if (getMatchList(position).size() == (FIVE_CARDS)) {
			String suits = null;
			// flush counts cards whose suit letter matches the first card's, so five matches gives
			// FIVE_CARDS.
			for (Integer i : getMatchList(position)) {
				if (counter == 0) {
					suits = getCardName(i).substring(0, 1);
				} else {
					if (counter > 0 && suits.equals(getCardName(i).substring(0, 1))) {
						flush += 1;	
					}
				}
				counter++;				
			}
			
			List<Integer> rank = new ArrayList<Integer>();
			for (Integer i : getMatchList(position)) {
				// A remainder of 0 becomes CARD_HAND_MAX, so ranks run 1..CARD_HAND_MAX with the
				// ace as 1.
				rank.add(i % CARD_HAND_MAX == 0 ? CARD_HAND_MAX : i % CARD_HAND_MAX);
			}
			Collections.sort(rank);
						
			// The ace sorts as 1, so ace-high (1,10,11,12,13) is matched on its own, and only it
			// is royal. counter is still FIVE_CARDS from the suit loop, which keeps the check
			// below true.
			if (rank.size() == FIVE_CARDS && rank.get(0) == 1 && rank.get(1) == 10 && rank.get(2) == 11
				&& rank.get(3) == 12 && rank.get(4) == 13) {
				straight = 5;
				royal = true;
			} else {
				// Walks the sorted ranks, counting steps of exactly +1 from the lowest. For
				// example, 2,3,4,5,6 gives 5, while 3,4,4,5,6 skips the repeat and gives 4.
				counter = 0;
				int r = rank.get(counter);
									
				for (Integer i : rank) {
					if (counter > 0 && (r+1) == rank.get(counter)) {
						r = rank.get(counter);						
						straight += 1;
					}
					counter++;				
				}
			}
			
			// A flush with a royal run is checked first, so ROYAL_FLUSH outranks STRAIGHT_FLUSH.
			if (counter == FIVE_CARDS) {
				if (royal && flush == FIVE_CARDS) {
					return MatchSet.ROYAL_FLUSH;									
				} else if (flush == FIVE_CARDS && straight == FIVE_CARDS) {
					return MatchSet.STRAIGHT_FLUSH;
				} else if (flush == FIVE_CARDS) {
					return MatchSet.FLUSH;
				} else if (straight == FIVE_CARDS) {
					return MatchSet.STRAIGHT;
				}
			}
		}
		
		// Reached for rows shorter than five, or for five cards without a flush or straight.
		return getMatchPair(getMatchList(position));
	}
	
	/**
	 * Returns null for a null map, an absent position or an empty list, so callers get null
	 * instead of an empty row.
	 */
	private List<Integer> getMatchList(Position position) {
		return (getPlayerCardMap() != null && getPlayerCardMap().containsKey(position) && getPlayerCardMap().get(position).size() > 0) ?  getPlayerCardMap().get(position) : null;
	}
	
	/**
	 * Groups cards by code % CARD_HAND_MAX and grades them by group sizes.
	 */
	private MatchSet getMatchPair(List<Integer> cards) {
		if (cards.size() == 0)
			return null;
		
		List<Integer> card = new ArrayList<Integer>();
		for (Integer i : cards) {
			card.add(i);
		}
		Collections.sort(card);
		
		// For example, 7 and CARD_HAND_MAX + 7 share key 7, and top-rank cards share key 0.
		Map<Integer, List<Integer>> map = new HashMap<Integer, List<Integer>>();
		
		for (Integer i : card) {
			List<Integer> list = new ArrayList<Integer>();
			
			if (map.size() > 0 && map.containsKey(i % CARD_HAND_MAX)) {
				list = map.get(i % CARD_HAND_MAX);
			} 			
			list.add(i);
			map.put(i % CARD_HAND_MAX, list);		
		}
		
		byte pair = 0;
		boolean three = false, four = false;
		for (Integer i : map.keySet()) {
			if (map.get(i).size() == 2) {
				pair += 1;
			} else if (map.get(i).size() == 3) {
				three = true;
			} else if (map.get(i).size() == 4) {
				four = true;
			}
		}
		// Checked best-first. For example, three fives and two nines give FULL_HOUSE, and a three
		// alone gives THREE_OF_A_KIND.
		if (four) {
			return MatchSet.FOUR_OF_A_KIND;
		} else if (three && pair == 1) {
			return MatchSet.FULL_HOUSE;
		} else if (three && pair == 0) {
			return MatchSet.THREE_OF_A_KIND;
		} else if (pair == 2) {
			return MatchSet.TWO_PAIR;
		} else if (pair == 1) {
			return MatchSet.ONE_PAIR;		
		} else if (pair == 0 && card.size() > 0) {
			for (Integer i : cards) {
				if ((i % CARD_HAND_MAX) == 1) {
					return MatchSet.ACE;									
				}					
			}
		} 
		return (cards.size() > 0 ? MatchSet.HI_CARD : null);
	}
	
	/**
	 * For HEAD, BODY or STAND, lists that row's codes with a trailing space each, such as "3 17 29
	 * ". BLACK and RED append the best pair key, and other positions give "".
	 */
	protected String cardMapSet(Position set) {			
		StringBuffer cardMatch = new StringBuffer();
		
		for (Position position : getPlayerCardMap().keySet()) {
			if ((set.equals(position)) && (position.equals(Position.HEAD)) && getPlayerCardMap().containsKey(position)) {
				for (Integer card : getPlayerCardMap().get(position)) {
					cardMatch.append(card).append(" ");					
				}
				break;
			} else if ((set.equals(position)) && (position.equals(Position.BODY)) && getPlayerCardMap().containsKey(position)) {
				for (Integer card : getPlayerCardMap().get(position)) {
					cardMatch.append(card).append(" ");					
				}
				break;
			} else if ((set.equals(position)) && (position.equals(Position.STAND)) && getPlayerCardMap().containsKey(position)) {
				for (Integer card : getPlayerCardMap().get(position)) {
					cardMatch.append(card).append(" ");					
				}
				break;
			}	
		}
		
		if (set.equals(Position.BLACK))
			cardMatch.append(handMatchPair(false)).append(" ");
		if (set.equals(Position.RED))
			cardMatch.append(handMatchPair(true)).append(" ");
		
		return cardMatch.toString();
	}
	
	/**
	 * Scans the whole dealt DECK, not the rows. It throws NullPointerException when DECK is
	 * absent, for example after the deal failed its checks.
	 */
	private int handMatchPair(boolean redPair) {
		HashMap<Integer, List<String>> handPair = new HashMap<Integer, List<String>>();
		
		for (Integer i : getPlayerCardMap(Position.DECK)) {
			List<String> list = new ArrayList<String>();						
			
			// Codes above 2 * CARD_HAND_MAX are diamonds and hearts. The other branch takes clubs
			// and spades.
			if (redPair && i > CARD_HAND_MAX * 2) {
				if (handPair.size() > 0 && handPair.containsKey(i % CARD_HAND_MAX)) {
					list = handPair.get(i % CARD_HAND_MAX);
				} 			
				list.add(getCardName(i));
				
				handPair.put(i % CARD_HAND_MAX, list);
			} else if (!redPair && i <= CARD_HAND_MAX * 2){
				if (handPair.size() > 0 && handPair.containsKey(i % CARD_HAND_MAX)) {
					list = handPair.get(i % CARD_HAND_MAX);
				} 			
				list.add(getCardName(i));
				
				handPair.put(i % CARD_HAND_MAX, list);
			}			
		}
		
		List<Integer> pair = new ArrayList<Integer>();
		
		for (Integer card : handPair.keySet()) {
			if (handPair.get(card).size() >= 2) {
				pair.add(card);				
			}
		}
		// Returns the largest key that has at least two cards. For example, black 4 and
		// CARD_HAND_MAX + 4 give 4, and no pair gives 0.
		Collections.sort(pair, Collections.reverseOrder());
		return (pair.size() > 0 ? pair.get(0) : 0);
	}
	
	/**
	 * getMatchSet returns null for an empty or absent row, which makes equals throw, so the row
	 * must hold cards. MatchSet.ACE is reported as "HI_ACE".
	 */
	protected String setMatchAspect(Position position) {
		MatchSet match = getMatchSet(position);
		
		return (match.equals(MatchSet.ROYAL_FLUSH) ? "ROYAL_FLUSH" : match.equals(MatchSet.STRAIGHT_FLUSH) ? "STRAIGHT_FLUSH" 
				: match.equals(MatchSet.FOUR_OF_A_KIND) ? "FOUR_OF_A_KIND" : match.equals(MatchSet.FULL_HOUSE) ? "FULL_HOUSE" 
				: match.equals(MatchSet.FLUSH) ? "FLUSH" : match.equals(MatchSet.STRAIGHT) ? "STRAIGHT"  
				: match.equals(MatchSet.THREE_OF_A_KIND) ? "THREE_OF_A_KIND" : match.equals(MatchSet.TWO_PAIR) ? "TWO_PAIR" 
				: match.equals(MatchSet.ONE_PAIR) ? "ONE_PAIR" : match.equals(MatchSet.ACE) ? "HI_ACE" : match.equals(MatchSet.HI_CARD) ? "HI_CARD" : "UnknownAspect");
	}
}
