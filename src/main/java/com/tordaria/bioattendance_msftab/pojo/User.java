package com.tordaria.bioattendance_msftab.pojo;

/**
 * An enrolled user as the kiosk compares it: id, name and the Base64 finger template.
 */
public class User {
    private String user_id;
    private String user_name;
    private String user_template;

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public String getUser_template() {
        return user_template;
    }

    public void setUser_template(String user_template) {
        this.user_template = user_template;
    }
}
