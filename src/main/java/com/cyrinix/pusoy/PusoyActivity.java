/*
 * Runs the whole card game on one screen. It registers the player over Google Cloud Messaging,
 * loads the account, shows the menu and takes a bet, then deals a match against up to three
 * contenders. The player drags the hand into head, body and stand rows, the arrangement is sent
 * for validation, and the results animate into a timed rematch. Requests go upstream through
 * sendPusoyMessage, and replies return as local broadcasts that downstreamBroadcastReceiver stores
 * in static fields such as createMatchProgress, cardMatch, gameMatch, topMatch and
 * stopRematchTask. Most AsyncTasks send a request, spin in doInBackground until the receiver sets
 * the field they wait on, and then draw on the main thread. PusoyHandler holds player, bet, card
 * and State data, and every layout method reads the device geometry map, so initDeviceConfig must
 * run before any match drawing.
 */
package com.cyrinix.pusoy;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrinix.pusoy.gcm.RegistrationIntent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class PusoyActivity extends Activity {

    /**
     * Match clock created by matchCountdown. It is static so onBackPressed can cancel it when the
     * player leaves a running match, and it is set back to null after that cancel.
     */
    private static CountDownTimer countDownTimer = null;
    /**
     * Rematch countdown started at the end of loadMatchResults. onBackPressed cancels it but
     * leaves the reference in place.
     */
    private static CountDownTimer resultsCountDown = null;
    /**
     * Dialog on screen for registration or maintenance. The registration reply branch of the
     * downstream receiver reaches back into it to swap the entry panel for the welcome panel.
     */
    private static Dialog registrationDialog = null;
    /**
     * Scaled card images keyed by card number. Key 0 is the face-down back and keys 1 to
     * GameMatch.DECK_COUNT_MAX are the faces. The map is filled in CreateGameMatchTask only after
     * initDeviceConfig has set the card size that loadImage scales to.
     */
    private static HashMap<Integer, Bitmap> cardBitmap = null;
    private static final String TAG = "PusoyActivity";
    /**
     * Player, bet and match state shared by every screen and every task. It is created only once a
     * registration token exists, either in onCreate from the stored token or when the registration
     * broadcast reports success.
     */
    private static PusoyHandler handler;
    private static SharedPreferences cyriNixPreferences;
    /**
     * Lazily created editor that updatePreferences writes through. It must exist before
     * updatePreferences runs; the registration receiver and the for-registration load reply create
     * it.
     */
    private static SharedPreferences.Editor preferencesEditor;
    /**
     * Request code handed to the Play Services error dialog in checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private GoogleCloudMessaging gcm;
    private GcmPubSub pubSub;
    private BroadcastReceiver registrationBroadcastReceiver;
    private BroadcastReceiver downstreamBroadcastReceiver;
    /**
     * The three stacked layers of the match screen. The player layer holds contender seats, text
     * labels and empty slot outlines, the card layer holds live card views, and the drop-zone
     * layer holds faded outlines behind placed sets. All three stay null until the first
     * CreateGameMatchTask, which treats that as the sign that geometry and bitmaps still need
     * building.
     */
    private FrameLayout frameMatchPlayerLayout;
    private FrameLayout frameMatchCardLayout;
    private FrameLayout frameDropZoneLayout;
    private InterstitialAd mInterstitialAd;

    /**
     * Progress percentage of the new match dialog. CreateGameMatchTask sets it to 1 and bumps it
     * to 2 when the request goes out. createMatchProgressStatus adds nothing below 40, so the bar
     * holds until the deal reply sets 40 in the downstream receiver.
     */
    private static volatile int createMatchProgress = 0;
    /**
     * Every dynamic text label, indexed by the integer resource that is also its view id. Ids must
     * stay below 90, and animateMatchInfo only animates slots 53 to 88.
     */
    private static final TextView[] gameMatchInfo = new TextView[90];
    /**
     * RematchTask's background loop waits until this turns true. The rematch deal reply and
     * onBackPressed set it; the rematch countdown's finish and RematchTask.onCancelled put it back
     * to false.
     */
    private static volatile boolean stopRematchTask = false;
    // multi player
    private static int multiMatchProgress = 0;
    /**
     * Screen geometry in pixels built by initDeviceConfig and read by every layout method.
     * CardTouchListener also keeps its touch-down coordinates here, and arrangeDropZone can
     * overwrite zero start, body and end positions.
     */
    private static HashMap<PusoyUtils.CyriNix, Integer> device;

    // drag and drop event
    private int activeCardId = INVALID_POINTER_ID;

    private static final int INVALID_POINTER_ID = -1;
    /**
     * Pinch zoom factor, kept between 0.1 and 5 by ScaleListener.
     */
    private float scaleFactor = 1.f;
    /**
     * Created in CreateGameMatchTask.onPostExecute before the deal attaches any CardTouchListener,
     * which feeds it every touch event.
     */
    private ScaleGestureDetector scaleGestureDetector;

    // values shown by updateTextAmount
    private static int matchScore = 0;
    /**
     * Target token total computed at the end of loadMatchResults. Like matchScore just above, it
     * is the end value that updateTextAmount counts up or down to.
     */
    private static int matchToken = 0;
    /**
     * Score bar on the match screen. CreateGameMatchTask.onPostExecute sets its maximum to the
     * current level's maximum score.
     */
    private static ProgressBar progressBarScore = null;
    /**
     * Set when the hand empties and its labels fade out, so that arrangeCardSet fades them back in
     * once when a card returns to the hand.
     */
    private boolean handCardCountfade = false;
    /**
     * Ranking reply keyed by aspect. TopMatchTask sets it to null and waits; the receiver's
     * topMatch branch assigns a new map, possibly empty, and that ends the wait.
     */
    private static volatile HashMap<String, List<Integer>> topMatch;
    /**
     * Every player's validated arrangement keyed by player name. It is rebuilt from each match
     * result reply and read by loadMatchResults.
     */
    private static HashMap<String, PusoyMatch> cardMatch;
    /**
     * This player's validated result. ValidateGameMatchTask sets it to null and waits; the result
     * reply assigns it after cardMatch, so cardMatch is ready when the wait ends.
     */
    private static volatile PusoyMatch gameMatch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The no-title feature has to be requested before any content view is set, and
        // setContentView follows a few lines below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Splash screen shown while registration or the account load is in progress.
        setContentView(R.layout.load_cyrinix);

        // Shows the installed version name. A missing package entry only raises a toast.
        try {
            ((TextView) findViewById(R.id.cyriNixPusoyVersion)).setText("ver. " + getApplicationContext().getPackageManager()
                    .getPackageInfo(getApplicationContext().getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            prompt("Unrecognized Cards War Application", Toast.LENGTH_SHORT);
        }

        // gcm
        gcm = GoogleCloudMessaging.getInstance(this);
        pubSub = GcmPubSub.getInstance(this);

        // When Play Services is missing but fixable, an error dialog appears and cancelling it
        // finishes the activity. Otherwise the problem is only logged and startup continues.
        checkPlayServices();

        // shared preferences
        cyriNixPreferences = getApplicationContext().getSharedPreferences(TAG, Context.MODE_PRIVATE);

        // interstitial advt
        MobileAds.initialize(getApplicationContext());

        // Interstitial ad requested at startup. show runs only if isLoaded already reports true
        // right after loadAd.
        mInterstitialAd = new InterstitialAd(this);

        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .build();
        mInterstitialAd.loadAd(adRequest);
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }

        // Handles the REGISTRATION_COMPLETE broadcast from the RegistrationIntent service. On
        // success it stores the token and creates the handler from the stored value. On failure
        // the player only gets a toast.
        registrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean sentTokenToServer = intent.getBooleanExtra(GameMatch.SENT_TOKEN_TO_SERVER, false);
                if (!sentTokenToServer) {
                    prompt("Failed registration please try again", Toast.LENGTH_SHORT);
                } else {
                    // The editor is made here because updatePreferences writes through it and has
                    // no fallback of its own.
                    preferencesEditor = cyriNixPreferences.edit();
                    updatePreferences(GameMatch.EXTRA_KEY_TOKEN, intent.getStringExtra(GameMatch.EXTRA_KEY_TOKEN));
                    // The handler gets the token read back from preferences. A null token extra is
                    // skipped by updatePreferences, so the handler then gets whatever token was
                    // stored before.
                    handler = new PusoyHandler(cyriNixPreferences.getString(GameMatch.EXTRA_KEY_TOKEN, null));
                }
            }
        };

        // Routes each downstream game message by its action and status: startup load, registration
        // reply, match deal, match results, rematch deal and ranking. Each branch only stores data
        // or changes handler state, and the AsyncTask waiting on that data does the drawing.
        downstreamBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String senderId = intent.getStringExtra(GameMatch.SENDER_ID);
                Bundle bundles = intent.getBundleExtra(GameMatch.EXTRA_KEY_BUNDLE);
                // The message fields travel in a nested bundle under EXTRA_KEY_BUNDLE rather than
                // as top-level extras.
                String message = bundles.getString(GameMatch.EXTRA_KEY_MESSAGE);
                String action = bundles.getString(GameMatch.ACTION);
                String status = bundles.getString(GameMatch.STATUS);

                // Reply to the LOAD_CYRINIX request sent by LoadCyriNixTask.onPreExecute.
                if (getStringResource(R.string.load_cyrinix).equals(action)) {
                    // The server does not know this player, so the registration dialog opens. The
                    // editor is created first so updatePreferences has one when the registration
                    // reply stores the name.
                    if (getStringResource(R.string.for_registration).equals(status)) {
                        if (preferencesEditor == null) {
                            preferencesEditor = cyriNixPreferences.edit();
                        }
                        registerPlayer();
                    } else if (getStringResource(R.string.under_maintenance).equals(status)) {
                        handler.setMaintenance(true);
                        registrationDialog = new Dialog(PusoyActivity.this);
                        registrationDialog.setTitle("Under maintenance. Thank you.");
                        registrationDialog.setCancelable(false);
                        registrationDialog.show();
                    } else {
                        // Known player: the entity is rebuilt from the stored name plus the level,
                        // score and token in the reply. The game settings string is then handed to
                        // the handler.
                        if (getStringResource(R.string.registered_user).equals(status)) {
                            handler.setPlayerEntity(
                                    cyriNixPreferences.getString(GameMatch.PLAYER_NAME, "Player name"),
                                    bundles.getString(getStringResource(R.string.match_level)),
                                    bundles.getString(getStringResource(R.string.match_score)),
                                    bundles.getString(getStringResource(R.string.match_token))
                            );
                            handler.initGameSetting(
                                    bundles.getString(getStringResource(R.string.pusoy_game_setting)));
                        }
                        // Any load status other than registration or maintenance ends here. This
                        // LOADED state releases LoadCyriNixTask so it can show the menu.
                        handler.setState(GameMatch.State.LOADED);
                    }
                } else if (handler.isRegs() && GameMatch.REGISTER_NEW_CLIENT.equals(action) &&
                        GameMatch.STATUS_REGISTERED.equals(status)) {
                    updatePreferences(GameMatch.PLAYER_NAME,
                            bundles.getString(getStringResource(R.string.player_name)));
                    handler.setPlayerEntity(
                            cyriNixPreferences.getString(GameMatch.PLAYER_NAME, null),
                            bundles.getString(getStringResource(R.string.match_level)),
                            bundles.getString(getStringResource(R.string.match_score)),
                            bundles.getString(getStringResource(R.string.match_token))
                    );
                    handler.initGameSetting(
                            bundles.getString(getStringResource(R.string.pusoy_game_setting)));
                    // Swaps the dialog from its entry panel to its welcome panel. The OK button
                    // dismisses the dialog and opens the menu.
                    if (registrationDialog != null) {
                        registrationDialog.findViewById(R.id.registration_entry).setVisibility(View.INVISIBLE);
                        registrationDialog.findViewById(R.id.registration_welcome).setVisibility(View.VISIBLE);
                        registrationDialog.findViewById(R.id.registrationWelcomeOk).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                registrationDialog.dismiss();
                                loadPusoyMenu();
                            }
                        });
                    }
                } else if (handler.getState().state() >= GameMatch.State.SETTING.state() &&
                        getString(R.string.new_game_match).equals(action) &&
                        getString(R.string.play_game_match).equals(status)) {

                    // Deal reply for a new match, accepted only from the SETTING state onward.
                    // Setting 40 releases createMatchProgressStatus, which then runs the dialog up
                    // to 100 and lets onPostExecute deal.
                    createMatchProgress = 40;
                    String player_level = bundles.getString(GameMatch.PLAY_MATCH_LEVEL);
                    handler.setGameId(bundles.getString(getString(R.string.game_match_id)));
                    // The level arrives as text and is parsed here. A non-numeric value throws
                    // NumberFormatException inside onReceive.
                    handler.setContenderPlayer(
                            bundles.getString(getString(R.string.game_contender)),
                            Integer.parseInt(player_level));
                    handler.setGameMatch(
                            bundles.getString(GameMatch.PLAYER_HAND_CARD).split("\\s+"),
                            player_level); // card come sequence seperated by space

                } else if (handler.getState().state() >= GameMatch.State.SETTING.state() &&
                        getString(R.string.pusoy_game_match).equals(action)) {

                    if (bundles.getString(getStringResource(R.string.game_match_id)) != null &&
                            bundles.getString(getStringResource(R.string.game_match_id)) != handler.getGameId()) {
                        // Each colon-separated record is parsed by PusoyMatch and keyed by its
                        // player, so a later record for the same player replaces the earlier one.
                        // cardMatch is filled before gameMatch is assigned, so when
                        // ValidateGameMatchTask stops waiting on gameMatch, loadMatchResults finds
                        // cardMatch ready.
                        cardMatch = new HashMap<>();
                        String[] player_card_match = bundles.getString("cardMatch").split("\\:");
                        for (String match: player_card_match) {
                            PusoyMatch playerMatch = new PusoyMatch(match);
                            cardMatch.put(playerMatch.getPlayer(), playerMatch);
                        }

                        // No gameMatch is set while a revoke is pending, and a player field of one
                        // character or less is ignored too. In both cases ValidateGameMatchTask
                        // keeps waiting.
                        if (!handler.isAction(GameMatch.Action.REVOKE_MATCH)) {
                            if (bundles.getString("player") != null &&
                                    bundles.getString("player").length() > 1) {
                                gameMatch = new PusoyMatch(bundles.getString("player"));
                            }
                        }

                    }

                } else if (handler.getState().state() >= GameMatch.State.NEW_MATCH.state() &&
                        getString(R.string.pusoy_game_rematch).equals(action) &&
                        getString(R.string.play_rematch).equals(status)) {
                    // only call when match is over
                    stopRematchTask = true;
                    // RematchTask.onPostExecute runs after this receiver returns. It deals the
                    // hand stored here through launchNewDroidMatch unless a revoke is pending.
                    handler.setGameMatch(
                            bundles.getString(GameMatch.PLAYER_HAND_CARD).split("\\s+"),
                            bundles.getString(GameMatch.PLAY_MATCH_LEVEL)
                    );

                } else if ("topMatch".equals(action)) {
                    TopMatch matchTop;
                    // A fresh map is assigned before parsing, so TopMatchTask's wait ends even
                    // when matchSet is missing, and the dialog then shows no records. Records are
                    // colon-separated and keyed by aspect, so a repeated aspect keeps the last
                    // record.
                    topMatch = new HashMap<>();
                    String matchSet = bundles.getString("matchSet");
                    Log.d(TAG, "topMatch topMatch " + String.valueOf(topMatch) + " matchSet " + matchSet);
                    if (matchSet != null) {
                        for (String match: matchSet.split("\\:")) {
                            matchTop = new TopMatch(match);
                            topMatch.put(matchTop.getAspect(), matchTop.getMatchCard());
                        }
                    }

                }

            }
        };

        // The downstream receiver is registered only here and released in onDestroy, not tied to
        // pause and resume. Match replies still arrive while the activity is paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(registrationBroadcastReceiver,
                new IntentFilter(GameMatch.REGISTRATION_COMPLETE));

        LocalBroadcastManager.getInstance(this).registerReceiver(downstreamBroadcastReceiver,
                new IntentFilter(GameMatch.NEW_DOWNSTREAM_MESSAGE));

        // With no stored token, only the registration dialog is shown and handler stays null until
        // registration succeeds. Otherwise the handler is built from the stored token and
        // LoadCyriNixTask asks the server for the account.
        if (cyriNixPreferences.getString(GameMatch.EXTRA_KEY_TOKEN, null) == null) {
            registerPlayer();
        } else {
            handler = new PusoyHandler(cyriNixPreferences.getString(GameMatch.EXTRA_KEY_TOKEN, null));
            new LoadCyriNixTask().execute();
        }
    }

    /* Inflate views with the custom font applied to text views. */
    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        // Activity factory hook. super returns null for names it does not create, and only those
        // views go through FontsUtil.tryInflate. A TextView created that way also gets the custom
        // font.
        View view = super.onCreateView(name, context, attrs);
        if (view == null) {
            view = FontsUtil.tryInflate(name, context, attrs);
            if (view instanceof TextView) {
                setTypeFace((TextView) view);
            }
        }

        return view;
    }

    /**
     * set custom type face
     *
     * @param tv
     */
    private void setTypeFace(TextView tv) {
        // Loads the typeface named by the fonts_ackbar string resource through FontsUtil.
        tv.setTypeface(FontsUtil.getFonts(this, getResources().getString(R.string.fonts_ackbar)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration replies are taken only while the activity is in the foreground, because
        // onPause and onStop unregister this receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                registrationBroadcastReceiver, new IntentFilter(GameMatch.REGISTRATION_COMPLETE));
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(registrationBroadcastReceiver);
        super.onPause();
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(registrationBroadcastReceiver);
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // The dialog's message and negative button depend on whether a match is running. Yes
        // during a match stops both countdowns, releases any RematchTask wait and revokes the
        // match. Outside a match it closes the activity.
        new AlertDialog.Builder(this)
                .setMessage("\n\n" + "Are you sure you want " + (handler.isGameStarted() ? "to cancel your match" : "exit Pusoy Cards War") + "?\n")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (handler.isGameStarted()) {
                            if (countDownTimer != null) {
                                countDownTimer.cancel();
                                countDownTimer = null;
                            }
                            if (resultsCountDown != null) {
                                resultsCountDown.cancel();
                            }
                            // Ends RematchTask's wait. Its onPostExecute then skips the deal
                            // whenever the handler reports a revoke.
                            stopRematchTask = true;
                            // Blocks the main thread for one second before the revoke is sent.
                            sleepDelay(1000);

                            // During the rematch countdown the revoke is CANCEL and nothing is
                            // deducted locally. In any other match state the stake is deducted
                            // first and the revoke is INTACT; for example, 1000 tokens with a
                            // stake of 150 leave 850.
                            if (handler.getState().equals(GameMatch.State.REMATCH_IN_PROGRESS)) {
                                sendPusoyMessage(handler.getAction(GameMatch.Action.REVOKE_MATCH, GameMatch.Revoke.CANCEL));
                            } else {
                                handler.updatePlayerEntity(
                                        handler.getPlayerLevel(),
                                        handler.getPlayerScore(),
                                        handler.getPlayerToken() - handler.getBetAmount());
                                sendPusoyMessage(handler.getAction(GameMatch.Action.REVOKE_MATCH, GameMatch.Revoke.INTACT));
                            }
                            // loadPusoyMenu resets the layers, sets the MENUS state and clears the
                            // started flag.
                            loadPusoyMenu();
                        } else {
                            finish();
                        }
                    }
                })
                .setNegativeButton(handler.isGameStarted() ? "No" : "Cancel", null).show();
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(downstreamBroadcastReceiver);
        super.onDestroy();
    }

    /**
     * Main Menu will contain:
     * Play
     * Help
     * Multi player
     */
    private void loadPusoyMenu() {

        // Replaces the whole content view, so match screen views found by id are gone after this.
        // The frame layout fields still point at the old views until the next CreateGameMatchTask
        // reassigns them.
        setContentView(getLayoutInflater().inflate(R.layout.menu_cyrinix, null));

        try {
            ((TextView) findViewById(R.id.cyriNixPusoyVersion)).setText("ver. " + getApplicationContext().getPackageManager()
                    .getPackageInfo(getApplicationContext().getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            prompt("Unrecognized Cards War Application", Toast.LENGTH_SHORT);
        }

        // A match that ended on the clock, with GAME_TIMELAPSED and TIMEOUT set by matchCountdown,
        // is settled here. This check must run before resetMatchFrameLayout clears the started
        // flag it needs.
        if (handler.isGameStarted() && handler.getState().equals(GameMatch.State.GAME_TIMELAPSED) &&
                handler.getRevoke().equals(GameMatch.Revoke.TIMEOUT)) {
            new AlertDialog.Builder(this).setMessage("\n\nTime lapsed, you have been kick out of your game!\n\n").show();
            // The penalty is the minimum game bet plus the minimum pusoy bet plus the time-lapsed
            // fee. With 50, 50 and 20, a balance of 1000 becomes 880. The revoke goes out as
            // TIMEOUT, then the handler returns to MENUS with an INTACT revoke.
            int player_token = handler.getPlayerToken() - (handler.getConfigValue(GameMatch.GameConfig.MIN_GAME_BET) +
                    handler.getConfigValue(GameMatch.GameConfig.MIN_PUSOY_BET) +
                    handler.getConfigValue(GameMatch.GameConfig.TIME_LAPSED_FEE));

            handler.updatePlayerEntity(handler.getPlayerLevel(), handler.getPlayerScore(), (player_token));
            sendPusoyMessage(handler.getAction(GameMatch.Action.REVOKE_MATCH, GameMatch.Revoke.TIMEOUT));
            handler.setState(GameMatch.State.MENUS);
            handler.setRevoke(GameMatch.Revoke.INTACT);
        }

        // Empties every layer that exists, sets MENUS, marks no game started and resets the
        // revoke.
        resetMatchFrameLayout(true);

        TextView playerTextView = (TextView) findViewById(R.id.playRegister);
        playerTextView.setAnimation(AnimationUtils.loadAnimation(PusoyActivity.this, R.anim.fade_in));
        // For a registered player, the name label opens the ranking. Otherwise it reopens the
        // registration dialog.
        if (handler.isRegs()) {
            playerTextView.setText(cyriNixPreferences.getString(GameMatch.PLAYER_NAME, null));
            playerTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "playerTextView " + handler.isRegs());
                    new TopMatchTask().execute();
                }
            });

        } else {
            playerTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!handler.isRegs()) {
                        registerPlayer();
                    }
                }
            });
        }

        ((TextView) findViewById(R.id.pusoyPlay)).setAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));

        ((TextView) findViewById(R.id.pusoyPlay)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Play requires registration. It loads the banner ad and then opens the match
                // settings.
                if (handler.isRegs()) {
                    AdView mAdView = (AdView) PusoyActivity.this.findViewById(R.id.adView);
                    AdRequest adRequest = new AdRequest.Builder()
                            .addTestDevice("YOUR_DEVICE_HASH")
                            .build();
                    mAdView.loadAd(adRequest);
                    launchMatchSetting();
                } else {
                    prompt("Registration required", Toast.LENGTH_SHORT);
                }
            }
        });

        ((TextView) findViewById(R.id.pusoyHelp)).setAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
        ((TextView) findViewById(R.id.pusoyHelp)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Help lays a WebView over the menu and loads the bundled help page with
                // JavaScript enabled. The close button hides the overlay again.
                findViewById(R.id.help_layout).setVisibility(View.VISIBLE);
                WebView helpWebView = (WebView) findViewById(R.id.help_webview);
                helpWebView.setWebViewClient(new HelpWebViewClient());
                helpWebView.setVerticalScrollBarEnabled(true);
                helpWebView.setHorizontalScrollBarEnabled(true);
                WebSettings webSettings = helpWebView.getSettings();
                webSettings.setJavaScriptEnabled(true);
                helpWebView.loadUrl("file:///android_asset/www/help.html");
            }
        });

        ((TextView) findViewById(R.id.pusoyMulti)).setAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
        ((TextView) findViewById(R.id.pusoyMulti)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Multi player only shows a toast.
                prompt("Under Construction", Toast.LENGTH_SHORT);
            }
        });

        ((Button) findViewById(R.id.buttonCloseHelp)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.help_layout).setVisibility(View.INVISIBLE);
            }
        });

    }


    /***
     * get string resource value
     *
     * @param r
     * @return
     */
    private String getStringResource(int r) {
        Resources resources = getResources();
        return resources.getString(r);
    }

    /**
     * get integer resource value
     * @param r
     * @return
     */
    private int getIntResource(int r) {
        return getResources().getInteger(r);
    }

    /**
     * store a preference value when both key and value are set
     *
     * @param k
     * @param v
     */
    private void updatePreferences(String k, String v) {
        // Saves synchronously with commit. A null key or value is skipped without notice, and
        // preferencesEditor must already exist.
        if (k != null && v != null) {
            preferencesEditor.putString(k, v);
            preferencesEditor.commit();
        }
    }

    /**
     * register player
     */

    private void registerPlayer() {

        // Kept in the static field so the registration reply can switch this same dialog to its
        // welcome panel.
        registrationDialog = new Dialog(this);
        registrationDialog.setContentView(R.layout.register_cyrinix);
        registrationDialog.setTitle("Register to play");

        registrationDialog.findViewById(R.id.dialogButtonOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText playerNameField = (EditText) registrationDialog.findViewById(R.id.text_player_name);
                ProgressBar progressBar = (ProgressBar) registrationDialog.findViewById(R.id.progress_bar);
                progressBar.setVisibility(View.VISIBLE);
                String to = getString(R.string.cyrinix_pusoy);
                String name = playerNameField.getText().toString();
                // Needs a non-empty sender id from the cyrinix_pusoy resource and a non-empty
                // name. Otherwise the spinner hides and a toast asks for a name.
                if (!("".equals(to)) && !("".equals(name)) && name.length() > 0) {
                    // The RegistrationIntent service does the registration. Its outcome returns as
                    // the REGISTRATION_COMPLETE broadcast, followed by a REGISTER_NEW_CLIENT
                    // downstream reply that fills in the player.
                    Intent intent = new Intent(PusoyActivity.this, RegistrationIntent.class);
                    intent.putExtra(GameMatch.SENDER_ID, to);
                    intent.putExtra(GameMatch.PLAYER_NAME, name);
                    startService(intent);
                } else {
                    progressBar.setVisibility(View.INVISIBLE);
                    prompt("user name is required", Toast.LENGTH_SHORT);
                }
            }
        });

        registrationDialog.show();
    }

    /**
     * show a custom toast message
     * @param message
     * @param duration
     * @return
     */
    private Toast prompt(String message, int duration) {
        // Inflates the shared prompt layout, centres it and shows it as a custom toast; the
        // returned toast is already showing. A null message leaves the layout's own text.
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.prompt_cyrinix, (ViewGroup) findViewById(R.id.cyrinix_prompt));

        TextView text = (TextView) layout.findViewById(R.id.cyrinix_prompt_text);
        text.setShadowLayer(2, 1, 2, Color.BLACK);

        if (text != null && message != null) {
            text.setText(message);
            text.setTypeface(null, Typeface.BOLD);
        }

        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(duration);
        toast.setView(layout);
        toast.show();

        return toast;
    }

    /**
     * show custom alert
     * @param message
     */

    private void showCustomAlert(String message) {

        // Image-only toast: the text is hidden and a picture is picked by the result word. Winner,
        // Failed or Surrender, and Incorrect or Pusoy map to three images. Any other word leaves
        // the image view as the layout defines it.
        Context context = getApplicationContext();
        LayoutInflater inflater = getLayoutInflater();
        View toastRoot = inflater.inflate(R.layout.prompt_cyrinix, null);
        toastRoot.findViewById(R.id.cyrinix_prompt_text).setVisibility(View.INVISIBLE);

        toastRoot.findViewById(R.id.imageView).setVisibility(View.VISIBLE);
        if (message.equals("Winner")) {
            ((ImageView) toastRoot.findViewById(R.id.imageView)).setImageDrawable(getResources().getDrawable(R.drawable.youwin1));
        } else if (message.equals("Failed") || message.equals("Surrender")) {
            ((ImageView) toastRoot.findViewById(R.id.imageView)).setImageDrawable(getResources().getDrawable(R.drawable.failed));
        } else if (message.equals("Incorrect") || message.equals("Pusoy")) {
            ((ImageView) toastRoot.findViewById(R.id.imageView)).setImageDrawable(getResources().getDrawable(R.drawable.pusoy));
        }

        Toast toast = new Toast(context);

        toast.setView(toastRoot);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);

        toast.show();
    }


    private void launchMatchSetting() {
        // Minimum stake units from the game settings. Each step button below moves its bet by
        // exactly one of these units.
        final int minBetAmount = handler.getConfigValue(GameMatch.GameConfig.MIN_GAME_BET);
        final int minPusoyAmount = handler.getConfigValue(GameMatch.GameConfig.MIN_PUSOY_BET);

        // Playing needs strictly more tokens than the two minimums together. With minimums of 50
        // and 50, a player holding 100 is refused.
        if (handler.getPlayerToken() <= (minBetAmount + minPusoyAmount)) {
            new AlertDialog.Builder(this).setMessage("\n\nYou do not have enough token to play.\n" +
                    "Try again after 10mins to win 1000 token remards\n")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();
        } else {

            // Bet dialog. Fast mode is reset to off each time it opens, and the checkbox toggles
            // it; matchCountdown and the rematch countdown read it to choose their durations.
            final Dialog matchSettingDialog = new Dialog(this);
            matchSettingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            matchSettingDialog.setContentView(R.layout.setting_cyrinix);
            matchSettingDialog.show();
            handler.setGameFastMode(false);
            CheckBox fastModeCheckBox = (CheckBox) matchSettingDialog.findViewById(R.id.fastMode);
            fastModeCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        ((TextView) matchSettingDialog.findViewById(R.id.fastModeTime)).setText("60s");
                        handler.setGameFastMode(true);
                    } else {
                        ((TextView) matchSettingDialog.findViewById(R.id.fastModeTime)).setText("120s");
                        handler.setGameFastMode(false);
                    }
                }
            });

            // Both bets start at their minimums each time the dialog opens. getBetAmount is the
            // stake shown in red, and the buttons below check it against the token balance.
            handler.setGameSetting(minBetAmount, minPusoyAmount, 0, 0, 0, 0, 0);
            TextView tokenTextView = (TextView) matchSettingDialog.findViewById(R.id.match_setting_token);
            tokenTextView.setText(Integer.toString(handler.getPlayerToken()));

            final TextView betAmountTextView = (TextView) matchSettingDialog.findViewById(R.id.match_setting_bet);
            betAmountTextView.setText(Integer.toString(handler.getBetAmount()));
            betAmountTextView.setTextColor(Color.RED);

            TextView scoreTextView = (TextView) matchSettingDialog.findViewById(R.id.match_setting_score);
            scoreTextView.setText(Integer.toString(handler.getPlayerScore()));

            TextView levelTextView = (TextView) matchSettingDialog.findViewById(R.id.match_setting_level);
            levelTextView.setText(Integer.toString(handler.getMatchGameLevel()));

            List<String> spinnerArray = new ArrayList<String>();
            // The level spinner offers Level 1 up to the handler's current match level.
            for (int i = 1; i <= handler.getMatchGameLevel(); i++) {
                spinnerArray.add("Level " + i);
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerArray);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            Spinner spinner = (Spinner) matchSettingDialog.findViewById(R.id.match_setting_type_spinner);
            spinner.setAdapter(adapter);

            ((TextView) matchSettingDialog.findViewById(R.id.setting_match_caption)).setShadowLayer(1, 1, 2, Color.BLACK);
            final TextView matchBetAmount = (TextView) matchSettingDialog.findViewById(R.id.setting_match_amount);

            final TextView matchBetDecrease = (TextView) matchSettingDialog.findViewById(R.id.setting_match_decrease);
            final TextView matchBetIncrease = (TextView) matchSettingDialog.findViewById(R.id.setting_match_increase);

            final TextView matchPusoyAmount = (TextView) matchSettingDialog.findViewById(R.id.setting_pusoy_token);
            final TextView matchPusoyDecrease = (TextView) matchSettingDialog.findViewById(R.id.setting_pusoy_decrease);
            final TextView matchPusoyIncrease = (TextView) matchSettingDialog.findViewById(R.id.setting_pusoy_increase);

            matchBetAmount.setText(Integer.toString(handler.getGameBet()));
            // Decreasing is possible only while the game bet is above its minimum.
            matchBetDecrease.setEnabled(handler.getGameBet() > minBetAmount);
            matchBetDecrease.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Steps down one unit; for example, a game bet of 100 with a unit of 50 drops
                    // to 50, and the decrease button disables. The increase buttons come back once
                    // the smaller stake leaves room for another unit.
                    if (handler.getGameBet() > minBetAmount) {
                        handler.setGameSetting(handler.getGameBet() - minBetAmount, handler.getPusoyBet(), 0, 0, 0, 0, 0);
                        betAmountTextView.setText(Integer.toString(handler.getBetAmount()));
                        matchBetAmount.setText(Integer.toString(handler.getGameBet()));
                        if (handler.getGameBet() <= minBetAmount) {
                            matchBetDecrease.setEnabled(false);
                            matchBetAmount.setTextColor(Color.RED);
                        } else {
                            matchBetAmount.setTextColor(Color.BLACK);
                        }
                        if (!matchBetIncrease.isEnabled() && (handler.getBetAmount() - minBetAmount) < handler.getPlayerToken()) {
                            matchBetIncrease.setEnabled(true);
                        }
                        if (!matchPusoyIncrease.isEnabled() && (handler.getBetAmount() + minPusoyAmount) < handler.getPlayerToken()) {
                            matchPusoyIncrease.setEnabled(true);
                            matchPusoyAmount.setTextColor(Color.BLACK);
                        }
                    } else {
                        matchBetDecrease.setEnabled(false);
                        matchBetAmount.setTextColor(Color.RED);
                    }
                }
            });

            matchBetIncrease.setEnabled(handler.getGameBet() >= minBetAmount);
            matchBetIncrease.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Steps up one unit while the stake does not exceed the balance, then disables
                    // both increase buttons if one more unit of either bet would pass it. With 300
                    // tokens, a stake of 250 and a unit of 50, the step is taken, and 300 plus 50
                    // then disables increase.
                    if (handler.getBetAmount() <= handler.getPlayerToken()) {
                        handler.setGameSetting(handler.getGameBet() + minBetAmount, handler.getPusoyBet(), 0, 0, 0, 0, 0);
                        betAmountTextView.setText(Integer.toString(handler.getBetAmount()));
                        matchBetAmount.setText(Integer.toString(handler.getGameBet()));
                        matchBetAmount.setTextColor(Color.BLACK);

                        if (!matchBetDecrease.isEnabled()) {
                            matchBetDecrease.setEnabled(handler.getGameBet() > minBetAmount);
                        }
                        if ((handler.getBetAmount() + minBetAmount) > handler.getPlayerToken()) {
                            matchBetIncrease.setEnabled(false);
                            matchBetAmount.setTextColor(Color.RED);
                        }
                        if ((handler.getBetAmount() + minPusoyAmount) > handler.getPlayerToken()) {
                            matchPusoyIncrease.setEnabled(false);
                            matchPusoyAmount.setTextColor(Color.RED);
                        }
                    } else {
                        matchBetAmount.setTextColor(Color.RED);
                    }
                }
            });

            ((TextView) matchSettingDialog.findViewById(R.id.setting_pusoy_caption)).setShadowLayer(1, 1, 2, Color.BLACK);

            matchPusoyAmount.setText(Integer.toString(handler.getPusoyBet()));
            matchPusoyDecrease.setEnabled(handler.getPusoyBet() > minPusoyAmount);
            matchPusoyDecrease.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same stepping for the pusoy bet. The game bet's increase returns only while
                    // the game bet is above its minimum and both units still fit in the balance.
                    if (handler.getPusoyBet() > minPusoyAmount) {
                        handler.setGameSetting(handler.getGameBet(), handler.getPusoyBet() - minPusoyAmount, 0, 0, 0, 0, 0);
                        betAmountTextView.setText(Integer.toString(handler.getBetAmount()));
                        matchPusoyAmount.setText(Integer.toString(handler.getPusoyBet()));
                        if (handler.getPusoyBet() <= minPusoyAmount) {
                            matchPusoyDecrease.setEnabled(false);
                            matchPusoyAmount.setTextColor(Color.RED);
                        } else {
                            matchPusoyAmount.setTextColor(Color.BLACK);
                        }
                        if (!matchPusoyIncrease.isEnabled() && (handler.getBetAmount() - minPusoyAmount) < handler.getPlayerToken()) {
                            matchPusoyIncrease.setEnabled(true);
                        }
                        if (!matchBetIncrease.isEnabled() && (handler.getGameBet() > minBetAmount) && (handler.getBetAmount() + minPusoyAmount + minBetAmount) < handler.getPlayerToken()) {
                            matchBetIncrease.setEnabled(true);
                            matchBetAmount.setTextColor(Color.BLACK);
                        }
                    } else {
                        matchPusoyDecrease.setEnabled(false);
                        matchPusoyAmount.setTextColor(Color.RED);
                    }
                }
            });

            matchPusoyIncrease.setShadowLayer(1, 1, 2, Color.BLACK);
            matchPusoyIncrease.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Mirror of the game bet increase, applied to the pusoy bet.
                    if (handler.getBetAmount() <= handler.getPlayerToken()) {
                        handler.setGameSetting(handler.getGameBet(), handler.getPusoyBet() + minPusoyAmount, 0, 0, 0, 0, 0);
                        betAmountTextView.setText(Integer.toString(handler.getBetAmount()));
                        matchPusoyAmount.setText(Integer.toString(handler.getPusoyBet()));
                        matchPusoyAmount.setTextColor(Color.BLACK);
                        if (!matchPusoyDecrease.isEnabled()) {
                            matchPusoyDecrease.setEnabled(handler.getPusoyBet() > minPusoyAmount);
                        }
                        if ((handler.getBetAmount() + minPusoyAmount) > handler.getPlayerToken()) {
                            matchPusoyIncrease.setEnabled(false);
                            matchPusoyAmount.setTextColor(Color.RED);
                        }
                        if ((handler.getBetAmount() + minBetAmount) > handler.getPlayerToken()) {
                            matchBetIncrease.setEnabled(false);
                            matchBetAmount.setTextColor(Color.RED);
                        }
                    } else {
                        matchPusoyAmount.setTextColor(Color.RED);
                    }
                }
            });

            ((TextView) matchSettingDialog.findViewById(R.id.setting_headAce_caption)).setShadowLayer(1, 1, 2, Color.BLACK);
            ((TextView) matchSettingDialog.findViewById(R.id.setting_luck_caption)).setShadowLayer(1, 1, 2, Color.BLACK);

            // Play maps the spinner text back to a level. Text other than Level 1 to Level 4
            // leaves the level unchanged.
            Button playPusoy = (Button) matchSettingDialog.findViewById(R.id.game_setting_play);
            playPusoy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    matchSettingDialog.dismiss();
                    String selectedLevel = spinner.getSelectedItem().toString();

                    if (selectedLevel.equals("Level 1")) {
                        handler.setGameMatchLevel(1);
                    } else if (selectedLevel.equals("Level 2")) {
                        handler.setGameMatchLevel(2);
                    } else if (selectedLevel.equals("Level 3")) {
                        handler.setGameMatchLevel(3);
                    } else if (selectedLevel.equals("Level 4")) {
                        handler.setGameMatchLevel(4);
                    }
                    // The state was set to SETTING when this dialog was built, and the match
                    // starts only if that state ranks at or above MENUS.
                    if (handler.getState().state() >= GameMatch.State.MENUS.state()) {
                        new CreateGameMatchTask().execute();
                    }
                }
            });

            Button multiPlayerTask = (Button) matchSettingDialog.findViewById(R.id.game_join_multiplayer);
            multiPlayerTask.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            Button cancelSetting = (Button) matchSettingDialog.findViewById(R.id.game_setting_cancel);
            cancelSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancelling leaves the state at SETTING.
                    matchSettingDialog.cancel();
                }
            });
            // Set as soon as the dialog is built, before any button is pressed. From here on, the
            // receiver accepts deal replies.
            handler.setState(GameMatch.State.SETTING);
        }

    }

    /**
     * clear the match layouts
     *
     * @param updateState also clear the card layout and go back to the menu state
     */

    private void resetMatchFrameLayout(boolean updateState) {
        // true also empties the card layer and returns the state to MENUS. The player and
        // drop-zone layers are emptied in both cases, and null layers, as before the first match,
        // are skipped.
        if (updateState) {
            if (frameMatchCardLayout != null) {
                frameMatchCardLayout.destroyDrawingCache();
                frameMatchCardLayout.removeAllViews();
                frameMatchCardLayout.clearAnimation();
                frameMatchCardLayout.refreshDrawableState();
            }
            handler.setState(GameMatch.State.MENUS);
        }
        if (frameMatchPlayerLayout != null) {
            frameMatchPlayerLayout.destroyDrawingCache();
            frameMatchPlayerLayout.removeAllViews();
            frameMatchPlayerLayout.clearAnimation();
            frameMatchPlayerLayout.refreshDrawableState();
        }
        if (frameDropZoneLayout != null) {
            frameDropZoneLayout.destroyDrawingCache();
            frameDropZoneLayout.removeAllViews();
            frameDropZoneLayout.clearAnimation();
            frameDropZoneLayout.refreshDrawableState();
        }
        // Every call ends with no game started and an INTACT revoke.
        handler.setGameStarted(false);
        handler.setRevoke(GameMatch.Revoke.INTACT);
    }

    /**
     * frame layout lesser drop zone
     */

    private void cyrinixDropzoneLayout() {
        // Empties the player and drop-zone layers without changing state, then draws one faded
        // face-down outline per hand slot along the drop-zone row.
        resetMatchFrameLayout(false);
        for (int c_count = 1; c_count <= GameMatch.CARD_HAND_MAX; c_count++) {
            ImageView image = new ImageView(this);
            image.setImageBitmap(cardBitmap.get(0));
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            // Slot n sits at GAME_START_X + (n - 1) * (CARD_WIDTH + CARD_SEPARTOR_GAP). With a
            // start of 40, a width of 106 and a gap of 4, slot 4 lands at 370.
            params.setMargins(
                    device.get(PusoyUtils.CyriNix.GAME_START_X) +
                            ((c_count > 1) ? (device.get(PusoyUtils.CyriNix.CARD_WIDTH) * (c_count - 1)) : 0) +
                            ((c_count > 1) ? (device.get(PusoyUtils.CyriNix.CARD_SEPARTOR_GAP) * (c_count - 1)) : 0),
                    device.get(PusoyUtils.CyriNix.GAME_DROP_ZONE_Y), 0, 0);
            image.setLayoutParams(params);
            // The tint marks the sets: slots 1 to 3 (head) gray, 4 to 8 (body) light gray, and 9
            // onward (stand) dark gray. These are the same slot ranges arrangeMatchSet uses.
            if (c_count > 8) {
                image.setColorFilter(Color.DKGRAY);
            } else if (c_count > 3) {
                image.setColorFilter(Color.LTGRAY);
            } else {
                image.setColorFilter(Color.GRAY);
            }
            // Alpha 60 out of 255 keeps the outlines faint behind real cards.
            image.setAlpha(60);
            image.destroyDrawingCache();
            frameMatchPlayerLayout.addView(image);
        }
    }

    /**
     * set card name for linking on what resource name to map
     *
     * @param drawableName
     * @return drawable
     */
    private int getDrawable(String drawableName) {
        // Looks up a drawable by card name. getIdentifier returns 0 when no drawable has that
        // name, so the handler's card names must match drawable names.
        return getResources().getIdentifier(drawableName, "drawable", getPackageName());

    }

    /**
     * set delay value to pause thread
     *
     * @param x
     */
    private void sleepDelay(long x) {
        // Blocks the calling thread; an interrupt is printed and swallowed. onBackPressed and the
        // match clock's onFinish call this on the main thread.
        try {
            Thread.sleep(x);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * start delay process information
     *
     * @return
     */
    private int createMatchProgressStatus() {
        // Called repeatedly from CreateGameMatchTask.doInBackground. Below 40 no branch adds
        // anything, so it spins until the deal reply sets 40. From there it adds random steps that
        // shrink as the bar fills: 1 to 9 below 60, 1 to 8 below 75, 1 to 7 below 88, 1 to 2 below
        // 95, then 1. Once the value passes 60 it sleeps 400 ms and returns, so the caller can
        // publish it. Example: 40, 47, 55, 63 returns 63. Because steps above 88 are small, it
        // ends at exactly 100.
        while (createMatchProgress < 100) {
            if (createMatchProgress >= 40 && createMatchProgress < 60) {
                createMatchProgress += new Random().nextInt(9) + 1;
            } else if (createMatchProgress >= 60 && createMatchProgress < 75) {
                createMatchProgress += new Random().nextInt(8) + 1;
            } else if (createMatchProgress >= 75 && createMatchProgress < 88) {
                createMatchProgress += new Random().nextInt(7) + 1;
            } else if (createMatchProgress >= 88 && createMatchProgress < 95) {
                createMatchProgress += new Random().nextInt(2) + 1;
            } else if (createMatchProgress >= 95) {
                createMatchProgress += 1;
            }
            if (createMatchProgress > 60) {
                sleepDelay(400);
                break;
            } else if (createMatchProgress > 70) {
                sleepDelay(400);
                break;
            } else if (createMatchProgress > 80) {
                sleepDelay(400);
                break;
            } else if (createMatchProgress > 95) {
                break;
            }
        }
        return createMatchProgress;
    }

    /**
     * set device information
     */

    private void initDeviceConfig() {
        // dimensions
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The screen is treated as 18 columns by 10 rows, and a card fills one cell by integer
        // division. On 1920 by 1080, a card is 106 by 108, with halves of 53 and 54.
        device = new HashMap<>();
        device.put(PusoyUtils.CyriNix.DEVICE_WIDTH_FULL, size.x);
        device.put(PusoyUtils.CyriNix.DEVICE_WIDTH_HALF, size.x / 2);
        device.put(PusoyUtils.CyriNix.DEVICE_HEIGHT_FULL, size.y);
        device.put(PusoyUtils.CyriNix.DEVICE_HEIGHT_HALF, size.y / 2);
        // card config
        device.put(PusoyUtils.CyriNix.DEVICE_WIDTH_COUNT, 18);
        device.put(PusoyUtils.CyriNix.DEVICE_HEIGHT_COUNT, 10);
        device.put(PusoyUtils.CyriNix.CARD_WIDTH, (device.get(PusoyUtils.CyriNix.DEVICE_WIDTH_FULL) / device.get(PusoyUtils.CyriNix.DEVICE_WIDTH_COUNT)));
        device.put(PusoyUtils.CyriNix.CARD_HEIGHT, (device.get(PusoyUtils.CyriNix.DEVICE_HEIGHT_FULL) / device.get(PusoyUtils.CyriNix.DEVICE_HEIGHT_COUNT)));
        device.put(PusoyUtils.CyriNix.CARD_WIDTH_HALF, device.get(PusoyUtils.CyriNix.CARD_WIDTH) / 2);
        device.put(PusoyUtils.CyriNix.CARD_HEIGHT_HALF, device.get(PusoyUtils.CyriNix.CARD_HEIGHT) / 2);
        // A gap of 4 pixels sits between cards, and the separator width is that gap times the hand
        // size.
        device.put(PusoyUtils.CyriNix.CARD_SEPARTOR_GAP, 4);
        device.put(PusoyUtils.CyriNix.CARD_SEPARTOR_WIDTH, device.get(PusoyUtils.CyriNix.CARD_SEPARTOR_GAP) * GameMatch.CARD_HAND_MAX);
        device.put(PusoyUtils.CyriNix.CARD_SEPARTOR_WIDTH_HALF, device.get(PusoyUtils.CyriNix.CARD_SEPARTOR_WIDTH) / 2);

        // match decision layout
        int game_start_x = (device.get(PusoyUtils.CyriNix.DEVICE_WIDTH_HALF) - ((device.get(PusoyUtils.CyriNix.CARD_WIDTH) * GameMatch.CARD_HAND_MAX) / 2));
        // The start x centres a full row of hand cards and moves it left by half the total gaps,
        // so the row including its gaps is centred on the screen.
        device.put(PusoyUtils.CyriNix.GAME_START_X, (game_start_x - device.get(PusoyUtils.CyriNix.CARD_SEPARTOR_WIDTH_HALF)));
        // The head holds three cards, so the body boundary sits three card widths right of the
        // start plus 9 pixels. The stand boundary is five more card widths plus 19. isCardArrange
        // sorts drops by these two boundaries.
        device.put(PusoyUtils.CyriNix.GAME_BODY_X, device.get(PusoyUtils.CyriNix.GAME_START_X) + (device.get(PusoyUtils.CyriNix.CARD_WIDTH) * 3) + 9);
        device.put(PusoyUtils.CyriNix.GAME_STAND_X, device.get(PusoyUtils.CyriNix.GAME_BODY_X) + (device.get(PusoyUtils.CyriNix.CARD_WIDTH) * 5) + 19);
        // The end x is measured from the separator width rather than from the start.
        // arrangeDropZone replaces it only when it is zero.
        device.put(PusoyUtils.CyriNix.GAME_END_X, device.get(PusoyUtils.CyriNix.CARD_SEPARTOR_WIDTH) + (device.get(PusoyUtils.CyriNix.CARD_WIDTH) * 11));

        // Rows are measured in card heights: the hand at 7, the drop check line at 8, the drop row
        // at 8.5 and its captions at 9.5. With 108-pixel cards, that gives y values of 756, 864,
        // 918 and 1026.
        device.put(PusoyUtils.CyriNix.GAME_DROP_ZONE_Y, ((device.get(PusoyUtils.CyriNix.CARD_HEIGHT) * 9) - device.get(PusoyUtils.CyriNix.CARD_HEIGHT_HALF)));
        device.put(PusoyUtils.CyriNix.GAME_DROP_ZONE_INFO_Y, (device.get(PusoyUtils.CyriNix.CARD_HEIGHT) * 9) + device.get(PusoyUtils.CyriNix.CARD_HEIGHT_HALF));
        device.put(PusoyUtils.CyriNix.GAME_HAND_ZONE_Y, (device.get(PusoyUtils.CyriNix.CARD_HEIGHT) * 7));

        device.put(PusoyUtils.CyriNix.DROP_ZONE_CHECK_Y, (device.get(PusoyUtils.CyriNix.CARD_HEIGHT) * 8));

        // Result rows for up to three players in loadMatchResults, at card rows 2, 4 and 6.
        device.put(PusoyUtils.CyriNix.MATCH_PLAYER1_Y, (device.get(PusoyUtils.CyriNix.CARD_HEIGHT) * 2));
        device.put(PusoyUtils.CyriNix.MATCH_PLAYER2_Y, (device.get(PusoyUtils.CyriNix.CARD_HEIGHT) * 4));
        device.put(PusoyUtils.CyriNix.MATCH_PLAYER3_Y, (device.get(PusoyUtils.CyriNix.CARD_HEIGHT) * 6));

        // animation information
        device.put(PusoyUtils.CyriNix.CARD_ANIM_START_OFFSET, 500);
        device.put(PusoyUtils.CyriNix.CARD_ANIM_DURATION, 500);
    }

    /**
     * initialize TextView values
     *
     * @param x view id and index in gameMatchInfo
     */
    private final TextView playerMatchTextInfo(int x, String xText, boolean animate, int textSize, int pX, int pY, String direction) {
        // Builds a positioned label, stores it in gameMatchInfo under its id, and returns it
        // without adding it to a layout, which the caller does. A second call with the same id
        // replaces the array entry.
        TextView textInfo = new TextView(this);
        textInfo.setId(x);
        textInfo.setText(xText);
        textInfo.setTextSize(textSize);
        if (animate) {
            textInfo.setTypeface(null, Typeface.BOLD);
            textInfo.setShadowLayer(2, 1, 1, Color.BLACK);
        }
        // measure(0, 0) gives the text's natural size as styled so far, before the asset font
        // below is applied. The direction offsets here and other methods' getMeasuredWidth and
        // getMeasuredHeight calls use this size.
        textInfo.measure(0, 0);
        Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/Acme-Regular.ttf");
        textInfo.setTypeface(typeFace);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // The direction shifts the point by the label's size, so the label is anchored at another
        // corner. For example, pY 900 with a measured height of 40 and LESS_HEIGHT puts the
        // label's top at 860, just above the point. A null or unknown direction keeps the point.
        if (direction != null) {
            switch (direction) {
                case "PLUS_WIDTH":
                    pX = pX + textInfo.getMeasuredWidth();
                    break;
                case "LESS_WIDTH":
                    pX = pX - textInfo.getMeasuredWidth();
                    break;
                case "PLUS_HEIGHT":
                    pY = pY + textInfo.getMeasuredHeight();
                    break;
                case "LESS_HEIGHT":
                    pY = pY - textInfo.getMeasuredHeight();
                    break;
                case "LESS_WIDTH_HEIGHT":
                    pX = pX - textInfo.getMeasuredWidth();
                    pY = pY - textInfo.getMeasuredHeight();
                    break;
            }
        }
        params.setMargins(pX, pY, 0, 0);
        textInfo.setLayoutParams(params);
        gameMatchInfo[x] = textInfo;
        return textInfo;
    }

    /**
     * animate TextView values
     * @param x
     * @param animate
     */
    private final void animateMatchInfo(int x, String animate) {
        // Ids passed here, such as hand_card or rematch, must fall in this slot range, or the call
        // does nothing.
        if (x > 52 && x <= 88) {
            if (animate != null && gameMatchInfo[x] != null) {
                gameMatchInfo[x].clearAnimation();
                gameMatchInfo[x].destroyDrawingCache();
                ScaleAnimation anim = null;

                // SCALE_LEFT_RIGHT grows the width from 0 to full around the centre. The two SCAL_
                // variants grow to double width from the right edge, and the UP one also doubles
                // the height. The FADE_ names attach the fade resources instead, and any other
                // name only clears the label's animation.
                if (animate.equals("SCALE_LEFT_RIGHT")) {
                    anim = new ScaleAnimation(0, 1, 1, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1);
                } else if (animate.equals("SCAL_RIGHT_LEFT")) {
                    anim = new ScaleAnimation(0, 2, 1, 1, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0.5f);
                } else if (animate.equals("SCAL_RIGHT_LEFT_UP")) {
                    anim = new ScaleAnimation(0, 2, 1, 2, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0.5f);
                } else if (animate.equals("FADE_OUT")) {
                    anim = null;
                    gameMatchInfo[x].setAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
                } else if (animate.equals("FADE_IN")) {
                    anim = null;
                    gameMatchInfo[x].setAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
                }
                if (anim != null) {
                    anim.setDuration(600);
                    gameMatchInfo[x].startAnimation(anim);
                }
            }
        }
    }

    /**
     * animate and update TextView value
     *
     * @param updateView
     * @param current
     * @param total
     */
    private final void updateTextAmount(final TextView updateView, int current, int total) {
        // Counts the label from current to total over two seconds. Integer values are interpolated
        // as integers, so every frame shows a whole number; for example, 1000 to 1240 passes
        // through the values in between.
        ValueAnimator animator = new ValueAnimator();
        animator.setObjectValues(current, total);
        animator.setDuration(2000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (updateView != null) {
                    updateView.setText("" + animation.getAnimatedValue());
                }
            }
        });
        animator.start();
    }

    /**
     * Generate random number between 1 to hand cards maximum count
     * @return randNum
     */
    private static int randInt() {
        // Random value from 1 to CARD_HAND_MAX, used as a pixel jitter so contender cards pile
        // unevenly.
        return new Random().nextInt(GameMatch.CARD_HAND_MAX) + 1;
    }


    /**
     * Surrender the match: lay the remaining hand cards down and grey them out
     */
    private void surrenderMatch() {
        // Stops dragging, marks the surrender, then moves every hand card into the first free
        // slots of the drop-zone row and greys it, greying the cards already placed as well. The
        // match clock's onFinish then sees GAME_SURRENDER with SURRENDER and validates instead of
        // timing out.
        enableCardListener(false);
        handler.setRevoke(GameMatch.Revoke.SURRENDER);
        handler.setState(GameMatch.State.GAME_SURRENDER);

        if (handler.getPlayerCardMap(GameMatch.Position.HAND) != null) {
            int counter = 0;
            boolean headSet = true;
            boolean headBody = true;
            boolean headStand = true;

            // counter is the 1-based slot the card moves to. The first time it enters a set's
            // range, it jumps past the cards already in that set. Example: with 2 head cards, the
            // first hand card gets 0 + 2 + 1 = 3 and fills slot 3; with an empty body, the next
            // card gets slot 4.
            for (Integer card : handler.getPlayerCardMap(GameMatch.Position.HAND)) {
                // head
                if (counter <= 2) {
                    if (handler.getPlayerCardMap(GameMatch.Position.HEAD) != null && headSet) {
                        for (Integer i : handler.getPlayerCardMap(GameMatch.Position.HEAD)) {
                            ((ImageView) findViewById(i)).setColorFilter(Color.argb(150, 155, 155, 155), PorterDuff.Mode.SRC_ATOP);
                        }
                        headSet = false;
                        counter += (handler.getPlayerCardMap(GameMatch.Position.HEAD).size() + 1);
                    } else {
                        counter++;
                    }
                } else if (counter > 2 && counter < 8) {
                    if (handler.getPlayerCardMap(GameMatch.Position.BODY) != null && headBody) {
                        for (Integer i : handler.getPlayerCardMap(GameMatch.Position.BODY)) {
                            ((ImageView) findViewById(i)).setColorFilter(Color.argb(150, 155, 155, 155), PorterDuff.Mode.SRC_ATOP);
                        }
                        headBody = false;
                        counter += (handler.getPlayerCardMap(GameMatch.Position.BODY).size() + 1);
                    } else {
                        counter++;
                    }
                } else if (counter > 7) {
                    if (handler.getPlayerCardMap(GameMatch.Position.STAND) != null && headStand) {
                        for (Integer i : handler.getPlayerCardMap(GameMatch.Position.STAND)) {
                            ((ImageView) findViewById(i)).setColorFilter(Color.argb(150, 155, 155, 155), PorterDuff.Mode.SRC_ATOP);
                        }
                        headStand = false;
                        counter += (handler.getPlayerCardMap(GameMatch.Position.STAND).size() + 1);
                    } else {
                        counter++;
                    }
                }

                // Slot positions follow the outline row formula, and each move starts 200 ms after
                // the previous slot's move.
                ObjectAnimator animX = ObjectAnimator.ofFloat(findViewById(card),
                        "x",
                        device.get(PusoyUtils.CyriNix.GAME_START_X) + ((device.get(PusoyUtils.CyriNix.CARD_WIDTH) * (counter - 1))) +
                                (device.get(PusoyUtils.CyriNix.CARD_SEPARTOR_GAP) * (counter - 1)));
                ObjectAnimator animY = ObjectAnimator.ofFloat(findViewById(card),
                        "y",
                        device.get(PusoyUtils.CyriNix.GAME_DROP_ZONE_Y));
                AnimatorSet anim = new AnimatorSet();
                anim.playTogether(animX, animY);
                anim.setStartDelay((counter - 1) * 200);
                anim.start();
                ((ImageView) findViewById(card)).setColorFilter(Color.argb(150, 155, 155, 155), PorterDuff.Mode.SRC_ATOP);
            }
        }
        // The hand labels fade and the count clears, and the surrender button is disabled so it
        // cannot be pressed twice.
        animateMatchInfo(getIntResource(R.integer.hand_card), "FADE_OUT");
        animateMatchInfo(getIntResource(R.integer.hand_card_count), "FADE_OUT");
        gameMatchInfo[getIntResource(R.integer.hand_card_count)].setText("");
        findViewById(R.id.surrenderMatch).setEnabled(false);
    }


    /**
     * Start match
     */
    private void launchNewDroidMatch() {
        // Deals the round. It needs a HAND entry in the card map and at least one contender. Each
        // card starts face down at the bottom-right corner and spins to a seat in turn; the
        // player's cards go to the hand row and turn face up when they land.
        if (handler.getPlayerCardMap().containsKey(GameMatch.Position.HAND)) {
            int challengerCount = handler.getPlayerCount();
            if (challengerCount > 0) {
                handler.setGameStarted(true);
                int cCount = 1;
                int pCount = 1;
                int cardCount = 1;
                frameMatchCardLayout.clearAnimation();
                frameMatchCardLayout.destroyDrawingCache();

                // The deal stops early once a revoke is pending.
                for (int i = 1; i < handler.getMatchCard().size() && !(handler.isAction(GameMatch.Action.REVOKE_MATCH)); i++) {

                    final ImageView image = new ImageView(this);
                    image.setImageBitmap(cardBitmap.get(0));
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(
                            device.get(PusoyUtils.CyriNix.DEVICE_WIDTH_FULL) - device.get(PusoyUtils.CyriNix.CARD_WIDTH) - device.get(PusoyUtils.CyriNix.CARD_SEPARTOR_GAP),
                            device.get(PusoyUtils.CyriNix.DEVICE_HEIGHT_FULL) - device.get(PusoyUtils.CyriNix.CARD_HEIGHT) - device.get(PusoyUtils.CyriNix.CARD_SEPARTOR_GAP),
                            0, 0);
                    image.setLayoutParams(params);
                    image.destroyDrawingCache();
                    image.clearAnimation();
                    image.bringToFront();
                    frameMatchCardLayout.addView(image);

                    ObjectAnimator rotate = ObjectAnimator.ofFloat(image, "rotation", 0, 360);
                    final int countCard;
                    // Seat 1 is the player. Seats 2, 3 and 4 are contender piles at the right, top
                    // and left, each jittered by randInt.
                    if (pCount == 1) {
                        countCard = cardCount;
                        cardCount++;
                        // The player's k-th dealt card shows matchCard entry k - 1 and takes the
                        // card value as its view id, which CardTouchListener and findViewById use
                        // later.
                        final int card = (cCount - 1);
                        image.setId(handler.getValue(handler.getCardName(handler.getMatchCard().get(card))));
                        ObjectAnimator animX = ObjectAnimator.ofFloat(image,
                                "x",
                                device.get(PusoyUtils.CyriNix.GAME_START_X) + (cCount > 1 ? (device.get(PusoyUtils.CyriNix.CARD_WIDTH) * (cCount - 1)) : 0) + (cCount > 1 ? (device.get(PusoyUtils.CyriNix.CARD_SEPARTOR_GAP) * (cCount - 1)) : 0));
                        ObjectAnimator animY = ObjectAnimator.ofFloat(image,
                                "y",
                                device.get(PusoyUtils.CyriNix.GAME_HAND_ZONE_Y));
                        final AnimatorSet anim = new AnimatorSet();
                        anim.playTogether(animX, animY, rotate);
                        // Cards leave 200 ms apart in deal order.
                        anim.setStartDelay((i) * 200);
                        anim.start();
                        anim.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                image.setImageBitmap(cardBitmap.get(handler.getMatchCard().get(card)));
                                // countCard is the player's dealt-card number. One card before the
                                // last, the clock label reads Starting. On the last card the match
                                // clock starts, the hand is redrawn through arrangeCardSet, which
                                // also enables dragging, and surrender unlocks.
                                if (countCard == (GameMatch.CARD_HAND_MAX - 1)) {
                                    final TextView playerCountDown = (TextView) findViewById(R.id.player_count_down);
                                    if (playerCountDown != null) {
                                        playerCountDown.setTextColor(Color.BLACK);
                                        playerCountDown.setText("Starting");
                                    }
                                } else if (countCard >= GameMatch.CARD_HAND_MAX) {
                                    matchCountdown();
                                    arrangeCardSet((handler.getCardName(handler.getMatchCard().get(card))), GameMatch.Position.HAND);
                                    if (findViewById(R.id.surrenderMatch) != null && !findViewById(R.id.surrenderMatch).isEnabled()) {
                                        findViewById(R.id.surrenderMatch).setEnabled(true);
                                    }
                                }
                                // The first card fades in the hand caption and creates the count
                                // label 10 pixels right of the caption's measured width. Later
                                // cards only update its number.
                                if (countCard == 1) {
                                    if (handler.isGameStarted()) {
                                        animateMatchInfo(getIntResource(R.integer.hand_card), "FADE_IN");
                                    }
                                    playerMatchTextInfo(getIntResource(R.integer.hand_card_count),
                                            Integer.toString(countCard),
                                            false,
                                            12,
                                            device.get(PusoyUtils.CyriNix.GAME_START_X) + device.get(PusoyUtils.CyriNix.CARD_SEPARTOR_GAP) + (gameMatchInfo[getIntResource(R.integer.hand_card)].getMeasuredWidth() + 10),
                                            (device.get(PusoyUtils.CyriNix.GAME_DROP_ZONE_Y) - device.get(PusoyUtils.CyriNix.CARD_HEIGHT) - (device.get(PusoyUtils.CyriNix.CARD_HEIGHT_HALF))),
                                            "LESS_HEIGHT");
                                    frameMatchPlayerLayout.addView(gameMatchInfo[getIntResource(R.integer.hand_card_count)]);
                                } else if (countCard > 1) {
                                    gameMatchInfo[getIntResource(R.integer.hand_card_count)].setText(Integer.toString(countCard));
                                }
                                // The listeners are removed so this end handler runs once per
                                // card.
                                animation.removeAllListeners();
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        });
                        cCount++;
                    } else if (pCount == 2) {
                        // Seat 2 pile at the right edge, two card heights above mid-screen.
                        ObjectAnimator animX = ObjectAnimator.ofFloat(image,
                                "x",
                                device.get(PusoyUtils.CyriNix.DEVICE_WIDTH_FULL) - device.get(PusoyUtils.CyriNix.CARD_WIDTH) - randInt());
                        ObjectAnimator animY = ObjectAnimator.ofFloat(image,
                                "y",
                                device.get(PusoyUtils.CyriNix.DEVICE_HEIGHT_HALF) - device.get(PusoyUtils.CyriNix.CARD_HEIGHT) - device.get(PusoyUtils.CyriNix.CARD_HEIGHT) - randInt());
                        AnimatorSet anim = new AnimatorSet();
                        anim.playTogether(animX, animY, rotate);
                        anim.setStartDelay((i) * 200);
                        anim.start();
                    } else if (pCount == 3) {
                        ObjectAnimator animX = ObjectAnimator.ofFloat(image,
                                "x",
                                device.get(PusoyUtils.CyriNix.DEVICE_WIDTH_HALF) - device.get(PusoyUtils.CyriNix.CARD_HEIGHT) - randInt());
                        ObjectAnimator animY = ObjectAnimator.ofFloat(image,
                                "y",
                                (randInt() + 20));
                        AnimatorSet anim = new AnimatorSet();
                        anim.playTogether(animX, animY, rotate);
                        anim.setStartDelay((i) * 200);
                        anim.start();
                    } else if (pCount == 4) {
                        ObjectAnimator animX = ObjectAnimator.ofFloat(image,
                                "x",
                                (randInt() + 10));
                        ObjectAnimator animY = ObjectAnimator.ofFloat(image,
                                "y",
                                device.get(PusoyUtils.CyriNix.DEVICE_HEIGHT_HALF) - device.get(PusoyUtils.CyriNix.CARD_HEIGHT) - device.get(PusoyUtils.CyriNix.CARD_HEIGHT) - randInt());
                        AnimatorSet anim = new AnimatorSet();
                        anim.playTogether(animX, animY, rotate);
                        anim.setStartDelay((i) * 200);
                        anim.start();
                    }
                    pCount++;

                    // Seat order after each card: one contender deals 1, 3, 1, 3, so the opponent
                    // sits on top. Two contenders deal 1, 2, 4 (right and left), and three deal 1,
                    // 2, 3, 4. These match the seats CreateGameMatchTask draws.
                    if (challengerCount == 1) {
                        if (pCount == 2) {
                            pCount = 3;
                        } else if (pCount > (challengerCount + 1)) {
                            pCount = 1;
                        }
                    } else if (challengerCount == 2) {
                        if (pCount == 3) {
                            pCount = 4;
                        } else if (pCount > (challengerCount + 1)) {
                            pCount = 1;
                        }
                    } else if (challengerCount == 3) {
                        if (pCount > (challengerCount + 1)) {
                            pCount = 1;
                        }
                    }
                }

                // The pot label in the top-right counts from 0 to the stake times the number of
                // players. With a stake of 100 and two contenders it reaches 300.
                playerMatchTextInfo(getIntResource(R.integer.match_bet_amount),
                        "0", true, 18,
                        (device.get(PusoyUtils.CyriNix.DEVICE_WIDTH_FULL) - device.get(PusoyUtils.CyriNix.CARD_HEIGHT)),
                        device.get(PusoyUtils.CyriNix.CARD_HEIGHT), null);
                frameMatchPlayerLayout.addView(gameMatchInfo[getIntResource(R.integer.match_bet_amount)]);
                updateTextAmount(
                        gameMatchInfo[getIntResource(R.integer.match_bet_amount)], 0, handler.getBetAmount() * (challengerCount + 1) // the player plus the contenders
                );
            }
        }
    }


    /**
     * load image or initialize bitmap
     * @param resources value from Resource
     * @param resId      The resource id of the image data
     * @return image bitmap
     */
    private Bitmap loadImage(Resources resources, int resId) {

        // Decodes a drawable and scales it to exactly one card cell. Width and height scale
        // separately, so the aspect ratio is not kept; a 500 by 726 image becomes 106 by 108 on a
        // 1920 by 1080 screen. The 360-degree rotation leaves the image as it was.
        Bitmap bitmapOrg = BitmapFactory.decodeResource(getResources(), resId);

        int width = bitmapOrg.getWidth();
        int height = bitmapOrg.getHeight();
        int newWidth = device.get(PusoyUtils.CyriNix.CARD_WIDTH);
        int newHeight = device.get(PusoyUtils.CyriNix.CARD_HEIGHT);

        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        matrix.postRotate(360);

        return Bitmap.createBitmap(bitmapOrg, 0, 0, width, height, matrix, true);
    }

    /**
     * card match count down
     */
    private void matchCountdown() {
        // Starts the match clock with the FAST_MODE or NORMAL_MODE length, chosen by the fast mode
        // flag, and one tick per CLOCK_THICK. Nothing starts if the countdown label is not on
        // screen.
        final TextView playerCountDown = (TextView) findViewById(R.id.player_count_down);

        if (playerCountDown != null) {
            countDownTimer = new CountDownTimer(handler.isGameFastMode() ?
                    handler.getConfigValue(GameMatch.GameConfig.FAST_MODE) : handler.getConfigValue(GameMatch.GameConfig.NORMAL_MODE), handler.getConfigValue(GameMatch.GameConfig.CLOCK_THICK)) {

                public void onTick(long millisUntilFinished) {
                    // The remaining ticks are split into hours, minutes and seconds, counting one
                    // tick as one second; with a tick of 1000, 75000 ms shows 1m15s. Under 15
                    // seconds the text turns red, and under 4 seconds it also pulses.
                    long sec = (millisUntilFinished / handler.getConfigValue(GameMatch.GameConfig.CLOCK_THICK)) % 60;
                    long min = (millisUntilFinished / handler.getConfigValue(GameMatch.GameConfig.CLOCK_THICK) / 60) % 60;
                    long hour = (millisUntilFinished / handler.getConfigValue(GameMatch.GameConfig.CLOCK_THICK) / 60 / 60) % 60;

                    if (min == 0 && sec < 4) {
                        playerCountDown.setTextColor(Color.RED);
                        playerCountDown.setText(sec + "s");
                        playerCountDown.setAnimation(AnimationUtils.loadAnimation(PusoyActivity.this, R.anim.scale));
                    } else if (min == 0 && sec < 15) {
                        playerCountDown.setTextColor(Color.RED);
                        playerCountDown.setText(sec + "s");
                    } else {
                        playerCountDown.setText((hour > 0 ? hour + "h" : "") + (min > 0 ? min + "m" : "") + sec + "s");
                    }

                }

                // At time-out, dragging stops and surrender is disabled. The arrangement counts as
                // complete only when head, body and stand all exist and together hold
                // CARD_HAND_MAX cards.
                public void onFinish() {
                    enableCardListener(false);
                    playerCountDown.setText("");
                    playerCountDown.invalidate();
                    ((Button) findViewById(R.id.surrenderMatch)).setEnabled(false);
                    boolean invalidate = true;
                    if (handler.getPlayerCardMap().get(GameMatch.Position.HEAD) == null ||
                            handler.getPlayerCardMap().get(GameMatch.Position.BODY) == null ||
                            handler.getPlayerCardMap().get(GameMatch.Position.STAND) == null) {
                        invalidate = false;
                    } else if (handler.getPlayerCardMap().get(GameMatch.Position.HEAD) != null &&
                            handler.getPlayerCardMap().get(GameMatch.Position.BODY) != null &&
                            handler.getPlayerCardMap().get(GameMatch.Position.STAND) != null) {

                        int cardMatchCount = handler.getPlayerCardMap().get(GameMatch.Position.HEAD).size()
                                + handler.getPlayerCardMap().get(GameMatch.Position.BODY).size();
                        cardMatchCount += handler.getPlayerCardMap().get(GameMatch.Position.STAND).size();
                        if (cardMatchCount != GameMatch.CARD_HAND_MAX) {
                            invalidate = false;
                        }
                    }
                    // An incomplete arrangement without a surrender becomes a time lapse. The
                    // state and revoke are set so loadPusoyMenu charges the penalty, after a
                    // two-second pause on the main thread. A surrender or a complete arrangement
                    // goes to validation.
                    if (!invalidate) {
                        if (!(handler.getState().equals(GameMatch.State.GAME_SURRENDER) &&
                                handler.getRevoke().equals(GameMatch.Revoke.SURRENDER))) {
                            handler.setState(GameMatch.State.GAME_TIMELAPSED);
                            handler.setRevoke(GameMatch.Revoke.TIMEOUT);
                            sleepDelay(2000);
                            loadPusoyMenu();
                        } else {
                            new ValidateGameMatchTask().execute();
                        }
                    } else {
                        new ValidateGameMatchTask().execute();
                    }
                }
            }.start();
        }
    }


    /**
     * Enable or disable dragging of the player's cards
     *
     * @param setState
     */
    private void enableCardListener(boolean setState) {
        // Attaches a new CardTouchListener to, or removes it from, every card view in every
        // position of the card map, and raises each view. Views are found by the raw card number,
        // which matches the ids set by arrangeHandCard and arrangeMatchSet only when
        // getValue(getCardName(n)) is n.
        for (GameMatch.Position p : handler.getPlayerCardMap().keySet()) {
            for (Integer card : handler.getPlayerCardMap().get(p)) {
                if (card > 0 && findViewById(card) != null) {
                    findViewById(card).setOnTouchListener(setState ? new CardTouchListener() : null);
                    findViewById(card).bringToFront();
                }
            }
        }
    }

    /**
     * place the card in the set where it was dropped
     *
     * @param card
     * @param x
     * @param y
     * @return
     */

    private boolean isCardArrange(String card, float x, float y) {
        // The drop point is the dragged view's top-left. Below the check line, x picks the set:
        // right of GAME_STAND_X goes to stand, between the boundaries to body, and left of
        // GAME_BODY_X to head, each only while not full (five, five and three cards). An x exactly
        // on a boundary places nothing, and above the line the card returns to the hand. With
        // 108-pixel cards, y 900 is past 864.
        if (y > device.get(PusoyUtils.CyriNix.DROP_ZONE_CHECK_Y)) {
            if (x > device.get(PusoyUtils.CyriNix.GAME_STAND_X)) {
                if (handler.getPlayerCardMap(GameMatch.Position.STAND) == null ||
                        handler.getPlayerCardMap(GameMatch.Position.STAND).size() != GameMatch.FIVE_CARDS) {
                    arrangeCardSet(card, GameMatch.Position.STAND);
                }
            } else if (x < device.get(PusoyUtils.CyriNix.GAME_STAND_X) && x > device.get(PusoyUtils.CyriNix.GAME_BODY_X)) {
                if (handler.getPlayerCardMap(GameMatch.Position.BODY) == null ||
                        handler.getPlayerCardMap(GameMatch.Position.BODY).size() != GameMatch.FIVE_CARDS) {
                    arrangeCardSet(card, GameMatch.Position.BODY);
                }
            } else if (x < device.get(PusoyUtils.CyriNix.GAME_BODY_X)) {
                if (handler.getPlayerCardMap(GameMatch.Position.HEAD) == null ||
                        handler.getPlayerCardMap(GameMatch.Position.HEAD).size() != 3) {
                    arrangeCardSet(card, GameMatch.Position.HEAD);
                }
            }
        } else {
            arrangeCardSet(card, GameMatch.Position.HAND);
        }
        // Returns false in every case, so ACTION_UP puts the dragged view back at its touch-down
        // margins. A placed card appears through the views the arrange methods rebuild.
        return false;
    }

    /**
     * Allocate drop set value to assign position
     *
     * @param card
     * @param position
     */
    private void arrangeCardSet(String card, GameMatch.Position position) {
        // Moves the card in the handler, then redraws. The order matters: arrangeHandCard empties
        // the card layer before arrangeMatchSet adds the placed sets to it, so swapping them would
        // erase the sets.
        handler.updateCardMatch(position, card);
        arrangeHandCard();
        arrangeDropZone();
        arrangeMatchSet();
        int deckCount = (handler != null) ? handler.getPlayerCardMap(GameMatch.Position.HAND).size() : 0;

        if (deckCount > 0) {
            // The hand labels fade back in once, when the first card returns to an empty hand. An
            // empty hand fades them out and sets the flag that allows this.
            if (deckCount == 1 && handCardCountfade) {
                handCardCountfade = false;
                animateMatchInfo(getIntResource(R.integer.hand_card), "FADE_IN");
                animateMatchInfo(getIntResource(R.integer.hand_card_count), "FADE_IN");
            }
            gameMatchInfo[getIntResource(R.integer.hand_card_count)].setText(Integer.toString(deckCount));
        } else if (deckCount == 0) {
            handCardCountfade = true;
            animateMatchInfo(getIntResource(R.integer.hand_card), "FADE_OUT");
            animateMatchInfo(getIntResource(R.integer.hand_card_count), "FADE_OUT");
        }
        // Each set caption shows the handler's match description, or the default caption while
        // that set has none.
        gameMatchInfo[getIntResource(R.integer.match_head)].setText((handler.getMatchSet(GameMatch.Position.HEAD) != null) ?
                handler.getMatchSet(GameMatch.Position.HEAD).toString() : getStringResource(R.string.match_head));
        gameMatchInfo[getIntResource(R.integer.match_body)].setText((handler.getMatchSet(GameMatch.Position.BODY) != null) ?
                handler.getMatchSet(GameMatch.Position.BODY).toString() : getStringResource(R.string.match_body));
        gameMatchInfo[getIntResource(R.integer.match_stand)].setText((handler.getMatchSet(GameMatch.Position.STAND) != null) ?
                handler.getMatchSet(GameMatch.Position.STAND).toString() : getStringResource(R.string.match_stand));
        // Rebuilt card views carry no listeners, so dragging is re-enabled after every redraw.
        enableCardListener(true);
    }

    /**
     * Manage Hand card layout
     */
    private void arrangeHandCard() {
        // Empties the card layer and lays the hand cards in one row at the hand zone height, in
        // card map order, using the outline row's slot formula.
        if (handler.getPlayerCardMap().containsKey(GameMatch.Position.HAND)) {
            byte counter = 1;
            frameMatchCardLayout.removeAllViews();
            frameMatchCardLayout.destroyDrawingCache();
            for (Integer i : handler.getPlayerCardMap(GameMatch.Position.HAND)) {
                ImageView image = new ImageView(this);
                image.setId(handler.getValue(handler.getCardName(i)));
                image.setAdjustViewBounds(true);
                image.setImageBitmap(cardBitmap.get(i));
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(
                        device.get(PusoyUtils.CyriNix.GAME_START_X) +
                                ((counter > 1) ? (device.get(PusoyUtils.CyriNix.CARD_WIDTH) * (counter - 1)) : 0) +
                                ((counter > 1) ? (device.get(PusoyUtils.CyriNix.CARD_SEPARTOR_GAP) * (counter - 1)) : 0),
                        device.get(PusoyUtils.CyriNix.GAME_HAND_ZONE_Y), 0, 0);
                image.setLayoutParams(params);
                image.bringToFront();
                frameMatchCardLayout.addView(image);
                counter++;
            }
        }
    }

    /**
     * Dockyard card layout
     */
    private void arrangeDropZone() {
        // Redraws faded outlines on the drop-zone layer, one per DECK entry, with the same slot
        // positions and tints as cyrinixDropzoneLayout.
        frameDropZoneLayout.removeAllViews();
        frameDropZoneLayout.destroyDrawingCache();
        byte counter = 1;
        int x = device.get(PusoyUtils.CyriNix.GAME_START_X);

        for (Integer i : handler.getPlayerCardMap(GameMatch.Position.DECK)) {
            ImageView image = new ImageView(this);
            image.setImageBitmap(cardBitmap.get(0));
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(
                    device.get(PusoyUtils.CyriNix.GAME_START_X) +
                            ((counter > 1) ? (device.get(PusoyUtils.CyriNix.CARD_WIDTH) * (counter - 1)) : 0) +
                            ((counter > 1) ? (device.get(PusoyUtils.CyriNix.CARD_SEPARTOR_GAP) * (counter - 1)) : 0),
                    device.get(PusoyUtils.CyriNix.GAME_DROP_ZONE_Y), 0, 0);
            image.setLayoutParams(params);
            if (counter > 8) {
                // A zero start or body x in the geometry is rebuilt here from the slot number and
                // card width.
                if (device.get(PusoyUtils.CyriNix.GAME_START_X) == 0) {
                    x += ((counter * device.get(PusoyUtils.CyriNix.CARD_WIDTH)) - (device.get(PusoyUtils.CyriNix.CARD_WIDTH) + device.get(PusoyUtils.CyriNix.CARD_WIDTH_HALF)));
                    device.put(PusoyUtils.CyriNix.GAME_START_X, x);
                    x = device.get(PusoyUtils.CyriNix.GAME_START_X);
                }
                image.setColorFilter(Color.DKGRAY);
            } else if (counter > 3) {
                if (device.get(PusoyUtils.CyriNix.GAME_BODY_X) == 0) {
                    x += ((counter * device.get(PusoyUtils.CyriNix.CARD_WIDTH)) - (device.get(PusoyUtils.CyriNix.CARD_WIDTH) + device.get(PusoyUtils.CyriNix.CARD_WIDTH_HALF)));
                    device.put(PusoyUtils.CyriNix.GAME_BODY_X, x);
                    x = device.get(PusoyUtils.CyriNix.GAME_START_X);
                }
                image.setColorFilter(Color.LTGRAY);
            } else {
                image.setColorFilter(Color.GRAY);
            }
            image.setAlpha(60);
            image.destroyDrawingCache();
            frameDropZoneLayout.addView(image);
            counter++;
        }
        // A zero end x falls back to the start plus one full row of cards, minus 10 pixels.
        if (device.get(PusoyUtils.CyriNix.GAME_END_X) == 0) {
            device.put(PusoyUtils.CyriNix.GAME_END_X, device.get(PusoyUtils.CyriNix.GAME_START_X) + (device.get(PusoyUtils.CyriNix.CARD_WIDTH) * GameMatch.CARD_HAND_MAX) - 10);
        }
    }

    /**
     * Allocate place
     *
     */

    private void arrangeMatchSet() {
        // Adds the head, body and stand cards to the card layer along the drop-zone row, starting
        // at slots 1, 4 and 9. The head fills 1 to 3, the body 4 to 8 and the stand 9 onward.
        int x = device.get(PusoyUtils.CyriNix.GAME_START_X);
        for (GameMatch.Position position : handler.getPlayerCardMap().keySet()) {
            if (position.equals(GameMatch.Position.HEAD) ||
                    position.equals(GameMatch.Position.BODY) ||
                    position.equals(GameMatch.Position.STAND)) {

                int counter = 0;
                if (position.equals(GameMatch.Position.HEAD)) {
                    counter = 1;
                } else if (position.equals(GameMatch.Position.BODY)) {
                    counter = 4;
                } else if (position.equals(GameMatch.Position.STAND)) {
                    counter = 9;
                }
                for (Integer i : handler.getPlayerCardMap().get(position)) {
                    ImageView image = new ImageView(this);
                    image.setId(handler.getValue(handler.getCardName(i)));
                    image.setImageBitmap(cardBitmap.get(i));
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(
                            device.get(PusoyUtils.CyriNix.GAME_START_X) +
                                    ((counter > 1) ? (device.get(PusoyUtils.CyriNix.CARD_WIDTH) * (counter - 1)) : 0) +
                                    ((counter > 1) ? (device.get(PusoyUtils.CyriNix.CARD_SEPARTOR_GAP) * (counter - 1)) : 0),
                            (device.get(PusoyUtils.CyriNix.GAME_DROP_ZONE_Y)), 0, 0);
                    image.setLayoutParams(params);
                    image.bringToFront();
                    image.destroyDrawingCache();
                    frameMatchCardLayout.addView(image);
                    counter++;
                }
            }
        }
    }

    /**
     * Load match result, animate
     */
    private void loadMatchResults() {
        // Flattens each player's result into card names in head, body, stand order. A card's place
        // in that list is the slot it flies to.
        Map<String, List<String>> cardMatchList = new HashMap<>();
        for (Map.Entry<String, PusoyMatch> entry : cardMatch.entrySet()) {
            List<String> list = new ArrayList<>();
            for (Integer head : entry.getValue().getHeadCard()) {
                list.add(handler.getCardName(head));
            }
            for (Integer body : entry.getValue().getBodyCard()) {
                list.add(handler.getCardName(body));
            }
            for (Integer stand : entry.getValue().getStandCard()) {
                list.add(handler.getCardName(stand));
            }
            cardMatchList.put(entry.getKey(), list);
        }

        // Seats follow the number of results and the map's iteration order, not contender order.
        // One result sits on top; two sit right then left; three sit right, top and left. The flop
        // point is where cards start face down, and showY is the row they fly to.
        int flopX = 0, flopY = 0, showY = 0;
        int counter;
        int entry_count = 1;
        counter = cardMatchList.size();
        for (final Map.Entry<String, List<String>> entry : cardMatchList.entrySet()) {
            if (counter == 1 && entry_count == 1) {
                showY = device.get(PusoyUtils.CyriNix.MATCH_PLAYER2_Y);
                flopX = device.get(PusoyUtils.CyriNix.DEVICE_WIDTH_HALF) - device.get(PusoyUtils.CyriNix.CARD_WIDTH);
                flopY = 10;
            } else if (counter == 2 && entry_count == 1) {
                showY = device.get(PusoyUtils.CyriNix.MATCH_PLAYER1_Y) + device.get(PusoyUtils.CyriNix.CARD_HEIGHT);
                flopX = device.get(PusoyUtils.CyriNix.DEVICE_WIDTH_FULL) - device.get(PusoyUtils.CyriNix.CARD_WIDTH);
                flopY = device.get(PusoyUtils.CyriNix.DEVICE_HEIGHT_HALF) - (device.get(PusoyUtils.CyriNix.CARD_HEIGHT) * 2);
            } else if (counter == 2 && entry_count == 2) {
                showY = device.get(PusoyUtils.CyriNix.MATCH_PLAYER3_Y) + (device.get(PusoyUtils.CyriNix.CARD_HEIGHT) - device.get(PusoyUtils.CyriNix.CARD_HEIGHT));
                flopX = 10;
                flopY = device.get(PusoyUtils.CyriNix.DEVICE_HEIGHT_HALF) - (device.get(PusoyUtils.CyriNix.CARD_HEIGHT) * 2);
            } else if (counter == 3 && entry_count == 1) {
                showY = device.get(PusoyUtils.CyriNix.MATCH_PLAYER1_Y);
                flopX = device.get(PusoyUtils.CyriNix.DEVICE_WIDTH_FULL) - device.get(PusoyUtils.CyriNix.CARD_WIDTH);
                flopY = device.get(PusoyUtils.CyriNix.DEVICE_HEIGHT_HALF) - (device.get(PusoyUtils.CyriNix.CARD_HEIGHT) * 2);
            } else if (counter == 3 && entry_count == 2) {
                showY = device.get(PusoyUtils.CyriNix.MATCH_PLAYER2_Y);
                flopX = device.get(PusoyUtils.CyriNix.DEVICE_WIDTH_HALF) - device.get(PusoyUtils.CyriNix.CARD_WIDTH);
                flopY = 10;
            } else if (counter == 3 && entry_count == 3) {
                showY = device.get(PusoyUtils.CyriNix.MATCH_PLAYER3_Y);
                flopX = 10;
                flopY = device.get(PusoyUtils.CyriNix.DEVICE_HEIGHT_HALF) - (device.get(PusoyUtils.CyriNix.CARD_HEIGHT) * 2);
            }
            int cardCount = 1;
            final int countEntry = entry_count;
            // Indexed from 1 so each index matches the card's slot number.
            final ImageView image[] = new ImageView[entry.getValue().size() + 1];
            for (String card : entry.getValue()) {
                final int cardCounter = cardCount;
                image[cardCounter] = new ImageView(this);
                image[cardCounter].setImageBitmap(cardBitmap.get(0));
                image[cardCounter].setId(handler.getValue(card));
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(flopX, flopY, 0, 0);
                image[cardCounter].setLayoutParams(params);
                frameMatchCardLayout.addView(image[cardCounter]);
                ObjectAnimator rotate = ObjectAnimator.ofFloat(image[cardCounter], "rotation", 0, 360);
                // Slot n goes to GAME_START_X + (n - 1) * CARD_WIDTH + n * CARD_SEPARTOR_GAP, and
                // cards leave 400 ms apart.
                ObjectAnimator animX = ObjectAnimator.ofFloat(image[cardCounter], "x", (device.get(PusoyUtils.CyriNix.GAME_START_X) + (device.get(PusoyUtils.CyriNix.CARD_WIDTH) * (cardCounter) + (device.get(PusoyUtils.CyriNix.CARD_SEPARTOR_GAP) * (cardCounter))) - (device.get(PusoyUtils.CyriNix.CARD_WIDTH))));
                ObjectAnimator animY = ObjectAnimator.ofFloat(image[cardCounter], "y", showY);
                final int cardInfoY = showY;
                final AnimatorSet anim = new AnimatorSet();
                anim.playTogether(animX, animY, rotate);
                anim.setStartDelay(cardCounter * 400);
                anim.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Landing milestones: card 1 adds the head caption, card 3 turns the three
                        // head cards face up, and card 4 adds the body caption. Card 8 turns body
                        // slots 4 to 8 up, card 9 adds the stand caption, and card 13 turns the
                        // stand up and shows the row's outcome. Captions reuse the same ids for
                        // every player, so gameMatchInfo keeps only the latest one.
                        int count = cardCounter;
                        if (cardCounter == 1) {
                            frameMatchCardLayout.addView(
                                    playerMatchTextInfo(
                                            getIntResource(R.integer.p1_head),
                                            cardMatch.get(entry.getKey()).getHeadMatch() != null ? cardMatch.get(entry.getKey()).getHeadMatch() : "",
                                            false,
                                            12,
                                            device.get(PusoyUtils.CyriNix.GAME_START_X) + (device.get(PusoyUtils.CyriNix.CARD_SEPARTOR_GAP) * 2),
                                            cardInfoY,
                                            "LESS_HEIGHT"));
                        } else if (cardCounter == 3) {
                            anim.setStartDelay(countEntry * 8000);
                            // reveal the head cards
                            for (Integer i : cardMatch.get(entry.getKey()).getHeadCard()) {
                                image[count - 2].setImageBitmap(cardBitmap.get(i));
                                count++;
                            }
                        } else if (cardCounter == 4) {
                            frameMatchCardLayout.addView(
                                    playerMatchTextInfo(
                                            getIntResource(R.integer.p1_body),
                                            cardMatch.get(entry.getKey()).getBodyMatch() != null ? cardMatch.get(entry.getKey()).getBodyMatch() : "",
                                            false,
                                            12,
                                            (device.get(PusoyUtils.CyriNix.GAME_BODY_X) + (device.get(PusoyUtils.CyriNix.CARD_SEPARTOR_GAP) * 2)),
                                            cardInfoY,
                                            "LESS_HEIGHT"));
                        } else if (cardCounter == 8) {
                            anim.setStartDelay(countEntry * 8000);
                            for (Integer i : cardMatch.get(entry.getKey()).getBodyCard()) {
                                image[count - 4].setImageBitmap(cardBitmap.get(i));
                                count++;
                            }
                        } else if (cardCounter == 9) {
                            frameMatchCardLayout.addView(
                                    playerMatchTextInfo(
                                            getIntResource(R.integer.p1_stand),
                                            cardMatch.get(entry.getKey()).getStandMatch() != null ? cardMatch.get(entry.getKey()).getStandMatch() : "",
                                            false,
                                            12,
                                            (device.get(PusoyUtils.CyriNix.GAME_STAND_X) + (device.get(PusoyUtils.CyriNix.CARD_SEPARTOR_GAP) * 2)),
                                            cardInfoY, "LESS_HEIGHT"));
                        } else if (cardCounter == 13) {
                            anim.setStartDelay(countEntry * 8000);
                            for (Integer i : cardMatch.get(entry.getKey()).getStandCard()) {
                                image[count - 4].setImageBitmap(cardBitmap.get(i));
                                count++;
                            }
                            // The outcome word comes from getPusoy: 3 gives Pusoy, 2 gives Failed,
                            // and any other value gives Winner.
                            frameMatchCardLayout.addView(
                                    playerMatchTextInfo(
                                            getIntResource(R.integer.p1_stand_state),
                                            (cardMatch.get(entry.getKey()).getPusoy() == 3) ? "Pusoy" : ((cardMatch.get(entry.getKey()).getPusoy() == 2) ? "Failed" : "Winner"),
                                            false, 12,
                                            (device.get(PusoyUtils.CyriNix.GAME_STAND_X) + (device.get(PusoyUtils.CyriNix.CARD_WIDTH) * 5) + (device.get(PusoyUtils.CyriNix.CARD_SEPARTOR_GAP) * 3)),
                                            cardInfoY,
                                            "LESS_WIDTH_HEIGHT"));

                            // The match is settled after the last player's last card lands, and
                            // only with an INTACT or SURRENDER revoke.
                            if (countEntry == counter && (
                                    handler.getRevoke().equals(GameMatch.Revoke.INTACT) ||
                                    handler.getRevoke().equals(GameMatch.Revoke.SURRENDER)
                                    )) { // last count entry
                                // Each contender's balance drops by its loss, or else rises by its
                                // win; for example, 500 with a loss of 120 becomes 380. The label
                                // animates from the old value, and the handler is updated
                                // afterwards.
                                int match_token;
                                if (counter >= 1) {
                                    String player = handler.getContenderName(GameMatch.Contender.CONTENDER1);
                                    if (cardMatch.get(player) != null) {
                                        match_token = handler.getContenderToken(GameMatch.Contender.CONTENDER1);
                                        if ((cardMatch.get(player).getMatchLoss()) > 0) {
                                            match_token = match_token - cardMatch.get(player).getMatchLoss();
                                        } else if (cardMatch.get(player).getMatchWin() > 0) {
                                            match_token = match_token + cardMatch.get(player).getMatchWin(); // winner
                                        }
                                        updateTextAmount((TextView) findViewById(handler.getContenderTokenId(GameMatch.Contender.CONTENDER1)),
                                                handler.getContenderToken(GameMatch.Contender.CONTENDER1), match_token);
                                        handler.updateContenderToken(GameMatch.Contender.CONTENDER1, match_token);
                                    }
                                }
                                if (counter >= 2) {
                                    String player = handler.getContenderName(GameMatch.Contender.CONTENDER2);
                                    if (cardMatch.get(player) != null) {
                                        match_token = handler.getContenderToken(GameMatch.Contender.CONTENDER2);
                                        if (cardMatch.get(player).getMatchLoss() > 0) {
                                            match_token = match_token - cardMatch.get(player).getMatchLoss();
                                        } else if (cardMatch.get(player).getMatchWin() > 0) {
                                            match_token = match_token + cardMatch.get(player).getMatchWin();
                                        }
                                        updateTextAmount((TextView) findViewById(handler.getContenderTokenId(GameMatch.Contender.CONTENDER2)),
                                                handler.getContenderToken(GameMatch.Contender.CONTENDER2), match_token);
                                        handler.updateContenderToken(GameMatch.Contender.CONTENDER2, match_token);
                                    }
                                }
                                if (counter >= 3) { // third contender
                                    String player = handler.getContenderName(GameMatch.Contender.CONTENDER3);
                                    if (cardMatch.get(player) != null) {
                                        match_token = handler.getContenderToken(GameMatch.Contender.CONTENDER3);
                                        if ((cardMatch.get(player).getMatchLoss()) > 0) {
                                            match_token = match_token - cardMatch.get(player).getMatchLoss();
                                        } else if (cardMatch.get(player).getMatchWin() > 0) {
                                            match_token = match_token + cardMatch.get(player).getMatchWin();
                                        }
                                        updateTextAmount((TextView) findViewById(handler.getContenderTokenId(GameMatch.Contender.CONTENDER3)),
                                                handler.getContenderToken(GameMatch.Contender.CONTENDER3), match_token);
                                        handler.updateContenderToken(GameMatch.Contender.CONTENDER3, match_token);
                                    }
                                }
                                if (countEntry == counter) { // rematch
                                    frameMatchCardLayout.addView(
                                            playerMatchTextInfo(
                                                    getIntResource(R.integer.rematch),
                                                    "REMATCH in",
                                                    true, 20,
                                                    (device.get(PusoyUtils.CyriNix.DEVICE_WIDTH_FULL) - (device.get(PusoyUtils.CyriNix.CARD_WIDTH) * 4)),
                                                    60,
                                                    "LESS_WIDTH"));

                                    frameMatchCardLayout.addView(
                                            playerMatchTextInfo(
                                                    getIntResource(R.integer.rematch_count),
                                                    "s",
                                                    true, 20,
                                                    (device.get(PusoyUtils.CyriNix.DEVICE_WIDTH_FULL) - (device.get(PusoyUtils.CyriNix.CARD_WIDTH) * 4)) + device.get(PusoyUtils.CyriNix.CARD_SEPARTOR_GAP),
                                                    60,
                                                    "LESS_WIDTH"));

                                    // This player's outcome: a surrender revoke overrides
                                    // everything, getPusoy -1 means an incorrect arrangement, and
                                    // 3, 2 and other values read as in the rows above.
                                    String animWinner = handler.getRevoke().equals(GameMatch.Revoke.SURRENDER) ?
                                            "Surrender" :
                                            ((gameMatch.getPusoy() != -1) ?
                                                    ((gameMatch.getPusoy() == 3) ? "Pusoy" : ((gameMatch.getPusoy() == 2) ? "Failed" : "Winner")) :
                                                    "Incorrect");

                                    frameMatchCardLayout.addView(
                                            playerMatchTextInfo(
                                                    getIntResource(R.integer.match_body_state),
                                                    animWinner, false, 12,
                                                    (device.get(PusoyUtils.CyriNix.GAME_STAND_X) + (device.get(PusoyUtils.CyriNix.CARD_WIDTH) * 5) + (device.get(PusoyUtils.CyriNix.CARD_SEPARTOR_GAP) * 3)),
                                                    (device.get(PusoyUtils.CyriNix.GAME_DROP_ZONE_INFO_Y) - device.get(PusoyUtils.CyriNix.CARD_HEIGHT)),
                                                    "LESS_WIDTH_HEIGHT"));
                                    showCustomAlert(animWinner);
                                    if (gameMatchInfo[getIntResource(R.integer.rematch)] != null) {
                                        gameMatchInfo[getIntResource(R.integer.rematch)].setAnimation(AnimationUtils.loadAnimation(PusoyActivity.this, R.anim.fade_in));
                                    }
                                    gameMatchInfo[getIntResource(R.integer.rematch)].setTextColor(Color.BLACK);
                                    gameMatchInfo[getIntResource(R.integer.rematch_count)].setTextColor(Color.BLACK);
                                    ((TextView) findViewById(R.id.textViewProgressScore)).setVisibility(View.VISIBLE);
                                    // The score line shows the match points for a win and +5
                                    // otherwise, while the score bar adds the match points in
                                    // every case.
                                    if (animWinner.equals("Winner")) {
                                        ((TextView) findViewById(R.id.textViewProgressScore)).setText("+" + gameMatch.getMatchPoints() + " score");
                                    } else {
                                        ((TextView) findViewById(R.id.textViewProgressScore)).setText("+5 score");
                                    }
                                    findViewById(R.id.textViewProgressScore).setAnimation(AnimationUtils.loadAnimation(PusoyActivity.this, R.anim.fade_in));
                                    findViewById(R.id.textViewProgressScore).setAnimation(AnimationUtils.loadAnimation(PusoyActivity.this, R.anim.fade_out));
                                    progressBarScore.setProgress(handler.getPlayerScore() + gameMatch.getMatchPoints());

                                    // Token change: Incorrect loses both bets; a surrender loses
                                    // only the game bet and resets the state to GAME_MATCH with an
                                    // INTACT revoke. Otherwise a win adds, a loss subtracts, and
                                    // neither leaves the balance as it was; for example, 1000 with
                                    // a win of 240 becomes 1240.
                                    if (animWinner.equals("Incorrect")) {
                                        matchToken = handler.getPlayerToken() - (handler.getPusoyBet() + handler.getGameBet()); // card designate as incorrect so lost all bet
                                    } else if (handler.getRevoke().equals(GameMatch.Revoke.SURRENDER)) {
                                        matchToken = handler.getPlayerToken() - handler.getGameBet(); // deduct the game bet
                                        handler.setState(GameMatch.State.GAME_MATCH);
                                        handler.setRevoke(GameMatch.Revoke.INTACT);
                                    } else {
                                        matchToken = (gameMatch.getMatchWin() > 0) ?
                                                handler.getPlayerToken() + gameMatch.getMatchWin() :
                                                (gameMatch.getMatchLoss() > 0) ?
                                                        handler.getPlayerToken() - gameMatch.getMatchLoss() :
                                                        handler.getPlayerToken(); // draw
                                    }
                                    matchScore = handler.getPlayerScore() + gameMatch.getMatchPoints();
                                    // The labels animate from the handler's old values, which is
                                    // why the entity is updated only after both animations have
                                    // started.
                                    updateTextAmount(((TextView) findViewById(R.id.player_score)), handler.getPlayerScore(), matchScore);
                                    updateTextAmount(((TextView) findViewById(R.id.player_token)), handler.getPlayerToken(), matchToken);
                                    handler.updatePlayerEntity(
                                            handler.getPlayerLevel(),
                                            handler.getPlayerScore() + gameMatch.getMatchPoints(),
                                            matchToken);

                                    // Rematch countdown of FAST_REMATCH or NORMAL_REMATCH length.
                                    // Each tick shows the seconds, reveals the count under 7 and
                                    // turns it red under 5. It also keeps the state at
                                    // REMATCH_IN_PROGRESS, which onBackPressed checks to send a
                                    // CANCEL revoke.
                                    resultsCountDown = new CountDownTimer(
                                            (handler.isGameFastMode() ?
                                                    handler.getConfigValue(GameMatch.GameConfig.FAST_REMATCH) :
                                                    handler.getConfigValue(GameMatch.GameConfig.NORMAL_REMATCH)),
                                            handler.getConfigValue(GameMatch.GameConfig.CLOCK_THICK)) {
                                        public void onTick(long millisUntilFinished) {
                                            long sec = (millisUntilFinished / handler.getConfigValue(GameMatch.GameConfig.CLOCK_THICK)) % 60;
                                            if (sec < 7) {
                                                if (gameMatchInfo[getIntResource(R.integer.rematch_count)].getVisibility() == View.INVISIBLE) {
                                                    gameMatchInfo[getIntResource(R.integer.rematch_count)].setVisibility(View.VISIBLE);
                                                }
                                                if (sec < 5) {
                                                    gameMatchInfo[getIntResource(R.integer.rematch_count)].setTextColor(Color.RED);
                                                }
                                                gameMatchInfo[getIntResource(R.integer.rematch_count)].setText(sec + "s");
                                            } else {
                                                gameMatchInfo[getIntResource(R.integer.rematch_count)].setText(sec + "s");
                                            }
                                            if (!handler.getState().equals(GameMatch.State.REMATCH_IN_PROGRESS)) {
                                                handler.setState(GameMatch.State.REMATCH_IN_PROGRESS);
                                            }
                                        }

                                        // On finish, the captions reset and the results are
                                        // cleared. stopRematchTask goes false before RematchTask
                                        // starts, so its wait lasts until the next rematch deal
                                        // arrives.
                                        public void onFinish() {
                                            animateMatchInfo(getIntResource(R.integer.rematch), "FADE_OUT");
                                            animateMatchInfo(getIntResource(R.integer.rematch_count), "FADE_OUT");
                                            gameMatchInfo[getIntResource(R.integer.match_head)].setText(getStringResource(R.string.match_head));
                                            gameMatchInfo[getIntResource(R.integer.match_body)].setText(getStringResource(R.string.match_body));
                                            gameMatchInfo[getIntResource(R.integer.match_stand)].setText(getStringResource(R.string.match_stand));
                                            // clear data
                                            frameMatchCardLayout.setAnimation(AnimationUtils.loadAnimation(PusoyActivity.this, R.anim.fade_out));
                                            stopRematchTask = false;
                                            cardMatch = null;
                                            gameMatch = null;
                                            handler.setState(GameMatch.State.GAME_LOADING);
                                            new RematchTask().execute();
                                        }
                                    }.start();
                                }
                            }
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                anim.start();
                cardCount++;
            }
            entry_count++;
        }
    }

    /**
     * Drop Zone, touch events
     */
    private class CardTouchListener implements View.OnTouchListener {

        /**
         * The view's touch-down position plus the move deltas of ACTION_MOVE. They are used both
         * as the dragged view's margins and as the drop point passed to isCardArrange.
         */
        private float dX, dY;

        @Override
        public boolean onTouch(View view, MotionEvent event) {

            // Feeding the detector first lets the isInProgress check below hold dragging back
            // during a pinch.
            scaleGestureDetector.onTouchEvent(event); // dispatch the touch event to scale event detector.

            final FrameLayout.LayoutParams frameLayout =
                    (FrameLayout.LayoutParams) view.getLayoutParams();

            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN: {
                    final float x = event.getX();
                    final float y = event.getY();

                    // Touch-down records the pointer, its view-relative point and the view's start
                    // position. ACTION_UP restores that position, and dX and dY start from it.
                    activeCardId = event.getPointerId(0);
                    device.put(PusoyUtils.CyriNix.LAST_TOUCH_X, (int) x);
                    device.put(PusoyUtils.CyriNix.LAST_TOUCH_Y, (int) y);

                    device.put(PusoyUtils.CyriNix.TOUCH_LEFT_POSITION, view.getLeft());
                    device.put(PusoyUtils.CyriNix.TOUCH_TOP_POSITION, view.getTop());
                    dX = view.getLeft();
                    dY = view.getTop();
                    device.put(PusoyUtils.CyriNix.RAW_Y_POSITION, (int) event.getRawY());
                    break;
                }

                case (MotionEvent.ACTION_UP): {
                    // Only views whose id is a card number from 1 to DECK_COUNT_MAX are placed,
                    // using the view's last top-left as the drop point.
                    if (view.getId() >= 1 && view.getId() <= GameMatch.DECK_COUNT_MAX) {
                        if (!isCardArrange(handler.getCardName(view.getId()), dX, dY)) {
                            frameLayout.setMargins(
                                    device.get(PusoyUtils.CyriNix.TOUCH_LEFT_POSITION),
                                    device.get(PusoyUtils.CyriNix.TOUCH_TOP_POSITION), 0, 0);
                            view.setLayoutParams(frameLayout);
                        }
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    view.bringToFront();

                    // Find the index of the active pointer and fetch its position
                    final int pointerIndex = event.findPointerIndex(activeCardId);
                    // Only the first pointer drags. getX is relative to the view, and each step
                    // moves the view, so x minus the touch-down point is the motion since the view
                    // was last placed; the steps add up in dX and dY.
                    if (pointerIndex == 0) { // primary card
                        final float x = event.getX(pointerIndex);
                        final float y = event.getY(pointerIndex);

                        // Only move if the ScaleGestureDetector isn't processing a gesture.
                        if (!scaleGestureDetector.isInProgress()) {
                            final float dx = x - device.get(PusoyUtils.CyriNix.LAST_TOUCH_X);
                            final float dy = y - device.get(PusoyUtils.CyriNix.LAST_TOUCH_Y);
                            dX = dX + dx;
                            dY = dY + dy;

                            frameLayout.setMargins((int) dX, (int) dY, 0, 0);
                            view.setLayoutParams(frameLayout);
                            view.bringToFront();
                        }
                    }
                    break;
                }
            }
            view.invalidate();
            // Consuming every event, ACTION_DOWN included, keeps the rest of the gesture coming to
            // this view.
            return true;
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Clamp example: 4 times 1.5 gives 6, which is held at 5.
            scaleFactor *= detector.getScaleFactor();
            // Don't let the object scale below or above certain limit.
            scaleFactor = Math.max(0.1f, Math.min(scaleFactor, 5.0f));
            return true;
        }
    }

    /**
     * set up the match screen and request a new match from the server
     */
    private class CreateGameMatchTask extends AsyncTask<Void, Integer, Void> {

        /**
         * Progress dialog for the deal request. Its maximum of 100 is also where the background
         * loop stops.
         */
        ProgressDialog newMatchProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Progress 1 tells doInBackground to send the request on its first pass.
            createMatchProgress = 1;
            // The match screen replaces the menu. The state stays DROID_MATCH until onPostExecute
            // sets NEW_MATCH.
            setContentView(getLayoutInflater().inflate(R.layout.activity_pusoy, null));
            handler.setState(GameMatch.State.DROID_MATCH);

            ((TextView) findViewById(R.id.player_name)).setText(handler.isRegs() ? handler.getPlayerName() : "Player name");
            ((TextView) findViewById(R.id.player_level)).setText(Integer.toString(handler.getMatchGameLevel()));
            ((TextView) findViewById(R.id.player_score)).setText(Integer.toString(handler.getPlayerScore()));
            ((TextView) findViewById(R.id.player_token)).setText(Integer.toString(handler.getPlayerToken()));

            newMatchProgressDialog = new ProgressDialog(PusoyActivity.this);
            newMatchProgressDialog.setCancelable(false);
            newMatchProgressDialog.setTitle("New match");
            newMatchProgressDialog.setMessage("contacting server .. .  .");
            newMatchProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            newMatchProgressDialog.setProgress(createMatchProgress);
            newMatchProgressDialog.setMax(100);
            newMatchProgressDialog.show();

            // The layer fields are only ever assigned non-null views, just below, so this block
            // runs before the first match only. initDeviceConfig has to come first because
            // loadImage reads the card size from the geometry map.
            if (frameMatchPlayerLayout == null && frameMatchCardLayout == null && frameDropZoneLayout == null) {
                initDeviceConfig();
                cardBitmap = new HashMap<>();
                for (int i = 0; i <= GameMatch.DECK_COUNT_MAX; i++) {
                    if (i == 0) {
                        cardBitmap.put(i, loadImage(getResources(), R.drawable.flop));
                    } else {
                        cardBitmap.put(i, loadImage(getResources(), getDrawable(handler.getCardName(i))));
                    }
                }
            }

            // The layers are looked up after the null test and from the new layout, so each match
            // draws into the views of the current screen.
            frameMatchPlayerLayout = (FrameLayout) findViewById(R.id.match_player_layout);
            frameMatchCardLayout = (FrameLayout) findViewById(R.id.match_card_layout);
            frameDropZoneLayout = (FrameLayout) findViewById(R.id.drop_zone_layout);
            cyrinixDropzoneLayout();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Runs on a background thread. The first pass moves progress to 2 and sends
            // NEW_DROID_MATCH, so the request goes out once. Later passes wait in
            // createMatchProgressStatus and publish each value until it reaches 100.
            while (createMatchProgress < newMatchProgressDialog.getMax()) {
                if (createMatchProgress == 1) {
                    createMatchProgress += 1;
                    sendPusoyMessage(handler.getAction(GameMatch.Action.NEW_DROID_MATCH, GameMatch.Revoke.INTACT));
                } else {
                    createMatchProgress = createMatchProgressStatus();
                    publishProgress(createMatchProgress);
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            newMatchProgressDialog.setProgress(progress[0]);
            // The caption changes as the bar passes 60, 75, 85 and 94 percent.
            if (progress[0] > 94) {
                newMatchProgressDialog.setMessage("starting .. .  .");
            } else if (progress[0] > 85) {
                newMatchProgressDialog.setMessage("loading .. .  .");
            } else if (progress[0] > 75) {
                newMatchProgressDialog.setMessage("shuffle cards .. .  .");
            } else if (progress[0] > 60) {
                newMatchProgressDialog.setMessage("create match game .. .  .");
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            newMatchProgressDialog.dismiss();
            // State NEW_MATCH lets the receiver accept a rematch deal later.
            handler.setState(GameMatch.State.NEW_MATCH);

            // initialize match player
            int challengerCount = handler.getPlayerCount();
            // Seats up to three contenders, each with a face-down card, a name, and a token label
            // placed below the name's measured height. One contender sits top centre; with two,
            // contender 1 sits on the right and contender 2 on the left; with three, right, top
            // and left.
            for (int i = 0; i < handler.getPlayerCount(); i++) { // opponents

                if (i == 0) { // player one
                    ImageView player = new ImageView(PusoyActivity.this);
                    player.setImageBitmap(cardBitmap.get(0));

                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(
                            (challengerCount == 1) ?
                                    (device.get(PusoyUtils.CyriNix.DEVICE_WIDTH_HALF) - device.get(PusoyUtils.CyriNix.CARD_WIDTH)) :
                                    (device.get(PusoyUtils.CyriNix.DEVICE_WIDTH_FULL) - device.get(PusoyUtils.CyriNix.CARD_WIDTH)),
                            (challengerCount == 1) ? 10 : (device.get(PusoyUtils.CyriNix.DEVICE_HEIGHT_HALF) - (device.get(PusoyUtils.CyriNix.CARD_HEIGHT) * 2)),
                            0, 0);
                    player.setLayoutParams(params);

                    frameMatchPlayerLayout.addView(player);
                    frameMatchPlayerLayout.addView(
                            playerMatchTextInfo(
                                    getIntResource(R.integer.contender1_name),
                                    handler.getContenderName(GameMatch.Contender.CONTENDER1),
                                    false,
                                    14,
                                    (challengerCount == 1) ? device.get(PusoyUtils.CyriNix.DEVICE_WIDTH_HALF) : device.get(PusoyUtils.CyriNix.DEVICE_WIDTH_FULL),
                                    (challengerCount == 1) ? 10 : (device.get(PusoyUtils.CyriNix.DEVICE_HEIGHT_HALF) - device.get(PusoyUtils.CyriNix.CARD_HEIGHT)),
                                    (challengerCount == 1) ? null : "LESS_WIDTH"));

                    frameMatchPlayerLayout.addView(
                            playerMatchTextInfo(
                                    getIntResource(R.integer.contender1_token),
                                    Integer.toString(handler.getContenderToken(GameMatch.Contender.CONTENDER1)),
                                    false,
                                    14,
                                    (challengerCount == 1) ? device.get(PusoyUtils.CyriNix.DEVICE_WIDTH_HALF) : device.get(PusoyUtils.CyriNix.DEVICE_WIDTH_FULL),
                                    (challengerCount == 1) ?
                                            (10) + gameMatchInfo[getIntResource(R.integer.contender1_name)].getMeasuredHeight() :
                                            (device.get(PusoyUtils.CyriNix.DEVICE_HEIGHT_HALF) - device.get(PusoyUtils.CyriNix.CARD_HEIGHT)) + gameMatchInfo[getIntResource(R.integer.contender1_name)].getMeasuredHeight(),
                                    (challengerCount == 1) ? null : "LESS_WIDTH"));
                    // The token label id is registered with the handler so loadMatchResults can
                    // find and animate it.
                    handler.setContenderTokenId(GameMatch.Contender.CONTENDER1, getIntResource(R.integer.contender1_token));
                } else if (i == 1) { // player two
                    ImageView player = new ImageView(PusoyActivity.this);
                    player.setImageBitmap(cardBitmap.get(0));

                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(
                            (challengerCount == 2) ? 10 : (device.get(PusoyUtils.CyriNix.DEVICE_WIDTH_HALF) - device.get(PusoyUtils.CyriNix.CARD_WIDTH) - device.get(PusoyUtils.CyriNix.CARD_SEPARTOR_GAP)),
                            (challengerCount == 2) ? (device.get(PusoyUtils.CyriNix.DEVICE_HEIGHT_HALF) - device.get(PusoyUtils.CyriNix.CARD_HEIGHT)) : 20,
                            0, 0);
                    player.setLayoutParams(params);
                    frameMatchPlayerLayout.addView(player);
                    frameMatchPlayerLayout.addView(
                            playerMatchTextInfo(
                                    getIntResource(R.integer.contender2_name),
                                    handler.getContenderName(GameMatch.Contender.CONTENDER2),
                                    false,
                                    14,
                                    (challengerCount == 2) ? 10 : (device.get(PusoyUtils.CyriNix.DEVICE_WIDTH_HALF)),
                                    (challengerCount == 2) ? (device.get(PusoyUtils.CyriNix.DEVICE_HEIGHT_HALF) - device.get(PusoyUtils.CyriNix.CARD_HEIGHT)) : 40,
                                    null));

                    frameMatchPlayerLayout.addView(
                            playerMatchTextInfo(
                                    getIntResource(R.integer.contender2_token),
                                    Integer.toString(handler.getContenderToken(GameMatch.Contender.CONTENDER2)),
                                    false,
                                    14,
                                    (challengerCount == 2) ? 10 : (device.get(PusoyUtils.CyriNix.DEVICE_WIDTH_HALF)),
                                    (challengerCount == 2) ? (device.get(PusoyUtils.CyriNix.DEVICE_HEIGHT_HALF) - device.get(PusoyUtils.CyriNix.CARD_HEIGHT)) + gameMatchInfo[getIntResource(R.integer.contender2_name)].getMeasuredHeight() :
                                            gameMatchInfo[getIntResource(R.integer.contender2_name)].getMeasuredHeight() + 40,
                                    null));
                    handler.setContenderTokenId(GameMatch.Contender.CONTENDER2, getIntResource(R.integer.contender2_token));
                } else if (i == 2) { // player three
                    ImageView player = new ImageView(PusoyActivity.this);
                    player.setImageBitmap(cardBitmap.get(0));

                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(
                            10,
                            (device.get(PusoyUtils.CyriNix.DEVICE_HEIGHT_HALF) - (device.get(PusoyUtils.CyriNix.CARD_HEIGHT) * 2)), 0, 0);
                    player.setLayoutParams(params);
                    frameMatchPlayerLayout.addView(player);
                    frameMatchPlayerLayout.addView(
                            playerMatchTextInfo(
                                    getIntResource(R.integer.contender3_name),
                                    handler.getContenderName(GameMatch.Contender.CONTENDER3),
                                    false,
                                    14,
                                    10,
                                    (device.get(PusoyUtils.CyriNix.DEVICE_HEIGHT_HALF) - (device.get(PusoyUtils.CyriNix.CARD_HEIGHT))),
                                    null));

                    frameMatchPlayerLayout.addView(
                            playerMatchTextInfo(
                                    getIntResource(R.integer.contender3_token),
                                    Integer.toString(handler.getContenderToken(GameMatch.Contender.CONTENDER3)),
                                    false,
                                    14,
                                    10,
                                    (device.get(PusoyUtils.CyriNix.DEVICE_HEIGHT_HALF) - (device.get(PusoyUtils.CyriNix.CARD_HEIGHT))) + gameMatchInfo[getIntResource(R.integer.contender3_name)].getMeasuredHeight(),
                                    null));

                    handler.setContenderTokenId(GameMatch.Contender.CONTENDER3, getIntResource(R.integer.contender3_token));
                }
            }

            // get layout for text player info
            frameMatchPlayerLayout.addView(
                    playerMatchTextInfo(
                            getIntResource(R.integer.match_head),
                            getStringResource(R.string.match_head),
                            false,
                            12,
                            device.get(PusoyUtils.CyriNix.GAME_START_X) + device.get(PusoyUtils.CyriNix.CARD_SEPARTOR_GAP),
                            (device.get(PusoyUtils.CyriNix.GAME_DROP_ZONE_INFO_Y) - device.get(PusoyUtils.CyriNix.CARD_HEIGHT)),
                            "LESS_HEIGHT"));
            // The set captions sit above the drop row at each set's boundary, and the hand caption
            // sits above the hand row. These are the labels arrangeCardSet updates.
            frameMatchPlayerLayout.addView(
                    playerMatchTextInfo(
                            getIntResource(R.integer.match_body),
                            getStringResource(R.string.match_body),
                            false,
                            12,
                            device.get(PusoyUtils.CyriNix.GAME_BODY_X) + device.get(PusoyUtils.CyriNix.CARD_SEPARTOR_GAP),
                            (device.get(PusoyUtils.CyriNix.GAME_DROP_ZONE_INFO_Y) - device.get(PusoyUtils.CyriNix.CARD_HEIGHT)),
                            "LESS_HEIGHT"));
            frameMatchPlayerLayout.addView(
                    playerMatchTextInfo(
                            getIntResource(R.integer.match_stand),
                            getStringResource(R.string.match_stand),
                            false,
                            12,
                            device.get(PusoyUtils.CyriNix.GAME_STAND_X) + device.get(PusoyUtils.CyriNix.CARD_SEPARTOR_GAP),
                            (device.get(PusoyUtils.CyriNix.GAME_DROP_ZONE_INFO_Y) - device.get(PusoyUtils.CyriNix.CARD_HEIGHT)),
                            "LESS_HEIGHT"));
            frameMatchPlayerLayout.addView(
                    playerMatchTextInfo(
                            getIntResource(R.integer.hand_card),
                            getStringResource(R.string.hand_card),
                            false,
                            12,
                            device.get(PusoyUtils.CyriNix.GAME_START_X) + device.get(PusoyUtils.CyriNix.CARD_SEPARTOR_GAP),
                            (device.get(PusoyUtils.CyriNix.GAME_DROP_ZONE_Y) - device.get(PusoyUtils.CyriNix.CARD_HEIGHT) - device.get(PusoyUtils.CyriNix.CARD_HEIGHT_HALF)),
                            "LESS_HEIGHT"));
            // The score bar spans the current level's maximum score.
            progressBarScore = (ProgressBar) findViewById(R.id.progressBarScore);
            progressBarScore.setMax(handler.getLevelMaxScore(handler.getMatchGameLevel()));
            progressBarScore.setProgress(handler.getPlayerScore());
            scaleGestureDetector = new ScaleGestureDetector(PusoyActivity.this, new ScaleListener());

            // The deal starts here. Surrender stays disabled until launchNewDroidMatch lands the
            // last card.
            launchNewDroidMatch();  // launch the new match

            findViewById(R.id.surrenderMatch).setAnimation(AnimationUtils.loadAnimation(PusoyActivity.this, R.anim.fade_in));
            findViewById(R.id.surrenderMatch).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(PusoyActivity.this).setMessage("\n\nSave your pusoy bet to next round.\n\n")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    surrenderMatch();
                                }
                            }).setNegativeButton("Cancel", null).show();
                }
            });

            findViewById(R.id.surrenderMatch).setEnabled(false);
            findViewById(R.id.cancelMatch).setAnimation(AnimationUtils.loadAnimation(PusoyActivity.this, R.anim.fade_in));
            // Cancel goes through the same confirmation as the back key.
            findViewById(R.id.cancelMatch).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    }

    /**
     * Rematch: clear the table and wait for the next deal
     */
    private class RematchTask extends AsyncTask<Void, Integer, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner shows while cards are collected and the next deal is awaited.
            if (findViewById(R.id.game_progress) != null) {
                findViewById(R.id.game_progress).setVisibility(View.VISIBLE);
            }
            // Every card number from 1 to DECK_COUNT_MAX is swept to the bottom-right corner in
            // random order, 100 ms apart, wherever that card's view sits in the card layer.
            List<Integer> cardList = new ArrayList<>();
            for (Integer i = 1; i <= GameMatch.DECK_COUNT_MAX; i++) {
                cardList.add(i);
            }
            Collections.shuffle(cardList);
            int count = 0;
            for (final Integer card : cardList) {
                final int index = count;
                ObjectAnimator rotate = ObjectAnimator.ofFloat(frameMatchCardLayout.findViewById(card), "rotation", 0, 360);
                ObjectAnimator animX = ObjectAnimator.ofFloat(frameMatchCardLayout.findViewById(card), "x", (device.get(PusoyUtils.CyriNix.DEVICE_WIDTH_FULL) - device.get(PusoyUtils.CyriNix.CARD_WIDTH)));
                ObjectAnimator animY = ObjectAnimator.ofFloat(frameMatchCardLayout.findViewById(card), "y", (device.get(PusoyUtils.CyriNix.DEVICE_HEIGHT_FULL) - device.get(PusoyUtils.CyriNix.CARD_HEIGHT)));
                AnimatorSet anim = new AnimatorSet();
                anim.playTogether(animX, animY, rotate);
                anim.setStartDelay(count * 100);
                anim.start();
                anim.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Only the last card in shuffle order ends the sweep. It asks for the
                        // rematch unless a revoke is pending or no game is running, then empties
                        // the card and drop-zone layers.
                        if (index == cardList.size() - 1) {
                            if (!handler.getAction().equals(GameMatch.Action.REVOKE_MATCH) && handler.isGameStarted()) {
                                sendPusoyMessage(handler.getAction(GameMatch.Action.GAME_REMATCH, GameMatch.Revoke.INTACT));
                            }
                            animateMatchInfo(getIntResource(R.integer.match_bet_amount), "FADE_OUT");
                            frameMatchCardLayout.destroyDrawingCache();
                            frameMatchCardLayout.removeAllViews();
                            frameMatchCardLayout.clearAnimation();
                            frameMatchCardLayout.refreshDrawableState();

                            frameDropZoneLayout.destroyDrawingCache();
                            frameDropZoneLayout.removeAllViews();
                            frameDropZoneLayout.clearAnimation();
                            frameDropZoneLayout.refreshDrawableState();
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                count++;
                // A pending revoke cancels the task and stops the sweep early. Otherwise, a
                // leftover SURRENDER revoke returns to INTACT.
                if (handler.isAction(GameMatch.Action.REVOKE_MATCH) && handler.isGameStarted()) {
                    stopRematchTask = false;
                    this.cancel(true);
                    break;
                } else {
                    if (handler.getRevoke().equals(GameMatch.Revoke.SURRENDER)) {
                        handler.setRevoke(GameMatch.Revoke.INTACT);
                    }
                }
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // wait until the rematch cards arrive
            while (!stopRematchTask) {
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs once the rematch deal reply has set stopRematchTask. The spinner hides, and the
            // new hand is dealt unless a revoke is pending.
            if (findViewById(R.id.game_progress) != null) {
                findViewById(R.id.game_progress).setVisibility(View.INVISIBLE);
            }
            if (!handler.isAction(GameMatch.Action.REVOKE_MATCH)) {
                launchNewDroidMatch();
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled task skips onPostExecute, so the flag is reset here and the next
            // RematchTask waits again.
            stopRematchTask = false;
        }

    }


    /**
     * Shows a non-cancelable progress dialog starting at the shared createMatchProgress. Its
     * background work returns at once and publishes no progress.
     */
    private class MultiPlayer extends AsyncTask<Void, Integer, Void> {

        ProgressDialog multiMatchDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            multiMatchDialog = new ProgressDialog(PusoyActivity.this);
            multiMatchDialog.setCancelable(false);
            multiMatchDialog.setTitle("Multi Player");
            multiMatchDialog.setMessage("contacting server .. .  .");
            multiMatchDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            multiMatchDialog.setProgress(createMatchProgress);
            multiMatchDialog.setMax(100);
            multiMatchDialog.show();

        }

        @Override
        protected Void doInBackground(Void... voids) {
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            multiMatchDialog.setProgress(progress[0]);
            if (progress[0] > 94) {
                multiMatchDialog.setMessage("starting .. .  .");
            } else if (progress[0] > 85) {
                multiMatchDialog.setMessage("loading .. .  .");
            } else if (progress[0] > 75) {
                multiMatchDialog.setMessage("shuffle cards .. .  .");
            } else if (progress[0] > 60) {
                multiMatchDialog.setMessage("create multi player match .. .  .");
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

        @Override
        protected void onCancelled() {

        }

    }

    /**
     * load ranking
     */
    private class TopMatchTask extends AsyncTask<Void, Integer, Void> {

        Dialog rankingDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Clearing topMatch first means the wait below ends only on a fresh reply.
            topMatch = null;
            rankingDialog = new Dialog(PusoyActivity.this);
            rankingDialog.setCancelable(true);
            rankingDialog.setContentView(R.layout.ranking_cyrinix);
            rankingDialog.setTitle(cyriNixPreferences.getString(GameMatch.PLAYER_NAME, null));
            handler.setGameStarted(false);
            // The request is sent on the main thread before the background wait starts.
            sendPusoyMessage(handler.getAction(GameMatch.Action.TOP_MATCH, GameMatch.Revoke.INTACT));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Log.d(TAG, "TopMatchTask doInBackground topMatch " + String.valueOf(topMatch));
            // Waits until the receiver's topMatch branch assigns a map.
            while (topMatch == null) {
            }
            return null;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            ScrollView rankingScroll = (ScrollView) rankingDialog.findViewById(R.id.ranking_scrollView);
            LinearLayout rankingLayout = new LinearLayout(PusoyActivity.this);
            rankingLayout.setOrientation(LinearLayout.VERTICAL);
            Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/Anton.ttf");

            LinearLayout topMatchLayout = new LinearLayout(PusoyActivity.this);
            TextView topMatchInfo = new TextView(PusoyActivity.this);
            topMatchInfo.setText("Top 10 winning match.");
            topMatchInfo.setTextSize(16);
            topMatchInfo.setTypeface(typeFace);
            topMatchLayout.addView(topMatchInfo);
            rankingLayout.addView(topMatchLayout);
            Log.d(TAG, "TopMatchTask onPostExecute topMatch " + String.valueOf(topMatch));
            // One line per aspect key, in map order; the card lists are not displayed. An empty or
            // missing map shows no record found.
            if (topMatch != null && topMatch.size() > 0) {
                for (Map.Entry<String, List<Integer>> entry : topMatch.entrySet()) {
                    LinearLayout linearLayout = new LinearLayout(PusoyActivity.this);
                    TextView rankInfo = new TextView(PusoyActivity.this);
                    rankInfo.setText(entry.getKey());
                    rankInfo.setTextSize(14);
                    rankInfo.setTypeface(typeFace);
                    linearLayout.addView(rankInfo);
                    rankingLayout.addView(linearLayout);
                }
            } else {
                LinearLayout noRecordLayout = new LinearLayout(PusoyActivity.this);
                TextView noRecordInfo = new TextView(PusoyActivity.this);
                noRecordInfo.setText("no record found.");
                noRecordInfo.setTextSize(14);
                noRecordInfo.setTypeface(typeFace);
                noRecordLayout.addView(noRecordInfo);
                rankingLayout.addView(noRecordLayout);
            }

            // All rows go into one LinearLayout because a ScrollView takes a single child.
            rankingScroll.addView(rankingLayout);
            rankingScroll.refreshDrawableState();
            rankingDialog.show();
        }
    }

    /**
     * sync your game progress to server
     */
    private class ValidateGameMatchTask extends AsyncTask<Void, Integer, Void> {

        ProgressBar gameMatchProgress;
        TextView matchProgressTextView;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clearing gameMatch means only a new result reply ends the wait.
            gameMatch = null;
            if (gameMatchProgress == null) {
                gameMatchProgress = (ProgressBar) findViewById(R.id.game_progress);
            }
            if (matchProgressTextView == null) {
                matchProgressTextView = (TextView) findViewById(R.id.match_progress_text);
            }
            if (gameMatchProgress != null) {
                gameMatchProgress.setVisibility(View.VISIBLE);
                matchProgressTextView.setVisibility(View.VISIBLE);
                // prepare card for validation
                if (!handler.getState().equals(GameMatch.State.GAME_SURRENDER) &&
                        !handler.getRevoke().equals(GameMatch.Revoke.SURRENDER)) {
                    // A surrender in either state or revoke sends no arrangement. Otherwise the
                    // head, body and stand sets and their aspects are packed into the handler
                    // first.
                    handler.setPlayerMatch(
                            handler.setMatchAspect(GameMatch.Position.HEAD), handler.cardMapSet(GameMatch.Position.HEAD),
                            handler.setMatchAspect(GameMatch.Position.BODY), handler.cardMapSet(GameMatch.Position.BODY),
                            handler.setMatchAspect(GameMatch.Position.STAND), handler.cardMapSet(GameMatch.Position.STAND));
                }

                // Sent only when the progress bar is on screen, with the current revoke so a
                // surrender is reported.
                sendPusoyMessage(handler.getAction(GameMatch.Action.VALIDATE_MATCH, handler.getRevoke()));
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Waits until the result reply assigns gameMatch.
            while (gameMatch == null) {
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (gameMatchProgress != null) {
                gameMatchProgress.setVisibility(View.INVISIBLE);
                matchProgressTextView.setVisibility(View.INVISIBLE);
                // Results are animated only when the progress bar was found.
                loadMatchResults();
            }
        }
    }


    private class LoadCyriNixTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The reply is handled by the receiver's load branch, which moves the state on.
            sendPusoyMessage(handler.getAction(GameMatch.Action.LOAD_CYRINIX, GameMatch.Revoke.INTACT));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Any state other than REGISTER ends the wait.
            while (handler.getState().equals(GameMatch.State.REGISTER)) {
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            loadPusoyMenu();
        }
    }

    /**
     * Validate google play
     */
    private void checkPlayServices() {
        // The result code is compared with SUCCESS. Recoverable errors get the Play Services
        // dialog with PLAY_SERVICES_RESOLUTION_REQUEST.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                finish();
                            }
                        }).show();
            } else {
                Log.w(TAG, "Google Play Services is required and not supported on this device.");
            }
        }
    }

    /**
     * send an upstream message to the game server
     * @param message
     */
    private void sendPusoyMessage(Bundle message) {
        try {
            // Upstream message to the address built from the sender id, with the current time in
            // milliseconds as the message id. Replies return as NEW_DOWNSTREAM_MESSAGE broadcasts
            // to downstreamBroadcastReceiver.
            gcm.send(PusoyUtils.getServerUrl(getString(R.string.cyrinix_pusoy)),
                    String.valueOf(System.currentTimeMillis()), message);
        } catch (IOException e) {
            // Tasks send from their background thread; the prompt builds views on the main one.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    prompt("unregistered player", Toast.LENGTH_SHORT);
                }
            });
        }
    }
}
