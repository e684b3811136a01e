/*
 * Builds a messaging address from a sender id and defines CyriNix, a table of integer codes for
 * screen, card, touch, match-row and animation measurements.
 */
package com.cyrinix.pusoy;

public class PusoyUtils {

    public static String getServerUrl(String url) {
        return url + "@gcm.googleapis.com";
    }

    /**
     * Codes leave gaps (6 to 10, 16 to 50, 58 to 60 and more), so they differ from ordinal();
     * always read them through cyriNix().
     */
    public static enum CyriNix {
        /**
         * Codes fall in bands: 0 to 6 for device sizes, 10 to 16 for card sizes, 50 to 58 for game
         * zones, 60 to 64 for touch positions, 70 for the drop check, 80 to 82 for one row per
         * match player, and 90 and 91 for animation.
         */
        UNKNOWN             (0),
        DEVICE_WIDTH_FULL   (1),
        DEVICE_WIDTH_HALF   (2),
        DEVICE_HEIGHT_FULL  (3),
        DEVICE_HEIGHT_HALF  (4),
        DEVICE_WIDTH_COUNT  (5),
        DEVICE_HEIGHT_COUNT (6),
        CARD_WIDTH          (10),
        CARD_HEIGHT         (11),
        CARD_WIDTH_HALF     (12),
        CARD_HEIGHT_HALF    (13),
        CARD_SEPARTOR_GAP   (14),
        CARD_SEPARTOR_WIDTH (15),
        CARD_SEPARTOR_WIDTH_HALF (16),
        GAME_START_X        (50),
        GAME_BODY_X         (51),
        GAME_STAND_X        (52),
        GAME_DROP_ZONE_Y    (55),
        GAME_DROP_ZONE_INFO_Y   (56),
        GAME_HAND_ZONE_Y    (57),
        GAME_END_X          (58),
        LAST_TOUCH_X        (60),
        LAST_TOUCH_Y        (61),
        TOUCH_LEFT_POSITION (62),
        TOUCH_TOP_POSITION  (63),
        RAW_Y_POSITION      (64),
        DROP_ZONE_CHECK_Y   (70),
        MATCH_PLAYER1_Y     (80),
        MATCH_PLAYER2_Y     (81),
        MATCH_PLAYER3_Y     (82),
        CARD_ANIM_START_OFFSET (90),
        CARD_ANIM_DURATION  (91);

        private final int cyriNix;

        CyriNix(int cyriNix) {
            this.cyriNix = cyriNix;
        }
        public int cyriNix() {return this.cyriNix;}
    }


}
