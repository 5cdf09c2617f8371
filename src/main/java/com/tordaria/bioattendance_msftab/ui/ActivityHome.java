/*
 * Runs the home screen of a fingerprint attendance kiosk. It opens the MFS100 scanner, captures
 * one finger at a time on a worker thread, and compares the ISO template with each stored user
 * template; a match saves attendance to the local database and speaks a greeting. The scanner
 * object is created in onCreate or onStart, initialised by InitScanner or OnDeviceAttached, and
 * released by onStop, clearMFS100 and onDestroy. deviceOnline, restartScanning and
 * onActivityResult start captures, and the volatile isCaptureRunning flag, shared between the UI
 * thread and the capture thread, stops a second one from starting while one runs. A matched user
 * whom the database does not report as outside of location is sent to ActivityReason, and its
 * result is saved as a second kind of record. A server-checked password opens ActivitySettings,
 * and while the window lacks focus the status bar panel is collapsed again and again.
 */
package com.tordaria.bioattendance_msftab.ui;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.tordaria.bioattendance_msftab.pojo.User;
import com.tordaria.bioattendance_msftab.service.DownSync;
import com.tordaria.bioattendance_msftab.service.UpSync;
import com.tordaria.bioattendance_msftab.utilhelper.Connectivity;
import com.tordaria.bioattendance_msftab.utilhelper.DBController;
import com.tordaria.bioattendance_msftab.utilhelper.RequestHandler;
import com.tordaria.bioattendance_msftab.utilhelper.ShowErrorDialog;
import com.tordaria.bioattendance_msftab.utilhelper.UrlConstants;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityHome extends AppCompatActivity implements View.OnClickListener, MFS100Event, TextToSpeech.OnInitListener {

    /**
     * Log tag used by the password request and by the two running-service checks.
     */
    private static final String TAG = "WebSync";
    /**
     * Built during field initialisation with the activity as context, before onCreate runs; it
     * supplies the settings, the users to verify and the attendance table.
     */
    DBController controller = new DBController(this);

    ImageView settingsBtn;
    TextView greetings, name, note;
    TextView successBtn, errorBtn;
    LinearLayout verifiedContent, notverifiedContent, tryAgainContent, loadingContent, defaultContent;
    private List<User> userList;
    private TextToSpeech tts;

    private KProgressHUD hud;
    /**
     * Null until onCreate or onStart creates it; clearMFS100 resets it to null, so the next
     * onStart builds a fresh instance instead of re-initialising a disposed one.
     */
    private MFS100 mfs100 = null;
    /**
     * Passed unchanged to AutoCapture as its timeout argument; nothing in this class assigns it.
     */
    int timeout = 0;
    /**
     * muserid, musername and ismatched carry a match from the capture thread to the runnable that
     * opens ActivityReason, so they are cleared only after a record is saved and are kept on the
     * reason path until onActivityResult clears them.
     */
    String muserid = "";
    String musername = "";
    Boolean ismatched = false;
    /**
     * Volatile so that the capture thread's write in finally is seen by checks on the UI thread.
     */
    private volatile boolean isCaptureRunning = false;
    /**
     * Request code for ActivityReason; onActivityResult ignores every other code.
     */
    public static int TAG_REASON = 1010;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // FLAG_SECURE keeps the window's contents out of screenshots and screen recordings.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_home);

        // On a fresh activity mfs100 is always null here, so only the object is created; Init then
        // happens in onStart, which finds it non-null and calls InitScanner, or in
        // OnDeviceAttached.
        if (mfs100 == null) {
            mfs100 = new MFS100(this);
            mfs100.SetApplicationContext(this);
        } else {
            InitScanner();
        }

        // Must run before onStart, because InitScanner and the device callbacks change successBtn
        // and errorBtn, which are looked up here.
        this.initElements();
        this.onClickElements();

        // Each sync service is started only when no running service with its class name is found,
        // so recreating the activity does not start it again.
        if (!isDownSyncRunning())
            startService(new Intent(this, DownSync.class));
        if (!isUpSyncRunning())
            startService(new Intent(this, UpSync.class));
    }

    private void initElements() {

        // Shown only around the password request; it cannot be cancelled, so it stays up until the
        // response or error listener dismisses it.
        hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Please wait")
                .setCancellable(false)
                .setDimAmount(0.5f);

        // Speech is set up in onInit, which is called back on this activity.
        tts = new TextToSpeech(this, this);

        settingsBtn = findViewById(R.id.settingsBtn);
        successBtn = findViewById(R.id.successBtn);
        errorBtn = findViewById(R.id.errorBtn);

        loadingContent = findViewById(R.id.loadingContent);
        defaultContent = findViewById(R.id.defaultContent);
        verifiedContent = findViewById(R.id.verifiedContent);
        notverifiedContent = findViewById(R.id.notverifiedContent);
        tryAgainContent = findViewById(R.id.tryAgainContent);
        greetings = findViewById(R.id.greetings);
        name = findViewById(R.id.name);
        note = findViewById(R.id.note);

        // When no settings row exists, one is seeded with fixed default values.
        if (!controller.isSettingsExists()) {
            controller.createSettings("12345", "0000000000");
        }
        // Loaded once; every capture scans this list, so later database changes reach matching
        // only through a new ActivityHome, such as the one restartActivity starts.
        userList = controller.getAllUsersForVerification();
    }

    private void onClickElements() {
        settingsBtn.setOnClickListener(this);
        errorBtn.setOnClickListener(this);
        successBtn.setOnClickListener(this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so ViewPump can intercept inflation of every view in this
        // activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Left empty so the back key does nothing and the kiosk screen stays in front.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Stops capture, un-initialises, disposes and then nulls the object in that order; the null
     * checks let it run after the object is gone, and UnInitScanner catches the exception a null
     * object causes.
     */
    private void clearMFS100() {
        Log.e("StartSyncCapture.RET", "clearMFS100");
        if (mfs100 != null) {
            mfs100.StopAutoCapture();
        }
        this.UnInitScanner();
        if (mfs100 != null) {
            mfs100.Dispose();
        }
        mfs100 = null;
    }

    /**
     * Releases the scanner before starting the new instance and finishing this one.
     */
    private void restartActivity() {
        clearMFS100();
        startActivity(new Intent(this, ActivityHome.class));
        finish();
    }

    @Override
    public void onClick(View v) {
        // Both status buttons show the same confirmation, so a press in either state offers a
        // restart; "No" just closes the dialog.
        if (v == errorBtn) {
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
            alertView.show(this);
        }

        if (v == successBtn) {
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
            alertView.show(this);
        }

        if (v == settingsBtn) {
            openSettingsGateway();
        }
    }

    //Open Settings Gateway Activity Dialog
    private void openSettingsGateway() {
        // Inflated with no parent because the dialog supplies the window.
        View view = getLayoutInflater().inflate(R.layout.layout_settings_gateway, null);
        final TextView closeBtn = view.findViewById(R.id.closeBtn);
        final TextView submitBtn = view.findViewById(R.id.submitBtn);
        final EditText password = view.findViewById(R.id.password);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomDialog);
        builder.setView(view);
        builder.setCancelable(true);

        final AlertDialog dialog = builder.create();
        // Back still cancels the dialog, but a touch outside it does not.
        dialog.setCanceledOnTouchOutside(false);

        //Close Button Click Event
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The password is trimmed, so blanks alone count as empty, which sets a field
                // error and sends no request.
                final String pass = password.getText().toString().trim();
                if (pass.equals("")) {
                    password.setError("Enter password");
                } else if (!Connectivity.isConnected(ActivityHome.this)) {
                    Toast.makeText(ActivityHome.this, "NO NETWORK FOUND", Toast.LENGTH_SHORT).show();
                } else {
                    hud.show();
                    // Posts the password as form field "pass"; a JSON reply whose boolean "error"
                    // is false releases the scanner, opens ActivitySettings and finishes this
                    // activity, otherwise its "message" is shown.
                    StringRequest stringRequest = new StringRequest(Request.Method.POST, UrlConstants.URL_CHECK_PASSWORD,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    Log.d(TAG, response);
                                    hud.dismiss();
                                    try {
                                        final JSONObject object = new JSONObject(response);
                                        boolean error = object.getBoolean("error");
                                        if (!error) {
                                            clearMFS100();
                                            startActivity(new Intent(ActivityHome.this, ActivitySettings.class));
                                            dialog.dismiss();
                                            finish();
                                        } else {
                                            ShowErrorDialog.showError(ActivityHome.this, "Oops...", object.getString("message"));
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        ShowErrorDialog.showError(ActivityHome.this, "Oops...", e.getMessage());
                                    }
                                }
                            },

                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    hud.dismiss();
                                    ShowErrorDialog.showError(ActivityHome.this, "Oops...", error.getMessage());
                                }
                            }) {
                        @Override
                        protected Map<String, String> getParams() {
                            Map<String, String> params = new HashMap<>();
                            params.put("pass", pass);
                            return params;
                        }
                    };

                    RequestHandler.getInstance(ActivityHome.this).addToRequestQueue(stringRequest);
                }
            }
        });

        // Sizing comes after show so it applies to the dialog's window: on a 1280 by 800 screen it
        // becomes 1152 by 640 pixels.
        dialog.show();

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = (int) (width * 0.9f);
        layoutParams.height = (int) (height * 0.8f);
        dialog.getWindow().setAttributes(layoutParams);

    }

    @Override
    protected void onStart() {
        // After onStop has un-initialised the scanner, this re-initialises the same object, and
        // deviceOnline restarts capture on success.
        if (mfs100 == null) {
            mfs100 = new MFS100(this);
            mfs100.SetApplicationContext(this);
        } else {
            InitScanner();
        }
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // isPaused is read by collapseNow and its reposting runnable, so pausing stops the status
        // bar collapse loop.
        isPaused = false;
    }

    @Override
    protected void onPause() {
        isPaused = true;
        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.e("StartSyncCapture.RET", "OnStop");
        // Releases the scanner whenever the activity leaves the screen; UnInitScanner always shows
        // the offline button afterwards.
        UnInitScanner();
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        // Disposes the scanner if it still exists and releases the speech engine.
        if (mfs100 != null) {
            mfs100.Dispose();
        }
        tts.shutdown();
        Log.e("StartSyncCapture.RET", "onDestroy");
        super.onDestroy();
    }

    /**
     * Init returning 0 marks the device online and starts capture; any other value, or an
     * exception such as one from a null mfs100, marks it offline.
     */
    private void InitScanner() {
        Log.e("StartSyncCapture.RET", "InitScanner");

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

    private void UnInitScanner() {
        Log.e("StartSyncCapture.RET", "UnInitScanner");
        try {
            // Both results, and an exception, end in deviceOffline, so after this call the error
            // button is always the one visible.
            int ret = mfs100.UnInit();
            if (ret != 0) {
                deviceOffline();
            } else {
                deviceOffline();
            }
        } catch (Exception ex) {
            deviceOffline();
        }
    }

    @Override
    public void OnDeviceAttached(int vid, int pid, boolean hasPermission) {
        int ret;
        if (!hasPermission) {
            deviceOffline();
            return;
        }
        // For example vid 1204 with pid 4101 calls Init, and a return of 0 starts capture through
        // deviceOnline; pid 34323 calls LoadFirmware instead, and any other pid changes nothing.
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
        // A detached device is un-initialised, which also shows the offline button.
        UnInitScanner();
    }


    @Override
    public void OnHostCheckFailed(String err) {
        // Any exception from updating the buttons is swallowed here.
        try {
            deviceOffline();
        } catch (Exception ignored) {

        }
    }


    /**
     * Posts to the UI thread, so it can be called from the capture thread.
     */
    private void showToast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ActivityHome.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Shows the online button and starts a capture unless one is already running.
     */
    private void deviceOnline() {
        successBtn.setVisibility(View.VISIBLE);
        errorBtn.setVisibility(View.GONE);
        if (!isCaptureRunning)
            StartSyncCapture();
    }

    private void deviceOffline() {
        successBtn.setVisibility(View.GONE);
        errorBtn.setVisibility(View.VISIBLE);
    }

    /**
     * This and the next four helpers each make exactly one of the five content panels visible,
     * posting the change to the UI thread.
     */
    private void showLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingContent.setVisibility(View.VISIBLE);
                defaultContent.setVisibility(View.GONE);
                verifiedContent.setVisibility(View.GONE);
                notverifiedContent.setVisibility(View.GONE);
                tryAgainContent.setVisibility(View.GONE);
            }
        });
    }

    private void hideLoadingAndMakeDefault() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingContent.setVisibility(View.GONE);
                defaultContent.setVisibility(View.VISIBLE);
                verifiedContent.setVisibility(View.GONE);
                notverifiedContent.setVisibility(View.GONE);
                tryAgainContent.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Calls restartScanning inside the UI runnable, so its Handler binds to the main looper.
     */
    private void showTryAgain() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingContent.setVisibility(View.GONE);
                defaultContent.setVisibility(View.GONE);
                verifiedContent.setVisibility(View.GONE);
                notverifiedContent.setVisibility(View.GONE);
                tryAgainContent.setVisibility(View.VISIBLE);
                restartScanning();
            }
        });
    }

    private void showMatched(final String greet, final String msg, final String name_txt) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingContent.setVisibility(View.GONE);
                defaultContent.setVisibility(View.GONE);
                greetings.setText(greet);
                name.setText(name_txt);
                note.setText(msg);
                verifiedContent.setVisibility(View.VISIBLE);
                notverifiedContent.setVisibility(View.GONE);
                tryAgainContent.setVisibility(View.GONE);
                restartScanning();
            }
        });
    }

    private void showNotMatched() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingContent.setVisibility(View.GONE);
                defaultContent.setVisibility(View.GONE);
                verifiedContent.setVisibility(View.GONE);
                notverifiedContent.setVisibility(View.VISIBLE);
                tryAgainContent.setVisibility(View.GONE);
                restartScanning();
            }
        });
    }

    /**
     * After 2000 ms a new capture starts unless one is running; StartSyncCapture then shows the
     * default panel, so each result stays on screen for about two seconds.
     */
    private void restartScanning() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isCaptureRunning)
                    StartSyncCapture();
            }
        }, 2000);
    }


    /**
     * Runs one blocking AutoCapture on a worker thread; every view change goes through
     * runOnUiThread helpers. Returns without starting anything if the device object is gone, not
     * connected or already capturing.
     */
    public void StartSyncCapture() {
        // Without a scanner object nothing happens.
        if (mfs100 == null)
            return;
        if (!mfs100.IsConnected() || isCaptureRunning) {
            return;
        }
        // The flag is set before the thread starts, so a second online event or restart finds it
        // set, and it is always cleared in finally.
        isCaptureRunning = true;
        // The default panel replaces the previous result just before waiting for a finger.
        hideLoadingAndMakeDefault();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FingerData fingerData = new FingerData();
                    // A return of 0 means a finger was captured into fingerData.
                    int ret = mfs100.AutoCapture(fingerData, timeout, false);
                    Log.e("StartSyncCapture.RET", ret + "");
                    Log.e("StartSyncCapture.RET", mfs100.GetErrorMsg(ret) + "");
                    // A non-zero return shows the try-again panel, which schedules the next
                    // capture.
                    if (ret != 0) {
                        showTryAgain();
                    } else {
                        showLoading();
                        // The captured ISO template is the probe compared with each gallery
                        // template below.
                        byte[] ImageData = fingerData.ISOTemplate();
                        if (userList.size() > 0) {
                            // drop any match left over from an earlier capture
                            ismatched = false;
                            // Linear search in list order; the first user whose score reaches the
                            // threshold wins and the loop stops.
                            for (int i = 0; i < userList.size(); i++) {
                                User data = userList.get(i);
                                // Stored templates are Base64 text; a decode failure throws, and
                                // the catch below shows try again.
                                byte[] template = Base64.decode(data.getUser_template(), Base64.DEFAULT);
                                boolean matched = matchISO(ImageData, template);
                                if (matched) {
                                    muserid = data.getUser_id();
                                    musername = data.getUser_name();
                                    ismatched = true;
                                    break;
                                }
                            }
                            if (ismatched) {
                                // Date and time use the device locale, so month names and the
                                // AM/PM marker follow the device language.
                                SimpleDateFormat spf = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault());
                                final String current_date = spf.format(new Date());
                                spf = new SimpleDateFormat("hh:mm:ss a", Locale.getDefault());
                                final String current_time = spf.format(new Date());

                                // True saves record type "1" with an empty reason and clears the
                                // match at once; false keeps the match for the ActivityReason
                                // runnable.
                                if (controller.isOutsideOfLocation(muserid, current_date)) {
                                    controller.saveAttendance(muserid, current_date, current_time, "1", "", "0", "0");
                                    speakOut("Welcome " + musername);
                                    showMatched("Welcome", "Attendance submitted successfully", musername);
                                    ismatched = false;
                                    muserid = "";
                                    musername = "";
                                } else {
                                    // startActivityForResult runs on the UI thread; no
                                    // restartScanning is scheduled on this path, and
                                    // onActivityResult resumes capture when the reason comes back
                                    // empty.
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            Intent intent = new Intent(ActivityHome.this, ActivityReason.class);
                                            intent.putExtra("uid", muserid);
                                            intent.putExtra("name", musername);
                                            intent.putExtra("date", current_date);
                                            intent.putExtra("time", current_time);
                                            startActivityForResult(intent, TAG_REASON);
                                        }
                                    });
                                }
                            } else {
                                ismatched = false;
                                muserid = "";
                                musername = "";
                                speakOut("Your are not authorized");
                                showNotMatched();
                            }
                        } else {
                            speakOut("Your are not authorized");
                            showNotMatched();
                        }
                    }
                } catch (Exception ex) {
                    showTryAgain();
                } finally {
                    // Cleared in finally, so the restart the result panels schedule two seconds
                    // later can always start a new capture.
                    isCaptureRunning = false;
                }
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handled only for RESULT_OK with data; an empty "result" restarts capture at once,
        // otherwise a record of type "2" is saved with reason "rsl".
        if (requestCode == TAG_REASON) {
            if (resultCode == RESULT_OK && null != data) {
                if (!data.getStringExtra("result").equals("")) {
                    final String uid = data.getStringExtra("uid");
                    final String name = data.getStringExtra("name");
                    final String date = data.getStringExtra("date");
                    final String time = data.getStringExtra("time");
                    final String rsl = data.getStringExtra("rsl");
                    final String rnm = data.getStringExtra("rnm");

                    // The reason name "rnm" is spoken and shown as the greeting.
                    speakOut("Leave for " + rnm);
                    controller.saveAttendance(uid, date, time, "2", rsl, "0", "0");
                    showMatched("Leave for " + rnm, "Attendance submitted successfully", name);
                    ismatched = false;
                    muserid = "";
                    musername = "";
                } else {
                    StartSyncCapture();
                }
            }
        }
    }

    /**
     * Negative returns count as no match; otherwise the score must reach 1400, so 1399 fails and
     * 1400 matches.
     */
    private boolean matchISO(byte[] prob, byte[] gal) {
        int ret = mfs100.MatchISO(prob, gal);
        if (ret < 0) {
            return false;
        } else {
            if (ret >= 1400) {
                return true;
            }
            return false;
        }
    }

    @Override
    public void onInit(int status) {
        // Failure to set US English is only logged; speakOut still calls speak later.
        if (status == TextToSpeech.SUCCESS) {
            int result = tts.setLanguage(Locale.US);
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e("TTS", "This Language is not supported");
            }

        } else {
            Log.e("TTS", "Initilization Failed!");
        }
    }

    /**
     * QUEUE_FLUSH drops any utterance still playing, so a new result interrupts the previous
     * greeting.
     */
    private void speakOut(String text) {
        tts.setPitch(0.6f);
        tts.setSpeechRate(1.0f);
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
    }

    //keeps the status bar panel collapsed while the activity is in front
    boolean isPaused;
    /**
     * Mirrors the last value passed to onWindowFocusChanged and is read by the collapse loop.
     */
    boolean currentFocus;
    /**
     * Created on first use inside collapseNow, so it binds to the thread that first calls it.
     */
    Handler collapseNotificationHandler;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        currentFocus = hasFocus;
        // Losing focus, as when the status bar panel is pulled down, starts the collapse loop.
        if(!hasFocus) {
            collapseNow();
        }
    }

    public void collapseNow() {

        if(collapseNotificationHandler == null) {
            collapseNotificationHandler = new Handler();
        }

        // The loop starts only while unfocused and not paused, and each run checks both again
        // before reposting.
        if (!currentFocus && !isPaused) {
            collapseNotificationHandler.postDelayed(new Runnable() {
                @SuppressLint({"PrivateApi", "ObsoleteSdkInt"})
                @Override
                public void run() {

                    // StatusBarManager is a hidden class, so it is looked up by name and its
                    // collapse method is called through reflection.
                    Object statusBarService = getSystemService("statusbar");
                    Class<?> statusBarManager = null;
                    try {
                        statusBarManager = Class.forName("android.app.StatusBarManager");
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }

                    Method collapseStatusBar = null;

                    try {
                        // API levels above JELLY_BEAN call collapsePanels; older levels call
                        // collapse.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                            collapseStatusBar = statusBarManager.getMethod("collapsePanels");
                        } else {
                            collapseStatusBar = statusBarManager.getMethod("collapse");
                        }
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    }

                    collapseStatusBar.setAccessible(true);

                    try {
                        collapseStatusBar.invoke(statusBarService);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }

                    // Reposts itself every 100 ms for as long as the window lacks focus and
                    // isPaused is false.
                    if (!currentFocus && !isPaused) {
                        collapseNotificationHandler.postDelayed(this, 100L);
                    }
                }
            }, 0L);
        }
    }

    /**
     * Integer.MAX_VALUE asks for every running service; a match on DownSync's fully qualified
     * class name returns true.
     */
    private boolean isDownSyncRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.tordaria.bioattendance_msftab.service.DownSync".equals(service.service.getClassName())) {
                Log.d(TAG, "service is already running.");
                return true;
            }
        }
        Log.d(TAG, "service is not running.");
        return false;
    }

    /**
     * Same check as isDownSyncRunning, matching UpSync's class name.
     */
    private boolean isUpSyncRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.tordaria.bioattendance_msftab.service.UpSync".equals(service.service.getClassName())) {
                Log.d(TAG, "service is already running.");
                return true;
            }
        }
        Log.d(TAG, "service is not running.");
        return false;
    }
}
