/*
 * Robolectric tests of the kiosk home screen: what its first start writes and launches, the
 * status-bar collapsing loop, check-in and check-out by fingerprint, refused scans, scanner status
 * on three screens and the settings password gateway. Each test builds fresh activities and drives
 * them with helpers inherited from Kiosk. It then checks visible views, the last spoken text and
 * the rows in the shared db. Scan results arrive from another thread, so they are polled with
 * waitFor rather than asserted at once.
 */
package com.tordaria.bioattendance_msftab.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;

import com.mantra.mfs100.MFS100Event;
import com.tordaria.bioattendance_msftab.Kiosk;
import com.tordaria.bioattendance_msftab.R;
import com.tordaria.bioattendance_msftab.pojo.Attendance;
import com.tordaria.bioattendance_msftab.service.DownSync;
import com.tordaria.bioattendance_msftab.service.UpSync;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

public class HomeTest extends Kiosk {
    /**
     * Finger passed to place in the scan tests; once syncFromServer has run, the tests expect it
     * to match user 101, Asha Rahman.
     */
    private static final String ASHA = "Asha right thumb";

    /**
     * setup() takes the activity through create, start and resume, so the returned one is already
     * on screen; each call builds a new instance, which is how the first test gets a second home
     * after detaching the scanner.
     */
    private ActivityHome start() {
        return Robolectric.buildActivity(ActivityHome.class).setup().get();
    }

    /**
     * Throws a NullPointerException instead of returning false when the id is not in the
     * activity's layout.
     */
    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(Activity a, int id) {
        return ((android.widget.TextView) a.findViewById(id)).getText().toString();
    }

    /** Places a finger and waits for the kiosk to show that content. */
    private void scan(ActivityHome home, String finger, int content) throws Exception {
        // The content view appears only after capture and matching finish off the main thread, so
        // the wait must come before any assertion on it.
        place(finger);
        waitFor(() -> shown(home, content));
    }

