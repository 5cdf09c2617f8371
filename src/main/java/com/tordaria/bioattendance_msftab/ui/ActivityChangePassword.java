/*
 * Lets the user change the device password held by the local database controller. The three
 * trimmed fields must all be filled and the new entries must agree. The old entry must equal the
 * stored value before a confirmation dialog appears. Confirming writes the new password and
 * returns to the settings screen.
 */
package com.tordaria.bioattendance_msftab.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.irozon.alertview.AlertActionStyle;
import com.irozon.alertview.AlertStyle;
import com.irozon.alertview.AlertView;
import com.irozon.alertview.interfaces.AlertActionListener;
import com.irozon.alertview.objects.AlertAction;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.tordaria.bioattendance_msftab.R;
import com.tordaria.bioattendance_msftab.utilhelper.DBController;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import org.jetbrains.annotations.NotNull;

public class ActivityChangePassword extends AppCompatActivity implements View.OnClickListener {
    DBController controller = new DBController(ActivityChangePassword.this);

    //elements
    ImageButton backBtn;
    TextView submitBtn;
    EditText oldpass,newpass,renewpass;
    private KProgressHUD hud;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // FLAG_SECURE keeps the password fields out of screenshots and non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_change_password);
        initElements();
        onClickElements();
    }

    private void initElements() {
        hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Please wait")
                .setCancellable(false)
                .setDimAmount(0.5f);
        backBtn = findViewById(R.id.backBtn);
        oldpass = findViewById(R.id.oldpass);
        newpass = findViewById(R.id.newpass);
        renewpass = findViewById(R.id.renewpass);
        submitBtn = findViewById(R.id.submitBtn);
    }

    private void onClickElements() {
        backBtn.setOnClickListener(this);
        submitBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view == backBtn) {
            onBackPressed();
        }
        if (view == submitBtn) {
            // Each field is trimmed, so leading and trailing spaces are never part of a password:
            // "  abc " is checked and stored as "abc".
            final String old = oldpass.getText().toString().trim();
            final String newPass = newpass.getText().toString().trim();
            final String renewPass = renewpass.getText().toString().trim();
            // Only the first failing check sets an error, in this order: old empty, new empty,
            // repeat empty, new and repeat different, old not equal to the stored password.
            if ( old.equals("")) {
                oldpass.setError("Please enter old password");
            } else if ( newPass.equals("")) {
                newpass.setError("Please enter new password");
            } else if ( renewPass.equals("")) {
                renewpass.setError("Please re enter new password");
            } else if (!newPass.equals(renewPass)) {
                renewpass.setError("Password mismatched");
            } else if (!old.equals(controller.getPass())) {
                oldpass.setError("Invalid Old Password");
            } else {
                AlertView alertView = new AlertView("Change Password", "Do you want to change the password of this device?", AlertStyle.DIALOG);
                alertView.addAction(new AlertAction("Yes, Change", AlertActionStyle.NEGATIVE, new AlertActionListener() {
                    @Override
                    public void onActionClick(@NotNull AlertAction action) {
                        // renewPass equals newPass at this point, so the typed new password is
                        // what gets saved.
                        controller.updatePassword(renewPass);
                        // Shown only after the update call returns. Its OK button opens settings
                        // and finishes this screen.
                        new AlertDialog.Builder(ActivityChangePassword.this)
                                .setTitle("Password Changed Successfully")
                                .setMessage("The password of this device has been changed")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        startActivity(new Intent(ActivityChangePassword.this, ActivitySettings.class));
                                        finish();
                                    }
                                }).show();
                    }
                }));
                alertView.addAction(new AlertAction("No", AlertActionStyle.DEFAULT, new AlertActionListener() {
                    @Override
                    public void onActionClick(AlertAction action) {

                    }
                }));
                alertView.show(ActivityChangePassword.this);
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so ViewPump can intercept view inflation.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onBackPressed() {
        // Back always opens a fresh settings screen and finishes this one, rather than returning
        // to whatever was below it.
        startActivity(new Intent(ActivityChangePassword.this, ActivitySettings.class));
        finish();
    }
}
