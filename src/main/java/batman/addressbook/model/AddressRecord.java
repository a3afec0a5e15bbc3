/*
 * A read-only form of one stored address, as returned in AddressesSyncResponse. The library fills
 * the fields from the reply JSON and the getters return them. A key missing from the reply leaves
 * its getter returning null. id is carried as a JSON string and parsed into the Long, e.g. "7"
 * becomes 7L. id has no getter, so get("id") reads it.
 */
package batman.addressbook.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

import java.util.List;

public final class AddressRecord extends GenericJson {
    @Key
    private String address;
    /**
     * The JSON key here is addressId, while AddressInput and the photo classes use address_id. A
     * reply carrying address_id would leave this field null and keep the value as an extra key.
     */
    @Key
    private String addressId;
    @Key
    private Integer color;
    @Key
    private String creationTime;
    @Key
    private String email;
    @Key
    private List<String> group;
    /**
     * id is the only field here that also carries @JsonString.
     */
    @JsonString
    @Key
    private Long id;
    @Key
    private String name;
    @Key
    private String notes;
    @Key
    private String phone;
    @Key
    private String websafeKey;

    /**
     * @param fieldName The name.
     * @param value The value.
     */
    public AddressRecord withParameter(String fieldName, Object value) {
        return (AddressRecord) super.set(fieldName, value);
    }

    public String getAddress() {
        return this.address;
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
        // There are no typed setters. set("name", v) reaches the field whose key matches.
        return withParameter(fieldName, value);
    }

    public String getAddressId() {
        return this.addressId;
    }

    public Integer getColor() {
        return this.color;
    }

    public String getCreationTime() {
        return this.creationTime;
    }

    public String getEmail() {
        return this.email;
    }

    public List<String> getGroup() {
        return this.group;
    }

    public String getName() {
        return this.name;
    }

    public String getNotes() {
        return this.notes;
    }

    public String getPhone() {
        return this.phone;
    }

    /**
     * websafeKey has no matching field in AddressInput, so it appears only in replies.
     */
    public String getWebsafeKey() {
        return this.websafeKey;
    }

    public AddressRecord self() {
        return (AddressRecord) super.clone();
    }
}
