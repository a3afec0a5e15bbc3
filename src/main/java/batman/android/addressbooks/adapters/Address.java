/*
 * Models one contact as a set of JSON strings that grow entry by entry, and carries it between
 * Android components as a Parcelable. Each add method appends to its JSONArray and rebuilds the
 * matching string field from the whole array. Dates, websites, messengers and notes are also
 * nested as strings inside one JSONObject whose text is jsonData. setFullName writes the full_name
 * layout that getDisplayName reads back, and updateAddressCoordinates rewrites entries inside
 * addressesJson. The Parcel constructor and writeToParcel must agree on field order, and equals
 * and hashCode compare the serialized strings rather than the entry arrays.
 */
package batman.android.addressbooks.adapters;

import android.os.Parcel;
import android.os.Parcelable;

import batman.android.addressbooks.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for contact model
 */
public class Address implements Parcelable {
    /**
     * Builds instances through the Parcel constructor. That constructor reads the fields in the
     * order writeToParcel writes them.
     */
    public static final Creator<Address> CREATOR = new Creator<Address>() {

        @Override
        public Address createFromParcel(Parcel in) {
            // Each call reads one Address from the parcel's current position, which moves past the
            // fields it consumes.
            return new Address(in);
        }

        @Override
        public Address[] newArray(int size) {
            // Every slot starts null and the caller fills the array.
            return new Address[size];
        }
    };
    /**
     * Log tag used by every Logger call in this class; it holds the simple class name.
     */
    private String tag = Address.class.getSimpleName();
    private String contactId = null;
    private String fullNameJson = null;
    private String addressesJson = null;
    private String phonesJson = null;
    private String emailsJson = null;
    /**
     * Text of json as of the last add or setNotes, unless setJsonData stored another string after
     * that.
     */
    private String jsonData = null;
    private String creationTime = null;
    private String webId;
    private int accountType = -1;
    /**
     * Stays -1 until setColor or the Parcel constructor sets it.
     */
    private int color = -1;
    private byte[] photo = null;
    private ArrayList<String> groups = null;
    /**
     * Same text that addDate stores under all_dates in json.
     */
    private String datesJson;
    private String websitesJson;
    private String messengersJson;
    /**
     * The entry arrays grow with each add call. After every add, the matching ...Json string is
     * rebuilt from the whole array.
     */
    private JSONArray addressEntries = new JSONArray();
    private JSONArray dateEntries = new JSONArray();
    private JSONArray websiteEntries = new JSONArray();
    private JSONArray messengerEntries = new JSONArray();
    private JSONArray phoneEntries = new JSONArray();
    private JSONArray emailEntries = new JSONArray();
    private JSONArray extraEntries = new JSONArray();
    /**
     * Holds notes, dates, websites and messengers, and jsonData is its string form. setJsonData
     * replaces only the string, so a later add or setNotes rebuilds jsonData from this object.
     */
    private JSONObject json = new JSONObject();


    /**
     * All other fields keep their defaults and the entry arrays start empty, so the first add of
     * each kind makes a one-entry list.
     */
    public Address (String contactId, int accountType, String creationTime){
        this.contactId = contactId;
        this.accountType = accountType;
        this.creationTime = creationTime;
    }


    /**
     * No range check: any int is stored, including -1.
     */
    public void setColor(int _color) {
        color = _color;
    }


    /**
     * Stored without checking its layout; getDisplayName falls back to this raw string when it
     * lacks full_name.
     */
    public void setFullNameJson(String _fullNameJson) {
     fullNameJson = _fullNameJson;
    }


