/*
 * Plain mutable record of a server's identity, network addresses, status and software details,
 * with a nested Model for its hardware. Each field is a reference or boxed type paired with a
 * getter and setter that read and write it directly, so nothing is validated and any property
 * reads null until it is set.
 */
package com.fenvidex.tablogo.entity;

public class Server {

    private String availability;
    private Integer build_number;
    private String cache_key;
    private String current_address;

    public String getAvailability() {
        return this.availability;
    }

    /**
     * Returns a boxed Integer, so unboxing the result into an int throws a NullPointerException
     * while the build number is unset.
     */
    public Integer getBuild_number() {
        return this.build_number;
    }

    public String getCache_key() {
        return this.cache_key;
    }

    public String getCurrent_address() {
        return this.current_address;
    }

    public String getLocal_address() {
        return this.local_address;
    }

    public Model getModel() {
        return this.model;
    }

    public String getName() {
        return this.name;
    }

    public String getServer_id() {
        return this.server_id;
    }

    /**
     * May return null, so a direct test such as if (getSetup_completed()) throws until the setter
     * has run.
     */
    public Boolean getSetup_completed() {
        return this.setup_completed;
    }

    public String getTimezone() {
        return this.timezone;
    }

    public String getVersion() {
        return this.version;
    }

    public void setAvailability(String availability) {
        this.availability = availability;
    }

    public void setBuild_number(Integer build_number) {
        this.build_number = build_number;
    }

    public void setCache_key(String cache_key) {
        this.cache_key = cache_key;
    }

    public void setCurrent_address(String current_address) {
        this.current_address = current_address;
    }

    public void setLocal_address(String local_address) {
        this.local_address = local_address;
    }

    public void setModel(Model model) {
        this.model = model;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setServer_id(String server_id) {
        this.server_id = server_id;
    }

    public void setSetup_completed(Boolean setup_completed) {
        this.setup_completed = setup_completed;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * The remaining fields are declared after the accessors; their position has no effect on the
     * getters and setters above.
     */
    private String local_address;

    private Model model;
    private String name;

    private String server_id;
    private Boolean setup_completed;
    private String timezone;
    private String version;
}
