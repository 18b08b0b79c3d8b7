/*
 * Normalizes four fields of a JSON object in place, returns that same object, and logs each check
 * at error level. Empty email and sex strings are replaced, and null vehicle_category and
 * live_area values become -1. A key missing from the object is left absent and is never added.
 */
package com.cyteLin.notify;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDataSanitizer {


    /**
     * curData must be non-null because its toString is called first. The JSONException can come
     * from the getString and put calls.
     */
    public static JSONObject resetInvalidFields(JSONObject curData) throws JSONException{
        Log.e("dataObj_debug","curData : " + curData.toString());

        Log.e("dataObj_debug","Checking email . . . . . . . .");

        if (curData.has("email")) {
            Log.e("dataObj_debug","data.has = true");

            if (!curData.isNull("email")) {
                Log.e("dataObj_debug","data.isNull = false");

                // Reached only for a present, non-null value, so an email that already holds JSON
                // null is left as it is.
                String email = curData.getString("email");
                Log.e("dataObj_debug","email length : " + email.length());

                if (email.length() <= 0) {
                    Log.e("dataObj_debug","email unidentify , reset now");

                    // Stores JSON null instead of an empty string, so later isNull checks see the
                    // field as unset.
                    curData.put("email", JSONObject.NULL);
                }
            }else{
                Log.e("dataObj_debug","data.isNull = true");

            }

        }else{
            Log.e("dataObj_debug","data.has = false");

        }

        Log.e("dataObj_debug","Checking sex . . . . . . . .");

        if (curData.has("sex")) {
            Log.e("dataObj_debug","data.has = true");

            if (!curData.isNull("sex")) {
                Log.e("dataObj_debug","data.isNull = false");

                String sex = curData.getString("sex");
                Log.e("dataObj_debug","sex length : " + sex.length());

                if (sex.length() <= 0) {
                    Log.e("dataObj_debug","sex unidentify , reset now");

                    // Unlike the other fallbacks, sex becomes the string "-1" rather than the
                    // number -1.
                    curData.put("sex", "-1");
                }
            }else{
                Log.e("dataObj_debug","data.isNull = true");
            }

        }else{
            Log.e("dataObj_debug","data.has = false");
        }

        Log.e("dataObj_debug","Checking vehicleType . . . . . . . .");

        if (curData.has("vehicle_category")) {
            Log.e("dataObj_debug","data.has = true");

            // Here only null counts as invalid, so an empty string stays untouched, the reverse of
            // the email and sex checks.
            if (!curData.isNull("vehicle_category")) {
                Log.e("dataObj_debug","data.isNull = false");
            } else{
                Log.e("dataObj_debug","data.isNull = true");

                curData.put("vehicle_category", -1);

            }


        }else{
            Log.e("dataObj_debug","data.has = false");
        }

        Log.e("dataObj_debug","Checking live_area . . . . . . . .");

        if (curData.has("live_area")) {
            Log.e("dataObj_debug","data.has = true");

            if (!curData.isNull("live_area")) {
                Log.e("dataObj_debug","data.isNull = false");
            } else{
                Log.e("dataObj_debug","data.isNull = true");

                // Integer -1, the same fallback used for vehicle_category.
                curData.put("live_area", -1);

            }


        }else{
            Log.e("dataObj_debug","data.has = false");
        }

        // Logs the possibly modified object, which is the caller's own instance and not a copy.
        Log.e("dataObj_debug","newrData : " + curData.toString());
        return curData;
    }


}
