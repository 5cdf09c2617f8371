/*
 * Robolectric tests of the settings screen and the change-password screen against the shared db.
 * Each test first builds ActivityHome, because its start writes the settings row holding the
 * default passwords that these screens check. It then clicks buttons, checks which activity was
 * started and reads the stored values back from db.
 */
package com.tordaria.bioattendance_msftab.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.tordaria.bioattendance_msftab.Kiosk;
import com.tordaria.bioattendance_msftab.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class SettingsTest extends Kiosk {
    /**
     * Pops the next started activity, so each call must follow the click that started it; it
     * throws when nothing was started.
     */
    private static String next(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void settingsOpensScreensStoresBranchAndResetsBehindMasterPassword() throws Exception {
        syncFromServer();
        Robolectric.buildActivity(ActivityHome.class).setup(); // writes the settings row
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        settings.findViewById(R.id.addUserBtn).performClick();
        assertEquals(ActivityAddUser.class.getName(), next(settings));
        settings.findViewById(R.id.updateUserBtn).performClick();
        assertEquals(ActivityUpdateUser.class.getName(), next(settings));
        settings.findViewById(R.id.changePassBtn).performClick();
        assertEquals(ActivityChangePassword.class.getName(), next(settings));
        // The settings screen is finishing by now, yet Robolectric keeps it alive, so its views
        // still answer the steps below.
        assertTrue(settings.isFinishing());

        TextView shown = settings.findViewById(R.id.branchName);
        assertEquals("Branch: not chosen", shown.getText().toString());
        ((Spinner) settings.findViewById(R.id.spinnerBranch)).setSelection(2);
        waitFor(() -> db.getBranchCode().equals("20"));
        assertEquals("Riverside", db.getBranchName());
        assertEquals("Branch: Riverside", shown.getText().toString());

        settings.findViewById(R.id.resetBtn).performClick();
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The reset dialog holds a single text field, so the first EditText found is the master
        // password field.
        EditText master = find(ask.getWindow().getDecorView(), EditText.class, e -> true);
        master.setText("1234567890");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Invalid master password", master.getError().toString());
        // A wrong master password only sets an error; the branch code still being "20" shows that
        // nothing was reset.
        assertEquals("20", db.getBranchCode());

        master.setText("0000000000");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The right master password clears the settings row and the reason list, leaves only the
        // placeholder among users without a template, and returns to home.
        assertFalse(db.isSettingsExists());
        assertTrue(db.getReasonList().isEmpty());
        assertEquals(1, db.getBlankUsers().size());
        assertEquals(ActivityHome.class.getName(), next(settings));

        // With the settings row gone, the next home start writes the defaults again.
        Robolectric.buildActivity(ActivityHome.class).setup();
        assertEquals("12345", db.getPass());
        ActivitySettings again = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        // Back leads explicitly to home and finishes settings.
        again.onBackPressed();
        assertEquals(ActivityHome.class.getName(), next(again));
        assertTrue(again.isFinishing());
    }

    @Test
    public void changePasswordChecksEachFieldThenStoresTheNewOne() {
        Robolectric.buildActivity(ActivityHome.class).setup();
        ActivityChangePassword screen = Robolectric.buildActivity(ActivityChangePassword.class).setup().get();
        EditText old = screen.findViewById(R.id.oldpass);
        EditText pass = screen.findViewById(R.id.newpass);
        EditText again = screen.findViewById(R.id.renewpass);
        View submit = screen.findViewById(R.id.submitBtn);

        // Each submit reports only the first failing check, in this order: old empty, new empty,
        // repeat empty, mismatch, then wrong old password, which leaves the stored password as it
        // was.
        submit.performClick();
        assertEquals("Please enter old password", old.getError().toString());
        old.setText("11111");
        submit.performClick();
        assertEquals("Please enter new password", pass.getError().toString());
        pass.setText("67890");
        submit.performClick();
        assertEquals("Please re enter new password", again.getError().toString());
        again.setText("67899");
        submit.performClick();
        assertEquals("Password mismatched", again.getError().toString());
        again.setText("67890");
        submit.performClick();
        assertEquals("Invalid Old Password", old.getError().toString());
        assertEquals("12345", db.getPass());

        old.setText("12345");
        submit.performClick();
        // The new password is written only after "Yes, Change" in the confirmation dialog; "OK" in
        // the next dialog returns to settings.
        tap(latestDialog(), "Yes, Change");
        assertEquals("67890", db.getPass());
        tap(latestDialog(), "OK");
        assertEquals(ActivitySettings.class.getName(), next(screen));
        assertTrue(screen.isFinishing());
    }
}
