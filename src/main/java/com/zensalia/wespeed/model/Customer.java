/*
 * Serializable bean for one customer account, with one private field per attribute and one plain
 * getter and setter for each of them, so an instance is filled field by field and then handed on
 * whole. Every field is a primitive or a String and none is transient, so serialization carries
 * all of them, including the password and tokens. Dates, the VIP flag and parking coordinates are
 * kept as text, so any parsing or comparison of them is done by callers.
 */
package com.zensalia.wespeed.model;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java derives one from the class shape, and adding, removing
 * or retyping a field changes it and stops older serialized instances from loading.
 */
public class Customer implements Serializable {
    /**
     * A long, unlike the int ids of the other models in this package, so passing it to an int
     * needs a narrowing cast.
     */
    private long id;

    private String tel;

    private String name;

    private int sex;

    private int live_area;

    private int vehicle_category;

    private int status;

    private int type;

    private String email;

    /**
     * Kept as a String rather than a boolean, so whatever text the source sends is stored as is
     * and callers decide what counts as VIP.
     */
    private String is_vip;

    private String expire_date;

    private String parking_time;

    private String parking_street;

    /**
     * Latitude and longitude are text, so they must be parsed to numbers before any map or
     * distance use, and a blank or null value reaches callers unchanged.
     */
    private String parking_lat;

    private String parking_lng;

    private String create_date;
    private String modify_date;
    private int sms_active;
    /**
     * The password and the three token or code fields are ordinary serialized strings, so they
     * travel with every copy of the object.
     */
    private String password;
    private String logon_token;
    private String sms_code;
    private String access_token;

    //getter method
    public String getAccess_token() {
        return access_token;
    }

    public String getCreate_date() {
        return create_date;
    }

    public String getEmail() {
        return email;
    }

    public String getExpire_date() {
        return expire_date;
    }

    public long getId() {
        return id;
    }

    public String getIs_vip() {
        return is_vip;
    }

    public int getLive_area() {
        return live_area;
    }

    public String getLogon_token() {
        return logon_token;
    }

    public String getModify_date() {
        return modify_date;
    }

    public String getName() {
        return name;
    }

    public String getParking_lat() {
        return parking_lat;
    }

    public String getParking_lng() {
        return parking_lng;
    }

    public String getParking_street() {
        return parking_street;
    }

    public String getParking_time() {
        return parking_time;
    }

    public String getPassword() {
        return password;
    }

    public int getSex() {
        return sex;
    }

    public int getSms_active() {
        return sms_active;
    }

    public String getSms_code() {
        return sms_code;
    }

    public int getStatus() {
        return status;
    }

    public String getTel() {
        return tel;
    }

    public int getType() {
        return type;
    }

    public int getVehicle_category() {
        return vehicle_category;
    }

    //setter method
    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }
    public void setCreate_date(String create_date) {
        this.create_date = create_date;
    }
    public void setEmail(String email) {
        this.email = email;
    }
    public void setExpire_date(String expire_date) {
        this.expire_date = expire_date;
    }
    public void setId(long id) {
        this.id = id;
    }
    public void setIs_vip(String is_vip) {
        this.is_vip = is_vip;
    }
    public void setLive_area(int live_area) {
        this.live_area = live_area;
    }

    public void setLogon_token(String logon_token) {
        this.logon_token = logon_token;
    }
    public void setModify_date(String modify_date) {
        this.modify_date = modify_date;
    }
    public void setName(String name) {
        this.name = name;
    }
    public void setParking_lat(String parking_lat) {
        this.parking_lat = parking_lat;
    }
    public void setParking_lng(String parking_lng) {
        this.parking_lng = parking_lng;
    }
    public void setParking_street(String parking_street) {
        this.parking_street = parking_street;
    }
    public void setParking_time(String parking_time) {
        this.parking_time = parking_time;
    }
    public void setPassword(String password) {
        this.password = password;
    }
    public void setSex(int sex) {
        this.sex = sex;
    }
    public void setSms_active(int sms_active) {
        this.sms_active = sms_active;
    }
    public void setSms_code(String sms_code) {
        this.sms_code = sms_code;
    }
    public void setStatus(int status) {
        this.status = status;
    }
    public void setTel(String tel) {
        this.tel = tel;
    }
    public void setType(int type) {
        this.type = type;
    }
    public void setVehicle_category(int vehicle_category) {
        this.vehicle_category = vehicle_category;
    }

}
