/*
 * Builds the "info" request body as a JSON string by concatenation and returns it Base64-encoded.
 * Field values are inserted verbatim, so a null field appears as the text null inside quotes.
 */
package pl.VALDATRO.lib.validateurl;

import android.util.Base64;

public class WSRequestValidateURL {
    // Parametry WS
    public String uuid ;
    public String pushId;
    public String code ;
    public String lang;

    public String toBase64(){
        String t = "{\"method\":\"info\",";
        t += "\"pushDeviceId\"" + ":\"" + pushId + "\",";
        t += "\"validationCode\":\"" + code  + "\",";
        t += "\"uuid\":\"" + uuid + "\",";
        t += "\"lang\":\"" + lang + "\"";
        t +="}";
        // Base64.DEFAULT wraps the output with line breaks. getBytes uses the platform default
        // charset.
        return Base64.encodeToString(t.getBytes(), Base64.DEFAULT);
    }

}
