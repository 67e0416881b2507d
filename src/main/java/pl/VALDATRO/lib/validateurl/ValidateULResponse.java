/*
 * Parses an XML reply whose root element must be ICI_WebService_IciRest into a Verify holder. The
 * parser walks the root's children and reads the info child's response and status texts, skipping
 * every other element whole. Verify then reads two flags from the JSON held in response. A
 * malformed document or a wrong root gives null, and the stream is closed in every case.
 */
package pl.VALDATRO.lib.validateurl;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ValidateULResponse {

    public static Verify parseValidateULResponse(InputStream in)
    {
        Verify res = null;
        try {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the pull parser work out the stream's encoding itself.
            parser.setInput(in, null);
            // Moves to the first start tag. A root other than ICI_WebService_IciRest makes require
            // throw, and the catch below turns that into a null result.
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
        // Null when parsing failed or when the root had no info child.
        return res;
    }

    public static Verify readICI_WebService_IciRest(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        parser.require(XmlPullParser.START_TAG, "", "ICI_WebService_IciRest");
        Verify res = null;
        // Each child is consumed up to its own end tag by readInfo or skip, so the first END_TAG
        // seen here is the root's closing tag.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("info")) {
                // If several info elements appear, the last one wins.
                res = readInfo(parser);
            } else {
                skip(parser);
            }
        }
        return res;
    }

    /**
     * Must be called on a START_TAG and leaves the parser on the matching END_TAG. For <a><b/></a>
     * the depth goes 1, then 2 at <b>, 1 at </b> and 0 at </a>.
     */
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

    /**
     * Reads one info element. Unknown children are skipped, so the order of response and status
     * does not matter and either may be missing (null).
     */
    private static Verify readInfo(XmlPullParser parser) throws  XmlPullParserException, IOException
    {
        Verify verify = new Verify();
        parser.require(XmlPullParser.START_TAG, "", "info");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("response")) {
                verify.setResponse(readResponse(parser));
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

    private static String readResponse(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, "", "response");
        String title = readText(parser);
        parser.require(XmlPullParser.END_TAG, "", "response");
        return title;
    }

    // Returns the text content of the current element, or an empty string if it has none
    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        // For an empty element next() lands directly on its END_TAG. For text, nextTag moves on to
        // the END_TAG. Both paths leave the parser where the caller's require expects it.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    public static class Verify{

        String response = null;
        String status = null;
        String message;
        boolean isValid;

        public String getResponse() {
            return response;
        }

        public void setResponse(String response) {
            this.response = response;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void parseResponse(){
        }

        /**
         * Defaults to true. Only an isVerified value of exactly "0" gives false, so a null
         * response, bad JSON or a missing key all count as verified.
         */
        public boolean isVerified(){
            boolean rv = true;
            try {
                JSONObject jObj = new JSONObject(response);
                rv  = !("0".equals(jObj.getString("isVerified")));
            } catch (Exception ignored) { }
            return rv;
        }
        /**
         * The zglos value maps "0" to 0 and "2" to 2. Anything else, including a missing key or
         * unparsable JSON, gives 1.
         */
        public int isReportEnable(){
            int rv = 1;
            try {
                JSONObject jObj = new JSONObject(response);
                String k = jObj.getString("zglos");
                if("0".equals(k)){
                    rv = 0;
                } else if ("2".equals(k)){
                    rv = 2;
                }

            } catch (Exception ignored) { }
            return rv;
        }
    }
}
