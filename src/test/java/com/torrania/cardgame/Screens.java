/*
 * Drives SRActivity under Robolectric's main looper and reads back what it shows. launch builds
 * the activity and records it in the shared launched list, which disconnectAll later empties.
 * idle, waitFor and tap move the looper on, and the view queries (dialogs, top, decor, texts,
 * find, image) walk only visible views. A test launches first, acts through tap or waitFor, then
 * queries, and calls disconnectAll before stopping the server the activities talk to.
 */
package com.torrania.cardgame;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Test helpers: start SRActivity as the launcher does and look at what the screen shows. */
public final class Screens {
    private Screens() {
    }

    public static ActivityController<SRActivity> launch() {
        // The intent carries the MAIN action and the LAUNCHER category, the pair a home screen
        // sends.
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /**
     * Starts SRActivity with the intent as the platform does and runs what is due, without moving
     * the clock (the online client drops after 8 s of it).
     */
    public static ActivityController<SRActivity> launch(Intent intent) {
        // The explicit class name means callers may pass any intent, with or without a component,
        // and it still starts SRActivity.
        intent.setClassName(RuntimeEnvironment.getApplication(), SRActivity.class.getName());
        // setup runs create, start, post-create, resume and visible in that order, as
        // Robolectric's controller does.
        ActivityController<SRActivity> controller = Robolectric.buildActivity(SRActivity.class, intent).setup();
        // The activity is recorded before the looper runs, so disconnectAll still reaches it if
        // the idle below throws.
        launched.add(controller.get());
        // This runs only tasks already due at the current clock time; delayed posts keep waiting.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Static, so it outlives a single test in the same class loader; only disconnectAll empties
     * it.
     */
    private static final List<SRActivity> launched = new ArrayList<>();

    /**
     * Drops the server connections of the activities launched so far, so that stopping the server
     * afterwards posts no connection error into the next test.
     */
    public static void disconnectAll() {
        // Activities whose interaction is still null have no connection to drop and are skipped.
        for (SRActivity activity : launched) {
            if (activity.interaction != null) activity.interaction.disconnect();
        }
        // Cleared so that the next call does not disconnect the same activities again.
        launched.clear();
    }

    /** Runs the main looper, animations and delayed posts included, until nothing is due. */
    public static void idle() {
        // Each pass runs the tasks that are due; the cap of 200 passes keeps a looper that keeps
        // reposting from hanging the test.
        for (int i = 0; i < 200 && !shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Then the clock moves 60 s, so posts delayed by up to that long also run; unlike launch,
        // this does move time.
        ShadowLooper.idleMainLooper(60, java.util.concurrent.TimeUnit.SECONDS);
    }

    /** Runs the main looper in 10 ms steps, while the sockets answer, until c holds (at most 10 s). */
    public static void waitFor(BooleanSupplier c) {
        // The deadline is wall-clock time because sockets answer on real threads; the looper clock
        // moves only 10 ms a pass.
        long end = System.currentTimeMillis() + 10000;
        while (!c.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // On timeout the error lists each showing dialog's class and visible texts, so the
                // failure shows what the screen was stuck on.
                StringBuilder showing = new StringBuilder("timed out; dialogs showing:\n");
                for (Dialog d : dialogs()) showing.append("--- ").append(d.getClass().getSimpleName()).append('\n').append(texts(decor(d)));
                throw new AssertionError(showing);
            }
            // 10 ms of looper time runs what is due, and the 20 ms real sleep gives socket threads
            // time to deliver.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /** The dialogs now showing, newest last. */
    public static List<Dialog> dialogs() {
        List<Dialog> showing = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only dialogs whose isShowing is still true are kept, in the order ShadowDialog
            // reports them.
            if (dialog.isShowing()) showing.add(dialog);
        }
        return showing;
    }

    public static Dialog top() {
        List<Dialog> showing = dialogs();
        // Null when no dialog is showing; otherwise the last in the list.
        return showing.isEmpty() ? null : showing.get(showing.size() - 1);
    }

    public static View decor(Dialog dialog) {
        return dialog.getWindow().getDecorView();
    }

    /** The last visible image made from this drawable (buttons carry their word on the image). */
    public static ImageView image(View root, int drawable) {
        ImageView found = null;
        for (ImageView v : find(root, ImageView.class)) {
            // Matches on the resource id the drawable was created from; later matches overwrite
            // earlier ones, so the last in layout order wins, and null means no visible match.
            if (v.getDrawable() != null && shadowOf(v.getDrawable()).getCreatedFromResId() == drawable) found = v;
        }
        return found;
    }

    /** Every visible text under the view, one line each. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        texts(view, out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        // An invisible or gone view hides its whole subtree, children included.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), out);
        }
    }

    /** The visible views of a class under the view, in layout order. */
    public static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        find(view, type, found);
        return found;
    }

    private static <T extends View> void find(View view, Class<T> type, List<T> found) {
        // Same visibility rule as texts; the walk is depth-first with each parent before its
        // children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) find(group.getChildAt(i), type, found);
        }
    }

    /** Taps the view and lets the app run. */
    public static void tap(View view) {
        // performClick calls the listener synchronously, and idle then runs whatever it posted.
        view.performClick();
        idle();
    }
}
