/*
 * Callback that receives the clicked view and its position in the list.
 */
package com.tordaria.bioattendance_msftab.utilhelper;

import android.view.View;

public interface ItemClickListener {
    void onItemClick(View view, int position);
}
