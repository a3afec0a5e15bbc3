/*
 * The server's reply to saveAllAddresses, deleteAddress and getAddressesNew. It carries the
 * changed addresses, the deleted ids, paging and device flags, an error code, a user state and a
 * sync timestamp. The library fills the fields while parsing, and the class exposes getters only.
 */
package batman.addressbook.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Data;
import com.google.api.client.util.Key;

import java.util.List;

public final class AddressesSyncResponse extends GenericJson {
    @Key
    private List<String> deletedAddressIds;
    @Key
    private String deviceId;
    @Key
    private Integer errorCode;
    @Key
    private List<AddressRecord> modifiedAddressList;
    /**
     * otherDeviceExists has no getter. It is still parsed and can be read with
     * get("otherDeviceExists").
     */
    @Key
    private Boolean otherDeviceExists;
    @Key
    private Boolean someMoreLeft;
    /**
     * Arrives as a JSON string and is parsed into the Long, e.g. "25" becomes 25L.
     */
    @JsonString
    @Key
    private Long syncUpTimeStamp;
    @Key
    private Integer userState;

    static {
        // Runs once at class initialization and discards its result. Its only effect is that
        // AddressRecord is loaded along with this class.
        Data.nullOf(AddressRecord.class);
    }

    public AddressesSyncResponse withParameter(String name, Object value) {
        return (AddressesSyncResponse) super.set(name, value);
    }

    public List<String> getDeletedAddressIds() {
        return this.deletedAddressIds;
    }

    @Override
    public GenericJson clone() {
        return self();
    }

    @Override
    public GenericJson set(String fieldName, Object value) {
        return withParameter(fieldName, value);
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public Integer getErrorCode() {
        return this.errorCode;
    }

    public List<AddressRecord> getModifiedAddressList() {
        return this.modifiedAddressList;
    }

    public Boolean getSomeMoreLeft() {
        return this.someMoreLeft;
    }

    public Long getSyncUpTimeStamp() {
        return this.syncUpTimeStamp;
    }

    public Integer getUserState() {
        return this.userState;
    }

    public AddressesSyncResponse self() {
        return (AddressesSyncResponse) super.clone();
    }
}
