/*
 * Holds one contact as JSON strings for name, addresses, phones, emails and extras, plus id,
 * source, color, groups, creation time, web id and photo bytes, and moves it through a Parcel. The
 * add methods append an entry to an in-memory JSONArray and then serialise the whole array into
 * the matching string field. Dates, websites, messengers and notes instead go into a shared extras
 * object, whose serialised form becomes extraJson. The set methods replace a string directly
 * without touching those arrays. writeToParcel and the Parcel constructor must handle the fields
 * in the same order.
 */
package batman.android.addressbook.adapter;

import android.os.Parcel;
import android.os.Parcelable;

import batman.android.addressbook.support.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contact object -- a representation of a single row of CONTACT data
 */
public class Contact implements Parcelable {
	private String tag = Contact.class.getSimpleName();
	
	private String contactId = null;

	private String fullNameJson = null;
	private String addressJson = null;
	private String phoneJson = null;
	private String emailJson = null;
	private String extraJson = null;
	private String creationTime = null;
	private String webId;
	
	private int sourceId = -1;
    private int color = -1;


	private byte[] photoBytes = null;
	
	private ArrayList<String> groups = null;
    /**
     * In-memory builders for the add methods; each holds every entry added since construction and
     * is serialised in full after each add.
     */
    private JSONArray addressArray = new JSONArray();
    private JSONArray dateArray = new JSONArray();
    private JSONArray websiteArray = new JSONArray();
    private JSONArray messengerArray = new JSONArray();
    private JSONArray phoneArray = new JSONArray();
    private JSONArray emailArray = new JSONArray();
    private JSONArray extraArray = new JSONArray();
    /**
     * Collects notes and the serialised date, website and messenger lists. extraJson is rebuilt
     * from it after every change, so those lists appear inside extraJson as nested JSON strings
     * rather than nested objects.
     */
    private JSONObject extras = new JSONObject();
    private String allDatesJson;
    private String websitesJson;
    private String messengersJson;

	/**
	 * Reads fields in exactly the order writeToParcel writes them; a change to one side must be
	 * mirrored in the other.
	 */
	public Contact(Parcel in) {
        this.contactId = in.readString();
		this.fullNameJson = in.readString();
		this.addressJson = in.readString();
		this.phoneJson = in.readString();
		this.emailJson = in.readString();
		this.sourceId = in.readInt();
        this.color = in.readInt();
        this.groups = in.readArrayList(String.class.getClassLoader());
		this.extraJson = in.readString();
		this.creationTime = in.readString();
        this.webId = in.readString();
		try {
			// For a missing photo the writer sends -1; allocating an array of negative size
			// throws, and the empty catch absorbs it.
			int length = Integer.valueOf(in.readInt());
			this.photoBytes = new byte[length];
			if (photoBytes != null) {
				in.readByteArray(this.photoBytes);
			}
		} catch (Exception pe) {
		}
	}
	
	/**
	 * Creates an empty contact: every JSON string field stays null until an add or set method
	 * fills it, and color stays -1.
	 */
	public Contact(String newContactId, int sourceId, String creationTime) {
		this.contactId = newContactId;
        this.sourceId = sourceId;
        this.creationTime = creationTime;
	}

    public void setColor(int color) {
        this.color = color;
    }

    public void setFullNameJson(String fullNameJson) {
        this.fullNameJson = fullNameJson;
    }

    /**
     * A null date is ignored. Otherwise, after a first call addDate(d, "birthday"), allDatesJson
     * is {"dates":[{"date":d,"type":"birthday"}]}, stored as a string under all_dates in extras.
     */
    public void addDate(String date, String dateType) {
        if (date == null) {
            return;
        }

        try {

            JSONObject dateObject = new JSONObject();
            dateObject.put("date", date);
            dateObject.put("type", dateType);
            this.dateArray.put(dateObject);
            JSONObject newDateArray = new JSONObject();
            newDateArray.put("dates", this.dateArray);
            allDatesJson = newDateArray.toString();
            extras.put("all_dates", allDatesJson);
            extraJson = extras.toString();
        } catch (JSONException ae) {
            Logger.error(tag, "setAddress JSONException: " + ae);
        }
    }

