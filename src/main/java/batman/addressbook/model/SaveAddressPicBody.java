/*
 * The request body for saveAddressPic: the photos to store, the ids to remove, and the device's
 * id, type and state. userState and webAddressIdsToBeRemoved have no typed setter and are filled
 * with set using those key names. Every setter returns this.
 */
package batman.addressbook.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

import java.util.List;

public final class SaveAddressPicBody extends GenericJson {
    @Key
    private List<AddressPhotoInput> completeAddressPicForms;
    @Key
    private String deviceId;
    @Key
    private String deviceType;
    @Key
    private Integer userState;
    @Key
    private List<String> webAddressIdsToBeRemoved;

    /**
     * This must use super.clone(), because the clone() override here calls self and would otherwise
     * recurse without end.
     */
    public SaveAddressPicBody self() {
        return (SaveAddressPicBody) super.clone();
    }

    public SaveAddressPicBody setDeviceId(String deviceId) {
        this.deviceId = deviceId;
        return this;
    }

    public SaveAddressPicBody withParameter(String name, Object value) {
        return (SaveAddressPicBody) super.set(name, value);
    }

    /**
     * Keeps the caller's list, not a copy, so entries added to it before the call is sent are
     * included.
     */
    public SaveAddressPicBody setCompleteAddressPicForms(List<AddressPhotoInput> completeAddressPicForms) {
        this.completeAddressPicForms = completeAddressPicForms;
        return this;
    }

    public SaveAddressPicBody setDeviceType(String deviceType) {
        this.deviceType = deviceType;
        return this;
    }

    @Override
    public GenericJson clone() {
        return self();
    }

    @Override
    public GenericJson set(String fieldName, Object value) {
        // Routed through withParameter, so the object returned is this body.
        return withParameter(fieldName, value);
    }
}
