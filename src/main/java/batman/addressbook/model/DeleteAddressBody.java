package batman.addressbook.model;

import com.google.a.a.e.m;
import com.google.a.a.e.o;

import java.util.List;

/**
 * Body for deleteAddress. webSafeAddressIds keeps the caller's list by reference, and nothing here
 * checks for an empty or null list.
 */
public final class DeleteAddressBody extends com.google.a.a.d.b {
    @o
    private String deviceId;
    @o
    private List<String> webSafeAddressIds;

    public DeleteAddressBody self() {
        return (DeleteAddressBody) super.b();
    }

    public DeleteAddressBody setDeviceId(String deviceId) {
        this.deviceId = deviceId;
        return this;
    }

    public DeleteAddressBody withParameter(String name, Object value) {
        return (DeleteAddressBody) super.b(name, value);
    }

    public DeleteAddressBody setWebSafeAddressIds(List<String> webSafeAddressIds) {
        this.webSafeAddressIds = webSafeAddressIds;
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
    public m c() {
        return self();
    }

    @Override
    public Object clone() {
        return self();
    }

    @Override
    public m e(String s, Object o) {
        return withParameter(s, o);
    }
}
