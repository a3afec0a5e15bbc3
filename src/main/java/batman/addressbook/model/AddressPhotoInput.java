/*
 * Carries one photo to upload: the image string plus the ids that tie it to an address and a
 * device. SaveAddressPicBody sends a list of these. Each setter stores its value and returns this,
 * and clone and set go through self and withParameter to keep the AddressPhotoInput type.
 */
package batman.addressbook.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class AddressPhotoInput extends GenericJson {
    /**
     * Serialized under address_id rather than addressId, so set must be given address_id to reach
     * this field.
     */
    @Key("address_id")
    private String addressId;
    @Key
    private String deviceId;
    @Key
    private String image;
    @Key
    private String webId;

    /**
     * clone() returns this method's result, so this method must go through
     * super.clone() rather than clone().
     */
    public AddressPhotoInput self() {
        return (AddressPhotoInput) super.clone();
    }

    public AddressPhotoInput setAddressId(String addressId) {
        this.addressId = addressId;
        return this;
    }

    public AddressPhotoInput withParameter(String name, Object value) {
        return (AddressPhotoInput) super.set(name, value);
    }

    public AddressPhotoInput setDeviceId(String deviceId) {
        this.deviceId = deviceId;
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

    public AddressPhotoInput setImage(String image) {
        this.image = image;
        return this;
    }

    public AddressPhotoInput setWebId(String webId) {
        this.webId = webId;
        return this;
    }
}
