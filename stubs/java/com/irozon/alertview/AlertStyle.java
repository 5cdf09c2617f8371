// Stand-in for the AlertView library (not served by any registry here): the styles the app uses.
package com.irozon.alertview;

public enum AlertStyle {
    DIALOG
}
