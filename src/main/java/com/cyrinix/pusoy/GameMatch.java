/*
 * Defines the shared vocabulary of a card match: enums for request actions, config slots,
 * contenders, card positions, hand ranks, revoke reasons and game states, plus string keys for
 * registration and game messages. Subclasses supply card handling through the six abstract
 * methods. Each instance keeps its own registration string, bets and level. Match-wide status is
 * held in static fields, so every instance reads and writes the same game id, flags, revoke
 * reason, state and action.
 */
package com.cyrinix.pusoy;

import java.util.HashMap;
import java.util.List;

abstract class GameMatch {

    /**
     * REGISTER_PLAYER and LOAD_CYRINIX both carry code 1, so action() alone cannot tell those two
     * apart; compare the constants themselves to distinguish them.
     */
    protected static enum Action {
        REGISTER_PLAYER (1),
        LOAD_CYRINIX   (1),
        NEW_DROID_MATCH (2),
        NEW_MULTI_MATCH (3),
        VALIDATE_MATCH  (4),
        GAME_REMATCH    (5),
        REVOKE_MATCH    (6),
        TOP_MATCH       (7);

        private final int action;

        Action(int action) {
            this.action = action;
        }
        public int action() {return this.action;}
    }

    /**
     * Codes run 0 to 9 in declaration order, so gameConfig() equals ordinal() for every constant
     * here.
     */
    protected static enum GameConfig {
        MIN_GAME_BET    (0),
        MIN_PUSOY_BET    (1),
        MIN_HEAD_ACE    (2),
        MIN_LUCK_SET    (3),
        TIME_LAPSED_FEE (4),
        FAST_MODE       (5),
        NORMAL_MODE     (6),
        FAST_REMATCH    (7),
        NORMAL_REMATCH  (8),
        CLOCK_THICK     (9);

        private final int gameConfig;

        GameConfig(int gameConfig) {
            this.gameConfig = gameConfig;
        }
        public int gameConfig() {return this.gameConfig;}
    }

    /**
     * Codes start at 1, one above ordinal(), so CONTENDER2.getContender() is 2 while its ordinal
     * is 1.
     */
    protected static enum Contender {
        CONTENDER1  (1),
        CONTENDER2  (2),
        CONTENDER3  (3);

        private final int contender;

        Contender(int contender) {
            this.contender = contender;
        }
        public int getContender() {
            return contender;
        }
    }

    /**
     * Static, so one id is shared by all instances rather than kept per match object.
     */
    protected static String gameId;
    protected final String regs;

    /**
     * Per-instance amounts and level; nothing in this class assigns them, so they stay 0 until a
     * subclass does.
     */
    protected int gameBet;
    protected int pusoyBet;
    protected int headAce;
    protected int luckSet;
    protected int blackPair;
    protected int ace;
    protected int redPair;
    protected int gameLevel;

    protected static boolean gameStarted;
    protected static boolean maintenance;
    protected static boolean gameFastMode;
    protected static Revoke gameRevoke;
    /**
     * The only volatile status field: a state written on one thread is visible to readers on other
     * threads without locking, which the neighbouring static flags do not guarantee.
     */
    protected static volatile State gameState;
    protected static Action gameAction;

    protected GameMatch(String regs) {
        this.regs = regs;
    }

    /**
     * The two getPlayerCardMap overloads return cards either for one Position or for all positions
     * keyed by Position.
     */
    protected abstract void initGameSetting(String gameSetting);
    protected abstract List<Integer> getMatchCard();
    protected abstract List<Integer> getPlayerCardMap(Position position);
    protected abstract HashMap<Position, List<Integer>> getPlayerCardMap();
    protected abstract void setContenderPlayer(String contenderPlayer, int contender);
    protected abstract void updateCardMatch(Position position, String match);

    /**
     * Each label equals the constant's own name, so toString() and name() give the same text, e.g.
     * MATCH_POINT gives "MATCH_POINT".
     */
    protected enum Position {
        INVALID         ("INVALID"),
        UNKNOWN         ("UNKNOWN"),
        HEAD            ("HEAD"),
        BODY            ("BODY"),
        STAND           ("STAND"),
        HAND            ("HAND"),
        DECK            ("DECK"),
        MATCH           ("MATCH"),
        BLACK           ("BLACK"),
        RED             ("RED"),
        MATCH_NAME      ("MATCH_NAME"),
        MATCH_POINT     ("MATCH_POINT");

        private final String position;
        Position(String position) {this.position = position;}
        @Override
        public String toString() {return this.position;}
    }

