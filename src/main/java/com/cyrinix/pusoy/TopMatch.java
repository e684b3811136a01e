/*
 * Parses a two-field record "aspect|cards" into a label and a list of card integers, e.g. "Flush|3
 * 9 14 22 40" gives aspect "Flush" and cards [3, 9, 14, 22, 40].
 */
package com.cyrinix.pusoy;

import java.util.ArrayList;
import java.util.List;

public class TopMatch {

    private static final int ASPECT = 0;
    private static final int CARDS = 1;

    private String aspect;
    private List<Integer> matchCard;

    public TopMatch(String topMatch) {
        List<String> entity = new ArrayList<>();
        // Without a '|', or with an empty card field that split drops as trailing, only one part
        // remains and get(CARDS) throws IndexOutOfBoundsException; fields past the second are
        // ignored.
        String [] parts = topMatch.split("\\|");
        for(String part : parts) {
            entity.add(part);
        }

        setAspect(entity.get(ASPECT));

        List<Integer> matchCard = new ArrayList<>();
        for(String card : entity.get(CARDS).split("\\s+")) {
            if(card.length() > 0)
                matchCard.add(Integer.parseInt(card));
        }
        setMatchCard(matchCard);
    }


    public String getAspect() {
        return aspect;
    }

    public void setAspect(String aspect) {
        this.aspect = aspect;

    }

    public List<Integer> getMatchCard() {
        return matchCard;
    }

    public void setMatchCard(List<Integer> matchCard) {
        this.matchCard = matchCard;
    }
}
