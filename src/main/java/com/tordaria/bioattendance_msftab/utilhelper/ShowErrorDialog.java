/*
 * Shows a title and message in an AlertView dialog with a single Ok action whose listener is
 * empty, and falls back to a generic long Toast if showing fails.
 */
package com.tordaria.bioattendance_msftab.utilhelper;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.irozon.alertview.AlertActionStyle;
import com.irozon.alertview.AlertStyle;
import com.irozon.alertview.AlertView;
import com.irozon.alertview.interfaces.AlertActionListener;
import com.irozon.alertview.objects.AlertAction;

public class ShowErrorDialog {
    public static void showError(Context ctx, String title, String msg) {
        try {
            AlertView alertView = new AlertView(title, msg, AlertStyle.DIALOG);
            alertView.addAction(new AlertAction("Ok", AlertActionStyle.DEFAULT, new AlertActionListener() {
                @Override
                public void onActionClick(AlertAction action) {

                }
            }));
            // ctx must be an AppCompatActivity. Any other Context throws on the cast, and the
            // catch shows a fixed toast instead, dropping title and msg.
            alertView.show((AppCompatActivity) ctx);
        } catch (Exception e) {
            Toast.makeText(ctx, "Something Wrong Happened!", Toast.LENGTH_LONG).show();
        }
    }
}
