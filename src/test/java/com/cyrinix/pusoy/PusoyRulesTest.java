/*
 * Checks the game rules below the screens, with no user interface: classifying card sets, mapping
 * card names to values, parsing contenders, settings, records and top matches, score levels, the
 * action bundles and the state they change, and moving cards between positions. Most tests start
 * from dealt(), a fresh handler whose hand holds DEAL, and matchSet classifies cards by placing
 * them in the body. Many tests pin down the exception that malformed input throws, so a parser
 * change that throws a different exception fails here. OrderedHandler fixes the order in which
 * positions are searched, so card moves are tested with the hand looked at both before and after
 * the deck.
 */
package com.cyrinix.pusoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.cyrinix.pusoy.GameMatch.Action;
import com.cyrinix.pusoy.GameMatch.Contender;
import com.cyrinix.pusoy.GameMatch.MatchSet;
import com.cyrinix.pusoy.GameMatch.Position;
import com.cyrinix.pusoy.GameMatch.Revoke;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/** The rules the jobs rest on: hand names, card names, settings, levels, messages and records. */
@RunWith(RobolectricTestRunner.class)
public class PusoyRulesTest {
    /**
     * These are the clubs from ace to king, given as card values in text form.
     */
    private static final String[] DEAL = "1 2 3 4 5 6 7 8 9 10 11 12 13".split(" ");

    /** A handler whose hand was dealt DEAL, as the new-match message does. */
    private static PusoyHandler dealt() {
        // "token" is the registration token that NEW_DROID_MATCH later sends.
        PusoyHandler handler = new PusoyHandler("token");
        handler.setGameStarted(false);
        handler.setGameMatch(DEAL, "1");
        return handler;
    }

    private static MatchSet matchSet(Integer... cards) {
        PusoyHandler handler = dealt();
        // The body is replaced outright, so the cards need not come from DEAL, and a three-card
        // list is graded as a head would be.
        handler.getPlayerCardMap().put(Position.BODY, new ArrayList<>(Arrays.asList(cards)));
        return handler.getMatchSet(Position.BODY);
    }

    @Test
    public void eachHandClassIsNamed() {
        // clubs 1-13, spades 14-26, diamonds 27-39, hearts 40-52; rank 1 is the ace
        assertEquals(MatchSet.ROYAL_FLUSH, matchSet(23, 24, 25, 26, 14));
        assertEquals(MatchSet.STRAIGHT_FLUSH, matchSet(5, 6, 7, 8, 9));
        assertEquals(MatchSet.FOUR_OF_A_KIND, matchSet(2, 15, 28, 41, 9));
        assertEquals(MatchSet.FULL_HOUSE, matchSet(3, 16, 29, 4, 17));
        assertEquals(MatchSet.FLUSH, matchSet(42, 44, 47, 49, 52));
        assertEquals(MatchSet.STRAIGHT, matchSet(5, 19, 33, 47, 9));
        // Ten to ace across suits counts as a straight, so the ace also ranks high.
        assertEquals(MatchSet.STRAIGHT, matchSet(10, 24, 38, 52, 1));
        assertEquals(MatchSet.THREE_OF_A_KIND, matchSet(3, 16, 29, 5, 9));
        assertEquals(MatchSet.TWO_PAIR, matchSet(3, 16, 5, 18, 9));
        assertEquals(MatchSet.ONE_PAIR, matchSet(3, 16, 5, 7, 9));
        assertEquals(MatchSet.ACE, matchSet(1, 16, 5, 20, 9));
        assertEquals(MatchSet.HI_CARD, matchSet(2, 16, 5, 20, 9));
        // ace and king with four of a suit is no royal flush
        assertEquals(MatchSet.ACE, matchSet(14, 16, 20, 22, 52));
        // three-card heads are graded by pairs
        assertEquals(MatchSet.ONE_PAIR, matchSet(1, 14, 5));
        assertEquals(MatchSet.HI_CARD, matchSet(2, 3, 4));
        // An empty head has no set, so the result is null.
        assertNull(dealt().getMatchSet(Position.HEAD));
        PusoyHandler handler = dealt();
        handler.getPlayerCardMap().put(Position.STAND, new ArrayList<>(Arrays.asList(23, 24, 25, 26, 14)));
        // The aspect comes back as the enum constant's name.
        assertEquals("ROYAL_FLUSH", handler.setMatchAspect(Position.STAND));
    }

