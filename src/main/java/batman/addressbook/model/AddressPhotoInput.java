package batman.addressbook.model;

import com.google.a.a.e.m;
import com.google.a.a.e.o;

/**
 * One entry in SaveAddressPicBody.completeAddressPicForms. addressId carries the explicit
 * annotation name "address_id", the same as in AddressPhotoRecord.
 */
public final class AddressPhotoInput extends com.google.a.a.d.b {
    @o(a = "address_id")
    private String addressId;
    @o
    private String deviceId;
    @o
    private String image;
    @o
    private String webId;

    /**
     * b(), c() and clone() all return this method's result, so this method must go through
     * super.b() rather than b().
     */
    public AddressPhotoInput self() {
        return (AddressPhotoInput) super.b();
    }

    public AddressPhotoInput setAddressId(String addressId) {
        this.addressId = addressId;
        return this;
    }

    public AddressPhotoInput withParameter(String name, Object value) {
        return (AddressPhotoInput) super.b(name, value);
    }

    public AddressPhotoInput setDeviceId(String deviceId) {
        this.deviceId = deviceId;
        return this;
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

    public AddressPhotoInput setImage(String image) {
        this.image = image;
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

    public AddressPhotoInput setWebId(String webId) {
        this.webId = webId;
        return this;
    }

    @Override
    public m e(String s, Object o) {
        return withParameter(s, o);
    }
}
