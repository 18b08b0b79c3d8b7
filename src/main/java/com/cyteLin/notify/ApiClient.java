/*
 * Stores the logged-in Customer as Gson JSON under one preferences key through PrefsHelper. logout
 * clears that key together with the session and VIP keys kept beside it.
 */
package com.cyteLin.notify;

import com.google.gson.Gson;
import com.zensalia.wespeed.model.Customer;

/**
 * Customer store: keeps the logged-in member in the preferences (as JSON under "customer").
 */
public class ApiClient {

    public static final String KEY = "customer";

    public final ActivityContext context;

    public ApiClient(ActivityContext context) {
        this.context = context;
    }

    /** The stored member, or an empty Customer when nobody is logged in. */
    public Customer getCustomer() {
        String json = PrefsHelper.getString(context, KEY, null);
        // No stored JSON means nobody is logged in, so an empty Customer is returned rather than
        // null.
        if (json == null) {
            return new Customer();
        }
        return new Gson().fromJson(json, Customer.class);
    }

    public void saveCustomer(Customer customer) {
        PrefsHelper.putString(context, KEY, new Gson().toJson(customer));
    }

    /** Forgets the member, its session and its VIP periods. */
    public void logout() {
        PrefsHelper.putString(context, KEY, null);
        PrefsHelper.putString(context, "access_token", null);
        PrefsHelper.putString(context, "vip_list", null);
        PrefsHelper.putString(context, "is_vip", null);
        PrefsHelper.putString(context, "vip_expire_date", null);
        // auto_login is set to false rather than removed, so a later read with any default still
        // finds it off.
        PrefsHelper.putBoolean(context, "auto_login", false);
    }
}
