package batman.addressbook;

import com.google.a.a.e.m;
import com.google.a.a.e.o;

/**
 * Base for every call. The constructor accepts only an AddressBook, which is why getClient can
 * cast super.b() without a check. This class declares no setters for its annotated fields.
 */
public abstract class AddressBookRequest<T> extends com.google.a.a.b.d.a.b<T> {
    @o
    private String alt;
    @o
    private String fields;
    @o
    private String key;
    @o(a = "oauth_token")
    private String oauthToken;
    @o
    private Boolean prettyPrint;
    @o
    private String quotaUser;
    @o
    private String userIp;

    public AddressBookRequest(AddressBook client, String str, String str2, Object obj, Class<T> cls) {
        super(client, str, str2, obj, cls);
    }

    public final AddressBook getClient() {
        return (AddressBook) super.b();
    }

    /**
     * This calls super.c rather than c, because c is overridden below to come back here.
     */
    public AddressBookRequest<T> setQueryParam(String str, Object obj) {
        return (AddressBookRequest) super.c(str, obj);
    }

    @Override
    public com.google.a.a.b.d.a_2 c_() {
        return getClient();
    }

    @Override
    public com.google.a.a.b.d.a.a_2 b() {
        return getClient();
    }

    @Override
    public com.google.a.a.b.d.a.b c(String str, Object obj) {
        return setQueryParam(str, obj);
    }

    @Override
    public com.google.a.a.b.d.b d(String str, Object obj) {
        return setQueryParam(str, obj);
    }

    @Override
    public m e(String str, Object obj) {
        return setQueryParam(str, obj);
    }
}
