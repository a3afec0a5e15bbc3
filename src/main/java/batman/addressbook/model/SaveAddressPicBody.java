package batman.addressbook.model;

import com.google.a.a.e.m;
import com.google.a.a.e.o;

import java.util.List;

/**
 * Request body for saveAddressPic. completeAddressPicForms holds the caller's own list, so edits
 * made to it after the setter call change this body.
 */
public final class SaveAddressPicBody extends com.google.a.a.d.b {
    @o
    private List<AddressPhotoInput> completeAddressPicForms;
    @o
    private String deviceId;
    @o
    private String deviceType;
    @o
    private Integer userState;
    @o
    private List<String> webAddressIdsToBeRemoved;

    /**
     * This must use super.b(), because the b() override here calls self and would otherwise
     * recurse without end.
     */
    public SaveAddressPicBody self() {
        return (SaveAddressPicBody) super.b();
    }

    public SaveAddressPicBody setDeviceId(String deviceId) {
        this.deviceId = deviceId;
        return this;
    }

    public SaveAddressPicBody withParameter(String name, Object value) {
        return (SaveAddressPicBody) super.b(name, value);
    }

    public SaveAddressPicBody setCompleteAddressPicForms(List<AddressPhotoInput> completeAddressPicForms) {
        this.completeAddressPicForms = completeAddressPicForms;
        return this;
    }

    public SaveAddressPicBody setDeviceType(String deviceType) {
        this.deviceType = deviceType;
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

    @Override
    public m e(String s, Object o) {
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
}
