package batman.addressbook.model;

import com.google.a.a.e.m;
import com.google.a.a.e.o;

import java.util.List;

/**
 * Shared request body for getAddressPhotos, getAddressPhotosNew, getAddressesNew and
 * updateUserState, so a field added here reaches all four calls. Every field is a boxed type that
 * starts null, and a setter given null leaves that field null.
 */
public final class UserStateSyncBody extends com.google.a.a.d.b {
    @o
    private Integer addressCount;
    @o
    private List<String> clientStoredWebIds;
    @o
    private String deviceId;
    @o
    private String deviceRegistrationToken;
    @o
    private String deviceType;
    /**
     * timeStamp is the only field in this class that also carries the h annotation.
     */
    @com.google.a.a.d.h
    @o
    private Long timeStamp;
    @o
    private Integer userState;

    public UserStateSyncBody self() {
        return (UserStateSyncBody) super.b();
    }

    public UserStateSyncBody setAddressCount(Integer addressCount) {
        this.addressCount = addressCount;
        return this;
    }

    public UserStateSyncBody setTimeStamp(Long timeStamp) {
        this.timeStamp = timeStamp;
        return this;
    }

    public UserStateSyncBody setDeviceId(String deviceId) {
        this.deviceId = deviceId;
        return this;
    }

    public UserStateSyncBody withParameter(String name, Object value) {
        return (UserStateSyncBody) super.b(name, value);
    }

    /**
     * The list is kept by reference, so any change the caller makes to it later shows up in this
     * body.
     */
    public UserStateSyncBody setClientStoredWebIds(List<String> clientStoredWebIds) {
        this.clientStoredWebIds = clientStoredWebIds;
        return this;
    }

    public UserStateSyncBody setUserState(Integer userState) {
        this.userState = userState;
        return this;
    }

    public UserStateSyncBody setDeviceRegistrationToken(String deviceRegistrationToken) {
        this.deviceRegistrationToken = deviceRegistrationToken;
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

    public UserStateSyncBody setDeviceType(String deviceType) {
        this.deviceType = deviceType;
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

    @Override
    public m e(String s, Object o) {
        return withParameter(s, o);
    }
}
