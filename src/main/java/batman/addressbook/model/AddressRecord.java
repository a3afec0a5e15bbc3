package batman.addressbook.model;

import com.google.a.a.e.m;
import com.google.a.a.e.o;

import java.util.List;

/**
 * One address as returned in AddressesSyncResponse.modifiedAddressList. It has only getters, so
 * its values come from whatever fills the annotated fields. Each getter returns null while its
 * field is unset.
 */
public final class AddressRecord extends com.google.a.a.d.b {
    @o
    private String address;
    @o
    private String addressId;
    @o
    private Integer color;
    @o
    private String creationTime;
    @o
    private String email;
    @o
    private List<String> group;
    /**
     * id is the only field here that also carries the h annotation.
     */
    @com.google.a.a.d.h
    @o
    private Long id;
    @o
    private String name;
    @o
    private String notes;
    @o
    private String phone;
    @o
    private String websafeKey;

    /**
     * @param s The name.
     * @param o The value.
     */
    public AddressRecord withParameter(String s, Object o) {
        return (AddressRecord) super.b(s, o);
    }

    public String getAddress() {
        return this.address;
    }

    @Override
    public com.google.a.a.d.b b() {
        return self();
    }

    /**
     * @param s The name.
     * @param o The value.
     */
    @Override
    public com.google.a.a.d.b b(String s, Object o) {
        return withParameter(s, o);
    }

    @Override
    public m c() {
        return self();
    }

    @Override
    public Object clone() {
        return self();
    }

    public String getAddressId() {
        return this.addressId;
    }

    @Override
    public m e(String s, Object o) {
        return withParameter(s, o);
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

    /**
     * This returns the stored list itself, not a copy, so changing it changes this record.
     */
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

    public String getWebsafeKey() {
        return this.websafeKey;
    }

    public AddressRecord self() {
        return (AddressRecord) super.b();
    }
}
