/*
 * Feeds GSCConnecter.responseParser hand-built HTTP responses and checks the GSCResponseData it
 * returns for a JSON 200, a non-200 and a 200 whose body is not JSON.
 */
package jp.obririx.bomberman.GameServerConnection.SupportingFiles;

import static org.junit.Assert.*;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GSCConnecterTest {

    private static HttpResponse response(int status, String body) throws Exception {
        // The response has the given status, an empty reason phrase and a UTF-8 body.
        HttpResponse r = new BasicHttpResponse(HttpVersion.HTTP_1_1, status, "");
        r.setEntity(new StringEntity(body, "UTF-8"));
        return r;
    }

    @Test
    public void responseParserReadsJsonOn200WrapsOtherStatusesAndMarksUnparsableBodies() throws Exception {
        GSCResponseData ok = GSCConnecter.responseParser(response(200, "{\"s\":\"S1\",\"Err\":0,\"Item\":[1],\"Entry\":\"[2]\"}"));
        assertEquals(200, ok.code);
        assertEquals("S1", ok.responseSession);
        assertEquals(0, ok.responseErr);
        // Item arrives as a JSON array and Entry as a string, and both are expected back as the
        // text "[1]" and "[2]".
        assertEquals("[1]", ok.responseItem);
        assertEquals("[2]", ok.responseEntry);
        GSCResponseData refused = GSCConnecter.responseParser(response(503, "busy"));
        assertEquals(503, refused.code);
        // For the 503, the body "busy" is expected under Err with a "data:" prefix, and
        // responseErr is expected to be kGSCStatusCodeError.
        assertEquals("data:busy", refused.responseDataRoot.getString("Err"));
        assertEquals(GSCResponseData.kGSCStatusCodeError, refused.responseErr);
        // A 200 whose body is not JSON is expected to come back with code -1.
        assertEquals(-1, GSCConnecter.responseParser(response(200, "<html>")).code);
    }
}
