/*
 * A read-only view of one stored photo as the server returns it inside AddressPhotosResponse. The
 * library fills the fields during parsing. Only addressId and image have getters.
 */
package batman.addressbook.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

public final class AddressPhotoRecord extends GenericJson {
    @Key("address_id")
    private String addressId;
    /**
     * Read from a JSON string, e.g. "42" becomes 42L. There is no getter, so read it with
     * get("id").
     */
    @JsonString
    @Key
    private Long id;
    @Key
    private String image;
    @Key
    private String parentUserId;
    @Key
    private String websafeKey;

    public AddressPhotoRecord withParameter(String name, Object value) {
        return (AddressPhotoRecord) super.set(name, value);
    }

    public String getAddressId() {
        return this.addressId;
    }

    @Override
    public GenericJson clone() {
        return self();
    }

    @Override
    public GenericJson set(String fieldName, Object value) {
        return withParameter(fieldName, value);
    }

    public String getImage() {
        return this.image;
    }

    public AddressPhotoRecord self() {
        return (AddressPhotoRecord) super.clone();
    }
}
