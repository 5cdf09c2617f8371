/*
 * Uploads locally stored attendance rows to the server from a Timer-driven service and marks them
 * uploaded once the server accepts them. Each tick joins the pending rows into one text payload,
 * Base64-encodes it and posts it with Volley through RequestHandler. The uploading flag ties the
 * timer thread to the response callbacks. The tick sets it before queuing, and both the success
 * and error listeners clear it.
 */
package com.tordaria.bioattendance_msftab.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.tordaria.bioattendance_msftab.pojo.Attendance;
import com.tordaria.bioattendance_msftab.utilhelper.DBController;
import com.tordaria.bioattendance_msftab.utilhelper.RequestHandler;
import com.tordaria.bioattendance_msftab.utilhelper.UrlConstants;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pushes pending attendance to the server every 500 ms. It only runs when new attendance exists,
 * a branch code is stored and no earlier post is waiting for its answer.
 */
public class UpSync extends Service {
    Context c;
    private Timer mTimer;
    // Set while a post waits for the server's answer, so a later tick does not send the same rows.
    private volatile boolean uploading = false;
    DBController controller = new DBController(this);
    String current_date = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault()).format(new Date());
    String current_time = new SimpleDateFormat("HH:mm:ss a", Locale.getDefault()).format(new Date());

    TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            Log.e("Log", "Up Sync");
            if (!uploading && controller.isNewAttendanceFound() && !controller.getBranchCode().equals("")) {
                String data = "";

                // This list is kept for the response listener, so only the rows actually sent are
                // marked uploaded; rows saved after this read stay pending for a later tick.
                ArrayList<Attendance> attendances = controller.getAllAttendance("0");
                for (Attendance a : attendances){
                    // Each row is branch#user#date#time#in_out#reason, and rows are joined with
                    // "@@"; two rows give "B#u1#d#t#i#r@@B#u2#d#t#i#r". The branch code is read
                    // again for every row.
                    if (data.equals("")) {
                        data = controller.getBranchCode() + "#" + a.getUser_id() + "#" + a.getDate() + "#" + a.getTime() + "#" + a.getIn_out_stat() + "#" + a.getReason();
                    } else {
                        data = data + "@@" + controller.getBranchCode() + "#" + a.getUser_id() + "#" + a.getDate() + "#" + a.getTime() + "#" + a.getIn_out_stat() + "#" + a.getReason();
                    }
                }
                // Base64.DEFAULT output is line-wrapped, so longer payloads reach the server split
                // across lines in the "data" field.
                final String encodedPostData = Base64.encodeToString(data.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);

                if (!encodedPostData.equals("")) {
                    // Set on the timer thread before queuing so the next 500 ms tick sees it;
                    // volatile makes the write visible to that thread and to the callbacks that
                    // clear it.
                    uploading = true;
                    StringRequest recReq = new StringRequest(Request.Method.POST, UrlConstants.URL_SUBMIT_ATTENDANCE,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    Log.d("Log", response);

                                    try {
                                        JSONObject jsonObject = new JSONObject(response);
                                        boolean error = jsonObject.getBoolean("error");
                                        // On a parse failure or error:true the rows keep their
                                        // pending state while the flag is still cleared below, so
                                        // the same rows are resent on a following tick.
                                        if (!error) {
                                            controller.updateAllUploadStatToUploaded(attendances);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    uploading = false;
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                            // A network failure clears the flag as well, so the next tick retries
                            // the same pending rows.
                            uploading = false;
                        }
                    }) {
                        @Override
                        protected Map<String, String> getParams() throws AuthFailureError {
                            Map<String, String> params = new HashMap<>();
                            params.put("data", encodedPostData);
                            return params;
                        }
                    };
                    RequestHandler.getInstance(c).addToRequestQueue(recReq);
                }
            } else {
                Log.d("Log", "Condition Mismatched");
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        c = UpSync.this;
        mTimer = new Timer();
        // With a 500 ms period, another tick can run before the previous response arrives; it
        // sends nothing while uploading is set.
        mTimer.schedule(timerTask, 3000, 500);
    }

    @Override
    public void onDestroy() {
        try {
            mTimer.cancel();
            timerTask.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it, and onCreate then
        // starts a fresh timer.
        return Service.START_STICKY;
    }
}
