/*
 * Turns one pipe-separated result record into a holder for a player's outcome in three sections
 * (head, body and stand), plus pusoy, score, win, loss and point totals. The constructor does all
 * the parsing: it splits on '|', reads each field at the index named by the constants, and maps
 * rank codes to labels through getMatch. It also turns card fields into integer lists. The
 * accessors then only store and return values. A record needs at least 18 fields in the order of
 * the index constants; any extra fields are ignored.
 */
package com.cyrinix.pusoy;

import java.util.ArrayList;
import java.util.List;

public class PusoyMatch {

    /**
     * Field positions in the split record, 0 to 17; each section takes four consecutive slots:
     * state, rank code, cards and points.
     */
    private static final int PLAYER = 0;

    private static final int HEAD_STATE = 1;
    private static final int HEAD_MATCH = 2;
    private static final int HEAD_CARD  = 3;
    private static final int HEAD_POINTS = 4;
    private static final int BODY_STATE  = 5;
    private static final int BODY_MATCH  = 6;
    private static final int BODY_CARD   = 7;
    private static final int BODY_POINTS = 8;
    private static final int STAND_STATE  = 9;
    private static final int STAND_MATCH  = 10;
    private static final int STAND_CARD   = 11;
    private static final int STAND_POINTS = 12;
    private static final int PUSOY        = 13;
    private static final int MATCH_SCORE  = 14;
    private static final int MATCH_WIN    = 15;
    private static final int MATCH_LOSS   = 16;
    private static final int MATCH_POINTS = 17;

    private String player;

    private boolean headState;
    private String headMatch;
    private List<Integer> headCard;
    private int headPoints;

    private boolean bodyState;
    private String bodyMatch;
    private List<Integer> bodyCard;
    private int bodyPoints;

    private boolean standState;
    private String standMatch;
    private List<Integer> standCard;
    private int standPoints;

    private int pusoy;

    private int matchScore;
    private int matchLoss;
    private int matchWin;
    private int matchPoints;

    /**
     * Example: "p1|W|3|4 17|10|L|6|2 3 5 8 9|0|W|7|1 6 11 20 40|5|0|15|2|1|30" gives headState
     * true, headMatch "One Pair", headCard [4, 17], headPoints 10, bodyState false, bodyMatch
     * "Straight", matchScore 15, matchWin 2, matchLoss 1 and matchPoints 30.
     */
    public PusoyMatch(String pusoyMatch) {
        List<String> entity = new ArrayList<>();
        // String.split drops trailing empty strings, so a record ending in empty fields yields
        // fewer than 18 parts and a later get() throws IndexOutOfBoundsException; a non-numeric
        // value in a numeric slot throws NumberFormatException.
        String [] parts = pusoyMatch.split("\\|");
        for(String part : parts) {
            entity.add(part);
        }

        setPlayer(entity.get(PLAYER));

        // Only the exact text "W" sets the flag; "w", "L" or anything else gives false.
        setHeadState(entity.get(HEAD_STATE).equals("W"));
        setHeadMatch(getMatch(Integer.parseInt(entity.get(HEAD_MATCH))));
        List<Integer> matchCard = new ArrayList<>();
        // Cards are whitespace-separated integers; splitting "" or " 4 17" produces empty tokens,
        // which the length check skips, so an empty field gives an empty list rather than an
        // error.
        for(String card : entity.get(HEAD_CARD).split("\\s+")) {
            if(card.length() > 0)
                matchCard.add(Integer.parseInt(card));
        }
        setHeadCard(matchCard);
        setHeadPoints(Integer.parseInt(entity.get(HEAD_POINTS)));

        setBodyState(entity.get(BODY_STATE).equals("W"));
        setBodyMatch(getMatch(Integer.parseInt(entity.get(BODY_MATCH))));
        // A fresh list for each section keeps head, body and stand from sharing one list.
        matchCard = new ArrayList<>();
        for(String card : entity.get(BODY_CARD).split("\\s+")) {
            if(card.length() > 0)
                matchCard.add(Integer.parseInt(card));
        }
        setBodyCard(matchCard);
        setBodyPoints(Integer.parseInt(entity.get(BODY_POINTS)));

        setStandState(entity.get(STAND_STATE).equals("W"));
        setStandMatch(getMatch(Integer.parseInt(entity.get(STAND_MATCH))));
        matchCard = new ArrayList<>();
        for(String card : entity.get(STAND_CARD).split("\\s+")) {
            if(card.length() > 0)
                matchCard.add(Integer.parseInt(card));
        }
        setStandCard(matchCard);
        setStandPoints(Integer.parseInt(entity.get(STAND_POINTS)));

        setPusoy(Integer.parseInt(entity.get(PUSOY)));

        // The setters run loss before win, but each reads its own index constant (16 and 15), so
        // the order of the calls does not change the result.
        setMatchScore(Integer.parseInt(entity.get(MATCH_SCORE)));
        setMatchLoss(Integer.parseInt(entity.get(MATCH_LOSS)));
        setMatchWin(Integer.parseInt(entity.get(MATCH_WIN)));
        setMatchPoints(Integer.parseInt(entity.get(MATCH_POINTS)));
    }

