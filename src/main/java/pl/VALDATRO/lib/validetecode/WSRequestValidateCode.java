/*
 * Builds the "verify" request body with JSONObject and returns it Base64-encoded. The validation
 * code starts empty until it is set.
 */
package pl.VALDATRO.lib.validetecode;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public class WSRequestValidateCode {
    String method = "verify";
    String validationCode = "";
    public  String uuid ;
    public  String pushId;
    public String lang;

    public String getValidationCode() {
        return validationCode;
    }

    public void setValidationCode(String validationCode) {
        this.validationCode = validationCode;
    }
    /**
     * JSONObject.put with a null value removes the key, so a null uuid, pushId or lang is left out
     * of the output.
     */
    public String toJson() throws JSONException {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("method", method);
        jsonObj.put("validationCode", validationCode);
        jsonObj.put("uuid", uuid);
        jsonObj.put("pushDeviceId", pushId);
        jsonObj.put("lang", lang);
        return jsonObj.toString();
    }
    public String toBase64(){
        String jsonString = "";
        try {
            jsonString = this.toJson();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // If building the JSON fails, an empty string is encoded instead. Base64.DEFAULT adds line
        // breaks to the output.
        return Base64.encodeToString(jsonString.getBytes(), Base64.DEFAULT);
    }
}
