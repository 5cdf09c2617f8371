/*
 * Lets an operator pick an employee, capture two fingerprints from an MFS100 scanner, check that
 * the two captures match, and post the better-quality ISO template to a server, storing it locally
 * once the server accepts it. The scanner follows the activity lifecycle: onStart creates or
 * re-initializes it, onStop uninitializes it, and leaving or restarting disposes it, while init
 * results and device callbacks switch the success and error indicators. Captures run on a worker
 * thread that fills f1 or f2 and posts the image to the UI thread. Submit reads those fields and
 * sEmployee, which the spinner listener sets, and after a successful upload the operator can reset
 * everything and reload the spinner or go back to ActivitySettings.
 */
package com.tordaria.bioattendance_msftab.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.irozon.alertview.AlertActionStyle;
import com.irozon.alertview.AlertStyle;
import com.irozon.alertview.AlertView;
import com.irozon.alertview.interfaces.AlertActionListener;
import com.irozon.alertview.objects.AlertAction;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.mantra.mfs100.FingerData;
import com.mantra.mfs100.MFS100;
import com.mantra.mfs100.MFS100Event;
import com.tordaria.bioattendance_msftab.R;
import com.tordaria.bioattendance_msftab.pojo.SpinnerData;
import com.tordaria.bioattendance_msftab.utilhelper.Connectivity;
import com.tordaria.bioattendance_msftab.utilhelper.DBController;
import com.tordaria.bioattendance_msftab.utilhelper.RequestHandler;
import com.tordaria.bioattendance_msftab.utilhelper.ShowErrorDialog;
import com.tordaria.bioattendance_msftab.utilhelper.UrlConstants;
import com.toptoche.searchablespinnerlibrary.SearchableSpinner;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityUpdateUser extends AppCompatActivity implements View.OnClickListener, MFS100Event {
    ImageButton backBtn;
    TextView errorBtn, successBtn, finger1Btn, finger2Btn, submitBtn;
    SearchableSpinner spinnerEmployee;
    ImageView finger1, finger2;
    /**
     * The database helper is built during construction, with the activity as its context, before
     * onCreate runs.
     */
    DBController controller= new DBController(this);
    /**
     * Stays null until onStart creates it, and clearMFS100 sets it back to null so the next
     * onStart builds a fresh instance.
     */
    MFS100 mfs100 = null;
    /**
     * Passed as the timeout to every AutoCapture call made by StartSyncCapture.
     */
    int timeout = 20000;
    /**
     * Volatile because the capture thread clears it in its finally block while onClick reads it on
     * the UI thread to refuse overlapping captures.
     */
    private volatile boolean isCaptureRunning = false;
    /**
     * Written by the capture thread and read on the UI thread at submit; a successful
     * UnInitScanner and the "update more" choice both reset them to null.
     */
    private FingerData f1 = null, f2 = null;
    /**
     * Capture slot chosen by the finger buttons; StartSyncCapture sends any value other than 1 to
     * f2.
     */
    private int x = 0;
    private KProgressHUD hud;
    ArrayList<SpinnerData> userList = new ArrayList<>();
    /**
     * Empty means no employee is chosen, and submit refuses to go on while it stays empty.
     */
    String sEmployee = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // FLAG_SECURE keeps the window out of screenshots and off non-secure displays while
        // fingerprints are on screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_update_user);
        initElements();
        onClickElements();
    }

    /**
     * Must run after setContentView, because every findViewById here needs the inflated layout;
     * the spinner is filled last, once its view is bound.
     */
    private void initElements() {
        hud= KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Please wait")
                .setCancellable(false)
                .setDimAmount(0.5f);
        backBtn= findViewById(R.id.backBtn);
        successBtn= findViewById(R.id.successBtn);
        errorBtn= findViewById(R.id.errorBtn);
        spinnerEmployee= findViewById(R.id.spinnerEmployee);
        finger1= findViewById(R.id.finger1);
        finger2= findViewById(R.id.finger2);
        finger1Btn= findViewById(R.id.finger1Btn);
        finger2Btn= findViewById(R.id.finger2Btn);
        submitBtn= findViewById(R.id.submitBtn);
        populateSpinner();
    }

    /**
     * Loads the same stored template twice, decodes both with the DEFAULT flag that
     * getBase64EncodedString also uses, and only logs whether matchISO accepts the pair.
     */
    private void checkTest() {
        String testTemplate1 = controller.getUserFingerData("SID20180001");
        String testTemplate2 = controller.getUserFingerData("SID20180001");
        byte[] ISO1 = Base64.decode(testTemplate1, Base64.DEFAULT);
        byte[] ISO2 = Base64.decode(testTemplate2, Base64.DEFAULT);
        if (matchISO(ISO1, ISO2)) {
            Log.d("checkTest", "matched");
        } else {
            Log.d("checkTest", "not matched");
        }
    }

    /**
     * Replaces userList with the controller's submitted users and binds a new adapter, so calling
     * it again after an update shows the current list.
     */
    private void populateSpinner() {
        userList.clear();
        userList= controller.getSubmittedUsers();
        spinnerEmployee.setTitle("Select Employee");
        ArrayAdapter<SpinnerData> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, userList);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerEmployee.setAdapter(dataAdapter);
        spinnerEmployee.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The cast holds because the adapter is built from the SpinnerData list; the
                // item's sl value is what gets sent as "eid".
                SpinnerData spinnerData = (SpinnerData) parent.getSelectedItem();
                sEmployee= spinnerData.getSl();
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void onClickElements() {
        backBtn.setOnClickListener(this);
        errorBtn.setOnClickListener(this);
        finger1Btn.setOnClickListener(this);
        finger2Btn.setOnClickListener(this);
        submitBtn.setOnClickListener(this);
        successBtn.setOnClickListener(this);
    }


    /**
     * Releases the scanner before opening ActivitySettings and finishing, so a finished activity
     * does not keep the device initialized.
     */
    @Override
    public void onBackPressed() {
        clearMFS100();
        Intent intent = new Intent(this, ActivitySettings.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(View view) {
        // The success and error indicators both act as buttons that offer the same restart, so the
        // operator can re-initialize the scanner from either state.
        if(view== errorBtn){
            final AlertView alert = new AlertView("Restart Activity", "Do you want to restart this activity?", AlertStyle.DIALOG);
            alert.addAction(new AlertAction("Yes", AlertActionStyle.POSITIVE, new AlertActionListener() {
                @Override
                public void onActionClick(AlertAction action) {
                    restartActivity();
                }
            }));

            alert.addAction(new AlertAction("No", AlertActionStyle.DEFAULT, new AlertActionListener() {
                @Override
                public void onActionClick(AlertAction action) {
                }
            }));
            alert.show(ActivityUpdateUser.this);
        }

        if(view== successBtn){
            final AlertView alert = new AlertView("Restart Activity", "Do you want to restart this activity?", AlertStyle.DIALOG);
            alert.addAction(new AlertAction("Yes", AlertActionStyle.POSITIVE, new AlertActionListener() {
                @Override
                public void onActionClick(AlertAction action) {
                    restartActivity();
                }
            }));

            alert.addAction(new AlertAction("No", AlertActionStyle.DEFAULT, new AlertActionListener() {
                @Override
                public void onActionClick(AlertAction action) {
                }
            }));
            alert.show(ActivityUpdateUser.this);
        }

        if(view== backBtn){
            onBackPressed();
        }
        if (view == finger1Btn) {
            x = 1;
            // x is set even while a capture is running, but a running capture keeps the slot it
            // took when it started.
            if (!isCaptureRunning) {
                StartSyncCapture();
            }

        }
        if (view == finger2Btn) {
            x = 2;
            if (!isCaptureRunning) {
                StartSyncCapture();
            }
        }

        if (view == submitBtn) {
            final String encoded_template;
            // The template is built before validation; with either capture missing it stays empty,
            // and the checks below report the missing finger first.
            if (f1 == null || f2 == null) {
                encoded_template = "";
            } else {
                int quality1 = f1.Quality();
                int quality2 = f2.Quality();
                // Keep the template of the better-quality capture
                if(quality1>=quality2){
                    encoded_template= getBase64EncodedString(getISOTemplate(f1));
                }
                else {
                    encoded_template= getBase64EncodedString(getISOTemplate(f2));
                }
            }
            // Checks run in this order: employee, first capture, second capture, match between the
            // two, non-empty template, then network; only the first failing check is shown.
            if(sEmployee.equals("")){
                Toast.makeText(this, "Please select user", Toast.LENGTH_SHORT).show();
            }
            else if(f1==null){
                Toast.makeText(this, "Capture fingerprint", Toast.LENGTH_SHORT).show();
            }
            else if(f2==null){
                Toast.makeText(this, "Re capture fingerprint", Toast.LENGTH_SHORT).show();
            }
            else if(!matchISO(getISOTemplate(f1), getISOTemplate(f2))){
                Toast.makeText(this, "Fingerprint not matched", Toast.LENGTH_SHORT).show();
            }
            else if(encoded_template.equals("")){
                Toast.makeText(this, "Something wrong, please re capture finger print", Toast.LENGTH_SHORT).show();
            }
            else if(Connectivity.isConnected(this)) {
                final AlertView alert = new AlertView("Update Data", "Do you wan to update this user's data?", AlertStyle.DIALOG);
                alert.addAction(new AlertAction("Yes", AlertActionStyle.POSITIVE, new AlertActionListener() {
                    @Override
                    public void onActionClick(AlertAction action) {
                        hud.show();
                        // Sent only after the operator confirms; the HUD is not cancellable, so it
                        // stays up until one of the two listeners dismisses it.
                        StringRequest stringRequest = new StringRequest(Request.Method.POST, UrlConstants.URL_SUBMITTED_USER_DATA,
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        Log.d("Response", response);
                                        hud.dismiss();
                                        try {
                                            JSONObject object = new JSONObject(response);
                                            // A JSON body whose "error" is false counts as
                                            // success; a body that is not JSON or lacks the key
                                            // raises JSONException, which the catch below shows.
                                            if (!object.getBoolean("error")) {
                                                // The local record is written only after the server
                                                // accepts the update, using the same base64 template
                                                // that was posted.
                                                controller.addOrUpdateUser(sEmployee, encoded_template, "1");
                                                new AlertDialog.Builder(ActivityUpdateUser.this)
                                                        .setTitle("User Successfully Updated")
                                                        .setMessage("Do you want to update more?")
                                                        .setPositiveButton("Yes, Update More", new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                // Clearing the selection and both captures makes the
                                                                // next update start again from the first check in
                                                                // submit.
                                                                sEmployee = "";
                                                                f1 = null;
                                                                f2 = null;
                                                                finger1.setImageResource(R.color.divider);
                                                                finger2.setImageResource(R.color.divider);
                                                                populateSpinner();
                                                            }
                                                        })
                                                        .setNegativeButton("No, Exit", new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                // Goes through onBackPressed so the scanner is
                                                                // released before leaving.
                                                                onBackPressed();
                                                            }
                                                        })
                                                        .setCancelable(false)
                                                        .show();
                                            } else {
                                                ShowErrorDialog.showError(ActivityUpdateUser.this, "Oops...", object.getString("message"));
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            ShowErrorDialog.showError(ActivityUpdateUser.this, "Oops...", e.getMessage());
                                        }
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        hud.dismiss();
                                        // Network and HTTP failures also dismiss the HUD and show
                                        // the Volley error message.
                                        ShowErrorDialog.showError(ActivityUpdateUser.this, "Oops...", error.getMessage());
                                    }
                                }) {
                            @Override
                            protected Map<String, String> getParams() throws AuthFailureError {
                                Map<String, String> parameters = new HashMap<>();
                                parameters.put("eid", sEmployee);
                                parameters.put("template", encoded_template);
                                return parameters;
                            }
                        };
                        RequestHandler.getInstance(ActivityUpdateUser.this).addToRequestQueue(stringRequest);
                    }
                }));
                alert.addAction(new AlertAction("No", AlertActionStyle.DEFAULT, new AlertActionListener() {
                    @Override
                    public void onActionClick(AlertAction action) {
                    }
                }));
                alert.show(this);
            }
            else{
                ShowErrorDialog.showError(this, "No Network Found", "Please check the network settings and try again");
            }
        }

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so ViewPump can intercept view inflation for this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Order matters: stop any auto capture, uninitialize, then dispose; setting the field to null
     * makes onStart build a new instance next time.
     */
    private void clearMFS100(){
        Log.e("StartSyncCapture.RET", "clearMFS100");
        if (mfs100 != null) {
            mfs100.StopAutoCapture();
        }
        UnInitScanner();
        if (mfs100 != null) {
            mfs100.Dispose();
        }
        mfs100 = null;
    }

    /**
     * Releases the scanner first so the new instance of this activity can initialize the device in
     * its own onStart.
     */
    private void restartActivity() {
        clearMFS100();
        Intent intent = new Intent(this, ActivityUpdateUser.class);
        startActivity(intent);
        finish();
    }

    //________________________Method for check device________________________//

    @Override
    protected void onStart() {
        // The first start creates the scanner with this activity as its event listener; later
        // starts, after onStop, only re-initialize the existing instance.
        if (mfs100 == null) {
            mfs100 = new MFS100(this);
            mfs100.SetApplicationContext(ActivityUpdateUser.this);
            InitScanner();
        } else {
            InitScanner();
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Only uninitializes, keeping the instance so onStart can initialize it again.
        UnInitScanner();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Dispose is the last step, so a disposed scanner is not left behind when the activity
        // goes away without clearMFS100.
        if (mfs100 != null) {
            mfs100.Dispose();
        }
        super.onDestroy();
    }

    /**
     * A return of 0 marks the device online; any other code, or any exception such as one from a
     * null scanner, marks it offline.
     */
    private void InitScanner() {
        try {
            int ret = mfs100.Init();
            if (ret != 0) {
                deviceOffline();
            } else {
                deviceOnline();
            }
        } catch (Exception ex) {
            deviceOffline();
        }
    }

    /**
     * Both outcomes switch to the error indicator; only a successful uninit also drops the
     * captured fingers, so stopping and restarting the activity asks for fresh captures.
     */
    private void UnInitScanner() {
        try {
            if (mfs100 != null) {
                int ret = mfs100.UnInit();
                if (ret != 0) {
                    deviceOffline();
                } else {
                    deviceOffline();
                    f1= null;
                    f2= null;
                }
            }
        } catch (Exception e) {
            deviceOffline();
            Log.e("UnInitScanner.EX", e.toString());
        }
    }

    /**
     * Without permission the indicator goes offline at once. For the listed vendor ids, one
     * product id needs its firmware loaded and the other is initialized directly; any other ids
     * leave the indicators unchanged.
     */
    @Override
    public void OnDeviceAttached(int vid, int pid, boolean hasPermission) {
        if (!hasPermission) {
            deviceOffline();
            return;
        } else {
            if (vid == 1204 || vid == 11279) {
                if (pid == 34323) {
                    if (mfs100.LoadFirmware() != 0) {
                        deviceOffline();
                    } else {
                        deviceOnline();
                    }
                } else if (pid == 4101) {
                    int ret = mfs100.Init();
                    if (ret == 0) {
                        deviceOnline();
                    } else {
                        deviceOffline();
                    }
                }
            }
        }

    }

    @Override
    public void OnDeviceDetached() {
        // Detaching the device uninitializes it, which shows the error indicator and may clear the
        // captures.
        UnInitScanner();
    }

    @Override
    public void OnHostCheckFailed(String err) {
        // Any exception from updating the indicators is ignored here.
        try {
            deviceOffline();
        } catch (Exception e) {

        }

    }

    /**
     * Posts to the UI thread because the capture thread calls it, and Toast must be shown from the
     * main thread.
     */
    private void showToast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ActivityUpdateUser.this, message, Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * The two indicators are always switched together, so only one of them is visible at a time.
     */
    private void deviceOnline() {
        successBtn.setVisibility(View.VISIBLE);
        errorBtn.setVisibility(View.GONE);
    }

    private void deviceOffline() {
        successBtn.setVisibility(View.GONE);
        errorBtn.setVisibility(View.VISIBLE);
    }

    private void StartSyncCapture() {
        // Set before the worker starts, so a second tap finds it set, and cleared in finally, so
        // any failure or exception makes capture possible again. The slot is taken now, so a tap
        // on the other button during the capture does not move its result.
        isCaptureRunning = true;
        final int slot = x;
        // AutoCapture blocks until a finger is read, the timeout passes or an error occurs, so it
        // runs off the UI thread.
        Thread threadCaptureSync = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final FingerData fingerData= new FingerData();
                    // A return of 0 is success; any other code is turned into a message by
                    // GetErrorMsg and leaves both slots unchanged.
                    int ret = mfs100.AutoCapture(fingerData, timeout, false);
                    Log.e("StartSyncCapture.RET", ret + "");
                    if (ret != 0) {
                        showToast(mfs100.GetErrorMsg(ret));
                    } else {
                        if (slot == 1) {
                            f1 = fingerData;
                        } else {
                            f2 = fingerData;
                        }
                        // The image bytes are decoded on the worker thread, and only the finished
                        // bitmap is handed to the UI thread.
                        final Bitmap bmp = BitmapFactory.decodeByteArray(fingerData.FingerImage(), 0, fingerData.FingerImage().length);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The image goes to the view of the slot the data was stored in.
                                if(slot==1){
                                    finger1.setImageBitmap(bmp);
                                }
                                else {
                                    finger2.setImageBitmap(bmp);
                                }
                            }
                        });
                        showToast("Capture Success");
                    }
                } catch (Exception ex) {
                    showToast("Capture Error");
                } finally {
                    isCaptureRunning = false;
                }
            }
        });
        threadCaptureSync.start();
    }

    /**
     * Returns the ISO template bytes that matchISO compares and that submit encodes for upload.
     */
    private byte[] getISOTemplate(FingerData fingerData) {
        return fingerData.ISOTemplate();
    }

    /**
     * DEFAULT encoding may insert line breaks; the encoded string is posted as is and also stored
     * locally.
     */
    private String getBase64EncodedString(byte[] iSOTemplate) {
        return Base64.encodeToString(iSOTemplate, Base64.DEFAULT);
    }

    /**
     * A negative result counts as no match; otherwise the score must reach 1400, so 1400 matches
     * and 1399 does not.
     */
    private boolean matchISO(byte[] iSO1, byte[] iSO2) {
        int ret = mfs100.MatchISO(iSO1, iSO2);
        if (ret < 0) {
            return false;
        } else {
            if (ret >= 1400) {
                return true;
            } else {
                return false;
            }
        }
    }

}
