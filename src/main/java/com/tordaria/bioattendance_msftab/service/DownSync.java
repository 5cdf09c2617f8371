/*
 * Runs a background service that posts this device's serial number to the download endpoint every
 * 3 s, after an initial 6 s delay. It stores the staff, reason and branch lists it gets back
 * through DBController. The Timer thread runs the task, builds a Volley StringRequest and hands it
 * to the shared RequestHandler queue. The response listener parses the JSON and calls one sync
 * method per non-empty section. Ticks are skipped while Connectivity reports no network, and a
 * failed request is dropped, leaving the next tick to try again.
 */
package com.tordaria.bioattendance_msftab.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.tordaria.bioattendance_msftab.utilhelper.Connectivity;
import com.tordaria.bioattendance_msftab.utilhelper.DBController;
import com.tordaria.bioattendance_msftab.utilhelper.RequestHandler;
import com.tordaria.bioattendance_msftab.utilhelper.UrlConstants;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownSync extends Service {
    Context c;
    private Timer mTimer;
    DBController controller = new DBController(this);

    /**
     * Runs on the Timer's own thread, not the main thread; c is assigned in onCreate before the
     * timer is created, so it is set by the first run.
     */
    TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            if (Connectivity.isConnected(c)) {
                final String device_id = getSerialNumber();
                Log.d("response", device_id);

                StringRequest recReq = new StringRequest(Request.Method.POST, UrlConstants.URL_DOWNLOAD,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                Log.d("response", response);
                                try {
                                    JSONObject jsonObject = new JSONObject(response);

                                    // When "error" is true nothing is synced. A section is skipped
                                    // when the server sends an empty string in place of an array.
                                    // If a key is missing, getString throws and the catch skips
                                    // that section and every one after it; for example, a missing
                                    // "reason" leaves "branch" unsynced too.
                                    if (!jsonObject.getBoolean("error")) {
                                        if (!jsonObject.getString("staff").equals("")) {
                                            JSONArray array = jsonObject.getJSONArray("staff");
                                            controller.sync_user_data(array);
                                        }
                                        if (!jsonObject.getString("reason").equals("")) {
                                            JSONArray array = jsonObject.getJSONArray("reason");
                                            controller.sync_Reason(array);
                                        }
                                        if (!jsonObject.getString("branch").equals("")) {
                                            JSONArray array = jsonObject.getJSONArray("branch");
                                            controller.sync_Branch(array);
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();
                        // The device id is the only form field, sent as "divc_id".
                        params.put("divc_id", device_id);
                        return params;
                    }
                };
                RequestHandler.getInstance(c).addToRequestQueue(recReq);
            } else {
                Log.d("Log", "Condition Mismatched");
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        c = DownSync.this;
        mTimer = new Timer();
        // First tick after 6000 ms, then every 3000 ms; each tick queues a new request whether or
        // not the previous one has been answered.
        mTimer.schedule(timerTask, 6000, 3000);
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

    /**
     * Reads Android's hidden SystemProperties.get by reflection, trying gsm.sn1, ril.serialnumber,
     * ro.serialno and sys.serialnumber in that order, then falling back to Build.SERIAL. The first
     * non-empty value wins: if gsm.sn1 is empty but ril.serialnumber is set, the last three
     * sources are never consulted. Returns null when every source is empty or reflection fails.
     */
    public static String getSerialNumber() {
        String serial = null;

        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            java.lang.reflect.Method get = c.getMethod("get", String.class);

            String value = (String) get.invoke(c, "gsm.sn1");
            if (value.equals(""))
                value = (String) get.invoke(c, "ril.serialnumber");
            if (value.equals(""))
                value = (String) get.invoke(c, "ro.serialno");
            if (value.equals(""))
                value = (String) get.invoke(c, "sys.serialnumber");
            if (value.equals(""))
                value = Build.SERIAL;

            if (!value.equals(""))
                serial = value;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return serial;
    }
}
