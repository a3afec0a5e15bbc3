package batman.addressbook;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.util.Key;

/**
 * Base for every call. The constructor accepts only an AddressBook, which is why getClient can
 * cast super.getAbstractGoogleClient() without a check. This class declares no setters for its
 * annotated fields.
 */
public abstract class AddressBookRequest<T> extends AbstractGoogleJsonClientRequest<T> {
    @Key
    private String alt;
    @Key
    private String fields;
    @Key
    private String key;
    @Key("oauth_token")
    private String oauthToken;
    @Key
    private Boolean prettyPrint;
    @Key
    private String quotaUser;
    @Key
    private String userIp;

    public AddressBookRequest(AddressBook client, String requestMethod, String uriTemplate, Object content, Class<T> responseClass) {
        super(client, requestMethod, uriTemplate, content, responseClass);
    }

    public final AddressBook getClient() {
        return (AddressBook) super.getAbstractGoogleClient();
    }

    /**
     * This calls super.set, so set stays as the library wrote it.
     */
    public AddressBookRequest<T> setQueryParam(String name, Object value) {
        return (AddressBookRequest) super.set(name, value);
    }

    @Override
    public AbstractGoogleJsonClient getAbstractGoogleClient() {
        return getClient();
    }
}
