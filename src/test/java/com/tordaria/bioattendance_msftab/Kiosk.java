package com.tordaria.bioattendance_msftab;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import attendance.AttendanceServer;

import com.tordaria.bioattendance_msftab.service.DownSync;
import com.tordaria.bioattendance_msftab.utilhelper.DBController;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Shared ground for the tests: the server stand-in on the port of attendance.root.url, seeded
 * afresh for each test, a scanner folder of each test's own, and waiting on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Kiosk {
    private static AttendanceServer server;
    protected AttendanceServer attendanceServer;
    protected File fingers;
    protected DBController db;

    @Before
    public void setUpKiosk() throws Exception {
        if (server == null) {
            int port = URI.create(System.getProperty("attendance.root.url")).getPort();
            server = new AttendanceServer(port, AttendanceServer.SEED);
        }
        server.load(AttendanceServer.SEED);
        attendanceServer = server;
        fingers = Files.createTempDirectory("fingers").toFile();
        System.setProperty("mfs100.fingers", fingers.getPath());
        db = new DBController(RuntimeEnvironment.getApplication());
    }

    /** Removing the folder detaches the scanner, which ends captures still waiting in it. */
    @After
    public void detachScanner() {
        File[] left = fingers.listFiles();
        if (left != null) for (File f : left) f.delete();
        fingers.delete();
    }

    /** Runs one DownSync tick against the server stand-in and waits for its lists. */
    protected void syncFromServer() throws Exception {
        ServiceController<DownSync> sync = Robolectric.buildService(DownSync.class).create();
        tick(sync.get());
        waitFor(() -> db.getReasonList().size() > 0);
        sync.destroy();
    }

    /** Runs the service's timer task now instead of waiting for its schedule. */
    protected static void tick(Service service) throws Exception {
        Field task = service.getClass().getDeclaredField("timerTask");
        task.setAccessible(true);
        ((TimerTask) task.get(service)).run();
    }

    /** Places a finger on the scanner stand-in: a file whose bytes are the template. */
    protected void place(String finger) throws Exception {
        File f = File.createTempFile("finger", ".iso", fingers);
        Files.write(f.toPath(), finger.getBytes("UTF-8"));
    }

    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("condition not met in time");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the screen's capture thread to end, as it does long before a person acts again. */
    protected static void captureDone(Activity screen) throws Exception {
        Field running = screen.getClass().getDeclaredField("isCaptureRunning");
        running.setAccessible(true);
        waitFor(() -> {
            try {
                return !running.getBoolean(screen);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Lets the kiosk's 2 s restart of scanning run. */
    protected static void afterRestartDelay(Activity home) throws Exception {
        captureDone(home);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
    }

    protected static View latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : dialog.getWindow().getDecorView();
    }

    /** The view showing exactly this text, or null. */
    public static TextView findText(View root, String text) {
        return find(root, TextView.class, v -> text.contentEquals(v.getText()));
    }

    /** The first view of this type that passes the test, or null. */
    public static <T extends View> T find(View root, Class<T> type, Predicate<T> test) {
        if (type.isInstance(root) && test.test(type.cast(root))) return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, test);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The view that gets a tap on v: v or its nearest ancestor that handles clicks. */
    public static View clickHandler(View v) {
        while (v != null && !v.hasOnClickListeners()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
        return v;
    }

    /** Taps the text as a person would. */
    public static void tap(View root, String text) {
        View v = clickHandler(findText(root, text));
        if (v == null) fail("nothing to tap at \"" + text + "\"");
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