    /**
     * Ranks are listed from weakest to strongest, with toString() giving the display label; the
     * second label is "Ace", while PusoyMatch.getMatch labels its code 2 "Hi Ace".
     */
    protected enum MatchSet {
        HI_CARD         ("Hi Card"),
        ACE             ("Ace"),
        ONE_PAIR        ("One Pair"),
        TWO_PAIR        ("Two Pairs"),
        THREE_OF_A_KIND ("Three of A Kind"),
        STRAIGHT        ("Straight"),
        FLUSH           ("Flush"),
        FULL_HOUSE      ("Full House"),
        FOUR_OF_A_KIND  ("Four of A Kind"),
        STRAIGHT_FLUSH  ("Straight Flush"),
        ROYAL_FLUSH     ("Royal Flush");

        private final String matchSet;
        MatchSet(String matchSet) {this.matchSet = matchSet;}
        @Override
        public String toString() {return this.matchSet;}
    }

    /**
     * Codes equal ordinal(), from INTACT at 0 to DESTROY at 5.
     */
    protected enum Revoke {
        INTACT      (0),
        CANCEL      (1),
        SURRENDER   (2),
        TIMEOUT     (3),
        FOUL        (4),
        DESTROY     (5);
        private final int revoke;
        Revoke(int revoke) {this.revoke = revoke;}
        public int revoke() {return this.revoke;}
    }

    /**
     * Codes equal ordinal() for all 18 constants, 0 to 17, so state() and ordinal() agree.
     */
    protected enum State {
        REGISTER            (0),
        LOADED              (1),
        MENUS               (2),
        SETTING             (3),
        DROID_MATCH         (4), // Solo
        MULTI_MATCH         (5), // Multi
        NEW_MATCH           (6),
        GAME_LOADING        (7),
        REMATCH_IN_PROGRESS (8),
        GAME_PLAYING        (9),
        GAME_CANCEL         (10),
        GAME_SURRENDER      (11),
        GAME_TIMELAPSED     (12),
        GAME_MATCH          (13),
        GAME_FOUL           (14),
        GAME_RESULT         (15),
        GAME_REMATCH        (16),
        GAME_EXIT           (17);

        private final int state;
        State(int state) {this.state = state;}
        public int state() {return this.state;}
    }

    // Registration and messaging keys
    public static String SENDER_ID              = "senderId";
    /**
     * These keys are public and not final, so any class can reassign them at run time, and readers
     * see whatever value was last stored.
     */
    public static String EXTRA_KEY_TOKEN        = "TOKEN";
    public static String EXTRA_KEY_BUNDLE       = "BUNDLE";
    public static String SENT_TOKEN_TO_SERVER   = "sentTokenToServer";
    public static String NEW_DOWNSTREAM_MESSAGE = "newDownstreamMessage";
    public static String REGISTRATION_TOKEN     = "registrationToken";
    public static String REGISTER_NEW_CLIENT    = "registerNewClient";
    public static String REGISTRATION_COMPLETE  = "registrationComplete";
    public static String ACTION                 = "action";
    public static String PLAYER_NAME            = "playerName";

    // GameMatch Messages Identification Constants
    protected static String EXTRA_KEY_MESSAGE = "message";
    protected static String STATUS_REGISTERED = "registered";
    protected static String STATUS = "status";
    /**
     * A full deck of 52 is four hands of 13.
     */
    protected static int CARD_HAND_MAX = 13;
    protected static int DECK_COUNT_MAX = 52;
    protected static int FIVE_CARDS = 5;

    // Game message actions
    protected static String LOAD_CYRINIX_ACTION    = "loadCyriNixPusoy";
    protected static String NEW_GAME_MATCH_ACTION   = "newGameMatch";
    protected static String VALIDATE_DROID_ACTION   = "validateDroidGameMatch";
    protected static String REMATCH_GAME_ACTION     = "pusoyGameReMatch";
    protected static String REVOKE_ACTION           = "revokeMatch";
    protected static String TOP_MATCH_ACTION        = "topMatch";

    // Play message keys
    protected static String PLAY_MATCH_BET      = "match_bet_amount";
    protected static String PLAY_MATCH_LEVEL    = "game_match_level";
    protected static String PLAYER_HAND_CARD    = "player_hand_card";
    protected static String SURRENDER_MATCH     = "surrender_match";

    // Game Message Keys
    protected static String GAME_ID       = "game_match_id";
    protected static String REVOKE_TYPE   = "revoke_type";
    protected static String TIME_LAPSED   = "time_lapsed";

    /**
     * Card and match keys come in pairs, one pair per section: head, body and stand.
     */
    protected static String HEAD_MATCH    = "head_match";
    protected static String HEAD_CARD     = "head_card";
    protected static String BODY_MATCH    = "body_match";
    protected static String BODY_CARD     = "body_card";
    protected static String STAND_MATCH   = "stand_match";
    protected static String STAND_CARD    = "stand_card";

    protected static String BLACK_PAIR   = "black_pair";
    protected static String RED_PAIR     = "red_pair";

}
