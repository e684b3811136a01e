package gameserver;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the game server, run in process by the GCM stand-in: it keeps the players by
 * registration token, deals droid matches, grades and settles them, and answers each upstream
 * message with the downstream replies the app reads.
 */
public class GameServer {
    private static final int MIN_GAME_BET = 100;
    private static final int MIN_PUSOY_BET = 50;
    private static final int TIME_LAPSED_FEE = 20;
    /** MIN_GAME_BET|MIN_PUSOY_BET|MIN_HEAD_ACE|MIN_LUCK_SET|TIME_LAPSED_FEE|FAST_MODE|NORMAL_MODE|FAST_REMATCH|NORMAL_REMATCH|CLOCK_THICK */
    private static final String GAME_SETTING = MIN_GAME_BET + "|" + MIN_PUSOY_BET + "|10|10|" + TIME_LAPSED_FEE
            + "|60000|120000|10000|15000|1000";
    private static final int START_TOKEN = 1000;
    private static final int DROID_TOKEN = 5000;
    private static final String[] DROIDS = {"Droid Ace", "Droid Bolt", "Droid Cyan"};
    private static final List<String> ASPECTS = Arrays.asList("HI_CARD", "HI_ACE", "ONE_PAIR", "TWO_PAIR",
            "THREE_OF_A_KIND", "STRAIGHT", "FLUSH", "FULL_HOUSE", "FOUR_OF_A_KIND", "STRAIGHT_FLUSH", "ROYAL_FLUSH");
    private static final int HEAD = 0, BODY = 1, STAND = 2;

    private static boolean maintenance;
    private static int lastGameId;
    private static final Map<String, Player> players = new HashMap<>();
    private static final Map<String, Match> matches = new HashMap<>();

    private static class Player {
        String name;
        int level = 1, score, token;
        final List<Grade> kept = new ArrayList<>();
    }

    private static class Match {
        final Player player;
        final int contenders;
        final int gameBet, pusoyBet;
        final String[] names = new String[3];
        final int[] tokens = new int[3];
        List<List<Integer>> hands;

        Match(Player player, int contenders, String bet) {
            this.player = player;
            this.contenders = contenders;
            String[] bets = bet.split("\\|");
            gameBet = Integer.parseInt(bets[0]);
            pusoyBet = Integer.parseInt(bets[1]);
        }
    }

    /** A graded set: its match code 1-11, then its ranks by group size and rank, ace high. */
    private static class Grade implements Comparable<Grade> {
        final int code;
        final List<Integer> order = new ArrayList<>();
        final List<Integer> cards;

        Grade(int code, List<Integer> cards) {
            this.code = code;
            this.cards = cards;
            for (int card : sortByGroup(cards)) {
                order.add(highRank(card));
            }
        }

        @Override
        public int compareTo(Grade other) {
            if (code != other.code) {
                return Integer.compare(code, other.code);
            }
            for (int i = 0; i < Math.min(order.size(), other.order.size()); i++) {
                if (!order.get(i).equals(other.order.get(i))) {
                    return Integer.compare(order.get(i), other.order.get(i));
                }
            }
            return 0;
        }
    }

    /** Tests and tries may put the server under maintenance. */
    public static synchronized void setMaintenance(boolean on) {
        maintenance = on;
    }

    /** Answers one upstream message; an unknown action or sender gets no reply. */
    public static synchronized List<Bundle> receive(Bundle message) {
        List<Bundle> replies = new ArrayList<>();
        String action = message.getString("action");
        String token = message.getString("registrationToken");
        Player player = players.get(token);
        if ("registerNewClient".equals(action)) {
            replies.add(register(token, message.getString("playerName")));
        } else if ("loadCyriNixPusoy".equals(action)) {
            Bundle reply = reply(action, maintenance ? "under_maintenance"
                    : player == null ? "for_registration" : "registered_user");
            if (!maintenance && player != null) {
                putPlayer(reply, player);
            }
            replies.add(reply);
        } else if (player != null && "newGameMatch".equals(action)) {
            replies.add(newMatch(player, message));
        } else if (player != null && "validateDroidGameMatch".equals(action)
                && matches.get(message.getString("game_match_id")) != null) {
            replies.add(validate(matches.get(message.getString("game_match_id")), message));
        } else if (player != null && "pusoyGameReMatch".equals(action)
                && matches.get(message.getString("game_match_id")) != null) {
            Match match = matches.get(message.getString("game_match_id"));
            Bundle reply = reply(action, "play_rematch");
            deal(match, reply);
            replies.add(reply);
        } else if (player != null && "revokeMatch".equals(action)) {
            revoke(player, matches.remove(message.getString("game_match_id")), message.getString("revoke_type"));
        } else if (player != null && "topMatch".equals(action)) {
            replies.add(topMatch(player));
        }
        return replies;
    }

