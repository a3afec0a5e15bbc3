package batman.addressbook.model;

import com.google.a.a.e.m;
import com.google.a.a.e.o;

/**
 * One photo in AddressPhotosResponse.picsList, and getters return null for fields never filled.
 * addressId uses the annotation name "address_id", like AddressPhotoInput.
 */
public final class AddressPhotoRecord extends com.google.a.a.d.b {
    @o(a = "address_id")
    private String addressId;
    @com.google.a.a.d.h
    @o
    private Long id;
    @o
    private String image;
    @o
    private String parentUserId;
    @o
    private String websafeKey;

    public AddressPhotoRecord withParameter(String name, Object value) {
        return (AddressPhotoRecord) super.b(name, value);
    }

    public String getAddressId() {
        return this.addressId;
    }

    @Override
    public com.google.a.a.d.b b() {
        return self();
    }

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

    public String getImage() {
        return this.image;
    }

    public AddressPhotoRecord self() {
        return (AddressPhotoRecord) super.b();
    }

    @Override
    public m e(String s, Object o) {
        return withParameter(s, o);
    }
}
