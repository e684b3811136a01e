package com.cyrinix.pusoy;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric, which only records the services an app starts: launches
 * PusoyActivity as Android would, and runs each started service, resolved through the manifest,
 * until none is waiting, idling the main looper between. Run alone
 * (mvn test -Dtest=PusoyStart), it starts the app on a fresh install and prints the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PusoyStart {

    public static PusoyActivity launch() {
        ActivityController<PusoyActivity> controller = Robolectric.buildActivity(PusoyActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        runServices();
        return controller.get();
    }

    /** Runs every started service, and the main looper after each, until none is waiting. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void runServices() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
            try {
                Class service = Class.forName(info.serviceInfo.name);
                if (IntentService.class.isAssignableFrom(service)) {
                    Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
                } else {
                    Robolectric.buildService((Class<? extends Service>) service, intent).create()
                            .startCommand(0, 1).destroy();
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Runs services, background tasks and the main looper, the clock going on by stepMillis each
     * round, until done holds; fails after 60 s of real time.
     */
    public static void runUntil(BooleanSupplier done, long stepMillis) {
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            runServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        runServices();
    }

    /** The visible texts of the activity, of each dialog shown and of the latest toast. */
    public static String screen(Activity activity) {
        StringBuilder screen = new StringBuilder("screen:");
        describe(activity.getWindow().getDecorView(), screen);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                screen.append("\ndialog:");
                describe(dialog.getWindow().getDecorView(), screen);
            }
        }
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null) {
            screen.append("\ntoast:");
            describe(toast.getView(), screen);
        }
        return screen.toString();
    }

    private static void describe(View view, StringBuilder screen) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() == 0 && view instanceof EditText) {
                text = ((EditText) view).getHint();
            }
            if (text != null && text.length() > 0) {
                screen.append(" [").append(text).append(']');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), screen);
            }
        }
    }

    @Test
    public void start() {
        PusoyActivity activity = launch();
        String screen = screen(activity);
        System.out.println(screen);
        assertTrue(screen, screen.contains("[ver. 1.0]") && screen.contains("[OK]"));
    }
}
