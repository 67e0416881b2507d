/*
 * Talks to the office server and the office directory over HTTP POST. Each request body is a JSON
 * object encoded as Base64, and each reply is parsed by ValidateULResponse or
 * ValidateCodeResponse. Every call blocks on the network, which is why GetOfficesTask runs
 * getOffices in doInBackground. Most failures become return values such as "error", "false" or an
 * empty list, while report passes a refusal or failure on as an IOException.
 */
package pl.VALDATRO.lib;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import pl.VALDATRO.lib.activity.MainActivity;
import pl.VALDATRO.lib.validateurl.ValidateULResponse;
import pl.VALDATRO.lib.validateurl.WSRequestValidateURL;
import pl.VALDATRO.lib.validetecode.ValidateCodeResponse;
import pl.VALDATRO.lib.validetecode.WSRequestValidateCode;

public class Network {

    /**
     * Milliseconds, applied in post to both the connect and the read timeout, so each phase gives
     * up after 10 seconds.
     */
    private static final int TIMEOUT = 10000;

    public static boolean checkInternetConnection(Context context, boolean tellUser) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network this is null, which counts as not connected.
        NetworkInfo info = manager.getActiveNetworkInfo();
        boolean connected = info != null && info.isConnected();
        if (!connected && tellUser)
            Toast.makeText(context, R.string.no_connection, Toast.LENGTH_LONG).show();
        return connected;
    }

    // Zapytanie "info": czy pod adresem jest serwer urzedu; zapisuje ustawienie zgloszen
    public static String callValidateURLTask(String url, String pushId, String uuid, Activity activity, String action) {
        // With no activity, the code is read through the Application instance, and the reply's
        // settings are not stored.
        Context context = activity != null ? activity : Application.getInstance();
        WSRequestValidateURL request = new WSRequestValidateURL();
        request.uuid = uuid;
        request.pushId = pushId;
        request.code = PrefManager.getCode(context);
        request.lang = PrefManager.getLang(context);
        ValidateULResponse.Verify verify;
        try {
            // A reply the parser cannot read comes back as null, and the next check treats it like
            // a network error.
            verify = ValidateULResponse.parseValidateULResponse(post(url, request.toBase64()));
        } catch (IOException e) {
            return "error";
        }
        if (verify == null)
            return "error";
        // Only a successful reply with an activity changes anything. The report setting is saved,
        // and if the device is not verified, MainActivity's showCode is called.
        if (activity != null && "success".equals(verify.getStatus())) {
            PrefManager.setReportEnable(activity, verify.isReportEnable());
            if (!verify.isVerified() && activity instanceof MainActivity)
                ((MainActivity) activity).showCode();
        }
        // Returns the server's status text as given, for example "success".
        return verify.getStatus();
    }

    // Zapytanie "verify"; przy cichym sprawdzeniu (isSettings "false") niepoprawny kod daje "false"
    public static String callValidateCodeTask(String url, String code, String pushId, String uuid, String isSettings, String lang) {
        WSRequestValidateCode request = new WSRequestValidateCode();
        request.setValidationCode(code);
        request.uuid = uuid;
        request.pushId = pushId;
        request.lang = lang;
        try {
            // The raw response is taken before parseResponse, and that raw text is what a
            // non-silent call returns.
            ValidateCodeResponse.Verify verify = send(url, request.toBase64());
            String response = verify.getResponse();
            verify.parseResponse();
            if ("false".equals(isSettings) && !verify.isValid)
                return "false";
            return response;
        } catch (IOException e) {
            // A silent check reports network errors as "false". Otherwise a Verify built only from
            // the exception message supplies the response text.
            if ("false".equals(isSettings))
                return "false";
            ValidateCodeResponse.Verify failed = new ValidateCodeResponse.Verify();
            failed.setmessage(e.getMessage());
            return failed.getResponse();
        }
    }

    public static String callSetOffice(String uuid, String pushId, String officeId, String url) {
        return callOffice("setOffice", uuid, pushId, officeId, url);
    }

    public static String callDesselectOffice(String uuid, String pushId, String officeId, String url) {
        return callOffice("deselectOffice", uuid, pushId, officeId, url);
    }

    /**
     * The setOffice and deselectOffice calls differ only in the method name. Any IOException,
     * including an unreadable reply, gives "error".
     */
    private static String callOffice(String method, String uuid, String pushId, String officeId, String url) {
        try {
            return send(url, request(method, uuid, pushId, "officeId", officeId)).getResponse();
        } catch (IOException e) {
            return "error";
        }
    }

    // "" gdy serwer przyjal zgloszenie; odmowa serwera jako wyjatek z jego komunikatem
    public static String report(String url, String uuid, String pushId, String code, String lang, String subject, String text) throws IOException {
        ValidateCodeResponse.Verify verify = send(url, request("report", uuid, pushId,
                "validationCode", code, "lang", lang, "subject", subject, "text", text));
        // A "success" status gives an empty string. Any other status is turned into an IOException
        // carrying the server's message.
        if ("success".equals(verify.getStatus()))
            return "";
        verify.getResponse(); // odmowa: buduje odpowiedz z komunikatu serwera
        verify.parseResponse();
        throw new IOException(verify.message);
    }

    // Lista urzedow z katalogu; pusta, gdy katalog nie odpowiada
    public static ArrayList<Office> getOffices(String url, String uuid, String pushId) {
        ArrayList<Office> offices = new ArrayList<>();
        try {
            // The reply must be a JSON array of objects with caption, url and id, for example
            // [{"caption":"A","url":"…","id":3}].
            JSONArray list = new JSONArray(send(url, request("getOffices", uuid, pushId)).getResponse());
            for (int i = 0; i < list.length(); i++) {
                JSONObject office = list.getJSONObject(i);
                offices.add(new Office(office.getString("caption"), office.getString("url"), office.getInt("id")));
            }
        } catch (IOException | JSONException e) {
            // Clearing drops offices already added, so one bad entry yields an empty list rather
            // than a partial one.
            offices.clear();
        }
        return offices;
    }

    /**
     * fields are key/value pairs, so an odd count makes fields[i + 1] throw
     * ArrayIndexOutOfBoundsException. For example, request("report", u, p, "subject", s) encodes
     * {"method":"report","uuid":u,"pushDeviceId":p,"subject":s}. In org.json, a null value removes
     * the key.
     */
    private static String request(String method, String uuid, String pushId, String... fields) {
        JSONObject json = new JSONObject();
        try {
            json.put("method", method).put("uuid", uuid).put("pushDeviceId", pushId);
            for (int i = 0; i < fields.length; i += 2)
                json.put(fields[i], fields[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        // Base64.DEFAULT inserts line breaks into the output, and these are sent as part of the
        // body.
        return Base64.encodeToString(json.toString().getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
    }

    private static ValidateCodeResponse.Verify send(String url, String body) throws IOException {
        // A reply that cannot be parsed becomes an IOException, so callers handle it the same way
        // as a network failure.
        ValidateCodeResponse.Verify verify = ValidateCodeResponse.parseValidateCodeResponse(post(url, body));
        if (verify == null)
            throw new IOException("Nieprawidłowa odpowiedź serwera");
        return verify;
    }

    private static InputStream post(String url, String body) throws IOException {
        // A URL without a scheme throws MalformedURLException, which is an IOException and so
        // reaches the callers' catch blocks.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        // The body stream is closed before the reply is read. getInputStream throws an IOException
        // on HTTP error statuses.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return connection.getInputStream();
    }
}
