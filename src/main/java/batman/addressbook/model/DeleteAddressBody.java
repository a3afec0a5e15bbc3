/*
 * The request body for deleteAddress: the sending device's id and the list of address ids to
 * delete. Setters return this for chaining. clone and set route through self and withParameter so
 * they act on this type.
 */
package batman.addressbook.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

import java.util.List;

public final class DeleteAddressBody extends GenericJson {
    @Key
    private String deviceId;
    @Key
    private List<String> webSafeAddressIds;

    public DeleteAddressBody self() {
        return (DeleteAddressBody) super.clone();
    }

    public DeleteAddressBody setDeviceId(String deviceId) {
        this.deviceId = deviceId;
        return this;
    }

    public DeleteAddressBody withParameter(String name, Object value) {
        return (DeleteAddressBody) super.set(name, value);
    }

    /**
     * Stores the caller's list itself. A null list leaves the key out of the JSON, and an empty
     * list is sent as an empty array.
     */
    public DeleteAddressBody setWebSafeAddressIds(List<String> webSafeAddressIds) {
        this.webSafeAddressIds = webSafeAddressIds;
        return this;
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
