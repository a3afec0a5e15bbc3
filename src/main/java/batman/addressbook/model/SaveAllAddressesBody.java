package batman.addressbook.model;

import com.google.a.a.e.m;
import com.google.a.a.e.o;

import java.util.List;

/**
 * Request body for saveAllAddresses. The setters keep the caller's list objects, not copies, so
 * later changes to those lists show up in this body.
 */
public final class SaveAllAddressesBody extends com.google.a.a.d.b {
    @o
    private List<AddressInput> completeAddressesList;
    @o
    private String deviceId;
    @o
    private String deviceType;
    @o
    private Integer userState;
    @o
    private List<String> webAddressIdsToBeRemoved;

    /**
     * b() below returns self(), so self must call super.b() or it would recurse without end.
     */
    public SaveAllAddressesBody self() {
        return (SaveAllAddressesBody) super.b();
    }

    public SaveAllAddressesBody setUserState(Integer userState) {
        this.userState = userState;
        return this;
    }

    public SaveAllAddressesBody setDeviceId(String deviceId) {
        this.deviceId = deviceId;
        return this;
    }

    public SaveAllAddressesBody withParameter(String name, Object value) {
        return (SaveAllAddressesBody) super.b(name, value);
    }

    public SaveAllAddressesBody setCompleteAddressesList(List<AddressInput> completeAddressesList) {
        this.completeAddressesList = completeAddressesList;
        return this;
    }

    public SaveAllAddressesBody setDeviceType(String deviceType) {
        this.deviceType = deviceType;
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

    /**
     * @param s The name.
     * @param o The value.
     */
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

    static
    {
        // Runs once when the class loads, with AddressInput, the element type of
        // completeAddressesList.
        com.google.a.a.e.i.a(AddressInput.class);
    }
}