    /**
     * A null address is ignored. Otherwise the entry is appended, and addressJson becomes
     * {"complete_address":[...]} holding every address added so far, replacing whatever
     * setAddressJson stored.
     */
    public void addAddress(String thisAddress, String addressType, double lat, double lng, int usage) {
        if (thisAddress == null) {
            return;
        }

        try {

            JSONObject addressObject = new JSONObject();
            addressObject.put("address", thisAddress);
            addressObject.put("type", addressType);
            addressObject.put("lat", lat);
            addressObject.put("lng", lng);
            addressObject.put("usage", usage);
            this.addressArray.put(addressObject);
            JSONObject newAddressArray = new JSONObject();
            newAddressArray.put("complete_address", this.addressArray);
            addressJson = newAddressArray.toString();
        } catch (JSONException ae) {
            Logger.error(tag, "setAddress JSONException: " + ae);
        }
    }

    /**
     * Same pattern as addAddress: phoneJson becomes {"complete_phone":[...]} with every phone
     * added so far, and a null number is ignored.
     */
    public void addPhone(String thisPhone, String phoneType, int usage) {
        if (thisPhone == null) {
            return;
        }
        try {

            JSONObject phoneObject = new JSONObject();
            phoneObject.put("phone", thisPhone);
            phoneObject.put("type", phoneType);
            phoneObject.put("usage", usage);

            this.phoneArray.put(phoneObject);
            JSONObject newPhoneArray = new JSONObject();
            newPhoneArray.put("complete_phone", this.phoneArray);
            this.phoneJson = newPhoneArray.toString();

        } catch (JSONException pe) {
            Logger.error(tag, "setPhone JSONException: " + pe);
        }
	}
	
	/**
	 * titles must be an ArrayList or the cast throws ClassCastException; the list is kept by
	 * reference.
	 */
	public void setGroups(List<String> titles) {
		this.groups = (ArrayList<String>) titles;
	}
	
	public void setPhotoBytes(byte[] bytes) {
		this.photoBytes =  bytes;
	}

	public byte[] getPhotoBytes() {
		return this.photoBytes;
	}
	
	public String getContactId() {
		return contactId;
	}

