/*
 * Drives the enrol and re-enrol screens as a person would, making each scanner capture by placing
 * a finger file before pressing a capture button. The first test walks submit through each refusal
 * in turn, then a matching pair of captures. It checks that the local database and the test server
 * both hold a Base64 template of the captured bytes. The second test does the same for a user
 * re-enrolled after a download, and the third shows that a server refusal appears in a dialog and
 * leaves the local template empty.
 */
package com.tordaria.bioattendance_msftab.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.util.Base64;
import android.widget.Adapter;
import android.widget.Spinner;

import com.tordaria.bioattendance_msftab.Kiosk;
import com.tordaria.bioattendance_msftab.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class EnrolTest extends Kiosk {
    /**
     * Lists the employee spinner's items by display text, including the Select entry at index 0.
     */
    private static List<String> employees(Activity screen) {
        Adapter adapter = ((Spinner) screen.findViewById(R.id.spinnerEmployee)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) names.add(adapter.getItem(i).toString());
        return names;
    }

    private void select(Activity screen, String employee) {
        Spinner spinner = screen.findViewById(R.id.spinnerEmployee);
        spinner.setSelection(employees(screen).indexOf(employee));
        // Idling the looper lets the item-selected callback run before the test goes on.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private void capture(Activity screen, int button, String finger) throws Exception {
        // Starts only after the previous capture thread has ended, as a person's next press would.
        captureDone(screen);
        // Counting toasts lets the wait notice a new toast even when its text is the same as the
        // last one.
        int toasts = ShadowToast.shownToastCount();
        // The finger is placed before the press, so it is on the scanner when the capture starts.
        place(finger);
        screen.findViewById(button).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("Capture Success", ShadowToast.getTextOfLatestToast());
    }

    private static String submit(Activity screen) {
        screen.findViewById(R.id.submitBtn).performClick();
        // The latest toast is read straight after the click, with no wait in between.
        return ShadowToast.getTextOfLatestToast();
    }

    private static byte[] decoded(String template) {
        // Templates are compared as decoded bytes, so differences such as line breaks in the
        // Base64 text do not affect the checks.
        return Base64.decode(template, Base64.DEFAULT);
    }

    @Test
    public void enrolChecksInOrderThenStoresTheTemplateOnServerAndDevice() throws Exception {
        syncFromServer();
        ActivityAddUser screen = Robolectric.buildActivity(ActivityAddUser.class).setup().get();
        assertEquals(List.of("Select", "103 (Nadia Karim)", "104 (Tanvir Hasan)"), employees(screen));

        assertEquals("Please select user", submit(screen));
        select(screen, "103 (Nadia Karim)");
        assertEquals("Capture fingerprint", submit(screen));
        capture(screen, R.id.finger1Btn, "Nadia index");
        assertEquals("Re capture fingerprint", submit(screen));
        capture(screen, R.id.finger2Btn, "Nadia thumb");
        // Captures that differ are refused; the second capture is then repeated with the same
        // content as the first.
        assertEquals("Fingerprint not matched", submit(screen));
        capture(screen, R.id.finger2Btn, "Nadia index");
        submit(screen);
        tap(latestDialog(), "Yes");
        waitFor(() -> !db.getUserFingerData("103").isEmpty());

        assertArrayEquals("Nadia index".getBytes(), decoded(db.getUserFingerData("103")));
        assertArrayEquals("Nadia index".getBytes(), decoded(attendanceServer.template("103")));
        tap(latestDialog(), "Yes, Add More");
        // Once enrolled, the employee no longer appears among those listed for enrolment.
        assertEquals(List.of("Select", "104 (Tanvir Hasan)"), employees(screen));
    }

    @Test
    public void reEnrolReplacesTheTemplate() throws Exception {
        syncFromServer();
        ActivityUpdateUser screen = Robolectric.buildActivity(ActivityUpdateUser.class).setup().get();
        assertEquals(List.of("Select", "101 (Asha Rahman)", "102 (Rafiq Islam)"), employees(screen));
        select(screen, "101 (Asha Rahman)");
        capture(screen, R.id.finger1Btn, "Asha left thumb");
        capture(screen, R.id.finger2Btn, "Asha left thumb");
        submit(screen);
        tap(latestDialog(), "Yes");
        // The update answer comes back asynchronously, so the test waits for the success dialog
        // before checking what was stored.
        waitFor(() -> latestDialog() != null && findText(latestDialog(), "User Successfully Updated") != null);

        assertArrayEquals("Asha left thumb".getBytes(), decoded(db.getUserFingerData("101")));
        assertArrayEquals("Asha left thumb".getBytes(), decoded(attendanceServer.template("101")));
    }

    @Test
    public void serverRefusalShowsItsMessageAndStoresNothing() throws Exception {
        syncFromServer();
        // Adds an employee whose id the test server does not know, so the server refuses the enrol
        // request.
        db.sync_user_data(new JSONArray("[{\"eid\":\"900\",\"nm\":\"Left Company\",\"template\":\"\"}]"));
        ActivityAddUser screen = Robolectric.buildActivity(ActivityAddUser.class).setup().get();
        select(screen, "900 (Left Company)");
        capture(screen, R.id.finger1Btn, "old finger");
        capture(screen, R.id.finger2Btn, "old finger");
        submit(screen);
        tap(latestDialog(), "Yes");
        waitFor(() -> latestDialog() != null && findText(latestDialog(), "Unknown employee: 900") != null);
        // The refusal leaves the local template empty.
        assertEquals("", db.getUserFingerData("900"));
        assertNotNull(findText(latestDialog(), "Oops..."));
    }
}
