/*
 * Parses an XML code-verification reply rooted at ICI_WebService_IciRest into a Verify holder. It
 * takes the verify child's status and response, where response holds either JSON text or a nested
 * message element. Verify can turn a bare message into JSON and then extract message and is-valid
 * from it. Parse failures give null, and the stream is always closed.
 */
package pl.VALDATRO.lib.validetecode;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ValidateCodeResponse {

    /**
     * Holds the raw texts from one verify element. isValid and message are filled only after
     * parseResponse.
     */
    public static class Verify{
        String response = null;
        String msg = null;
        String status = null;

        public boolean isValid;
        public String message;

        public String getResponse() {
            // With an empty response and a message "Bad code", this stores and returns
            // {"is-valid":false,"message":"Bad code"}. Later calls then return the stored text.
            if ((response == null || response.length() == 0 ) && msg != null){
                response = "{\"is-valid\":false,\"message\":" + JSONObject.quote(msg) + "}";
            }
            return response;
        }
        public void setResponse(String response) {
            this.response = response;
        }

        public void setmessage(String msg) {
            this.msg = msg;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        /**
         * Reads the field directly, so the text built from msg is used only if getResponse ran
         * first. A missing key throws JSONException, which is printed. Since message is read
         * first, a missing message leaves isValid unchanged.
         */
        public void parseResponse(){
            try {
                if (response != null) {
                    JSONObject jObj = new JSONObject(response);
                    this.message = jObj.getString("message");
                    this.isValid  = jObj.getBoolean("is-valid");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Pairs a response element's own text with the text of any message nested inside it.
     */
    public static class Response{
        public String response;
        public String msg;

    }

    public static Verify parseValidateCodeResponse(InputStream in) {
        Verify res = null;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            parser.nextTag();
            res = readICI_WebService_IciRest(parser);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
           }
        }
        return res;
    }

    public static Verify readICI_WebService_IciRest(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        parser.require(XmlPullParser.START_TAG, "", "ICI_WebService_IciRest");
        Verify res=null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // readMessage consumes the whole message element so the loop resumes after it. Its
            // text is not stored.
            if (name.equals("message")) {
                readMessage(parser);
            } else if (name.equals("verify")) {
                // Null if there is no verify child. With several, the last one wins.
                res = readVerify(parser);
            } else {
                skip(parser);
            }
        }
        return res;
    }

    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    private static Verify readVerify(XmlPullParser parser) throws  XmlPullParserException, IOException
    {
        Verify verify = new Verify();
        parser.require(XmlPullParser.START_TAG, "", "verify");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();


            if (name.equals("response")) {
                Response response = readResponse(parser);
                verify.setmessage(response.msg);
                verify.setResponse(response.response);
             } else if (name.equals("status")) {
                verify.setStatus(readStatus(parser));
            } else {
                skip(parser);
            }
        }
        return verify;
    }
    private static String readStatus(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        parser.require(XmlPullParser.START_TAG, "", "status");
        String title = readText(parser);
        parser.require(XmlPullParser.END_TAG, "", "status");
        return title;
    }
    /**
     * On anything other than a message start tag it returns null without moving the parser.
     */
    private static String readMessage(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        String msg = null;
        String name = parser.getName();
        if (!"message".equals(name)) {
            return msg;
        } else {
            parser.require(XmlPullParser.START_TAG, "", "message");
            msg = readText(parser);
            parser.require(XmlPullParser.END_TAG, "", "message");
        }
        return  msg;
    }
    /**
     * <response>{json}</response> gives the text and leaves the parser on </response>. For
     * <response><message>x</message></response>, readText returns "" and stops on <message>.
     * readMessage then reads "x" and nextTag reaches </response>. For an empty <response/>,
     * readMessage sees no message tag and returns null.
     */
    private static Response readResponse(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        Response response = new Response();

        parser.require(XmlPullParser.START_TAG, "", "response");
        response.response = readText(parser);

        if (response.response == null || response.response.length() == 0) {
            response.msg = readMessage(parser);
            if (response.msg != null)
                parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, "", "response");
        return response;
    }

    // Returns the text content of the current element, or an empty string if it has none.
    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        // When the next event is not TEXT, such as a child's start tag, the parser stays on it.
        // readResponse depends on this to find a nested message.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }}
