/*
 * The request body for saveAllAddresses: the full list of AddressInput entries, the ids to remove,
 * and the device's id, type and state. Each setter stores its value and returns this.
 * webAddressIdsToBeRemoved has no setter and is filled with set("webAddressIdsToBeRemoved", list).
 */
package batman.addressbook.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Data;
import com.google.api.client.util.Key;

import java.util.List;

public final class SaveAllAddressesBody extends GenericJson {
    @Key
    private List<AddressInput> completeAddressesList;
    @Key
    private String deviceId;
    @Key
    private String deviceType;
    @Key
    private Integer userState;
    @Key
    private List<String> webAddressIdsToBeRemoved;

    /**
     * clone() below returns self(), so self must call super.clone() or it would recurse without end.
     */
    public SaveAllAddressesBody self() {
        return (SaveAllAddressesBody) super.clone();
    }

    public SaveAllAddressesBody setUserState(Integer userState) {
        this.userState = userState;
        return this;
    }

    public SaveAllAddressesBody setDeviceId(String deviceId) {
        this.deviceId = deviceId;
        return this;
    }

    public SaveAllAddressesBody withParameter(String name, Object value) {
        return (SaveAllAddressesBody) super.set(name, value);
    }

    /**
     * Stores the caller's list reference. An empty list is sent as an empty JSON array, while null
     * leaves the key out.
     */
    public SaveAllAddressesBody setCompleteAddressesList(List<AddressInput> completeAddressesList) {
        this.completeAddressesList = completeAddressesList;
        return this;
    }

    public SaveAllAddressesBody setDeviceType(String deviceType) {
        this.deviceType = deviceType;
        return this;
    }

    @Override
    public GenericJson clone() {
        return self();
    }

    /**
     * @param fieldName The name.
     * @param value The value.
     */
    @Override
    public GenericJson set(String fieldName, Object value) {
        return withParameter(fieldName, value);
    }

    static
    {
        // Runs once when the class initializes and discards its result. Its only effect is that
        // AddressInput is loaded together with this class.
        Data.nullOf(AddressInput.class);
    }
}
