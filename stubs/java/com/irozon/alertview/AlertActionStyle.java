// Stand-in for the AlertView library (not served by any registry here): an action's look.
package com.irozon.alertview;

public enum AlertActionStyle {
    DEFAULT, POSITIVE, NEGATIVE
}
