// Stand-in for the AlertView library (not served by any registry here): a dialog with a title, a
// message and one button per action; a button closes the dialog and calls its action's listener.
package com.irozon.alertview;

import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.irozon.alertview.objects.AlertAction;

import java.util.ArrayList;
import java.util.List;

public class AlertView {
    private final String title;
    private final String message;
    private final List<AlertAction> actions = new ArrayList<>();

    /**
     * The style is ignored here and every alert is a plain AlertDialog, whereas the library uses
     * the style to choose how the alert is presented.
     */
    public AlertView(String title, String message, AlertStyle style) {
        this.title = title;
        this.message = message;
    }

    public void addAction(AlertAction action) {
        actions.add(action);
    }

    public void show(AppCompatActivity activity) {
        LinearLayout buttons = new LinearLayout(activity);
        buttons.setOrientation(LinearLayout.VERTICAL);
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setView(buttons)
                .create();
        for (final AlertAction action : actions) {
            Button button = new Button(activity);
            button.setText(action.getTitle());
            if (action.getStyle() == AlertActionStyle.POSITIVE) button.setTextColor(Color.rgb(0, 110, 40));
            if (action.getStyle() == AlertActionStyle.NEGATIVE) button.setTextColor(Color.rgb(180, 0, 0));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    action.getListener().onActionClick(action);
                }
            });
            buttons.addView(button);
        }
        dialog.show();
    }
}