    private static Bundle reply(String action, String status) {
        Bundle reply = new Bundle();
        reply.putString("action", action);
        if (status != null) {
            reply.putString("status", status);
        }
        return reply;
    }

    private static void putPlayer(Bundle reply, Player player) {
        reply.putString("match_level", Integer.toString(player.level));
        reply.putString("match_score", Integer.toString(player.score));
        reply.putString("match_token", Integer.toString(player.token));
        reply.putString("pusoy_game_setting", GAME_SETTING);
    }

    /** A known name under a new token (a refreshed token) keeps its record. */
    private static Bundle register(String token, String name) {
        Player player = players.get(token);
        for (Map.Entry<String, Player> entry : players.entrySet()) {
            if (player == null && entry.getValue().name.equals(name)) {
                player = players.remove(entry.getKey());
                break;
            }
        }
        if (player == null) {
            player = new Player();
            player.token = START_TOKEN;
        }
        player.name = name;
        players.put(token, player);
        Bundle reply = reply("registerNewClient", "registered");
        reply.putString("player_name", name);
        putPlayer(reply, player);
        return reply;
    }

    private static Bundle newMatch(Player player, Bundle message) {
        int level = Integer.parseInt(message.getString("game_match_level"));
        Match match = new Match(player, Math.max(1, Math.min(level, DROIDS.length)),
                message.getString("match_bet_amount"));
        StringBuilder contenders = new StringBuilder();
        for (int i = 0; i < match.contenders; i++) {
            match.names[i] = DROIDS[i];
            match.tokens[i] = DROID_TOKEN;
            contenders.append(i > 0 ? "-" : "").append(DROIDS[i]).append(':').append(DROID_TOKEN);
        }
        String gameId = Integer.toString(++lastGameId);
        matches.put(gameId, match);
        Bundle reply = reply("newGameMatch", "play_game_match");
        reply.putString("game_match_id", gameId);
        reply.putString("game_contender", contenders.toString());
        deal(match, reply);
        return reply;
    }

    /** Shuffles a 52-card deck: 13 to the player, 13 to each contender. */
    private static void deal(Match match, Bundle reply) {
        List<Integer> deck = new ArrayList<>();
        for (int card = 1; card <= 52; card++) {
            deck.add(card);
        }
        Collections.shuffle(deck);
        match.hands = new ArrayList<>();
        for (int hand = 0; hand <= match.contenders; hand++) {
            match.hands.add(new ArrayList<>(deck.subList(hand * 13, hand * 13 + 13)));
        }
        reply.putString("player_hand_card", join(match.hands.get(0), " "));
        reply.putString("game_match_level", Integer.toString(match.contenders));
    }

    private static Bundle validate(Match match, Bundle message) {
        boolean surrender = "Y".equals(message.getString("surrender_match"));
        Grade[] mine = new Grade[3];
        String[] keys = {"head", "body", "stand"};
        for (int set = HEAD; set <= STAND; set++) {
            String aspect = message.getString(keys[set] + "_match");
            mine[set] = new Grade(ASPECTS.indexOf(aspect) + 1, cards(message.getString(keys[set] + "_card")));
        }
        boolean incorrect = !surrender && (mine[HEAD].code == 0 || mine[BODY].code == 0 || mine[STAND].code == 0
                || mine[HEAD].cards.size() != 3 || mine[BODY].cards.size() != 5 || mine[STAND].cards.size() != 5
                || mine[HEAD].compareTo(mine[BODY]) > 0 || mine[BODY].compareTo(mine[STAND]) > 0);

        boolean[] beatsAll = {true, true, true};
        boolean sweep = true;
        int net = 0;
        List<String> records = new ArrayList<>();
        for (int c = 0; c < match.contenders; c++) {
            Grade[] droid = arrange(match.hands.get(c + 1));
            int mineWon = 0, droidWon = 0;
            boolean[] droidWins = new boolean[3];
            for (int set = HEAD; set <= STAND; set++) {
                int compare = (surrender || incorrect) ? -1 : mine[set].compareTo(droid[set]);
                beatsAll[set] &= compare > 0;
                droidWins[set] = compare < 0;
                mineWon += compare > 0 ? 1 : 0;
                droidWon += compare < 0 ? 1 : 0;
            }
            sweep &= mineWon == 3;
            int stake = mineWon == 3 || droidWon == 3 ? match.gameBet + match.pusoyBet : match.gameBet;
            int outcome = mineWon >= 2 ? stake : droidWon >= 2 ? -stake : 0;
            net += outcome;
            match.tokens[c] -= outcome;
            records.add(record(match.names[c], droid, droidWins,
                    droidWon == 3 ? 3 : outcome > 0 ? 2 : 1, 0, -outcome, 0));
        }
        if (incorrect) {
            net = -(match.gameBet + match.pusoyBet);
        } else if (surrender) {
            net = -match.gameBet;
        }
        Player player = match.player;
        int points = 5;
        for (int set = HEAD; set <= STAND; set++) {
            points += net > 0 && beatsAll[set] ? 10 * mine[set].code : 0;
        }
        player.token += net;
        player.score += points;
        player.level = player.score > 100000 ? 4 : player.score > 50000 ? 3 : player.score > 30000 ? 2 : 1;
        if (net > 0) {
            player.kept.add(Collections.max(Arrays.asList(mine)));
        }
        int pusoy = incorrect ? -1 : net > 0 && sweep ? 3 : net < 0 || surrender ? 2 : 1;

        Bundle reply = reply("pusoyGameMatch", null);
        reply.putString("game_match_id", message.getString("game_match_id"));
        reply.putString("cardMatch", join(records, ":"));
        reply.putString("player", record(player.name, mine, beatsAll, pusoy, player.score, net, points));
        return reply;
    }

