package com.tordaria.bioattendance_msftab.pojo;

/**
 * One entry of a spinner or list: the server's key (sl) and the text shown for it (name).
 */
public class SpinnerData {
    private String sl;
    private String name;

    public SpinnerData() {
    }

    public SpinnerData(String sl, String name) {
        this.sl = sl;
        this.name = name;
    }

    public String getSl() {
        return sl;
    }

    public void setSl(String sl) {
        this.sl = sl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * An ArrayAdapter shows this text, so a spinner lists the names.
     */
    @Override
    public String toString() {
        return name;
    }
}
