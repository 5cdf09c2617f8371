/*
 * Tests DBController on its own against Robolectric's SQLite, without any screen. The tests cover
 * how a day's scans alternate between in and out and which users take part in matching. They also
 * cover how the sync methods replace rows by key, which attendance rows count as pending upload,
 * and what reads answer when no row matches. A final test shows that one bad sync entry stores
 * nothing from its batch. Each test expects to start with an empty database.
 */
package com.tordaria.bioattendance_msftab.utilhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tordaria.bioattendance_msftab.pojo.Attendance;
import com.tordaria.bioattendance_msftab.pojo.User;

import java.util.ArrayList;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBControllerTest {
    /**
     * JUnit builds a new test instance for every method, so each test gets its own controller.
     */
    private final DBController db = new DBController(RuntimeEnvironment.getApplication());

    private static JSONArray json(String text) throws Exception {
        return new JSONArray(text);
    }

    /**
     * Trace for user 101 on one day: no row, outside; check-in "1", inside; check-out "2", outside
     * and checked out; another "1", inside again.
     */
    @Test
    public void scansOfADayAlternateBetweenCheckInAndCheckOut() {
        String day = "17-Dec-2026";
        assertTrue(db.isOutsideOfLocation("101", day));
        assertFalse(db.checkAttendanceForDate("101", day));
        // Arguments are user id, date, time, in/out status, reason, then the upload status that
        // getAllAttendance filters on, and a last flag left at "0".
        db.saveAttendance("101", day, "09:00:00 AM", "1", "", "0", "0");
        assertFalse(db.isOutsideOfLocation("101", day));
        assertFalse(db.checkAlreadyCheckedOut("101", day));
        db.saveAttendance("101", day, "01:00:00 PM", "2", "1", "0", "0");
        assertTrue(db.isOutsideOfLocation("101", day));
        assertTrue(db.checkAlreadyCheckedOut("101", day));
        db.saveAttendance("101", day, "02:00:00 PM", "1", "", "0", "0");
        assertFalse(db.isOutsideOfLocation("101", day));
        // another day and another user start outside again
        assertTrue(db.isOutsideOfLocation("101", "18-Dec-2026"));
        assertTrue(db.isOutsideOfLocation("102", day));
    }

    @Test
    public void onlyUsersWithATemplateAreCompared() throws Exception {
        db.sync_user_data(json("[{\"eid\":\"101\",\"nm\":\"Asha\",\"template\":\"QQ==\"},"
                + "{\"eid\":\"103\",\"nm\":\"Nadia\",\"template\":\"\"}]"));
        // User 103 has an empty template, so only 101 is returned for matching.
        assertEquals(1, db.getAllUsersForVerification().size());
        User user = db.getAllUsersForVerification().get(0);
        assertEquals("101", user.getUser_id());
        assertEquals("QQ==", user.getUser_template());

        // Enrolling an existing user stores the template, so 103 now takes part, and only the
        // placeholder remains among users without one.
        db.addOrUpdateUser("103", "Qg==", "1");
        assertEquals(2, db.getAllUsersForVerification().size());
        assertEquals("[Select]", db.getBlankUsers().toString());
        // enrolling an unknown id adds nobody
        db.addOrUpdateUser("999", "Qw==", "1");
        assertFalse(db.isUserExists("999"));
    }

    @Test
    public void syncReplacesByKeyAndKeepsRowsTheServerNoLongerSends() throws Exception {
        db.sync_user_data(json("[{\"eid\":\"101\",\"nm\":\"Asha\",\"template\":\"\"}]"));
        // The second sync overwrites the name and template for eid 101 instead of adding a row;
        // submitted users read as "id (name)".
        db.sync_user_data(json("[{\"eid\":\"101\",\"nm\":\"Asha R\",\"template\":\"QQ==\"}]"));
        assertEquals("[Select, 101 (Asha R)]", db.getSubmittedUsers().toString());
        assertEquals("QQ==", db.getUserFingerData("101"));

        db.sync_Reason(json("[{\"sl\":\"1\",\"reason\":\"Lunch\"},{\"sl\":\"2\",\"reason\":\"Exit\"}]"));
        // Reason 2 is absent from this batch but is kept.
        db.sync_Reason(json("[{\"sl\":\"1\",\"reason\":\"Meal\"}]"));
        // a replaced row is written anew, so it moves to the end
        assertEquals("[Exit, Meal]", db.getReasonList().toString());

        db.sync_Branch(json("[{\"b_sl\":\"10\",\"branch\":\"Head Office\"}]"));
        db.sync_Branch(json("[{\"b_sl\":\"10\",\"branch\":\"Main Office\"}]"));
        assertEquals("[Select, Main Office]", db.getBranchList().toString());
        // Index 0 is the "Select" placeholder; the branch code is kept in sl.
        assertEquals("10", db.getBranchList().get(1).getSl());
    }

    @Test
    public void pendingRowsAreThoseNotYetUploadedAndMarkingUploadsOnlyTheRowsSent() {
        assertFalse(db.isNewAttendanceFound());
        db.saveAttendance("101", "17-Dec-2026", "09:00:00 AM", "1", "", "0", "0");
        // The sixth argument "1" marks this row as already uploaded, so it is not pending.
        db.saveAttendance("102", "16-Dec-2026", "09:00:00 AM", "1", "", "1", "0");
        assertTrue(db.isNewAttendanceFound());
        ArrayList<Attendance> sent = db.getAllAttendance("0");
        assertEquals(1, sent.size());
        assertEquals("101", sent.get(0).getUser_id());

        // recorded while the upload is on its way
        db.saveAttendance("103", "17-Dec-2026", "09:01:00 AM", "1", "", "0", "0");
        // Only the rows in the list are marked, so 103, saved after the list was read, stays
        // pending: 2 uploaded, 1 pending.
        db.updateAllUploadStatToUploaded(sent);
        assertEquals(2, db.getAllAttendance("1").size());
        assertEquals("103", db.getAllAttendance("0").get(0).getUser_id());
    }

    @Test
    public void readsWithoutAMatchingRowAnswerEmptyInsteadOfFailing() {
        db.createSettings("12345", "0000000000");
        // resetApp removes the settings row, so none of the reads below finds a row.
        db.resetApp();
        assertNull(db.getPass());
        assertNull(db.getMasterPass());
        // Branch reads answer an empty string, while password and finger reads answer null.
        assertEquals("", db.getBranchCode());
        assertEquals("", db.getBranchName());
        assertNull(db.getUserFingerData("999"));
    }

    @Test
    public void aSyncEntryLackingAKeyStoresNothingAndLeavesNoTransactionOpen() throws Exception {
        // The second reason lacks its "reason" key; the first, valid entry is not stored either,
        // and no transaction is left open.
        db.sync_Reason(json("[{\"sl\":\"1\",\"reason\":\"Lunch\"},{\"sl\":\"2\"}]"));
        assertFalse(db.getWritableDatabase().inTransaction());
        db.sync_Branch(json("[{\"b_sl\":\"10\",\"branch\":\"Head Office\"},{\"branch\":\"Riverside\"}]"));
        assertFalse(db.getWritableDatabase().inTransaction());
        db.sync_user_data(json("[{\"eid\":\"101\",\"nm\":\"Asha\",\"template\":\"\"},{\"eid\":\"102\"}]"));
        assertFalse(db.getWritableDatabase().inTransaction());
        assertEquals(0, db.getReasonList().size());
        assertEquals("[Select]", db.getBranchList().toString());
        assertFalse(db.isUserExists("101"));
    }
}
