/*
 * Drives the app under Robolectric as a user would, with one test per job: registering, menus,
 * maintenance, ranking, help, match settings, dealing, arranging cards, results, surrender,
 * timeout, cancel and token refresh. The static helpers build on each other: register completes
 * the registration dialog, openSetting clicks Play, startMatch plays from the setting dialog and
 * waits for the clock, hand, drag and arrangeAll move cards with synthetic touch events, and
 * result waits for the outcome. Shared state lives in static fields of PusoyActivity, which set
 * and field reach by reflection. endProcess resets those fields after each test and waits for the
 * AsyncTask pool to drain, so one test's background work cannot reach the next.
 */
package com.cyrinix.pusoy;

import static com.cyrinix.pusoy.PusoyStart.launch;
import static com.cyrinix.pusoy.PusoyStart.runServices;
import static com.cyrinix.pusoy.PusoyStart.runUntil;
import static com.cyrinix.pusoy.PusoyStart.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import gameserver.GameServer;

/** One test a job, driving the app as a user would, through the start's host helper. */
@RunWith(RobolectricTestRunner.class)
public class PusoyJobsTest {

    /**
     * Ends the waits that a test leaves open, as the end of its process would, and lets their
     * tasks finish before the next test.
     */
    @After
    public void endProcess() throws Exception {
        // These fields are static on PusoyActivity, so they outlive the activity and must be put
        // back here rather than with it.
        GameServer.setMaintenance(false);
        set("createMatchProgress", 100);
        set("stopRematchTask", true);
        set("topMatch", new HashMap<String, List<Integer>>());
        set("gameMatch", new PusoyMatch("end|L|1|1|0|L|1|1|0|L|1|1|0|1|0|0|0|0"));
        // The handler field is null when no test has set it, so the state is put back to MENUS
        // only when one exists.
        if (handler() != null) {
            handler().setState(GameMatch.State.MENUS);
        }
        // Polls every 10 ms until no pool thread is active and nothing is queued, and fails the
        // test if that takes more than 10 s.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 10_000;
        while (tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()) {
            assertTrue("tasks still running", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /**
     * Passing null as the target works for static fields only; a misspelled name throws
     * NoSuchFieldException out of the calling test.
     */
    static void set(String name, Object value) throws ReflectiveOperationException {
        Field field = PusoyActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Returns null until the activity has created its handler.
     */
    static PusoyHandler handler() {
        return (PusoyHandler) field("handler");
    }

    /**
     * Reflection failures become AssertionError, so callers need no throws clause and the test
     * fails at that point.
     */
    static Object field(String name) {
        try {
            Field field = PusoyActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * The dialog is fetched right after launch because it is the registration dialog; runServices
     * at the end lets the services started by registration finish before the caller looks at the
     * menu.
     */
    static PusoyActivity register(String name) {
        PusoyActivity activity = launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.text_player_name)).setText(name);
        dialog.findViewById(R.id.dialogButtonOK).performClick();
        runUntil(() -> dialog.findViewById(R.id.registration_welcome).getVisibility() == View.VISIBLE, 10);
        dialog.findViewById(R.id.registrationWelcomeOk).performClick();
        runServices();
        return activity;
    }

    /** Launches again with what the first launch stored, and runs until the menu shows. */
    static PusoyActivity relaunch() {
        PusoyActivity activity = launch();
        runUntil(() -> activity.findViewById(R.id.pusoyPlay) != null, 10);
        return activity;
    }

    /**
     * Returns whichever dialog was shown last, which is the setting dialog only when Play opened
     * it.
     */
    static Dialog openSetting(PusoyActivity activity) {
        activity.findViewById(R.id.pusoyPlay).performClick();
        runServices();
        return ShadowDialog.getLatestDialog();
    }

    /** The player's tokens and score as the setting dialog shows them, after a relaunch loads them. */
    static String stored() {
        // A fresh activity reads its values from storage, not from the live screen, and the dialog
        // is cancelled so the menu is left as it was found. The result reads like "830/0", tokens
        // then score.
        Dialog setting = openSetting(relaunch());
        String stored = text(setting.findViewById(R.id.match_setting_token)) + "/"
                + text(setting.findViewById(R.id.match_setting_score));
        setting.findViewById(R.id.game_setting_cancel).performClick();
        return stored;
    }

    static String countDown(PusoyActivity activity) {
        return text(activity.findViewById(R.id.player_count_down));
    }

    /** Starts a match from the menu and runs until the last card is dealt and the clock runs. */
    static void startMatch(PusoyActivity activity) {
        openSetting(activity).findViewById(R.id.game_setting_play).performClick();
        // The countdown text ends in "s", as in "2m0s", only once the clock shows a time, so this
        // waits through the whole deal.
        runUntil(() -> activity.findViewById(R.id.player_count_down) != null
                && countDown(activity).endsWith("s"), 100);
    }

    /** The player's card views above the drop zone. */
    static List<View> hand(PusoyActivity activity) {
        FrameLayout cards = activity.findViewById(R.id.match_card_layout);
        FrameLayout dropZone = activity.findViewById(R.id.drop_zone_layout);
        // A card counts as placed when its top margin equals that of the first drop-zone child;
        // any other child whose id is outside 1-52 is skipped.
        int dropZoneY = ((FrameLayout.LayoutParams) dropZone.getChildAt(0).getLayoutParams()).topMargin;
        List<View> hand = new ArrayList<>();
        for (int i = 0; i < cards.getChildCount(); i++) {
            View card = cards.getChildAt(i);
            if (card.getId() >= 1 && card.getId() <= 52
                    && ((FrameLayout.LayoutParams) card.getLayoutParams()).topMargin != dropZoneY) {
                hand.add(card);
            }
        }
        return hand;
    }

    /** Drags a card to the drop-zone slot (1-3 head, 4-8 body, 9-13 stand), or above the line for 0. */
    static void drag(PusoyActivity activity, View card, int slot) {
        FrameLayout dropZone = activity.findViewById(R.id.drop_zone_layout);
        // touch events are relative to the card, which sits at its left and top until it moves
        float x = 1 - card.getLeft(), y = 1 - card.getTop();
        // Moving the card by (x, y) takes its left from L to L + 1 - L + margin = margin + 1. For
        // example, a card at left 300 sent to a slot at left 40 gets x = -259 and ends at 41. With
        // slot 0 it ends at (1, 1), the top-left corner of the layout.
        if (slot > 0) {
            FrameLayout.LayoutParams params =
                    (FrameLayout.LayoutParams) dropZone.getChildAt(slot - 1).getLayoutParams();
            x += params.leftMargin;
            y += params.topMargin;
        }
        // The move shifts the card by its distance from the DOWN point at (0, 0), as
        // arrangingMovesCardsIntoTheSets checks. runServices then lets the card update the
        // handler's sets.
        card.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        runServices();
    }

    /** Sets the whole hand: the largest rank groups in the stand, then the body, the rest in the head. */
    static void arrangeAll(PusoyActivity activity) {
        List<View> hand = hand(activity);
        // id % 13 gives 1-12 for ace to queen and 0 for the king of every suit, so only slots 0-12
        // are counted.
        int[] count = new int[14];
        for (View card : hand) {
            count[card.getId() % 13]++;
        }
        // Larger rank groups come first, and ties are broken by (id + 11) % 13 descending, which
        // ranks the ace (1 → 12) above the king (13 → 11) and the deuce (2 → 0) lowest. With three
        // kings and a pair of sevens, the kings come first, then the sevens, then the single cards
        // from the ace down.
        hand.sort((a, b) -> count[b.getId() % 13] != count[a.getId() % 13]
                ? count[b.getId() % 13] - count[a.getId() % 13] : (b.getId() + 11) % 13 - (a.getId() + 11) % 13);
        for (int i = 0; i < 13; i++) {
            // The first five cards go to slot 9 (stand), the next five to slot 4 (body) and the
            // last three to slot 1 (head); each drop uses the first slot of its set.
            drag(activity, activity.findViewById(hand.get(i).getId()), i < 5 ? 9 : i < 10 ? 4 : 1);
        }
        // a straight or flush that fell in the body goes to the stand, where it is stronger
        if (handler().getMatchSet(GameMatch.Position.BODY).compareTo(handler().getMatchSet(GameMatch.Position.STAND)) > 0) {
            // All ten cards go back to the hand before any is placed again, because a drop on a
            // full set sends the card back, so swapping set by set would fail.
            for (int i = 0; i < 10; i++) {
                drag(activity, activity.findViewById(hand.get(i).getId()), 0);
            }
            for (int i = 0; i < 10; i++) {
                drag(activity, activity.findViewById(hand.get(i).getId()), i < 5 ? 4 : 9);
            }
        }
    }

    /** Runs the countdown out and until the result of the match shows. */
    static String result(PusoyActivity activity) {
        // View ids here are integer resources, so getInteger resolves them. The text read is one
        // of "Winner", "Failed", "Pusoy", "Incorrect" or "Surrender", as the tests expect.
        runUntil(() -> activity.findViewById(getInteger(R.integer.match_body_state)) != null, 500);
        return text(activity.findViewById(getInteger(R.integer.match_body_state)));
    }

    static int getInteger(int id) {
        return RuntimeEnvironment.getApplication().getResources().getInteger(id);
    }

    static String toast() {
        // Throws NullPointerException when no toast has been shown yet.
        return text(ShadowToast.getLatestToast().getView().findViewById(R.id.cyrinix_prompt_text));
    }

    static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runServices();
    }

    @Test
    public void registerShowsTheNameOnTheMenuAndNeedsAName() {
        PusoyActivity activity = launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // OK with an empty name must show the toast and start no service.
        dialog.findViewById(R.id.dialogButtonOK).performClick();
        assertEquals("user name is required", toast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

        activity = register("Ana");
        assertEquals("Ana", text(activity.findViewById(R.id.playRegister)));
        // getFonts returns the instance it cached for the asset path, so the menu's typeface
        // equals it when the menu loaded the same asset.
        assertEquals(FontsUtil.getFonts(activity, activity.getString(R.string.fonts_ackbar)),
                ((TextView) activity.findViewById(R.id.pusoyPlay)).getTypeface());
    }

    @Test
    public void returningPlayerGetsTheMenuUnknownOneRegistersAndMaintenanceBlocks() {
        register("Ben");
        assertTrue(screen(relaunch()).contains("[Ben]"));

        // Storing a token the server does not know sends the next launch back to registration.
        RuntimeEnvironment.getApplication().getSharedPreferences("PusoyActivity", Context.MODE_PRIVATE)
                .edit().putString(GameMatch.EXTRA_KEY_TOKEN, "unknown").commit();
        assertTrue(screen(launch()).contains("dialog: [Register to play]"));
        register("Ben");

        // The maintenance dialog must be showing, must not be cancelable, and must carry the
        // maintenance title.
        GameServer.setMaintenance(true);
        launch();
        runServices();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
        assertEquals("Under maintenance. Thank you.", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
    }

    static String ranking(PusoyActivity activity) {
        // Clicking the player's name opens the ranking dialog, and the screen text is returned
        // once its list view exists and the dialog shows.
        activity.findViewById(R.id.playRegister).performClick();
        runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.ranking_scrollView) != null
                && ShadowDialog.getLatestDialog().isShowing(), 10);
        return screen(activity);
    }

    @Test
    public void rankingListsTheSetsOfWonMatchesOnly() {
        PusoyActivity activity = register("Cid");
        // A new player's line has the player's name, the heading and no records.
        String listed = "dialog: [Cid] [Top 10 winning match.] [no record found.]";
        assertTrue(ranking(activity).contains(listed));
        // plays until a match is not won, which must leave the list as it was
        for (boolean won = true; won; ) {
            // Each pass dismisses the ranking dialog, plays one match and records the stand aspect
            // as a name such as "ROYAL_FLUSH".
            ShadowDialog.getLatestDialog().dismiss();
            startMatch(activity);
            arrangeAll(activity);
            String stand = handler().setMatchAspect(GameMatch.Position.STAND);
            // A match counts as won only when the result is Winner or Pusoy and the stored record
            // shows a win above 0.
            won = result(activity).matches("Winner|Pusoy") && ((PusoyMatch) field("gameMatch")).getMatchWin() > 0;
            // The match is cancelled during the rematch wait, so the ranking is read from the
            // menu.
            runUntil(() -> handler().getState() == GameMatch.State.REMATCH_IN_PROGRESS, 100);
            activity.findViewById(R.id.cancelMatch).performClick();
            confirm();
            String ranking = ranking(activity);
            // The failure message carries won, the stand aspect and the ranking text. listed then
            // takes the player's current ranking line, so a later loss is compared with it.
            assertTrue(won + stand + ranking, ranking.contains(won ? "[" + stand + "]" : listed));
            listed = ranking.substring(ranking.indexOf("dialog: [Cid]")).split("\n")[0];
        }
    }

    @Test
    public void helpShowsThePageAndMultiIsUnderConstruction() {
        PusoyActivity activity = register("Dee");
        activity.findViewById(R.id.pusoyHelp).performClick();
        WebView help = activity.findViewById(R.id.help_webview);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.help_layout).getVisibility());
        // The help page loads from the app's assets, and its links stay in the web view through
        // HelpWebViewClient.
        assertEquals("file:///android_asset/www/help.html", shadowOf(help).getLastLoadedUrl());
        assertTrue(shadowOf(help).getWebViewClient() instanceof HelpWebViewClient);
        activity.findViewById(R.id.buttonCloseHelp).performClick();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.help_layout).getVisibility());

