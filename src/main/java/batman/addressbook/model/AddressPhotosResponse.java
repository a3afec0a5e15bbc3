/*
 * The server's reply to the three photo calls: a list of photo records, a flag for whether more
 * remain, and a sync timestamp. The library fills the fields while parsing, and the class exposes
 * getters only.
 */
package batman.addressbook.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Data;
import com.google.api.client.util.Key;

import java.util.List;

public final class AddressPhotosResponse extends GenericJson {
    @Key
    private Boolean morePicsLeft;
    /**
     * picIdsList has no getter. It is still parsed and can be read with get("picIdsList").
     */
    @Key
    private List<String> picIdsList;
    @Key
    private List<AddressPhotoRecord> picsList;
    /**
     * Arrives as a JSON string and is parsed into the Long, e.g. "1700" becomes 1700L.
     */
    @JsonString
    @Key
    private Long syncUpTimeStamp;

    static {
        // Runs once at class initialization and discards its result. Its only effect is that
        // AddressPhotoRecord is referenced and loaded along with this class.
        Data.nullOf(AddressPhotoRecord.class);
    }

    public AddressPhotosResponse withParameter(String name, Object value) {
        return (AddressPhotosResponse) super.set(name, value);
    }

    public Boolean getMorePicsLeft() {
        return this.morePicsLeft;
    }

    @Override
    public GenericJson clone() {
        return self();
    }

    @Override
    public GenericJson set(String fieldName, Object value) {
        return withParameter(fieldName, value);
    }

    public List<AddressPhotoRecord> getPicsList() {
        return this.picsList;
    }

    public Long getSyncUpTimeStamp() {
        return this.syncUpTimeStamp;
    }

    public AddressPhotosResponse self() {
        return (AddressPhotosResponse) super.clone();
    }
}