    /**
     * Maps rank codes 1 to 11 to display labels, e.g. 6 gives "Straight"; any other code,
     * including 0 or a negative one, returns null, and the constructor stores that null as the
     * section's match.
     */
    private static String getMatch(int match) {
        String result = null;
        switch (match) {
            case 1:
                result = "Hi Card";
                break;
            case 2:
                result = "Hi Ace";
                break;
            case 3:
                result = "One Pair";
                break;
            case 4:
                result = "Two Pairs";
                break;
            case 5:
                result = "Three of A Kind";
                break;
            case 6:
                result = "Straight";
                break;
            case 7:
                result = "Flush";
                break;
            case 8:
                result = "Full House";
                break;
            case 9:
                result = "Four of A Kind";
                break;
            case 10:
                result = "Straight Flush";
                break;
            case 11:
                result = "Royal Flush";
                break;
        }
        return result;
    }

    public String getPlayer() {
        return player;
    }

    public void setPlayer(String player) {
        this.player = player;
    }

    public boolean isHeadState() {
        return headState;
    }

    public boolean isBodyState() {
        return bodyState;
    }

    public void setBodyState(boolean bodyState) {
        this.bodyState = bodyState;
    }

    public boolean isStandState() {
        return standState;
    }

    public void setStandState(boolean standState) {
        this.standState = standState;
    }

    public String getHeadMatch() {
        return headMatch;
    }

    public void setHeadMatch(String headMatch) {
        this.headMatch = headMatch;
    }

    public String getBodyMatch() {
        return bodyMatch;
    }

    public void setBodyMatch(String bodyMatch) {
        this.bodyMatch = bodyMatch;
    }

    public String getStandMatch() {
        return standMatch;
    }

    public void setStandMatch(String standMatch) {
        this.standMatch = standMatch;
    }

    /**
     * Returns the stored list itself, so changes made by a caller show up in this object; the
     * setters likewise keep the caller's list rather than a copy.
     */
    public List<Integer> getHeadCard() {
        return headCard;
    }

    public void setHeadCard(List<Integer> headCard) {
        this.headCard = headCard;
    }

    public List<Integer> getBodyCard() {
        return bodyCard;
    }

    public void setBodyCard(List<Integer> bodyCard) {
        this.bodyCard = bodyCard;
    }

    public List<Integer> getStandCard() {
        return standCard;
    }

    public void setStandCard(List<Integer> standCard) {
        this.standCard = standCard;
    }

    public int getHeadPoints() {
        return headPoints;
    }

    public void setHeadPoints(int headPoints) {
        this.headPoints = headPoints;
    }

    public int getBodyPoints() {
        return bodyPoints;
    }

    public void setBodyPoints(int bodyPoints) {
        this.bodyPoints = bodyPoints;
    }

    public int getStandPoints() {
        return standPoints;
    }

    public void setStandPoints(int standPoints) {
        this.standPoints = standPoints;
    }

    public void setHeadState(boolean headState) {
        this.headState = headState;
    }

    public int getPusoy() {
        return pusoy;
    }

    public void setPusoy(int pusoy) {
        this.pusoy = pusoy;
    }

    public int getMatchScore() {
        return matchScore;
    }

    public void setMatchScore(int matchScore) {
        this.matchScore = matchScore;
    }

    public int getMatchLoss() {
        return matchLoss;
    }

    public void setMatchLoss(int matchLoss) {
        this.matchLoss = matchLoss;
    }

    public int getMatchWin() {
        return matchWin;
    }

    public void setMatchWin(int matchWin) {
        this.matchWin = matchWin;
    }

    public int getMatchPoints() {
        return matchPoints;
    }

    public void setMatchPoints(int matchPoints) {
        this.matchPoints = matchPoints;
    }
}
