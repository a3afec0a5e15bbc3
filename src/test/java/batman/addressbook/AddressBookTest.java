/*
 * Drives the generated AddressBook client against a MockHttpTransport, so no network is used. The
 * transport records the HTTP method and URL the client builds and answers with a fixed JSON body.
 * The assertions then check the request path and that the numbers sent as JSON strings come back
 * as typed Long values, alongside Integer, Boolean and list fields, on AddressesSyncResponse and
 * AddressRecord.
 */
package batman.addressbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import batman.addressbook.model.AddressRecord;
import batman.addressbook.model.AddressesSyncResponse;
import batman.addressbook.model.UserStateSyncBody;

import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.http.LowLevelHttpResponse;
import com.google.api.client.json.Json;
import com.google.api.client.testing.http.MockHttpTransport;
import com.google.api.client.testing.http.MockLowLevelHttpRequest;
import com.google.api.client.testing.http.MockLowLevelHttpResponse;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddressBookTest {

    @Test
    public void getAddressesNewParsesStringTimestamps() throws Exception {
        // A one-element array, because the anonymous transport can only write to an effectively
        // final local.
        final String[] url = new String[1];
        MockHttpTransport transport = new MockHttpTransport() {
            @Override
            public LowLevelHttpRequest buildRequest(String method, String requestUrl) {
                url[0] = method + " " + requestUrl;
                return new MockLowLevelHttpRequest() {
                    @Override
                    public LowLevelHttpResponse execute() {
                        // syncUpTimeStamp, id and addressId arrive as quoted strings while color
                        // and errorCode are bare numbers. The test checks that the client's model
                        // maps the quoted timestamp to a Long.
                        return new MockLowLevelHttpResponse().setContentType(Json.MEDIA_TYPE).setContent(
                                "{\"errorCode\":0,\"syncUpTimeStamp\":\"1500000001234\",\"someMoreLeft\":false,"
                                        + "\"deletedAddressIds\":[\"987\"],\"modifiedAddressList\":[{\"id\":\"5629499534213120\","
                                        + "\"websafeKey\":\"k-1\",\"addressId\":\"1234\",\"name\":\"Ann Lee\",\"color\":-1,"
                                        + "\"group\":[\"Family\"]}]}");
                    }
                };
            }
        };
        // The third argument, the request initializer, is null, so no credentials are attached.
        // The root URL points at localhost, and only the mock transport ever sees it.
        AddressBook client = new AddressBook.Builder(transport, new AndroidJsonFactory(), null)
                .setRootUrl("http://localhost/_ah/api/").build();

        // execute() runs the request synchronously through the mock transport and parses the body
        // into the response model.
        AddressesSyncResponse response = client.getAddressesNew(new UserStateSyncBody().setTimeStamp(0L)).execute();

        // The path shows the client appends its service path myApi/v1/ and the method name to the
        // root URL set above.
        assertEquals("POST http://localhost/_ah/api/myApi/v1/getAddressesNew", url[0]);
        // The string "1500000001234" must come back as the Long 1500000001234, not as a String.
        assertEquals(Long.valueOf(1500000001234L), response.getSyncUpTimeStamp());
        assertEquals(Integer.valueOf(0), response.getErrorCode());
        assertFalse(response.getSomeMoreLeft());
        assertEquals(Arrays.asList("987"), response.getDeletedAddressIds());
        AddressRecord record = response.getModifiedAddressList().get(0);
        assertEquals("1234", record.getAddressId());
        assertEquals("k-1", record.getWebsafeKey());
        // The bare number -1 in the JSON maps to an Integer, showing that signed values survive
        // parsing.
        assertEquals(Integer.valueOf(-1), record.getColor());
        assertEquals(Arrays.asList("Family"), record.getGroup());
    }
}