    /**
     * Because extraJson is rebuilt from extras here, any text stored earlier through setExtraJson
     * is replaced by the extras content.
     */
    public void setNotes(String thisNote) {
        try {
            extras.put("notes", thisNote);
            extraJson = extras.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // update lat/lon for a single address for this contact
    // will overwrite the previous entry for that address
    public void updateAddressCoordinates(String thisAddress, String addressType, double lat, double lng, int usage) {
        if (thisAddress == null) {
            return;
        }

        // The stored addressJson string is parsed afresh, so this also works on addresses that
        // came from setAddressJson. A string that does not parse, or that lacks complete_address,
        // ends in the catch and is only logged.
        try {

            // parse the stored address objects and overwrite the one that matches thisAddress

            JSONObject newAddressObject = new JSONObject(addressJson);

            JSONArray completeAddressArray = newAddressObject.getJSONArray("complete_address");
            if (completeAddressArray != null) {
                // The loop does not stop at the first match, so every entry with the same address
                // text is updated, and addressJson is rewritten after each one.
                for (int i=0; i < completeAddressArray.length(); i++) {
                    JSONObject singleAddressObject = (JSONObject) completeAddressArray.get(i);
                    Object address = singleAddressObject.get("address");

                    if (address.equals(thisAddress)) {
                        singleAddressObject.put("address", thisAddress);
                        singleAddressObject.put("type", addressType);
                        singleAddressObject.put("lat", lat);
                        singleAddressObject.put("lng", lng);
                        singleAddressObject.put("usage", usage);

                        // Mirrors the change into addressArray at index i, the array that later
                        // addAddress calls serialise.
                        addressArray.put(i, singleAddressObject);

                        JSONObject newAddressArray = new JSONObject();
                        newAddressArray.put("complete_address", completeAddressArray);
                        addressJson = newAddressArray.toString();
                    }
                }
            }

        } catch (Exception ae) {
            Logger.error(tag, "updateAddressCoordinates JSONException: " + ae);
        }
    }

    /**
     * Same pattern as addAddress: emailJson becomes {"complete_email":[...]}, and null text is
     * ignored.
     */
    public void addEmail(String emailText, String emailType, int usage) {
        if (emailText == null) {
            return;
        }

        try {

            JSONObject emailObject = new JSONObject();
            emailObject.put("email", emailText);
            emailObject.put("type", emailType);
            emailObject.put("usage", usage);
            this.emailArray.put(emailObject);
            JSONObject newEmailArray = new JSONObject();
            newEmailArray.put("complete_email", this.emailArray);
            this.emailJson = newEmailArray.toString();
        } catch (JSONException pe) {
            Logger.error(tag, "setEmail Exception: " + pe);
        }
    }

    public String getAddressJson() {
        return this.addressJson;
    }

    /**
     * Replaces extraJson only. The extras object is not updated, so the next addDate, addWebsite,
     * addMessenger or setNotes call rebuilds extraJson without this text.
     */
    public void setExtraJson(String extraJson) {
        if (extraJson != null) {
            try {
                this.extraJson = extraJson;
            } catch (Exception pe) {
                Logger.error(tag, "setJsonPhone Exception: " + pe);
            }
        }
    }

    public String getPhoneJson() {
        return this.phoneJson;
    }

    public void setWebId(String webId) {
        this.webId = webId;
    }

    @Override
	public int describeContents() {
		return 0;
	}

    public String getEmailJson() {
        return this.emailJson;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares field by field. contactId counts only when this side has one. The JSON strings
        // and webId must both be null or be equal, and color and sourceId must match. Photos
        // differ only when both exist with different lengths, and creationTime and groups are not
        // compared.
        if (obj == this) return true;
        Contact contact = null;
        try {
            if (obj instanceof Contact == false) return false;
            contact = (Contact) obj;

            if (this.contactId != null && ! this.contactId.equals(contact.contactId)) return false;

            if (this.fullNameJson != null) {
                if (! this.fullNameJson.equals(contact.fullNameJson)) {
                    return false;
                }
            } else if (contact.fullNameJson != null) {
                return false;
            }

            if (this.addressJson != null) {
                if (! this.addressJson.equals(contact.addressJson)) {
                    return false;
                }
            } else if (contact.addressJson != null) {
                return false;
            }

            if (this.phoneJson != null) {
                if (! this.phoneJson.equals(contact.phoneJson)) {
                    return false;
                }
            } else if (contact.phoneJson != null) {
                return false;
            }

            if (this.emailJson != null) {
                if (! this.emailJson.equals(contact.emailJson)) {
                    return false;
                }
            } else if (contact.emailJson != null) {
                return false;
            }

            if (this.color != contact.color) {
                return false;
            }
            if (this.sourceId != contact.sourceId) {
                return false;
            }


            if (this.extraJson != null) {
                if (! this.extraJson.equals(contact.extraJson)) {
                    return false;
                }
            } else if (contact.extraJson != null) {
                return false;
            }

            if (this.webId != null) {
                if (! this.webId.equals(contact.webId)) {
                    return false;
                }
            } else if (contact.webId != null) {
                return false;
            }

            // photos are only compared by size
            if (this.photoBytes != null && contact.photoBytes != null) {
                if (contact.photoBytes.length != this.photoBytes.length) {
                    return false;
                }
            }

        } catch (Exception e) {
            Logger.debug(tag, "Exp: " + e);
            return false;
        }
        return true;
    }

    public String getExtraJson() {
        return extraJson;
    }

    /**
     * Same pattern as addDate, with the list stored as a string under all_websites in extras; null
     * is ignored.
     */
    public void addWebsite(String webText) {
        if (webText == null) {
            return;
        }

        try {

            JSONObject websiteObject = new JSONObject();
            websiteObject.put("website", webText);
            this.websiteArray.put(websiteObject);
            JSONObject newWebsiteArray = new JSONObject();
            newWebsiteArray.put("websites", this.websiteArray);
            websitesJson = newWebsiteArray.toString();
            extras.put("all_websites", websitesJson);
            extraJson = extras.toString();
        } catch (JSONException ae) {
            Logger.error(tag, "setAddress JSONException: " + ae);
        }
    }

    public int getColor() {
        return this.color;
    }

    /**
     * Same pattern as addDate, with the list stored as a string under all_messenger in extras;
     * null is ignored.
     */
    public void addMessenger(String message) {
        if (message == null) {
            return;
        }
        try {

            JSONObject messengerObject = new JSONObject();
            messengerObject.put("messenger", message);
            this.messengerArray.put(messengerObject);
            JSONObject newMessengerArray = new JSONObject();
            newMessengerArray.put("messengers", this.messengerArray);
            messengersJson = newMessengerArray.toString();
            extras.put("all_messenger", messengersJson);
            extraJson = extras.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getWebId() {
        return webId;
    }

    /**
     * Replaces addressJson without touching addressArray, so a later addAddress rebuilds
     * addressJson from addressArray alone.
     */
    public void setAddressJson(String addressJson) {
        this.addressJson = addressJson;
    }

    public ArrayList<String> getGroups() {
        return groups;
    }

    public void setPhoneJson(String phoneJson) {
        if (phoneJson != null) {
            try {
                this.phoneJson = phoneJson;
            } catch (Exception pe) {
                Logger.error(tag, "setJsonPhone Exception: " + pe);
            }
        }
    }

    /**
     * Joins group titles with commas and no spaces, so [Family, Work] gives "Family,Work"; null or
     * empty groups give "".
     */
    public String getGroupsText() {
        String ret = "";
        if (groups != null) {
            int size = groups.size();
            if (size == 0) {
                return ret;
            } else {
                ret = groups.get(0);
                for (int i = 1; i < size; i++) {
                    ret += "," + groups.get(i);
                }
            }
        }
        return ret;
    }

    public void setEmailJson(String emailJson) {
        if (emailJson != null) {
            try {
                this.emailJson = emailJson;
            } catch (Exception e) {
                Logger.error(tag, "setJsonEmail Exception: " + e);
            }
        }

    }

    public String getCreationTime() {
        return creationTime;
    }

    public String getFullNameJson() {
        return fullNameJson;
    }

    public String getDisplayName() {
        String ret = "";
        // A contact that never got a name has the display name "".
        if (fullNameJson == null) {
            return ret;
        }
        // Expects {"full_name":[{"first":..,"last":..}]} as written by setFullName. First and last
        // are joined by one space, or first is used alone when last is empty, so "Mary Ann" and
        // "Smith" give "Mary Ann Smith". If the string does not have that shape, the raw
        // fullNameJson is returned.
        try {
            JSONObject fullNameObject = new JSONObject(fullNameJson);
            JSONArray completeArray = fullNameObject.getJSONArray("full_name");
            JSONObject onlyObject = (JSONObject) completeArray.get(0);
            String first = onlyObject.get("first").toString();
            if (onlyObject.get("last") != null && onlyObject.get("last").toString().length() > 0) {
                ret = first + " " + onlyObject.get("last").toString();
            } else {
                ret = first;
            }
        } catch (JSONException e2) {
            Logger.error(tag,  "getDisplayName JSONException: " + e2);
            ret = fullNameJson;
        }
        return ret;
    }

    public void setFullName(final String displayName) {
        try {
            // convert the full name field stored in "displayName" into a json-ized value:
            // the last token is the last name, everything before it the first name

            if (displayName == null) {
                return;
            }
            String first = "";
            String last = "";

            // "Mary Ann  Smith" splits into [Mary, Ann, Smith], giving first "Mary Ann" and last
            // "Smith". A single word such as "Cher" becomes first with an empty last, and " Bob"
            // splits into ["", "Bob"], giving an empty first.
            String [] tokens = displayName.split("\\s+");
            if (tokens.length > 1) {
                int i = 0;
                for (i = 0; i < tokens.length - 1; i++) {
                    first += " " + tokens[i];
                }
                last = tokens[tokens.length - 1];
            } else {
                first = tokens[0];
            }

            // Trimming drops the leading space the loop adds before the first token.
            first = first.trim();
            last = last.trim();


            JSONArray jsonFullName = new JSONArray();
            JSONObject fullNameObject = new JSONObject();
            fullNameObject.put("first", first);
            fullNameObject.put("last", last);
            jsonFullName.put(fullNameObject);

            JSONObject wholeObject = new JSONObject();
            wholeObject.put("full_name", jsonFullName);

            fullNameJson = wholeObject.toString();

        } catch (JSONException e2) {
            Logger.error(tag,  "setFullName JSONException: " + e2);
        }
    }

    /**
     * The photo goes last, as a length followed by the bytes, so the reader can size its array
     * before reading.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(contactId);
        dest.writeString(fullNameJson);
        dest.writeString(addressJson);
        dest.writeString(phoneJson);
        dest.writeString(emailJson);
        dest.writeInt(sourceId);
        dest.writeInt(color);
        dest.writeList(groups);
        dest.writeString(extraJson);
        dest.writeString(creationTime);
        dest.writeString(webId);
		if (photoBytes != null) {
			dest.writeInt(photoBytes.length);
			dest.writeByteArray(photoBytes);
		} else {
			// the reader always consumes a length; a negative one leaves photoBytes null
			dest.writeInt(-1);
		}
	}
	
	/**
	 * A raw Creator whose overrides delegate to the typed helpers, so createFromParcel builds a
	 * Contact through the Parcel constructor.
	 */
	public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator() {

		public Contact fromParcel(Parcel in) {

			return new Contact(in);
		}

		public Contact[] newContactArray(int size) {
			return new Contact[size];
		}

		@Override
		public Object createFromParcel(Parcel source) {
			return fromParcel(source);
		}

		@Override
		public Object[] newArray(int size) {
			return newContactArray(size);
		}
	};
	

	
}
