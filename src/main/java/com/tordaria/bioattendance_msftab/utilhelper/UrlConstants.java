package com.tordaria.bioattendance_msftab.utilhelper;

/**
 * Every endpoint is built on ROOT_URL, so changing it moves all seven endpoints at once. The
 * system property attendance.root.url, when set, replaces the default root.
 */
public class UrlConstants {

    private static final String ROOT_URL = System.getProperty("attendance.root.url", "https://attendance-server.example/app/");

    // Upload Attendance Data
    public static final String URL_UPLOAD = ROOT_URL + "syn.php";

    // Download data from server
    public static final String URL_DOWNLOAD = ROOT_URL + "syn_data.php";

    // Download branch data
    public static final String URL_BRANCH_LIST = ROOT_URL + "btabch.php";

    // submit attendance
    public static final String URL_SUBMIT_ATTENDANCE = ROOT_URL + "att_in.php";

    // submit user data
    public static final String URL_SUBMITTED_USER_DATA = ROOT_URL + "user_updt.php";

    // Download all user data
    public static final String URL_USER_DATA_LIST = ROOT_URL + "user_list.php";

    // API to check current password
    public  static  final String URL_CHECK_PASSWORD = ROOT_URL + "change_pass.php";

}
