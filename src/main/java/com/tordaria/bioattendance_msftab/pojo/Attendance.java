/*
 * Holds one attendance record, every field a string, with a getter and setter per field and no
 * other logic. UpSync reads each record's user id, date, time, in/out status and reason to build
 * its upload rows. It then passes the records back to DBController to mark them uploaded.
 */
package com.tordaria.bioattendance_msftab.pojo;

public class Attendance {
    private String sl;
    private String user_id;
    private String date;
    private String time;
    /**
     * in_out_stat and reason become the fifth and sixth "#"-separated fields of each row UpSync
     * posts, after the branch code, user id, date and time.
     */
    private String in_out_stat;
    private String upload_stat;
    private String reason;
    private String stat;

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getSl() {
        return sl;
    }

    public void setSl(String sl) {
        this.sl = sl;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getIn_out_stat() {
        return in_out_stat;
    }

    public void setIn_out_stat(String in_out_stat) {
        this.in_out_stat = in_out_stat;
    }

    public String getUpload_stat() {
        return upload_stat;
    }

    public void setUpload_stat(String upload_stat) {
        this.upload_stat = upload_stat;
    }

    public String getStat() {
        return stat;
    }

    public void setStat(String stat) {
        this.stat = stat;
    }
}
