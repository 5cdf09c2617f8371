/*
 * Enrolls a fingerprint for an employee picked from the list that the local database controller's
 * getBlankUsers returns. The two capture buttons each run a background capture on the MFS100
 * scanner and store the result in f1 or f2. On submit, the code checks that both captures exist
 * and match each other. It then base64-encodes the ISO template of the better-quality capture and
 * POSTs it with the employee id. Only a server reply whose "error" field is false stores the
 * template locally. The scanner is created or initialised in onStart, uninitialised in onStop
 * (which also drops both captures) and disposed on destroy, and device events switch the success
 * and error indicators.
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

public class ActivityAddUser extends AppCompatActivity implements View.OnClickListener, MFS100Event {
    /**
     * Built as a field initialiser with the activity as its context, so it exists before onCreate
     * runs.
     */
    DBController controller = new DBController(ActivityAddUser.this);

    //Elements
    ImageButton backBtn;
    /**
     * successBtn and errorBtn act as scanner status indicators: deviceOnline and deviceOffline
     * keep exactly one of them visible, and tapping either one offers to restart the activity.
     */
    TextView successBtn, errorBtn, submitBtn, finger1Btn, finger2Btn;
    ImageView finger1, finger2;
    SearchableSpinner spinnerEmployee;
    private KProgressHUD hud;

    //Matcher
    MFS100 mfs100 = null;
    /**
     * 20 * 1000 = 20000, passed as the timeout argument of every AutoCapture call.
     */
    int timeout = 20 * 1000;
    /**
     * Volatile because the capture thread clears it in its finally block while click handlers on
     * the UI thread read it.
     */
    private volatile boolean isCaptureRunning = false;
    /**
     * f1 is filled by the finger1 capture and f2 by the finger2 capture; submit needs both, and
     * UnInitScanner resets them to null after a successful UnInit.
     */
    private FingerData f1 = null;
    private FingerData f2 = null;
    /**
     * Holds the slot (1 or 2) of the last capture button pressed; StartSyncCapture copies it into
     * a local before starting its thread.
     */
    private int x = 0;
    //Arraylist
    ArrayList<SpinnerData> userList = new ArrayList<SpinnerData>();
    /**
     * Empty means no employee is selected; submit rejects that case, and the add-more action
     * resets it to empty.
     */
    String sEmployee = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // FLAG_SECURE stops the window from appearing in screenshots or on non-secure displays,
        // which keeps the fingerprint images private.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_add_user);
        // mfs100 is always null at this point on a fresh instance, so this creates the scanner
        // object. Initialisation happens later, when onStart finds it non-null and calls
        // InitScanner.
        if (mfs100 == null) {
            mfs100 = new MFS100(this);
            mfs100.SetApplicationContext(ActivityAddUser.this);
        } else {
            InitScanner();
        }
        initElements();
        onClickElements();
    }

    private void initElements() {
        // Built once here and reused for every submit: shown before the request and dismissed in
        // both the response and error listeners. It is not cancellable, so the user must wait for
        // the network result.
        hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Please wait")
                .setCancellable(false)
                .setDimAmount(0.5f);

        backBtn = findViewById(R.id.backBtn);
        successBtn = findViewById(R.id.successBtn);
        errorBtn = findViewById(R.id.errorBtn);
        spinnerEmployee = findViewById(R.id.spinnerEmployee);
        finger1 = findViewById(R.id.finger1);
        finger2 = findViewById(R.id.finger2);
        finger1Btn = findViewById(R.id.finger1Btn);
        finger2Btn = findViewById(R.id.finger2Btn);
        submitBtn = findViewById(R.id.submitBtn);

        // Needs spinnerEmployee to be bound first, so it must stay after the findViewById calls.
        populateSpinner();
    }

    private void checkTest() {
        String testTemplate1 = controller.getUserFingerData("SID20180001");
        String testTemplate2 = controller.getUserFingerData("SID20180001");
        byte[] ISOTemplate1 = Base64.decode(testTemplate1, Base64.DEFAULT);
        byte[] ISOTemplate2 = Base64.decode(testTemplate2, Base64.DEFAULT);
        if (matchISO(ISOTemplate1, ISOTemplate2)){
            Log.d("checkTest","matched");
        }else{
            Log.d("checkTest","not matched");
        }
    }

    private void populateSpinner() {
        userList.clear();
        // Replaces the list object with a fresh one from the database, so each call rebuilds the
        // adapter from current data.
        userList = controller.getBlankUsers();
        spinnerEmployee.setTitle("Select Employee");
        //create a new ArrayAdapter
        ArrayAdapter<SpinnerData> dataAdapter = new ArrayAdapter<SpinnerData>(this,
                android.R.layout.simple_spinner_item, userList);
        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // attaching data adapter to spinner
        spinnerEmployee.setAdapter(dataAdapter);
        //selecting
        spinnerEmployee.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                SpinnerData spinnerData = (SpinnerData) adapterView.getSelectedItem();
                // The selected SpinnerData's getSl value becomes the "eid" sent on submit and the
                // key passed to addOrUpdateUser.
                sEmployee = spinnerData.getSl();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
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

    @Override
    public void onBackPressed() {
        clearMFS100();
        startActivity(new Intent(ActivityAddUser.this, ActivitySettings.class));
        finish();
    }

    @Override
    public void onClick(View view) {
        // The view checks are independent ifs rather than else-ifs, but each view matches only one
        // of them.
        if (view == errorBtn) {
            final AlertView alertView = new AlertView("Restart Activity", "Do you want to restart this activity?", AlertStyle.DIALOG);
            alertView.addAction(new AlertAction("Yes", AlertActionStyle.POSITIVE, new AlertActionListener() {
                @Override
                public void onActionClick(AlertAction action) {
                    restartActivity();
                }
            }));

            alertView.addAction(new AlertAction("No", AlertActionStyle.DEFAULT, new AlertActionListener() {
                @Override
                public void onActionClick(AlertAction action) {
                }
            }));

            alertView.show(ActivityAddUser.this);
        }
        if (view == successBtn) {
            final AlertView alertView = new AlertView("Restart Activity", "Do you want to restart this activity?", AlertStyle.DIALOG);
            alertView.addAction(new AlertAction("Yes", AlertActionStyle.POSITIVE, new AlertActionListener() {
                @Override
                public void onActionClick(AlertAction action) {
                    restartActivity();
                }
            }));

            alertView.addAction(new AlertAction("No", AlertActionStyle.DEFAULT, new AlertActionListener() {
                @Override
                public void onActionClick(AlertAction action) {
                }
            }));

            alertView.show(ActivityAddUser.this);
        }
        if (view == backBtn) {
            onBackPressed();
        }
        //capture finger1
        if (view == finger1Btn) {
            x = 1;
            // A tap while a capture is running is ignored. Because StartSyncCapture sets the flag
            // before its thread starts, two quick taps cannot start two captures.
            if (!isCaptureRunning) {
                StartSyncCapture();
            }
        }
        //capture finger2
        if (view == finger2Btn) {
            x = 2;
            if (!isCaptureRunning) {
                StartSyncCapture();
            }
        }
        //submit data
        if (view == submitBtn) {
            // keep the template of the better-quality capture
            String encodedTemplate;
            // The template is computed before validation. It stays empty when either capture is
            // missing, and the checks below report that case first.
            if (f1 == null || f2 == null) {
                encodedTemplate = "";
            } else {
                int f1Quality = f1.Quality();
                int f2Quality = f2.Quality();

                // Picks the higher Quality() capture, and f1 wins a tie. For example, f1 quality
                // 60 and f2 quality 75 sends f2's template, while 70 and 70 sends f1's.
                if (f1Quality > f2Quality){
                    encodedTemplate = getBase64EncodedString(getISOTemplate(f1));
                }else if(f1Quality < f2Quality){
                    encodedTemplate = getBase64EncodedString(getISOTemplate(f2));
                }else{
                    encodedTemplate = getBase64EncodedString(getISOTemplate(f1));
                }
            }

            // Checks run in order and only the first failure is reported: employee, first capture,
            // second capture, match between the two, encoded template, then network.
            if (sEmployee.equals("")) {
                Toast.makeText(ActivityAddUser.this, "Please select user", Toast.LENGTH_SHORT).show();
            } else if (f1 == null) {
                Toast.makeText(ActivityAddUser.this, "Capture fingerprint", Toast.LENGTH_SHORT).show();
            } else if (f2 == null) {
                Toast.makeText(ActivityAddUser.this, "Re capture fingerprint", Toast.LENGTH_SHORT).show();
            } else if (!matchISO(getISOTemplate(f1), getISOTemplate(f2))) {
                Toast.makeText(ActivityAddUser.this, "Fingerprint not matched", Toast.LENGTH_SHORT).show();
            } else if (encodedTemplate.equals("")) {
                Toast.makeText(ActivityAddUser.this, "Something wrong, please re capture finger print", Toast.LENGTH_SHORT).show();
            } else if (Connectivity.isConnected(ActivityAddUser.this)) {
                final AlertView alertView = new AlertView("Submit Data", "Do you wan to submit this user's data?", AlertStyle.DIALOG);
                alertView.addAction(new AlertAction("Yes", AlertActionStyle.POSITIVE, new AlertActionListener() {
                    @Override
                    public void onActionClick(AlertAction action) {
                        hud.show();
                        StringRequest stringRequest = new StringRequest(Request.Method.POST, UrlConstants.URL_SUBMITTED_USER_DATA,
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        Log.d("Response", response);
                                        hud.dismiss();
                                        try {
                                            JSONObject obj = new JSONObject(response);
                                            // The reply must be JSON with a boolean "error" field.
                                            // A missing field or a non-JSON body throws
                                            // JSONException and ends in the error dialog below.
                                            if (!obj.getBoolean("error")) {
                                                // Stores the same encoded template that was sent,
                                                // with the flag "1", only after the server reports
                                                // no error.
                                                controller.addOrUpdateUser(sEmployee, encodedTemplate, "1");
                                                new AlertDialog.Builder(ActivityAddUser.this)
                                                        .setTitle("User Successfully Added")
                                                        .setMessage("Do you want to add more?")
                                                        .setPositiveButton("Yes, Add More", new DialogInterface.OnClickListener() {
                                                            // Clears the selection, both captures and both
                                                            // previews, then reloads the employee list so the
                                                            // next enrolment starts fresh.
                                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                                sEmployee = "";
                                                                f1 = null;
                                                                f2 = null;
                                                                finger1.setImageResource(R.color.divider);
                                                                finger2.setImageResource(R.color.divider);
                                                                populateSpinner();
                                                            }
                                                        })
                                                        .setNegativeButton("No, Exit", new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                                onBackPressed();
                                                            }
                                                        }).setCancelable(false).show();
                                            } else {
                                                ShowErrorDialog.showError(ActivityAddUser.this, "Oops...", obj.getString("message"));
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            ShowErrorDialog.showError(ActivityAddUser.this, "Oops...", e.getMessage());
                                        }
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        hud.dismiss();
                                        ShowErrorDialog.showError(ActivityAddUser.this, "Oops...", error.getMessage());
                                    }
                                }) {
                            @Override
                            protected Map<String, String> getParams() throws AuthFailureError {
                                //Creating parameters
                                Map<String, String> params = new HashMap<>();
                                // Sent as form parameters of the POST body. They read sEmployee
                                // and encodedTemplate when the request is built, after the user
                                // confirms.
                                params.put("eid", sEmployee);
                                params.put("template", encodedTemplate);
                                return params;
                            }
                        };
                        // Queued on the shared request queue; the listeners above run when it
                        // completes.
                        RequestHandler.getInstance(ActivityAddUser.this).addToRequestQueue(stringRequest);
                    }
                }));
                alertView.addAction(new AlertAction("No", AlertActionStyle.DEFAULT, new AlertActionListener() {
                    @Override
                    public void onActionClick(AlertAction action) {
                    }
                }));
                alertView.show(ActivityAddUser.this);
            } else {
                // Reached only when every capture check passed but there is no connection. The
                // captures are kept, so the user can retry.
                ShowErrorDialog.showError(ActivityAddUser.this, "No Network Found", "Please check the network settings and try again");
            }

        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so ViewPump can intercept view inflation for this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * The steps run in this order: stop auto capture, uninitialise, dispose, then drop the
     * reference. Setting mfs100 to null makes onDestroy skip a second Dispose.
     */
    private void clearMFS100() {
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
     * Releases the scanner first so the new instance can create and initialise its own in onCreate
     * and onStart.
     */
    private void restartActivity() {
        clearMFS100();
        startActivity(new Intent(ActivityAddUser.this, ActivityAddUser.class));
        finish();
    }

    @Override
    protected void onStart() {
        // After onCreate this finds the scanner created and initialises it. If a previous step
        // nulled it, a new object is created here without calling Init.
        if (mfs100 == null) {
            mfs100 = new MFS100(this);
            mfs100.SetApplicationContext(ActivityAddUser.this);
        } else {
            InitScanner();
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Because a successful UnInit clears f1 and f2, leaving the screen discards both captures
        // and they must be taken again.
        UnInitScanner();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (mfs100 != null) {
            mfs100.Dispose();
        }
        super.onDestroy();
    }

    private void InitScanner() {
        try {
            // A non-zero return or any exception shows the error indicator; only 0 shows success.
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

    private void UnInitScanner() {
        try {
            if (mfs100 != null) {
                int ret = mfs100.UnInit();
                // Both branches show the error indicator, since the scanner is no longer
                // initialised either way. Only the successful branch discards the captures.
                if (ret != 0) {
                    deviceOffline();
                } else {
                    deviceOffline();
                    f1 = null;
                    f2 = null;
                }
            }
        } catch (Exception ex) {
            deviceOffline();
            Log.e("UnInitScanner.EX", ex.toString());
        }
    }

    @Override
    public void OnDeviceAttached(int vid, int pid, boolean hasPermission) {
        int ret;
        // Without USB permission the scanner is marked offline and nothing is loaded or
        // initialised.
        if (!hasPermission) {
            deviceOffline();
            return;
        }
        // Only these vendor ids are handled. For them, product id 34323 gets LoadFirmware and 4101
        // gets Init, each reporting 0 as success. Any other id leaves the indicators unchanged.
        if (vid == 1204 || vid == 11279) {
            if (pid == 34323) {
                ret = mfs100.LoadFirmware();
                if (ret != 0) {
                    deviceOffline();
                } else {
                    deviceOnline();
                }
            } else if (pid == 4101) {
                ret = mfs100.Init();
                if (ret == 0) {
                    deviceOnline();
                } else {
                    deviceOffline();
                }
            }
        }
    }

    @Override
    public void OnDeviceDetached() {
        // A detached scanner is uninitialised, which also drops any captures already taken.
        UnInitScanner();
    }

    @Override
    public void OnHostCheckFailed(String err) {
        try {
            deviceOffline();
        } catch (Exception ex) {
        }
    }

    private void showToast(final String message) {
        // Posted to the UI thread because the capture thread calls this method.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ActivityAddUser.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void deviceOnline() {
        successBtn.setVisibility(View.VISIBLE);
        errorBtn.setVisibility(View.GONE);
    }

    private void deviceOffline() {
        successBtn.setVisibility(View.GONE);
        errorBtn.setVisibility(View.VISIBLE);
    }

    private void StartSyncCapture() {
        // Set here, before the thread starts, so a second tap finds it set. The slot is taken now,
        // so a tap on the other button during the capture does not move its result.
        isCaptureRunning = true;
        // Any slot other than 1 is treated as slot 2, both when storing the result and when
        // updating the preview.
        final int slot = x;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FingerData fingerData = new FingerData();
                    // AutoCapture blocks this worker thread until a finger is captured, the
                    // timeout elapses or it fails. A non-zero return is shown using the scanner's
                    // own error message.
                    int ret = mfs100.AutoCapture(fingerData, timeout, false);
                    Log.e("StartSyncCapture.RET", "" + ret);
                    if (ret != 0) {
                        showToast(mfs100.GetErrorMsg(ret));
                    } else {
                        if (slot == 1) {
                            f1 = fingerData;
                        } else {
                            f2 = fingerData;
                        }
                        // The image is decoded on the worker thread, and only the ImageView update
                        // is posted to the UI thread.
                        final Bitmap bitmap = BitmapFactory.decodeByteArray(fingerData.FingerImage(), 0, fingerData.FingerImage().length);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (slot == 1) {
                                    finger1.setImageBitmap(bitmap);
                                } else {
                                    finger2.setImageBitmap(bitmap);
                                }
                            }
                        });
                        showToast("Capture Success");
                    }

                } catch (Exception ex) {
                    showToast("Capture Error");
                } finally {
                    // Runs on success, failure and exception alike, so the capture buttons always
                    // work again after a capture ends.
                    isCaptureRunning = false;
                }
            }
        }).start();


    }

    private byte[] getISOTemplate(FingerData fingerData) {
        return fingerData.ISOTemplate();
    }

    private String getBase64EncodedString(byte[] ISOTemplate) {
        return Base64.encodeToString(ISOTemplate, Base64.DEFAULT);
    }

    /**
     * Any negative return from MatchISO is treated as no match. A score of 1399 fails and 1400
     * passes.
     */
    private boolean matchISO(byte[] ISOTemplate1, byte[] ISOTemplate2) {
        // match score must reach 1400 to count as the same finger
        int ret = mfs100.MatchISO(ISOTemplate1, ISOTemplate2);
        if (ret < 0) {
            return false;
        }
        return ret >= 1400;
    }
}
