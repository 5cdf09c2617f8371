/*
 * Shows the settings menu: three entries hand control to the add-user, update-user and
 * change-password screens, one opens the reset dialog, and a spinner chooses the branch from the
 * local database. Choosing a real branch writes its key and name through DBController, and the
 * label then re-reads the stored name rather than the spinner's item. Each way out starts the next
 * screen and finishes this one, and back returns to ActivityHome. Reset runs only once the typed
 * text matches the stored master password; it then clears the data and restarts at ActivityHome.
 */
package com.tordaria.bioattendance_msftab.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.tordaria.bioattendance_msftab.R;
import com.tordaria.bioattendance_msftab.pojo.SpinnerData;
import com.tordaria.bioattendance_msftab.utilhelper.DBController;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;

/**
 * Reached through the settings gateway: opens the user and password screens, chooses the branch
 * that UpSync uploads under, and resets the app behind the master password.
 */
public class ActivitySettings extends AppCompatActivity implements View.OnClickListener {
    DBController controller = new DBController(this);

    ImageButton backBtn;
    TextView addUserBtn, updateUserBtn, changePassBtn, resetBtn, branchName;
    Spinner spinnerBranch;
    /**
     * populateBranches replaces this with the database's list, and the spinner's adapter is built
     * on that same list, so spinner positions index straight into it.
     */
    ArrayList<SpinnerData> branchList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_settings);
        initElements();
        onClickElements();
    }

    private void initElements() {
        backBtn = findViewById(R.id.backBtn);
        addUserBtn = findViewById(R.id.addUserBtn);
        updateUserBtn = findViewById(R.id.updateUserBtn);
        changePassBtn = findViewById(R.id.changePassBtn);
        resetBtn = findViewById(R.id.resetBtn);
        branchName = findViewById(R.id.branchName);
        spinnerBranch = findViewById(R.id.spinnerBranch);
        populateBranches();
    }

    private void populateBranches() {
        // This must be assigned before the adapter is built, because the selection listener
        // indexes this field by spinner position.
        branchList = controller.getBranchList();
        ArrayAdapter<SpinnerData> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, branchList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerBranch.setAdapter(adapter);
        // The label comes from stored data, while the spinner starts at position 0. The selection
        // event for that first position is ignored by the check in the listener.
        showBranch();
        spinnerBranch.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Index 0 is the "Select" placeholder, which stores nothing.
                if (position > 0) {
                    // For example, with a placeholder and two branches, picking position 2 stores
                    // the second branch's key and name.
                    SpinnerData branch = branchList.get(position);
                    controller.updateBranch(branch.getSl(), branch.getName());
                    showBranch();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void showBranch() {
        String name = controller.getBranchName();
        // equals is called on the stored name, so getBranchName must not return null here.
        branchName.setText(name.equals("") ? "Branch: not chosen" : "Branch: " + name);
    }

    private void onClickElements() {
        backBtn.setOnClickListener(this);
        addUserBtn.setOnClickListener(this);
        updateUserBtn.setOnClickListener(this);
        changePassBtn.setOnClickListener(this);
        resetBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // These are separate ifs, but each view matches at most one of them, so a tap runs only
        // one action.
        if (view == backBtn) {
            onBackPressed();
        }
        if (view == addUserBtn) {
            open(ActivityAddUser.class);
        }
        if (view == updateUserBtn) {
            open(ActivityUpdateUser.class);
        }
        if (view == changePassBtn) {
            open(ActivityChangePassword.class);
        }
        if (view == resetBtn) {
            askMasterPassword();
        }
    }

    // Those screens come back by starting this one again.
    private void open(Class<?> screen) {
        startActivity(new Intent(this, screen));
        // finish takes this instance off the back stack.
        finish();
    }

    private void askMasterPassword() {
        // Declared final so that the button listener below can read it.
        final EditText masterPass = new EditText(this);
        masterPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        masterPass.setHint("Master password");
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Reset App")
                .setMessage("All users, attendance and settings on this device will be deleted.")
                .setView(masterPass)
                .setPositiveButton("Reset", null)
                .setNegativeButton("Cancel", null)
                .show();
        // Set after show() so that a wrong password keeps the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The typed text is trimmed and the stored value is not, so spaces around the
                // typed password are ignored. A wrong entry only sets an error and leaves the
                // dialog open.
                if (!masterPass.getText().toString().trim().equals(controller.getMasterPass())) {
                    masterPass.setError("Invalid master password");
                } else {
                    // The data is cleared before navigating, so ActivityHome starts against the
                    // emptied database.
                    controller.resetApp();
                    dialog.dismiss();
                    startActivity(new Intent(ActivitySettings.this, ActivityHome.class));
                    finish();
                }
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onBackPressed() {
        // Back starts a fresh ActivityHome instead of returning along the back stack, which
        // matches this screen's finish-on-leave navigation.
        startActivity(new Intent(this, ActivityHome.class));
        finish();
    }
}