    /**
     * Reads the most recently created TextToSpeech instance, so with several activities built it
     * is the newest one's speech that is checked.
     */
    private static String spoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
    }

    @Test
    public void startWritesDefaultSettingsAsksForServicesAndShowsScannerStatus() {
        ActivityHome home = start();
        assertEquals("12345", db.getPass());
        assertEquals("0000000000", db.getMasterPass());
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // getNextStartedService hands out services in start order, so these lines also require
        // DownSync to be started before UpSync.
        assertEquals(DownSync.class.getName(), app.getNextStartedService().getComponent().getClassName());
        assertEquals(UpSync.class.getName(), app.getNextStartedService().getComponent().getClassName());
        assertTrue(shown(home, R.id.successBtn));

        detachScanner();
        ActivityHome offline = start();
        assertTrue(shown(offline, R.id.errorBtn));
        assertTrue(!shown(offline, R.id.successBtn));
    }

    @Test
    public void statusBarCollapsingWaitsBetweenRunsAndEndsWhenTheKioskPauses() {
        ActivityController<ActivityHome> kiosk = Robolectric.buildActivity(ActivityHome.class).setup();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        kiosk.get().onWindowFocusChanged(false); // a dialog opens
        // The focus loss queues the first collapse run; once it has run, the next one must be
        // scheduled later than now rather than straight away.
        looper.runOneTask();
        assertTrue(looper.getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis());

        kiosk.pause();
        // Runs queued tasks until none is left, at most 50 times, so a loop that keeps
        // rescheduling itself fails the assertion instead of hanging the test.
        for (int i = 0; i < 50 && !looper.getNextScheduledTaskTime().isZero(); i++) looper.runToNextTask();
        assertTrue(looper.getNextScheduledTaskTime().isZero());
    }

    @Test
    public void enrolledFingerChecksIn() throws Exception {
        syncFromServer();
        ActivityHome home = start();
        scan(home, ASHA, R.id.verifiedContent);
        assertEquals("Welcome", text(home, R.id.greetings));
        assertEquals("Asha Rahman", text(home, R.id.name));
        assertEquals("Attendance submitted successfully", text(home, R.id.note));
        assertEquals("Welcome Asha Rahman", spoken());
        // Rows with upload status "0" are the ones not yet uploaded; a check-in has in/out status
        // "1" and an empty reason.
        ArrayList<Attendance> rows = db.getAllAttendance("0");
        assertEquals(1, rows.size());
        assertEquals("101", rows.get(0).getUser_id());
        assertEquals("1", rows.get(0).getIn_out_stat());
        assertEquals("", rows.get(0).getReason());
        // The date is stored as text in dd-MMM-yyyy form, for example 17-Dec-2026.
        assertEquals(new java.text.SimpleDateFormat("dd-MMM-yyyy").format(new java.util.Date()), rows.get(0).getDate());

        afterRestartDelay(home);
        waitFor(() -> shown(home, R.id.defaultContent));
    }

    /**
     * A second scan by the same user on the same day is a check-out: home first asks
     * ActivityReason for a reason and records the row only when the result comes back.
     */
    @Test
    public void sameFingerAgainChecksOutWithReason() throws Exception {
        syncFromServer();
        ActivityHome home = start();
        scan(home, ASHA, R.id.verifiedContent);
        afterRestartDelay(home);
        place(ASHA);
        ShadowActivity shadowHome = shadowOf(home);
        waitFor(() -> shadowHome.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult asked = shadowHome.getNextStartedActivityForResult();
        assertEquals(ActivityHome.TAG_REASON, asked.requestCode);

        ActivityReason reason = Robolectric.buildActivity(ActivityReason.class, asked.intent).setup().get();
        View screen = reason.getWindow().getDecorView();
        for (String r : new String[]{"Lunch", "Official work", "Exit"}) assertNotNull(findText(screen, r));
        tap(screen, "Official work");
        assertTrue(reason.isFinishing());
        Intent result = shadowOf(reason).getResultIntent();
        // receiveResult matches the intent to the pending request and calls home's
        // onActivityResult with the reason screen's result code and data.
        shadowHome.receiveResult(asked.intent, shadowOf(reason).getResultCode(), result);

        assertEquals("Leave for Official work", text(home, R.id.greetings));
        assertEquals("Asha Rahman", text(home, R.id.name));
        assertEquals("Leave for Official work", spoken());
        ArrayList<Attendance> rows = db.getAllAttendance("0");
        assertEquals(2, rows.size());
        assertEquals("2", rows.get(1).getIn_out_stat());
        assertEquals("2", rows.get(1).getReason());
    }

    @Test
    public void unknownFingerAndFailedCaptureSaveNothingAndScanningGoesOn() throws Exception {
        syncFromServer();
        ActivityHome home = start();
        scan(home, "a stranger's thumb", R.id.notverifiedContent);
        assertEquals("Your are not authorized", spoken());

        afterRestartDelay(home);
        scan(home, "", R.id.tryAgainContent); // a capture that fails

        afterRestartDelay(home);
        scan(home, ASHA, R.id.verifiedContent);
        // Only the final verified scan wrote a row, so the refused and failed scans saved nothing
        // and capturing carried on after them.
        assertEquals(1, db.getAllAttendance("0").size());
    }

    /**
     * Counts live threads anywhere in the JVM with a frame whose method name contains AutoCapture,
     * that is captures still waiting for a finger; threads left over from earlier tests would
     * count too.
     */
    private static long capturesRunning() {
        return Thread.getAllStackTraces().values().stream()
                .filter(stack -> Arrays.stream(stack).anyMatch(f -> f.getMethodName().contains("AutoCapture"))).count();
    }

    @Test
    public void twoOnlineEventsInARowStartOneCapture() throws Exception {
        ActivityHome home = start();
        home.OnDeviceDetached();
        captureDone(home);
        home.OnDeviceAttached(1204, 4101, true);
        home.OnDeviceAttached(1204, 4101, true);
        // The wait shows that one capture started; the 200 ms sleep gives a second capture time to
        // appear, so a count still at 1 shows that none did.
        waitFor(() -> capturesRunning() == 1);
        Thread.sleep(200);
        assertEquals(1, capturesRunning());
    }

    @Test
    public void scannerEventsSetStatusAndEitherButtonRestartsTheScreen() {
        // Home, add-user and update-user screens all implement MFS100Event, so the same calls and
        // checks run against each of them.
        for (Class<? extends Activity> screen : new Class[]{ActivityHome.class, ActivityAddUser.class, ActivityUpdateUser.class}) {
            Activity a = Robolectric.buildActivity(screen).setup().get();
            MFS100Event scanner = (MFS100Event) a;
            scanner.OnDeviceDetached();
            assertTrue(shown(a, R.id.errorBtn));
            scanner.OnDeviceAttached(1204, 4101, true);
            assertTrue(shown(a, R.id.successBtn));
            // An attach without USB permission counts as not ready and shows the error button.
            scanner.OnDeviceAttached(1204, 4101, false);
            assertTrue(shown(a, R.id.errorBtn));

            a.findViewById(R.id.errorBtn).performClick();
            assertNotNull(findText(latestDialog(), "Restart Activity"));
            tap(latestDialog(), "Yes");
            // "Yes" starts a new instance of the same screen class and finishes the current one.
            assertEquals(screen.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
            assertTrue(a.isFinishing());
        }
    }

    @Test
    public void settingsGatewayChecksThePasswordWithTheServer() {
        ActivityHome home = start();
        home.findViewById(R.id.settingsBtn).performClick();
        View gateway = latestDialog();
        EditText password = gateway.findViewById(R.id.password);
        // An empty password is refused on the spot, before any request reaches change_pass.php.
        gateway.findViewById(R.id.submitBtn).performClick();
        assertEquals("Enter password", password.getError().toString());
        assertEquals(0, attendanceServer.hits("change_pass.php"));

        password.setText("54321");
        gateway.findViewById(R.id.submitBtn).performClick();
        waitFor(() -> latestDialog() != null && findText(latestDialog(), "Wrong password") != null);
        assertTrue(!home.isFinishing());

        tap(latestDialog(), "Ok");
        // "12345" is the default written at first start; with it, home starts ActivitySettings and
        // finishes itself.
        password.setText("12345");
        gateway.findViewById(R.id.submitBtn).performClick();
        waitFor(home::isFinishing);
        assertEquals(ActivitySettings.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
