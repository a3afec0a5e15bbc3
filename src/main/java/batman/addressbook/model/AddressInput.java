/*
 * Holds one address entry that a client sends up, and SaveAllAddressesBody carries a list of them.
 * Each setter stores its value and returns this for chaining. clone and set are routed through
 * self and withParameter so that they act on an AddressInput. addressId travels under the JSON key
 * address_id; every other field uses its own name.
 */
package batman.addressbook.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

import java.util.List;

public final class AddressInput extends GenericJson {
    @Key
    private String address;
    @Key("address_id")
    private String addressId;
    @Key
    private Integer color;
    @Key
    private String creationTime;
    @Key
    private String deviceId;
    @Key
    private String deviceType;
    @Key
    private String email;
    /**
     * setGroup keeps the caller's list itself, not a copy. Changing that list later changes this
     * entry's group.
     */
    @Key
    private List<String> group;
    @Key
    private String name;
    @Key
    private String notes;
    @Key
    private String phone;
    @Key
    private String webId;

    public AddressInput self() {
        return (AddressInput) super.clone();
    }

    /**
     * A null color leaves the key out of the request JSON.
     */
    public AddressInput setColor(Integer color) {
        this.color = color;
        return this;
    }

    public AddressInput setAddress(String address) {
        this.address = address;
        return this;
    }

    /**
     * The cast to AddressInput holds only while super.set(name, value) returns this same object.
     */
    public AddressInput withParameter(String name, Object value) {
        return (AddressInput) super.set(name, value);
    }

    public AddressInput setGroup(List<String> group) {
        this.group = group;
        return this;
    }

    public AddressInput setAddressId(String addressId) {
        this.addressId = addressId;
        return this;
    }

    /**
     * Returns the copy made by self, typed as GenericJson. Call self directly to get an
     * AddressInput.
     */
    @Override
    public GenericJson clone() {
        return self();
    }

    @Override
    public GenericJson set(String fieldName, Object value) {
        // set("address_id", v) reaches the addressId field because set matches the JSON key.
        // deviceId and deviceType have no typed setters and are filled only this way.
        return withParameter(fieldName, value);
    }

    public AddressInput setCreationTime(String creationTime) {
        this.creationTime = creationTime;
        return this;
    }

    public AddressInput setEmail(String email) {
        this.email = email;
        return this;
    }

    public AddressInput setName(String name) {
        this.name = name;
        return this;
    }

    public AddressInput setNotes(String notes) {
        this.notes = notes;
        return this;
    }

    public AddressInput setPhone(String phone) {
        this.phone = phone;
        return this;
    }

    public AddressInput setWebId(String webId) {
        this.webId = webId;
        return this;
    }
}
