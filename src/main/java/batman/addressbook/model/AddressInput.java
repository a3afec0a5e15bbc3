package batman.addressbook.model;

import com.google.a.a.e.m;
import com.google.a.a.e.o;

import java.util.List;

/**
 * One address inside SaveAllAddressesBody, and every setter returns this object so calls chain.
 * Unlike AddressRecord, whose addressId has a bare annotation, here addressId carries the explicit
 * name "address_id".
 */
public final class AddressInput extends com.google.a.a.d.b {
    @o
    private String address;
    @o(a = "address_id")
    private String addressId;
    @o
    private Integer color;
    @o
    private String creationTime;
    @o
    private String deviceId;
    @o
    private String deviceType;
    @o
    private String email;
    @o
    private List<String> group;
    @o
    private String name;
    @o
    private String notes;
    @o
    private String phone;
    @o
    private String webId;

    public AddressInput self() {
        return (AddressInput) super.b();
    }

    public AddressInput setColor(Integer color) {
        this.color = color;
        return this;
    }

    public AddressInput setAddress(String address) {
        this.address = address;
        return this;
    }

    /**
     * The cast to AddressInput holds only while super.b(name, value) returns this same object.
     */
    public AddressInput withParameter(String name, Object value) {
        return (AddressInput) super.b(name, value);
    }

    /**
     * The list is stored as passed, so the caller still holds it and any later change to it is
     * seen here.
     */
    public AddressInput setGroup(List<String> group) {
        this.group = group;
        return this;
    }

    public AddressInput setAddressId(String addressId) {
        this.addressId = addressId;
        return this;
    }

    @Override
    public com.google.a.a.d.b b() {
        return self();
    }

    @Override
    public com.google.a.a.d.b b(String s, Object o) {
        return withParameter(s, o);
    }

    public AddressInput setCreationTime(String creationTime) {
        this.creationTime = creationTime;
        return this;
    }

    @Override
    public m c() {
        return self();
    }

    @Override
    public Object clone() {
        return self();
    }

    public AddressInput setEmail(String email) {
        this.email = email;
        return this;
    }

    public AddressInput setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public m e(String s, Object o) {
        return withParameter(s, o);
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
