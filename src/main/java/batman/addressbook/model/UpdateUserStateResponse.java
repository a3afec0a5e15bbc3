/*
 * The reply to updateUserState, holding one data string that the library fills during parsing. It
 * has no getter, so read the value with get("data").
 */
package batman.addressbook.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class UpdateUserStateResponse extends GenericJson {
    @Key
    private String data;

    public UpdateUserStateResponse self() {
        return (UpdateUserStateResponse) super.clone();
    }

    public UpdateUserStateResponse withParameter(String name, Object value) {
        return (UpdateUserStateResponse) super.set(name, value);
    }

    @Override
    public GenericJson clone() {
        return self();
    }

    @Override
    public GenericJson set(String fieldName, Object value) {
        return withParameter(fieldName, value);
    }
}
