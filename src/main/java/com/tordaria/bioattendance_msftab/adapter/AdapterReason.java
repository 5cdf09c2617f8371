/*
 * Lists reason entries as tappable rows and hands the tapped one back to the activity that started
 * the screen. The constructor captures a uid, name, date and time to pass back. Each bind attaches
 * a click listener through HolderReason; it puts those values plus the row's sl and name into a
 * result intent, sets RESULT_OK and finishes the activity. The context given to the constructor
 * must therefore be an Activity. The final row is painted in its own color scheme.
 */
package com.tordaria.bioattendance_msftab.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordaria.bioattendance_msftab.R;
import com.tordaria.bioattendance_msftab.pojo.SpinnerData;
import com.tordaria.bioattendance_msftab.utilhelper.DBController;
import com.tordaria.bioattendance_msftab.utilhelper.ItemClickListener;

import java.util.ArrayList;

public class AdapterReason extends RecyclerView.Adapter<AdapterReason.HolderReason> {
    Context c;
    ArrayList<SpinnerData> itemList;
    String uid, name, date, time;
    DBController controller;

    AlertDialog dialog = null;

    public AdapterReason(Context c, ArrayList<SpinnerData> itemList, String uid, String name, String date, String time) {
        this.c = c;
        this.itemList = itemList;
        this.uid = uid;
        this.name = name;
        this.date = date;
        this.time = time;
        controller = new DBController(c);
    }

    @NonNull
    @Override
    public HolderReason onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_reason, null);
        return new HolderReason(v);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull final HolderReason holder, int position) {
        // The listener closes over this item rather than using the position passed to onItemClick,
        // so the result carries the item bound to this holder.
        final SpinnerData item = itemList.get(position);
        holder.title.setText(item.getName());

        holder.setItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // "result" is always "1"; "rsl" and "rnm" carry the chosen reason's sl and name
                // next to the values captured at construction.
                Intent returnIntent = new Intent();
                returnIntent.putExtra("result", "1");
                returnIntent.putExtra("uid", uid);
                returnIntent.putExtra("name", name);
                returnIntent.putExtra("date", date);
                returnIntent.putExtra("time", time);
                returnIntent.putExtra("rsl", item.getSl());
                returnIntent.putExtra("rnm", item.getName());
                ((Activity) c).setResult(Activity.RESULT_OK, returnIntent);
                ((Activity) c).finish();
            }
        });

        // Only the last row is recolored, and no later bind resets these colors. Because
        // getItemViewType gives each position its own type, a holder painted here is not reused
        // for another row.
        if (position == (itemList.size() - 1)) {
            holder.layout.setBackgroundColor(c.getResources().getColor(R.color.exit));
            holder.title.setTextColor(c.getResources().getColor(R.color.element_background));
            holder.icon.setColorFilter(c.getResources().getColor(R.color.element_background));
        }
    }

    public void setDialog(AlertDialog dialog) {
        this.dialog = dialog;
    }

    public ArrayList<SpinnerData> getList() {
        return itemList;
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * Looks up the title, background layout and icon once and forwards clicks on the whole row
     * view to the listener set during binding.
     */
    public class HolderReason extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView title;
        public RelativeLayout layout;
        public ImageView icon;
        ItemClickListener itemClickListener;

        public HolderReason(@NonNull View v) {
            super(v);

            title = v.findViewById(R.id.title);
            layout = v.findViewById(R.id.layout);
            icon = v.findViewById(R.id.icon);

            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getLayoutPosition gives the row's current place in the laid-out list; the listener
            // set in onBindViewHolder ignores it and uses its captured item.
            this.itemClickListener.onItemClick(view, getLayoutPosition());
        }

        public void setItemClickListener(ItemClickListener ic) {
            this.itemClickListener = ic;
        }
    }
}