        activity.findViewById(R.id.pusoyMulti).performClick();
        assertEquals("Under Construction", toast());
    }

    @Test
    public void matchSettingStepsTheBetsWithinTheTokens() {
        PusoyActivity activity = register("Eve");
        Dialog setting = openSetting(activity);
        // A new player starts with 1000 tokens and a bet of 160.
        assertEquals("1000", text(setting.findViewById(R.id.match_setting_token)));
        assertEquals("160", text(setting.findViewById(R.id.match_setting_bet)));
        assertEquals(1, ((Spinner) setting.findViewById(R.id.match_setting_type_spinner)).getCount());
        View decrease = setting.findViewById(R.id.setting_match_decrease);
        View increase = setting.findViewById(R.id.setting_match_increase);
        assertFalse(decrease.isEnabled());
        // Stepping up until the button disables leaves the match amount at 900 and the bet at 960,
        // and the pusoy increase is disabled too. One step down frees room for a pusoy of 100,
        // after which the match increase is disabled again.
        while (increase.isEnabled()) {
            increase.performClick();
        }
        assertEquals("900", text(setting.findViewById(R.id.setting_match_amount)));
        assertEquals("960", text(setting.findViewById(R.id.match_setting_bet)));
        assertFalse(setting.findViewById(R.id.setting_pusoy_increase).isEnabled());
        decrease.performClick();
        assertEquals("800", text(setting.findViewById(R.id.setting_match_amount)));
        assertTrue(increase.isEnabled());
        setting.findViewById(R.id.setting_pusoy_increase).performClick();
        assertEquals("100", text(setting.findViewById(R.id.setting_pusoy_token)));
        assertFalse(increase.isEnabled());
        assertTrue(setting.findViewById(R.id.setting_pusoy_decrease).isEnabled());

        CheckBox fastMode = setting.findViewById(R.id.fastMode);
        // The fast-mode box toggles the shown clock between 60 s and 120 s.
        fastMode.setChecked(true);
        assertEquals("60s", text(setting.findViewById(R.id.fastModeTime)));
        fastMode.setChecked(false);
        assertEquals("120s", text(setting.findViewById(R.id.fastModeTime)));
        setting.findViewById(R.id.game_setting_cancel).performClick();
        assertFalse(setting.isShowing());

        // After updatePlayerEntity(1, 0, 150), Play shows the not-enough-token alert instead of
        // the setting dialog.
        handler().updatePlayerEntity(1, 0, 150);
        activity.findViewById(R.id.pusoyPlay).performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains("You do not have enough token to play."));
    }

    @Test
    public void newMatchDealsTheHandAndStartsTheClock() {
        PusoyActivity activity = register("Fay");
        startMatch(activity);
        // The deal leaves 13 cards above the drop zone and a hand count of 13.
        assertEquals(13, hand(activity).size());
        assertEquals("13", text(activity.findViewById(getInteger(R.integer.hand_card_count))));
        assertEquals("Droid Ace", text(activity.findViewById(getInteger(R.integer.contender1_name))));
        assertEquals("5000", text(activity.findViewById(getInteger(R.integer.contender1_token))));
        runUntil(() -> text(activity.findViewById(getInteger(R.integer.match_bet_amount))).equals("320"), 100);
        // The pattern accepts "2m0s" or "1m50s"-"1m59s", the first seconds of a 120 s clock, to
        // allow for time passing while the test waits.
        assertTrue(countDown(activity), countDown(activity).matches("(2m0|1m5\\d)s"));
        assertTrue(activity.findViewById(R.id.surrenderMatch).isEnabled());
    }

    @Test
    public void arrangingMovesCardsIntoTheSets() {
        PusoyActivity activity = register("Gus");
        startMatch(activity);
        List<View> hand = hand(activity);
        // The head holds three cards, so the fourth goes back: the hand is 13 - 3 = 10, and the
        // fourth card is among them.
        for (int i = 0; i < 4; i++) {
            drag(activity, activity.findViewById(hand.get(i).getId()), 1);
        }
        assertEquals(10, hand(activity).size());
        assertEquals("10", text(activity.findViewById(getInteger(R.integer.hand_card_count))));
        assertTrue(hand(activity).contains(activity.findViewById(hand.get(3).getId())));
        assertNotEquals("Head", text(activity.findViewById(getInteger(R.integer.match_head))));

        // One card each in the body and the stand leaves 10 - 2 = 8; dragging to slot 0 then
        // returns a card, making 9.
        drag(activity, activity.findViewById(hand.get(4).getId()), 4);
        drag(activity, activity.findViewById(hand.get(5).getId()), 9);
        assertEquals(8, hand(activity).size());
        assertNotEquals("Body", text(activity.findViewById(getInteger(R.integer.match_body))));
        assertNotEquals("Stand", text(activity.findViewById(getInteger(R.integer.match_stand))));

        drag(activity, activity.findViewById(hand.get(0).getId()), 0);
        assertEquals(9, hand(activity).size());
        assertTrue(hand(activity).contains(activity.findViewById(hand.get(0).getId())));

        // a dragged card moves as far as the finger does
        View card = activity.findViewById(hand.get(6).getId());
        int left = card.getLeft(), top = card.getTop();
        // DOWN at (5, 5) and MOVE to (15, 25) must shift the margins by +10 and +20.
        card.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 15, 25, 0));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) card.getLayoutParams();
        assertEquals(left + 10, params.leftMargin);
        assertEquals(top + 20, params.topMargin);
    }

    @Test
    public void completeHandGetsResultsThenARematchDeal() {
        PusoyActivity activity = register("Hal");
        startMatch(activity);
        arrangeAll(activity);
        String result = result(activity);
        assertTrue(result, result.matches("Winner|Failed|Pusoy|Incorrect"));
        PusoyMatch record = (PusoyMatch) field("gameMatch");
        // An Incorrect hand is expected to cost 150 of the starting 1000; any other result moves
        // the tokens by the record's win minus its loss.
        int tokens = result.equals("Incorrect") ? 1000 - 150 : 1000 + record.getMatchWin() - record.getMatchLoss();
        runUntil(() -> text(activity.findViewById(R.id.player_token)).equals(Integer.toString(tokens)), 100);
        assertEquals(Integer.toString(record.getMatchPoints()), text(activity.findViewById(R.id.player_score)));
        assertEquals("REMATCH in", text(activity.findViewById(getInteger(R.integer.rematch))));

        // The rematch deal is complete when the clock shows and 13 cards are back in hand; the
        // stored values must already match the result.
        runUntil(() -> countDown(activity).endsWith("s") && hand(activity).size() == 13, 100);
        assertEquals(tokens + "/" + record.getMatchPoints(), stored());
    }

    @Test
    public void surrenderTakesOnlyTheGameBet() {
        PusoyActivity activity = register("Ida");
        startMatch(activity);
        // Surrender disables its own button and is expected to leave 900 of the 1000 tokens.
        activity.findViewById(R.id.surrenderMatch).performClick();
        confirm();
        assertFalse(activity.findViewById(R.id.surrenderMatch).isEnabled());
        assertEquals("Surrender", result(activity));
        runUntil(() -> text(activity.findViewById(R.id.player_token)).equals("900"), 100);
    }

    @Test
    public void timeOutWithAnIncompleteHandChargesTheFee() {
        PusoyActivity activity = register("Jon");
        startMatch(activity);
        // Placing one card leaves the hand incomplete, and the wait lets the clock run out until
        // the menu returns with the kick-out alert. The expected 830 tokens and 0 score must also
        // be stored.
        drag(activity, hand(activity).get(0), 1);
        runUntil(() -> activity.findViewById(R.id.pusoyPlay) != null, 500);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains("Time lapsed, you have been kick out of your game!"));
        assertEquals(830, handler().getPlayerToken());
        assertEquals("830/0", stored());
    }

    @Test
    public void cancelTakesTheBetAndBackOnTheMenuExits() {
        PusoyActivity activity = register("Kim");
        startMatch(activity);
        // Cancelling is expected to leave 840 tokens, the 1000 minus the 160 bet the setting
        // dialog showed.
        activity.findViewById(R.id.cancelMatch).performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains("cancel your match"));
        confirm();
        assertTrue(screen(activity).contains("[Kim] [Play]"));
        assertEquals(840, handler().getPlayerToken());

        // Back on the menu asks to exit, and confirming finishes the activity while the tokens
        // stay stored.
        activity.onBackPressed();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains("exit Pusoy Cards War"));
        confirm();
        assertTrue(activity.isFinishing());
        assertEquals("840/0", stored());
    }

    @Test
    public void tokenRefreshRegistersTheNewToken() {
        PusoyActivity activity = register("Lou");
        Context app = RuntimeEnvironment.getApplication();
        String before = app.getSharedPreferences("PusoyActivity", Context.MODE_PRIVATE)
                .getString(GameMatch.EXTRA_KEY_TOKEN, null);
        // This starts the service bound to the Google Play services instance-ID action; the stored
        // token must change, and a relaunch must still reach the menu under the same name.
        app.startService(new Intent("com.google.android.gms.iid.InstanceID").setPackage(app.getPackageName()));
        runServices();
        String after = app.getSharedPreferences("PusoyActivity", Context.MODE_PRIVATE)
                .getString(GameMatch.EXTRA_KEY_TOKEN, null);
        assertNotEquals(before, after);
        assertTrue(screen(relaunch()).contains("[Lou] [Play]"));
    }
}