    //Add date list to JSON
    public void addDate(String date, String type) {
        // A null date is ignored. A null type makes org.json drop the "type" key from the entry.
        if (date == null) return;
        // After one call datesJson is {"dates":[{"date":...,"type":...}]}; a second call makes the
        // array two entries long.
        try {
            JSONObject _dateEntry = new JSONObject();
            _dateEntry.put("date", date);
            _dateEntry.put("type", type);
            dateEntries.put(_dateEntry);
            JSONObject _dates = new JSONObject();
            // Rebuilt from the whole array, so the string always holds every date added so far.
            _dates.put("dates" , dateEntries);
            datesJson = _dates.toString();
            // Dates are stored as a JSON string nested in json, not as an object, so a reader has
            // to parse all_dates a second time.
            json.put("all_dates", datesJson);
            // org.json replaces the earlier all_dates value, so json keeps one key per kind and
            // jsonData always shows the latest lists.
            jsonData = json.toString();
        } catch (JSONException ex) {
            Logger.error(tag, "setAddress JSONException: " + ex);
        }
    }

    //Add address list to JSON
    public void addAddress(String _address, String _addressType, double _lat, double _lng, int _isPrimaryAddress) {
        // Addresses go only into addressesJson. json and jsonData are left unchanged.
        if (_address == null) { return; }
        try {
            JSONObject _addressEntry = new JSONObject();
            _addressEntry.put("address", _address);
            _addressEntry.put("type", _addressType);
            // org.json throws for a NaN or infinite double, so such an entry is never appended and
            // only the error is logged.
            _addressEntry.put("lat", _lat);
            _addressEntry.put("lng", _lng);
            // usage holds _isPrimaryAddress exactly as passed.
            _addressEntry.put("usage", _isPrimaryAddress);
            addressEntries.put(_addressEntry);
            JSONObject _addresses = new JSONObject();
            _addresses.put("complete_address", addressEntries);
            addressesJson = _addresses.toString();
        } catch (JSONException ex) {
            Logger.error(tag, "setAddress JSONException: " + ex);
        }
    }
    //Add phone number list to JSON
    public void addPhone(String _number, String _type, int _usage){
        // A null number is ignored. The layout is
        // {"complete_phone":[{"phone":...,"type":...,"usage":...}]}, which
        // ModifyAddress.readEntries reads back.
        if(_number == null){return;}
        try{
            JSONObject _phoneEntry = new JSONObject();
            _phoneEntry.put("phone", _number);
            _phoneEntry.put("type", _type);
            _phoneEntry.put("usage", _usage);
            phoneEntries.put(_phoneEntry);
            JSONObject _phones = new JSONObject();
            // A null _type makes org.json leave "type" out of the entry.
            _phones.put("complete_phone", phoneEntries);

            phonesJson = _phones.toString();

        } catch(JSONException ex){
            Logger.error(tag, "setPhone JSONException: "+ex);
        }
    }

    public void setGroups(List<String> _groups) {
        // The cast requires an ArrayList. Any other List type throws ClassCastException.
        groups = (ArrayList<String>) _groups;
    }

    public void setPhoto(byte[] _photo) {
        // Only the reference is kept, so later changes to the caller's array show here.
        photo = _photo;
    }

    public byte[] getPhoto(){
        return photo;
    }

    public String getContactId(){
        return contactId;
    }