    /** A droid sets its largest groups, highest first, in the stand, then the body, then the head. */
    private static Grade[] arrange(List<Integer> hand) {
        List<Integer> sorted = sortByGroup(hand);
        return new Grade[]{gradeByGroups(sorted.subList(10, 13)), gradeByGroups(sorted.subList(5, 10)),
                gradeByGroups(sorted.subList(0, 5))};
    }

    private static Grade gradeByGroups(List<Integer> cards) {
        int[] count = new int[15];
        int pairs = 0, most = 0;
        for (int card : cards) {
            most = Math.max(most, ++count[highRank(card)]);
        }
        for (int n : count) {
            pairs += n == 2 ? 1 : 0;
        }
        int code = most == 4 ? 9 : most == 3 && pairs > 0 ? 8 : most == 3 ? 5 : pairs == 2 ? 4 : pairs == 1 ? 3
                : count[14] > 0 ? 2 : 1;
        return new Grade(code, new ArrayList<>(cards));
    }

    /** Cards ordered by how many share their rank, then by rank, ace high. */
    private static List<Integer> sortByGroup(List<Integer> cards) {
        final int[] count = new int[15];
        for (int card : cards) {
            count[highRank(card)]++;
        }
        List<Integer> sorted = new ArrayList<>(cards);
        sorted.sort((a, b) -> count[highRank(a)] != count[highRank(b)]
                ? count[highRank(b)] - count[highRank(a)] : highRank(b) - highRank(a));
        return sorted;
    }

    /** Rank 2-14: value % 13, 0 read as 13 (king), 1 (ace) read as 14. */
    private static int highRank(int card) {
        int rank = card % 13 == 0 ? 13 : card % 13;
        return rank == 1 ? 14 : rank;
    }

    /** player|then state, match, cards, points for head, body, stand|pusoy|score|win|loss|points */
    private static String record(String name, Grade[] sets, boolean[] wins, int pusoy, int score, int net,
                                 int points) {
        StringBuilder record = new StringBuilder(name);
        for (int set = HEAD; set <= STAND; set++) {
            record.append('|').append(wins[set] ? "W" : "L").append('|').append(Math.max(1, sets[set].code))
                    .append('|').append(join(sets[set].cards, " ")).append('|')
                    .append(wins[set] ? 10 * sets[set].code : 0);
        }
        return record.append('|').append(pusoy).append('|').append(score).append('|').append(Math.max(net, 0))
                .append('|').append(Math.max(-net, 0)).append('|').append(points).toString();
    }

    /** Takes what the app takes for the revoke: the whole bet when cancelled in play, the fee on time-out. */
    private static void revoke(Player player, Match match, String type) {
        if (match == null) {
            return;
        }
        if ("0".equals(type)) {
            player.token -= match.gameBet + match.pusoyBet + 10;
        } else if ("3".equals(type)) {
            player.token -= MIN_GAME_BET + MIN_PUSOY_BET + TIME_LAPSED_FEE;
        }
    }

    private static Bundle topMatch(Player player) {
        List<Grade> best = new ArrayList<>(player.kept);
        best.sort(Collections.reverseOrder());
        List<String> sets = new ArrayList<>();
        for (Grade grade : best.subList(0, Math.min(10, best.size()))) {
            sets.add(ASPECTS.get(grade.code - 1) + "|" + join(grade.cards, " "));
        }
        Bundle reply = reply("topMatch", null);
        if (!sets.isEmpty()) {
            reply.putString("matchSet", join(sets, ":"));
        }
        return reply;
    }

    private static List<Integer> cards(String values) {
        List<Integer> cards = new ArrayList<>();
        for (String value : values == null ? new String[0] : values.trim().split("\\s+")) {
            if (!value.isEmpty()) {
                cards.add(Integer.parseInt(value));
            }
        }
        return cards;
    }

    private static String join(List<?> values, String separator) {
        StringBuilder joined = new StringBuilder();
        for (Object value : values) {
            joined.append(joined.length() > 0 ? separator : "").append(value);
        }
        return joined.toString();
    }
}
