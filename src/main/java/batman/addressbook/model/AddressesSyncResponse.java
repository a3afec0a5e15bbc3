package batman.addressbook.model;

import com.google.a.a.e.m;
import com.google.a.a.e.o;

import java.util.List;

/**
 * Reply type of getAddressesNew, saveAllAddresses and deleteAddress.
 */
public final class AddressesSyncResponse extends com.google.a.a.d.b {
    @o
    private List<String> deletedAddressIds;
    @o
    private String deviceId;
    @o
    private Integer errorCode;
    @o
    private List<AddressRecord> modifiedAddressList;
    @o
    private Boolean otherDeviceExists;
    @o
    private Boolean someMoreLeft;
    @com.google.a.a.d.h
    @o
    private Long syncUpTimeStamp;
    @o
    private Integer userState;

    static {
        // Runs once at class load, with AddressRecord, the element type of modifiedAddressList.
        com.google.a.a.e.i.a(AddressRecord.class);
    }

    public AddressesSyncResponse withParameter(String name, Object value) {
        return (AddressesSyncResponse) super.b(name, value);
    }

    public List<String> getDeletedAddressIds() {
        return this.deletedAddressIds;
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

    public String getDeviceId() {
        return this.deviceId;
    }

    @Override
    public m e(String s, Object o) {
        return withParameter(s, o);
    }

    /**
     * errorCode and userState are Integer. Assigning either to an int while it is null throws
     * NullPointerException.
     */
    public Integer getErrorCode() {
        return this.errorCode;
    }

    public List<AddressRecord> getModifiedAddressList() {
        return this.modifiedAddressList;
    }

    /**
     * This is a boxed Boolean, and a null value unboxed in a condition throws
     * NullPointerException. Check it for null first.
     */
    public Boolean getSomeMoreLeft() {
        return this.someMoreLeft;
    }

    public Long getSyncUpTimeStamp() {
        return this.syncUpTimeStamp;
    }


    public Integer getUserState() {
        return this.userState;
    }

    public AddressesSyncResponse self() {
        return (AddressesSyncResponse) super.b();
    }
}