    //Set Notes String to JSON data
    public void setNotes(String _notes){

        try {
            // A null _notes makes org.json remove the notes key instead of storing null.
            json.put("notes", _notes);
            jsonData = json.toString();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Set addresses lat/lon coordinates
    public void updateAddressCoordinates(String _address, String _addressType, double _lat, double _lng, int _isPrimaryAddress){
        if(_address == null){return;}
        try{

            // Works only once addressesJson holds the complete_address layout. A null or malformed
            // string throws, and the error is only logged.
            JSONObject addressesObject = new JSONObject(addressesJson);

            // getJSONArray throws rather than returning null when the key is missing or not an
            // array; the catch below logs it.
            JSONArray jArray = addressesObject.getJSONArray("complete_address");

            if(jArray != null) {
                for (int i = 0; i < jArray.length(); i++) {
                    // The cast expects every entry to be an object; anything else throws and the
                    // broad catch ends the update.
                    JSONObject addressEntry = (JSONObject) jArray.get(i);
                    // Every entry whose address text matches is updated, not just the first one.
                    if(addressEntry.get("address").equals(_address)){

                        addressEntry.put("address", _address);
                        addressEntry.put("type", _addressType);
                        addressEntry.put("lat", _lat);
                        addressEntry.put("lng", _lng);
                        addressEntry.put("usage", _isPrimaryAddress);
                        // Also writes the entry into addressEntries at the same index, so a later
                        // addAddress does not bring back the old coordinates.
                        addressEntries.put(i, addressEntry);
                        JSONObject _addresses = new JSONObject();
                        // Serialises jArray, the copy parsed from addressesJson, so entries that
                        // did not match keep whatever addressesJson held before.
                        _addresses.put("complete_address", jArray);
                        addressesJson = _addresses.toString();

                    }

                }
            }



        }catch (Exception exp){
            Logger.error(tag, "updateAddressCoordinates JSONException: "+exp);
        }
    }

    //Add email address list to JSON
    public void addEmail(String _email, String _emailType, int _usage){
        // A null address is ignored. The layout mirrors addPhone, with the text under "email" and
        // the list under "complete_email".
        if(_email == null){return;}
        try{
            JSONObject _emailEntry = new JSONObject();
            _emailEntry.put("email", _email);
            _emailEntry.put("type", _emailType);
            _emailEntry.put("usage", _usage);
            emailEntries.put(_emailEntry);
            JSONObject _emails = new JSONObject();
            _emails.put("complete_email", emailEntries);

            emailsJson = _emails.toString();

        } catch(JSONException ex){
            Logger.error(tag, "setEmail Exception: "+ex);
        }
    }

    /**
     * Null until the first addAddress or setAddressesJson.
     */
    public String getAddressesJson() {return addressesJson; }

    public void setJsonData(String _jsonData) {
        // A null argument is ignored and the previous value stays.
        if (_jsonData == null) return;
        try {
            jsonData = _jsonData;
        } catch (Exception ex) {
            Logger.error(tag, "setJsonPhone Exception: " + ex);
        }
    }

    /**
     * Null until the first addPhone or a non-null setPhonesJson.
     */
    public String getPhonesJson() {
        return phonesJson;
    }

    public void setWebId(String _webId) {
        // Stored as given; it travels through the parcel and takes part in equals and hashCode.
        webId = _webId;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    public String getEmailsJson() {
        return emailsJson;
    }

    // all words but the last make up the first name, the last word is the last name
    public void setFullName(String _fullName){
        // Both parts start empty, so a one-word name leaves "last" as "".
        String firstName = "";
        String lastName = "";
        JSONArray fullnameJsonArray = new JSONArray();
        JSONObject nameObject;
        try {
            // A null name leaves fullNameJson unchanged.
            if(_fullName == null) {
                return;
            }

            // Splits on runs of whitespace. For example, "Ann Marie Lee" gives first "Ann Marie"
            // and last "Lee", and "Cher" gives first "Cher" and last "".
            String names[] = _fullName.split("\\s+");

            if (names.length > 1) {
                // Leading whitespace yields an empty first element: " Ann Lee" splits into ["",
                // "Ann", "Lee"], firstName becomes "  Ann", and the trim below gives "Ann".
                for (int i = 0; i < names.length - 1; i++) {
                    String name = names[i];
                    firstName += " " + name;
                }
                firstName = firstName.trim();
                lastName += names[names.length - 1];
            } else {
                firstName = names[0];
            }

            firstName = firstName.trim();
            lastName  = lastName.trim();

            nameObject = new JSONObject();
            nameObject.put("first", firstName);
            nameObject.put("last", lastName);
            // full_name is a one-object array; getDisplayName reads only index 0.
            fullnameJsonArray.put(nameObject);
            JSONObject fullNameJSON = new JSONObject();
            fullNameJSON.put("full_name", fullnameJsonArray);
            // Replaces any value given earlier to setFullNameJson.
            fullNameJson = fullNameJSON.toString();



        } catch (JSONException ex) {
            Logger.error(tag, "setFullName JSONException: " + ex);
        }
    }

    @Override
    public boolean equals(Object o) {

        try {

            // contactId is compared only when this object's contactId is non-null. creationTime, groups
            // and the entry arrays are never compared.
            if (o == this) return true;
            if (! (o instanceof Address) ) return false;
            Address objOther = (Address) o;

            if ((contactId != null) && !contactId.equals(objOther.contactId)) {
                return false;
            }

            if (fullNameJson != null ? !fullNameJson.equals(objOther.fullNameJson) : objOther.fullNameJson != null) {
                return false;
            }

            if (addressesJson != null ? !addressesJson.equals(objOther.addressesJson) : objOther.addressesJson != null) {
                return false;
            }

            if (phonesJson != null ? !phonesJson.equals(objOther.phonesJson) : objOther.phonesJson != null) {
                return false;
            }

            if (emailsJson != null ? !emailsJson.equals(objOther.emailsJson) : objOther.emailsJson != null) {
                return false;
            }

            if (color != objOther.color) return false;
            if (accountType != objOther.accountType) return false;
            if (jsonData != null ? !jsonData.equals(objOther.jsonData) : objOther.jsonData != null) return false;
            if (webId != null ? !webId.equals(objOther.webId) : objOther.webId != null) return false;
            // photos are only compared by size, and only when both are set
            return photo == null || objOther.photo == null || objOther.photo.length == photo.length;


        } catch (Exception e) {
            // Any exception is logged at debug level and the method then returns false.
            Logger.debug(tag, "Exp: "+e);
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Only what equals always compares: contactId is skipped when null and photos by size.
        return Objects.hash(fullNameJson, addressesJson, phonesJson, emailsJson, color, accountType, jsonData,
                webId);
    }

    /**
     * Null until a date, website or messenger is added, setNotes runs or setJsonData gets a
     * non-null string; the later of these wins.
     */
    public String getJsonData() {
        return jsonData;
    }

    /**
     * A null website is ignored. Entries carry only a "website" key, with no type, and the list is
     * stored as a string under all_websites.
     */
    public void addWebsite(String website) {
        if (website == null) { return; }
        try {
            JSONObject _websiteEntry = new JSONObject();
            _websiteEntry.put("website", website);

            websiteEntries.put(_websiteEntry);
            JSONObject _websites = new JSONObject();
            _websites.put("websites", websiteEntries);
            websitesJson = _websites.toString();

            json.put("all_websites", websitesJson);
            jsonData = json.toString();

        } catch (JSONException ex) {
            Logger.error(tag, "setAddress JSONException: " + ex);
        }
    }

    public int getColor() {
        return color;
    }

    /**
     * A null messenger is ignored. The outer key is all_messenger while the inner list is
     * "messengers"; readers such as ModifyAddress.fillFields use exactly these keys.
     */
    public void addMessenger(String messenger) {
        if (messenger == null) { return; }
        try {
            JSONObject obj = new JSONObject();
            obj.put("messenger", messenger);

            messengerEntries.put(obj);
            JSONObject _messenger = new JSONObject();
            _messenger.put("messengers", messengerEntries);
            messengersJson = _messenger.toString();

            json.put("all_messenger", messengersJson);
            jsonData = json.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads in exactly the order writeToParcel writes. Changing either method alone shifts every
     * field after the change.
     */
    public Address(Parcel in) {
        contactId = in.readString();
        fullNameJson = in.readString();
        addressesJson = in.readString();
        phonesJson = in.readString();
        emailsJson = in.readString();
        accountType = in.readInt();
        color = in.readInt();
        // Parcel.writeList writes a marker for a null list, and readArrayList turns it back into
        // null, so a missing group list survives the round trip.
        groups = in.readArrayList(String.class.getClassLoader());
        jsonData = in.readString();
        creationTime = in.readString();
        webId = in.readString();
        try {
            // A negative length throws here, the exception is swallowed, and photo stays null.
            photo = new byte[in.readInt()];
            if(photo != null) {
                // readByteArray reads the length prefix that writeByteArray adds and throws if it
                // differs from photo.length, so both must come from the same array.
                in.readByteArray(photo);
            }
        } catch (Exception exp) {

        }
    }


    public String getWebId() {
        return webId;
    }

    public void setAddressesJson(String _jsonData) {
        // Unlike setPhonesJson and setEmailsJson, a null here is stored. addressEntries is not
        // touched, so a later addAddress rebuilds addressesJson from addressEntries and drops this
        // value.
        addressesJson = _jsonData;
    }


    public ArrayList<String> getGroups() {
        // Returns the stored list itself, so changes by the caller show in this object.
        return groups;
    }

    public void setPhonesJson(String _jsonData) {
        // A null argument is ignored and the previous value stays.
        if (_jsonData == null) return;
        try {
            // phoneEntries is not touched, so a later addPhone rebuilds phonesJson from
            // phoneEntries and replaces this value.
            phonesJson = _jsonData;
        } catch (Exception ex) {
            Logger.error(tag, "setJsonPhone Exception: " + ex);
        }
    }

    public String joinGroups() {
        // Joins the groups with commas and no spaces, so ["Family","Work"] gives "Family,Work". A
        // null or empty list gives "".
        if (groups == null) { return ""; }
        int size = groups.size();
        if (size == 0) {
            return "";
        }
        String groupList = groups.get(0);
        for (int i = 1; i < size; i++) {
            String group = groups.get(i);
            groupList += ("," + group);
        }
        return groupList;
    }

    public void setEmailsJson(String _jsonData) {
        // A null argument is ignored and the previous value stays.
        if (_jsonData == null) return;
        try {
            // emailEntries is not touched, so a later addEmail rebuilds emailsJson from
            // emailEntries and replaces this value.
            emailsJson = _jsonData;
        } catch (Exception ex) {
            Logger.error(tag, "setJsonEmail Exception: " + ex);
        }
    }

    public String getCreationTime() {
        return creationTime;
    }

    public String getFullNameJson() {
        return fullNameJson;
    }

    public String getDisplayName(){
        try {

            // For example, {"full_name":[{"first":"Ann","last":"Lee"}]} gives "Ann Lee". If the
            // string lacks this layout, the JSONException is logged and the raw string is
            // returned.
            JSONArray jArray = new JSONObject(fullNameJson).getJSONArray("full_name");
            // Only the first object of full_name is read; any further objects are ignored.
            JSONObject nameObject = (JSONObject) jArray.get(0);

            String firstname = nameObject.get("first").toString();

            // The last name is added with a space only when it is not empty.
            if(nameObject.get("last") != null  && nameObject.get("last").toString().length() > 0)
                firstname += " " + nameObject.get("last").toString();

            return firstname;

        } catch (JSONException e) {
            Logger.error(tag, "getDisplayName JSONException: " + e);
        }

        return fullNameJson;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any field added here must be read at the same position in the Parcel constructor.
        dest.writeString(contactId);
        dest.writeString(fullNameJson);
        dest.writeString(addressesJson);
        dest.writeString(phonesJson);
        dest.writeString(emailsJson);
        dest.writeInt(accountType);
        dest.writeInt(color);
        // Written with writeList so the constructor can read it back with readArrayList.
        dest.writeList(groups);
        dest.writeString(jsonData);
        dest.writeString(creationTime);
        dest.writeString(webId);
        if(photo != null) {
            // The reader needs this length to allocate the array before readByteArray fills it.
            dest.writeInt(photo.length);
            dest.writeByteArray( photo );
        } else {
            // the reader always expects a length; a negative one leaves the photo unset
            dest.writeInt(-1);
        }
    }
}
