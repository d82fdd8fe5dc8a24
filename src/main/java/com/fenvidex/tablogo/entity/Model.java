/*
 * Plain data holder for three hardware properties reached through Server's model: a tuner count, a
 * type string and a Wi-Fi flag, each boxed and null until its setter runs.
 */
package com.fenvidex.tablogo.entity;

public class Model {

    private Integer tuners;
    private String type;
    private Boolean wifi;

    public Integer getTuners() {
        return this.tuners;
    }

    public String getType() {
        return this.type;
    }

    public Boolean getWifi() {
        return this.wifi;
    }

    public void setTuners(Integer tuners) {
        this.tuners = tuners;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setWifi(Boolean wifi) {
        this.wifi = wifi;
    }
}