    @Test
    public void cardNamesAndValuesMapBothWays() {
        // Names are a suit letter and a rank from 1 to 13: value 14 is 13 + 1, so "s1"; 0 has no
        // name.
        assertEquals("c1", PusoyHandler.getCardName(1));
        assertEquals("c13", PusoyHandler.getCardName(13));
        assertEquals("s1", PusoyHandler.getCardName(14));
        assertEquals("d13", PusoyHandler.getCardName(39));
        assertEquals("h13", PusoyHandler.getCardName(52));
        assertNull(PusoyHandler.getCardName(0));
        PusoyHandler handler = dealt();
        for (int value = 1; value <= 52; value++) {
            assertEquals(value, handler.getValue(PusoyHandler.getCardName(value)));
        }
        // The suit letter adds 13 for each suit before it and the digits add the rank. "d0" gives
        // 3 * 13 = 39; an unknown letter adds nothing, so "x7" gives 7. "s" has no digits and ""
        // has no letter, which throw as shown.
        assertEquals(3 * 13, handler.getValue("d0"));
        assertEquals(7, handler.getValue("x7"));
        assertThrows(NumberFormatException.class, () -> handler.getValue("s"));
        assertThrows(StringIndexOutOfBoundsException.class, () -> handler.getValue(""));
    }

    @Test
    public void contendersComeFromTheLevelsPieces() {
        PusoyHandler handler = dealt();
        // Contenders are "name:tokens" pieces joined by "-". The second argument gives the player
        // count: 3 pieces with 3 give 3, and 4 with only 3 pieces gives 0.
        handler.setContenderPlayer("Ace:500-Bolt:300-Cyan:100", 3);
        assertEquals(3, handler.getPlayerCount());
        handler.setContenderPlayer("Ace:500-Bolt:300", 2);
        assertEquals(2, handler.getPlayerCount());
        assertEquals("Bolt", handler.getContenderName(Contender.CONTENDER2));
        assertEquals(300, handler.getContenderToken(Contender.CONTENDER2));

        handler = dealt();
        handler.setContenderPlayer("Ace:500-Bolt:300-Cyan:100", 4);
        assertEquals(0, handler.getPlayerCount());
        PusoyHandler oneLevel = dealt();
        // With 1, the two-piece string throws NumberFormatException, and a piece with no colon
        // throws StringIndexOutOfBoundsException.
        assertThrows(NumberFormatException.class, () -> oneLevel.setContenderPlayer("Ace:500-Bolt:300", 1));
        assertThrows(StringIndexOutOfBoundsException.class, () -> oneLevel.setContenderPlayer("Ace", 1));
    }

    @Test
    public void gameSettingReadsTenFields() {
        PusoyHandler handler = dealt();
        // The ten pipe-separated fields are read by position: the second is MIN_PUSOY_BET, the
        // seventh NORMAL_MODE and the last CLOCK_THICK. Fewer fields or a non-number throws.
        handler.initGameSetting("100|50|10|10|20|60000|120000|10000|15000|1000");
        assertEquals(50, handler.getConfigValue(GameMatch.GameConfig.MIN_PUSOY_BET));
        assertEquals(120000, handler.getConfigValue(GameMatch.GameConfig.NORMAL_MODE));
        assertEquals(1000, handler.getConfigValue(GameMatch.GameConfig.CLOCK_THICK));
        assertThrows(IndexOutOfBoundsException.class, () -> handler.initGameSetting("100|50|10"));
        assertThrows(NumberFormatException.class,
                () -> handler.initGameSetting("100|x|10|10|20|60000|120000|10000|15000|1000"));
    }

    @Test
    public void levelsFollowTheScore() {
        PusoyHandler handler = dealt();
        // The level bounds are inclusive at the top: up to 30000 is level 1, up to 50000 level 2,
        // up to 100000 level 3, and above that level 4.
        int[][] levels = {{30000, 1}, {30001, 2}, {50000, 2}, {50001, 3}, {100000, 3}, {100001, 4}};
        for (int[] level : levels) {
            handler.setPlayerEntity("Ana", "1", Integer.toString(level[0]), "1000");
            assertEquals(level[0] + "", level[1], handler.getMatchGameLevel());
        }
        assertEquals(10000, handler.getLevelMaxScore(1));
        assertEquals(100000, handler.getLevelMaxScore(4));
        // A level past the table gives 0.
        assertEquals(0, handler.getLevelMaxScore(5));
    }

