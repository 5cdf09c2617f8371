/*
 * Drives the app in a loop. Each pass starts the services the app asked for, opens or closes
 * activities to follow its startActivity and finish calls, applies tap lines added since the last
 * pass, advances the main looper and prints the screen text when it has changed. Two stacks, kept
 * in step, hold the open activities and the request code each one was started with, so a finishing
 * screen can pass its result to the one below it. Each service class is created once and then gets
 * a startCommand for every start request.
 */
package com.tordaria.bioattendance_msftab;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.tordaria.bioattendance_msftab.ui.ActivityHome;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start here, with Robolectric as its host (not part of the test run): launches the
 * manifest's launcher as Android would, starts the services and activities the app asks for,
 * keeps the main looper running for kiosk.seconds and prints the screen whenever it changes.
 * Each line added to the file kiosk.taps (default kiosk-taps.txt) taps that text (or icon
 * description, or drop-down choice) on the screen; a line "type TEXT" types TEXT into the first
 * empty field.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskStart {
    /**
     * The top of this stack is the visible activity. Its size always equals that of requestCodes,
     * because every push and pop on one is paired with one on the other.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /**
     * -1 is pushed for the launcher activity; close hands a result back only for codes of 0 or
     * more.
     */
    private final Deque<Integer> requestCodes = new ArrayDeque<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    @Test
    public void run() throws Exception {
        // kiosk.seconds defaults to 120, so the loop runs for two minutes unless every activity
        // closes first.
        long end = System.currentTimeMillis() + 1000 * Long.getLong("kiosk.seconds", 120);
        File taps = new File(System.getProperty("kiosk.taps", "kiosk-taps.txt"));
        // Lines already in the file at start count as done, so only taps appended while the app
        // runs are acted on.
        int tapsDone = taps.exists() ? Files.readAllLines(taps.toPath()).size() : 0;
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        stack.push(Robolectric.buildActivity(ActivityHome.class).setup());
        requestCodes.push(-1);
        String shown = "";
        while (System.currentTimeMillis() < end && !stack.isEmpty()) {
            Intent service;
            // Drains every pending start request on each pass. The start id passed is the number
            // of distinct services created so far, not a count for each service.
            while ((service = app.getNextStartedService()) != null) {
                String name = service.getComponent().getClassName();
                if (!services.containsKey(name)) {
                    services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), service).create());
                    System.out.println("service started: " + name);
                }
                services.get(name).startCommand(0, services.size());
            }
            // Only the top activity is checked for screens it started, and at most one new screen
            // opens per pass.
            ShadowActivity.IntentForResult next = shadowOf(stack.peek().get()).getNextStartedActivityForResult();
            if (next != null) open(next);
            else if (stack.peek().get().isFinishing()) close();
            // close can empty the stack, and tapping needs a top activity to search.
            if (!stack.isEmpty() && taps.exists()) {
                List<String> lines = Files.readAllLines(taps.toPath());
                for (; tapsDone < lines.size(); tapsDone++) tap(lines.get(tapsDone).trim());
            }
            // Advancing the looper clock by 100 ms lets posted delays progress; the real sleep
            // gives background threads time to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            String now = stack.isEmpty() ? "(app closed)" : screen();
            if (!now.equals(shown)) System.out.println(shown = now);
        }
    }

    private void open(ShadowActivity.IntentForResult next) throws Exception {
        ActivityController<? extends Activity> below = stack.peek();
        if (below.get().isFinishing()) {
            // A finishing screen below is destroyed and removed together with its request code, so
            // it is never resumed.
            stack.pop().pause().stop().destroy();
            requestCodes.pop();
        } else {
            below.pause().stop();
        }
        Class<? extends Activity> cls = Class.forName(next.intent.getComponent().getClassName()).asSubclass(Activity.class);
        stack.push(Robolectric.buildActivity(cls, next.intent).setup());
        requestCodes.push(next.requestCode);
    }

    private void close() {
        ActivityController<? extends Activity> done = stack.pop();
        int requestCode = requestCodes.pop();
        done.pause().stop().destroy();
        if (stack.isEmpty()) return;
        ActivityController<? extends Activity> back = stack.peek();
        // Restart, then the result, then resume is the order Android uses, so onActivityResult
        // runs before onResume.
        back.restart();
        if (requestCode >= 0) {
            ShadowActivity finished = shadowOf(done.get());
            // done.getIntent() is the intent that launched the finished screen.
            shadowOf(back.get()).receiveResult(done.getIntent(), finished.getResultCode(), finished.getResultIntent());
        }
        back.resume();
    }

    private static Dialog frontDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Searches from newest to oldest, so the most recent dialog still showing wins over older
        // or dismissed ones.
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
        return null;
    }

    private void tap(String text) {
        Dialog dialog = frontDialog();
        View root = dialog != null ? dialog.getWindow().getDecorView() : stack.peek().get().getWindow().getDecorView();
        // Drop-down choices are tried first: a spinner holding an item whose text equals the line
        // is chosen, even if a button shows the same text.
        Spinner spinner = Kiosk.find(root, Spinner.class, sp -> choice(sp, text) >= 0); // a choice in a drop-down
        if (spinner != null) {
            spinner.setSelection(choice(spinner, text));
            System.out.println("chose: " + text);
            return;
        }
        if (text.startsWith("type ")) {
            // The text goes into the first empty field in view order. "type " is five characters
            // long, so "type 1234" types "1234".
            EditText field = Kiosk.find(root, EditText.class, e -> e.getText().length() == 0);
            System.out.println(field == null ? "type: no empty field" : "typed into " + field.getHint());
            if (field != null) field.setText(text.substring(5));
            return;
        }
        // Content descriptions are matched before visible text, so an icon with no text can still
        // be tapped by its description.
        View v = Kiosk.find(root, View.class, i -> i.getContentDescription() != null && text.contentEquals(i.getContentDescription()));
        if (v == null) v = Kiosk.findText(root, text);
        v = Kiosk.clickHandler(v);
        System.out.println(v == null ? "tap: no \"" + text + "\" to tap" : "tap: " + text);
        if (v != null) v.performClick();
    }

    private String screen() {
        // The printed line is the activity's simple name in brackets, then the visible texts each
        // joined with " | ", then the front dialog's texts in braces, then the latest toast and
        // the last spoken text.
        StringBuilder s = new StringBuilder("[" + stack.peek().get().getClass().getSimpleName() + "]");
        texts(stack.peek().get().getWindow().getDecorView(), s);
        Dialog dialog = frontDialog();
        if (dialog != null) {
            texts(dialog.getWindow().getDecorView(), s.append(" {dialog:"));
            s.append(" }");
        }
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        String spoken = tts == null ? null : shadowOf(tts).getLastSpokenText();
        if (ShadowToast.getTextOfLatestToast() != null) s.append(" (toast: ").append(ShadowToast.getTextOfLatestToast()).append(')');
        return spoken == null ? s.toString() : s.append(" (spoken: ").append(spoken).append(')').toString();
    }

    private static int choice(Spinner spinner, String text) {
        // A spinner with no adapter counts as having no items, so the result is -1.
        for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++) {
            if (text.equals(String.valueOf(spinner.getAdapter().getItem(i)))) return i;
        }
        return -1;
    }

    private static void texts(View v, StringBuilder s) {
        // A view that is not VISIBLE skips its whole subtree, and text views with empty text add
        // nothing.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) s.append(" | ").append(((TextView) v).getText());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), s);
        }
    }
}
