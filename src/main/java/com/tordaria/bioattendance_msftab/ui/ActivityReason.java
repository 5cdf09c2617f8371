/*
 * Builds a three-column grid of leave reasons read from the local database. It passes each tile's
 * adapter the user id, name, date and time that came in the launching intent, so the chosen reason
 * can travel back together with them. The window is fullscreen and marked secure, and view
 * inflation goes through ViewPump.
 */
package com.tordaria.bioattendance_msftab.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.WindowManager;

import com.tordaria.bioattendance_msftab.R;
import com.tordaria.bioattendance_msftab.adapter.AdapterReason;
import com.tordaria.bioattendance_msftab.utilhelper.DBController;
import com.tordaria.bioattendance_msftab.utilhelper.RecyclerViewMargin;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * Asks a user who is already checked in why they are leaving. AdapterReason returns the tapped
 * reason to ActivityHome and finishes this screen; back leaves without a result.
 */
public class ActivityReason extends AppCompatActivity {
    private static final int COLUMNS = 3;
    /**
     * Created while the field is initialised, with the activity as context; the shown code only
     * queries it later, in initElements.
     */
    DBController controller = new DBController(this);

    RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // setFlags changes only the bits named in its mask, so this second call adds FLAG_SECURE
        // without clearing FLAG_FULLSCREEN.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_reason);
        initElements();
    }

    private void initElements() {
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(this, COLUMNS));
        int margin = getResources().getDimensionPixelSize(R.dimen.reason_margin);
        // The decoration gets the same column count as the layout manager so that its spacing
        // follows the grid.
        recyclerView.addItemDecoration(new RecyclerViewMargin(margin, COLUMNS));
        // getStringExtra returns null for a missing extra, and that null is passed on to the
        // adapter unchanged.
        recyclerView.setAdapter(new AdapterReason(this, controller.getReasonList(),
                getIntent().getStringExtra("uid"), getIntent().getStringExtra("name"),
                getIntent().getStringExtra("date"), getIntent().getStringExtra("time")));
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