    @Test
    public void actionsBuildTheirMessagesInTheirStates() {
        // A handler made with a null token builds an empty bundle.
        assertTrue(new PusoyHandler(null).getAction(Action.LOAD_CYRINIX, Revoke.INTACT).isEmpty());

        PusoyHandler handler = dealt();
        handler.setPlayerEntity("Ana", "1", "0", "1000");
        assertEquals("loadCyriNixPusoy", handler.getAction(Action.LOAD_CYRINIX, Revoke.INTACT).getString("action"));

        // Of the seven settings, the first, second, fifth and seventh go into the bet string: 200,
        // 50, 1 and 2 give "200|50|1|2".
        handler.setGameSetting(200, 50, 0, 0, 1, 0, 2);
        handler.setGameMatchLevel(3);
        Bundle match = handler.getAction(Action.NEW_DROID_MATCH, Revoke.INTACT);
        assertEquals("newGameMatch", match.getString("action"));
        assertEquals("token", match.getString("registrationToken"));
        assertEquals("3", match.getString("game_match_level"));
        assertEquals("200|50|1|2", match.getString("match_bet_amount"));
        // A new match marks the game started, and while it is started neither a second new match
        // nor a top-match request builds an action.
        assertTrue(handler.isGameStarted());
        assertNull(handler.getAction(Action.NEW_DROID_MATCH, Revoke.INTACT).getString("action"));
        assertNull(handler.getAction(Action.TOP_MATCH, Revoke.INTACT).getString("action"));

        handler.setGameId("7");
        handler.setPlayerMatch("HI_CARD", "1 2 3 ", "ONE_PAIR", "4 17 5 6 7 ", "FLUSH", "40 42 44 46 48 ");
        Bundle validate = handler.getAction(Action.VALIDATE_MATCH, Revoke.SURRENDER);
        assertEquals("validateDroidGameMatch", validate.getString("action"));
        assertEquals("7", validate.getString("game_match_id"));
        assertEquals("ONE_PAIR", validate.getString("body_match"));
        assertEquals("40 42 44 46 48 ", validate.getString("stand_card"));
        // Revoke.SURRENDER sends "Y"; INTACT sends "N".
        assertEquals("Y", validate.getString("surrender_match"));
        assertEquals("N", handler.getAction(Action.VALIDATE_MATCH, Revoke.INTACT).getString("surrender_match"));
        assertEquals("pusoyGameReMatch", handler.getAction(Action.GAME_REMATCH, Revoke.INTACT).getString("action"));

        // A timeout revoke sends type "3", ends the game and is remembered as the last action. A
        // second revoke then builds nothing, while top-match requests are allowed again.
        Bundle revoke = handler.getAction(Action.REVOKE_MATCH, Revoke.TIMEOUT);
        assertEquals("revokeMatch", revoke.getString("action"));
        assertEquals("3", revoke.getString("revoke_type"));
        assertFalse(handler.isGameStarted());
        assertTrue(handler.isAction(Action.REVOKE_MATCH));
        assertNull(handler.getAction(Action.REVOKE_MATCH, Revoke.CANCEL).getString("action"));
        assertEquals("topMatch", handler.getAction(Action.TOP_MATCH, Revoke.INTACT).getString("action"));
    }

    /** Iterates the dealt positions in a chosen order, as HashMap order differs from run to run. */
    private static class OrderedHandler extends PusoyHandler {
        /**
         * Insertion order decides which position is searched first, but only for handler code that
         * reaches the map through getPlayerCardMap.
         */
        private final LinkedHashMap<Position, List<Integer>> cardMap = new LinkedHashMap<>();

        OrderedHandler(Position... order) {
            super("token");
            setGameMatch(DEAL, "1");
            for (Position position : order) {
                // The same lists the parent dealt are shared under the chosen order; positions
                // left out are absent from this map.
                cardMap.put(position, super.getPlayerCardMap().get(position));
            }
        }

        @Override
        protected HashMap<Position, List<Integer>> getPlayerCardMap() {
            return cardMap;
        }
    }

