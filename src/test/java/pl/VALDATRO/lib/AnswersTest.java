/*
 * Checks the two XML answer parsers, and checks the Network calls against an address where no
 * server listens. The xml helper wraps a response body and a status in the element layout that
 * both parsers read. The first test reads a Verify's fields only after getResponse and
 * parseResponse have run. The second test expects each network call to return its failure value
 * rather than throw.
 */
package pl.VALDATRO.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import pl.VALDATRO.lib.validateurl.ValidateULResponse;
import pl.VALDATRO.lib.validetecode.ValidateCodeResponse;

/** The answers the app rests on: the two parsers, and addresses where no office server answers. */
@RunWith(RobolectricTestRunner.class)
public class AnswersTest {

    /**
     * Builds the reply as UTF-8 bytes, with the call's element inside the root. For example,
     * xml("info", "{}", "success") gives
     * <ICI_WebService_IciRest><info><response>{}</response><status>success</status></info></ICI_WebService_IciRest>.
     */
    private static InputStream xml(String call, String response, String status) {
        return new ByteArrayInputStream(("<ICI_WebService_IciRest><" + call + "><response>" + response
                + "</response><status>" + status + "</status></" + call + "></ICI_WebService_IciRest>")
                .getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void aRefusalCarriesItsMessageAndAnInfoWithoutFieldsKeepsTheDefaults() {
        // The message holds quotes and Polish letters, so the exact match below needs the UTF-8
        // bytes to pass through the parser unchanged.
        ValidateCodeResponse.Verify refused = ValidateCodeResponse.parseValidateCodeResponse(
                xml("verify", "<message>Kod \"A-1\" wygasł</message>", "failed"));
        refused.getResponse();
        refused.parseResponse();
        // The fields read below are asserted only after getResponse and parseResponse have both
        // been called on this Verify.
        assertEquals("failed", refused.getStatus());
        assertFalse(refused.isValid);
        assertEquals("Kod \"A-1\" wygasł", refused.message);

        // Here message sits outside verify and there is no response element, so only the status
        // can be checked.
        ValidateCodeResponse.Verify noted = ValidateCodeResponse.parseValidateCodeResponse(new ByteArrayInputStream(
                "<ICI_WebService_IciRest><message>Uwaga</message><verify><status>success</status></verify></ICI_WebService_IciRest>"
                        .getBytes(StandardCharsets.UTF_8)));
        assertEquals("success", noted.getStatus());

        // An empty JSON object as the response: the test expects isVerified true and
        // isReportEnable 1 when no field is given.
        ValidateULResponse.Verify info = ValidateULResponse.parseValidateULResponse(xml("info", "{}", "success"));
        assertTrue(info.isVerified());
        assertEquals(1, info.isReportEnable());
    }

    @Test
    public void noOfficeServerAtTheAddressIsNoSuccessAndNoCrash() {
        // Port 1 on localhost is used as an address where no office server answers.
        String nobody = "http://localhost:1/office/1";
        // The failure values differ by call: a null or unreachable address gives "error", the code
        // check gives "false", and getOffices gives an empty list.
        assertEquals("error", Network.callValidateURLTask(null, "", "uuid", null, null));
        assertEquals("error", Network.callValidateURLTask(nobody, "", "uuid", null, null));
        assertEquals("false", Network.callValidateCodeTask(nobody, "TESTOWO-1", "", "uuid", "false", "pl"));
        assertTrue(Network.getOffices("http://localhost:1/offices", "uuid", "").isEmpty());
    }
}
