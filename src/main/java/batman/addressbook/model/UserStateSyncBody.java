/*
 * The request body shared by getAddressPhotos, getAddressPhotosNew, getAddressesNew and
 * updateUserState. It describes what the device already holds: an address count, stored web ids, a
 * timestamp, device details and a user state. Setters store the value and return this, so one
 * chain builds the whole body. clone and set route through self and withParameter to keep this
 * type.
 */
package batman.addressbook.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

import java.util.List;

public final class UserStateSyncBody extends GenericJson {
    @Key
    private Integer addressCount;
    @Key
    private List<String> clientStoredWebIds;
    @Key
    private String deviceId;
    @Key
    private String deviceRegistrationToken;
    @Key
    private String deviceType;
    /**
     * timeStamp is the only field in this class that also carries @JsonString.
     */
    @JsonString
    @Key
    private Long timeStamp;
    @Key
    private Integer userState;

    public UserStateSyncBody self() {
        return (UserStateSyncBody) super.clone();
    }

    public UserStateSyncBody setAddressCount(Integer addressCount) {
        this.addressCount = addressCount;
        return this;
    }

    /**
     * The Long is written as a JSON string, e.g. 1500L goes out as "1500". A null value leaves the
     * key out.
     */
    public UserStateSyncBody setTimeStamp(Long timeStamp) {
        this.timeStamp = timeStamp;
        return this;
    }

    public UserStateSyncBody setDeviceId(String deviceId) {
        this.deviceId = deviceId;
        return this;
    }

    public UserStateSyncBody withParameter(String name, Object value) {
        return (UserStateSyncBody) super.set(name, value);
    }

    /**
     * Stores the caller's list itself. Changing that list before the call is sent changes what is
     * sent.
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
    public GenericJson clone() {
        return self();
    }

    /**
     * A name matching a field key, such as timeStamp, sets that field. Any other name is kept as
     * an extra key and is sent with the body.
     */
    @Override
    public GenericJson set(String fieldName, Object value) {
        return withParameter(fieldName, value);
    }

    public UserStateSyncBody setDeviceType(String deviceType) {
        this.deviceType = deviceType;
        return this;
    }
}
