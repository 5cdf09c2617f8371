/*
 * Checks the two sync services against the test server by running their timer tasks by hand. The
 * first test runs one download and checks the stored staff, reasons and branches, then runs a
 * second download and checks that the counts stay the same. The second test queues attendance rows
 * and shows that none is sent before a branch is stored. It then shows that overlapping ticks send
 * each row once, and that a row saved in the meantime goes up in a later upload, with the branch
 * key first in every record.
 */
package com.tordaria.bioattendance_msftab.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.tordaria.bioattendance_msftab.Kiosk;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class SyncTest extends Kiosk {
    @Test
    public void downSyncStoresStaffReasonsAndBranchesAndReplacesByKey() throws Exception {
        ServiceController<DownSync> sync = Robolectric.buildService(DownSync.class).create();
        tick(sync.get());
        // Three entries, because the branch list includes the Select placeholder.
        waitFor(() -> db.getBranchList().size() == 3);
        assertEquals(1, attendanceServer.hits("syn_data.php"));
        assertEquals("[Select, 101 (Asha Rahman), 102 (Rafiq Islam)]", db.getSubmittedUsers().toString());
        assertEquals("[Select, 103 (Nadia Karim), 104 (Tanvir Hasan)]", db.getBlankUsers().toString());
        assertEquals("[Lunch, Official work, Exit]", db.getReasonList().toString());
        assertEquals("[Select, Head Office, Riverside]", db.getBranchList().toString());

        tick(sync.get());
        waitFor(() -> attendanceServer.hits("syn_data.php") == 2);
        waitFor(() -> db.getReasonList().size() == 3);
        // Still two after the second download, so downloaded rows did not add duplicates.
        assertEquals(2, db.getAllUsersForVerification().size());
        assertEquals(3, db.getBranchList().size());
        sync.destroy();
    }

    @Test
    public void upSyncSendsPendingRowsOnlyOnceABranchIsChosen() throws Exception {
        db.createSettings("12345", "0000000000");
        db.saveAttendance("101", "17-Dec-2026", "09:00:00 AM", "1", "", "0", "0");
        db.saveAttendance("101", "17-Dec-2026", "01:00:00 PM", "2", "1", "0", "0");
        ServiceController<UpSync> up = Robolectric.buildService(UpSync.class).create();
        tick(up.get());
        // A fixed wait, because with no branch stored the test expects no request whose arrival it
        // could wait for.
        Thread.sleep(300);
        assertEquals(0, attendanceServer.hits("att_in.php"));
        assertEquals(2, db.getAllAttendance("0").size());

        db.updateBranch("10", "Head Office");
        tick(up.get());
        // Both ticks fire before any reply arrives; the checks below show that each pending row
        // still reached the server only once.
        tick(up.get()); // the next tick comes before the server has answered
        db.saveAttendance("102", "17-Dec-2026", "05:00:00 PM", "1", "", "0", "0"); // meanwhile
        waitFor(() -> db.getAllAttendance("1").size() > 0);
        // Only the two rows pending at the first upload are listed under "1"; the row saved
        // afterwards is still the one listed under "0".
        assertEquals(2, db.getAllAttendance("1").size());
        assertEquals("102", db.getAllAttendance("0").get(0).getUser_id());

        tick(up.get());
        waitFor(() -> !db.isNewAttendanceFound());
        up.destroy();
        List<String[]> got = attendanceServer.records();
        assertEquals(3, got.size());
        // Each record is the branch key, user, date, time and the two last fields saved; the empty
        // last field matches the empty argument given to saveAttendance.
        assertEquals("10|101|17-Dec-2026|09:00:00 AM|1|", String.join("|", got.get(0)));
        assertEquals("10|101|17-Dec-2026|01:00:00 PM|2|1", String.join("|", got.get(1)));
        assertEquals("10|102|17-Dec-2026|05:00:00 PM|1|", String.join("|", got.get(2)));
        assertEquals(3, db.getAllAttendance("1").size());
        assertFalse(db.isNewAttendanceFound());
    }
}
