package batman.addressbook.model;

import com.google.a.a.e.m;
import com.google.a.a.e.o;

import java.util.List;

/**
 * Reply type of getAddressPhotos, getAddressPhotosNew and saveAddressPic.
 */
public final class AddressPhotosResponse extends com.google.a.a.d.b {
    @o
    private Boolean morePicsLeft;
    @o
    private List<String> picIdsList;
    @o
    private List<AddressPhotoRecord> picsList;
    @com.google.a.a.d.h
    @o
    private Long syncUpTimeStamp;

    static {
        // Runs once at class load, with AddressPhotoRecord, the element type of picsList.
        com.google.a.a.e.i.a(AddressPhotoRecord.class);
    }

    public AddressPhotosResponse withParameter(String name, Object value) {
        return (AddressPhotosResponse) super.b(name, value);
    }

    /**
     * The value is boxed, so it can be null as well as true or false. Unboxing null in a condition
     * throws NullPointerException.
     */
    public Boolean getMorePicsLeft() {
        return this.morePicsLeft;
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

    public List<AddressPhotoRecord> getPicsList() {
        return this.picsList;
    }

    @Override
    public m e(String s, Object o) {
        return withParameter(s, o);
    }

    public Long getSyncUpTimeStamp() {
        return this.syncUpTimeStamp;
    }

    public AddressPhotosResponse self() {
        return (AddressPhotosResponse) super.b();
    }
}