    @Test
    public void movesTakeTheCardFromWhereItLiesInEitherOrder() {
        // Each pass puts HAND or DECK first, and the results must not differ.
        for (Position first : new Position[]{Position.HAND, Position.DECK}) {
            PusoyHandler handler = new OrderedHandler(first, first == Position.HAND ? Position.DECK : Position.HAND,
                    Position.UNKNOWN);
            // Moving a card to where it already lies leaves the hand at 13.
            handler.updateCardMatch(Position.HAND, "c13");
            assertEquals(13, handler.getPlayerCardMap().get(Position.HAND).size());
            handler.updateCardMatch(Position.HEAD, "c1");
            handler.updateCardMatch(Position.HEAD, "c2");
            assertEquals(Arrays.asList(1, 2), handler.getPlayerCardMap().get(Position.HEAD));
            assertEquals(11, handler.getPlayerCardMap().get(Position.HAND).size());
            assertFalse(handler.getPlayerCardMap().get(Position.HAND).contains(1));
            // The deck keeps its 13 cards, so only the hand gives cards up.
            assertEquals(13, handler.getPlayerCardMap().get(Position.DECK).size());

            // A card already in a set is taken from that set, not from the hand.
            handler.updateCardMatch(Position.BODY, "c1");
            assertEquals(Arrays.asList(2), handler.getPlayerCardMap().get(Position.HEAD));
            assertEquals(Arrays.asList(1), handler.getPlayerCardMap().get(Position.BODY));
            for (String card : new String[]{"c3", "c4", "c5", "c6", "c7"}) {
                handler.updateCardMatch(Position.BODY, card);
            }
            // a full set sends the card back to the hand
            assertEquals(5, handler.getPlayerCardMap().get(Position.BODY).size());
            assertTrue(handler.getPlayerCardMap().get(Position.HAND).contains(7));
            assertEquals(13, handler.getPlayerCardMap().get(Position.DECK).size());
        }
        PusoyHandler handler = dealt();
        handler.updateCardMatch(Position.HEAD, "c1");
        List<Integer> hand = handler.getPlayerCardMap().get(Position.HAND);
        // A null card folds the map down to the deck, which then holds the 12 cards the hand had
        // at that point.
        handler.updateCardMatch(Position.HAND, null);
        assertEquals(Arrays.asList(Position.DECK), new ArrayList<>(handler.getPlayerCardMap().keySet()));
        assertEquals(hand, handler.getPlayerCardMap().get(Position.DECK));
    }

    @Test
    public void recordsParseWithTheirErrors() {
        // Fields run: player, then state, code, cards and a number for the head, body and stand,
        // then five numbers. The uppercase "W" makes isHeadState true, while the body's "w" gives
        // false. Code 3 reads "One Pair", 7 reads "Flush" and 99 gives null, and the leading space
        // before the head cards is tolerated.
        PusoyMatch match = new PusoyMatch("Ana|W|3| 14 27 3|30|w|7|40 42 44 46 48|0|L|99|5 6 7 8 9|0|3|45|100|20|45");
        assertEquals("Ana", match.getPlayer());
        assertTrue(match.isHeadState());
        assertFalse(match.isBodyState());
        assertEquals("One Pair", match.getHeadMatch());
        assertEquals(Arrays.asList(14, 27, 3), match.getHeadCard());
        assertEquals("Flush", match.getBodyMatch());
        assertNull(match.getStandMatch());
        assertEquals(3, match.getPusoy());
        assertEquals(100, match.getMatchWin());
        assertEquals(20, match.getMatchLoss());
        assertEquals(45, match.getMatchPoints());
        // Five fields throw IndexOutOfBoundsException, and a non-number code throws
        // NumberFormatException.
        assertThrows(IndexOutOfBoundsException.class, () -> new PusoyMatch("Ana|W|3|1 2 3|30"));
        assertThrows(NumberFormatException.class,
                () -> new PusoyMatch("Ana|W|x|1 2 3|30|W|7|1 2 3 4 5|0|L|9|5 6 7 8 9|0|3|45|100|0|45"));

        // A top match is "aspect|cards", with the cards split on spaces and a leading space
        // tolerated. A missing card part or a card that is not a number throws.
        TopMatch top = new TopMatch("FLUSH| 40 42 44 46 48");
        assertEquals("FLUSH", top.getAspect());
        assertEquals(Arrays.asList(40, 42, 44, 46, 48), top.getMatchCard());
        assertThrows(IndexOutOfBoundsException.class, () -> new TopMatch("FLUSH"));
        assertThrows(NumberFormatException.class, () -> new TopMatch("FLUSH|4x"));
    }
}
