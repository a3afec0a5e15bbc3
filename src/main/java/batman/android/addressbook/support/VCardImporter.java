/*
 * Parses a vCard file with the ez-vcard library and turns each card that has a formatted name into
 * a Contact. The contact gets its street addresses, emails, phones, urls, birthdays, events and
 * notes. The import helpers write into the static currentAddress that importFromFile sets for each
 * card, so they must run only inside that loop. cardCount numbers the kept cards, giving ids
 * vcard_0, vcard_1 and so on. An IOException from parsing is logged and an empty list is returned.
 */
package batman.android.addressbook.support;

import android.content.Context;

import batman.android.addressbook.adapter.Contact;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.property.Address;
import ezvcard.property.Birthday;
import ezvcard.property.Email;
import ezvcard.property.Note;
import ezvcard.property.RawProperty;
import ezvcard.property.Telephone;
import ezvcard.property.Url;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VCardImporter {

	private static String TAG = "ImportFromvCard";

	private static List<VCard> cards = null;

	private static Contact currentAddress = null;
	private static HashMap<String, Contact> addressesById = null;
	private static ArrayList<Contact> addresses = null;
	private static int cardCount = 0;

	public VCardImporter() {

	}
	
	
	/**
	 * Keeps the first character as is and lowercases the rest: "WORK" gives "Work", but "work"
	 * stays "work". An empty string throws.
	 */
	private static String capitalize(String toCapitalise)
	{
		return toCapitalise.charAt(0) + toCapitalise.substring(1).toLowerCase();
	}

	@SuppressWarnings("deprecation")
	public static ArrayList<Contact> importFromFile(String path,Context context) {
		File file = new File(path);

		addresses = new ArrayList<Contact>();

		try {
			cardCount = 0;
			cards = Ezvcard.parse(file).all();

			for (VCard vcard : cards) {

				// cardCount rises only for cards that are kept, so the ids of imported contacts
				// stay consecutive even when unnamed cards are skipped.
				currentAddress = new Contact("vcard_"+cardCount, 999, String.valueOf(System.currentTimeMillis()));

				// Cards without a formatted name are skipped
				if(vcard.getFormattedName()!=null)
				{
					currentAddress.setName(vcard.getFormattedName().getValue().trim());


					importAddresses(vcard);
					importEmails(vcard);
					importPhones(vcard);
					importUrls(vcard);
					importBirthdayAndEvents(vcard);
					importNotes(vcard);

					addresses.add(currentAddress);
					cardCount++;
				}

			}
		} catch (IOException e) {
			Logger.debug(TAG, "IOException :" + e);
		}

		return addresses;
	}




	/**
	 * Import and add addresses 
	 * @param vcard	VCard
	 */
	private static void importAddresses(VCard vcard) {
		if(currentAddress!=null)
		{
			int i = 0;
			for (Address address : vcard.getAddresses()) {
				// A missing type becomes "Other". An "X-" prefix is stripped, so "X-SCHOOL"
				// becomes "SCHOOL" and then "School". A dashed type not starting with "X" is kept
				// whole.
				String type=address.getParameters().getType();

				if(type==null)
					type = "Other";

				if(type!=null && type.contains("-"))
				{
					String[] parts = type.split("-");
					if(parts[0].equals("X"))
						type = parts[1];
				}

				// Addresses without a street line are skipped. The rest are added with zero
				// coordinates.
				if(address.getStreetAddress()!=null)
					currentAddress.addAddress(address.getStreetAddress().trim(),VCardImporter.capitalize(type), 0.0, 0.0, 0);

				Logger.debug(TAG, "address "+i+" :" + currentAddress.getAddresses());
				i++;
			}
		}

	}

	/**
	 * Import and add email addresses
	 * @param vcard VCard
	 */
	private static void importEmails(VCard vcard) {
		if(currentAddress!=null)
		{
			for (Email email : vcard.getEmails()) {
				String type=email.getParameters().getType();

				if(type==null)
					type = "Other";

				if(type!=null && type.contains("-"))
				{
					String[] parts = type.split("-");
					if(parts[0].equals("X"))
						type = parts[1];
				}

				// Same type handling as for addresses; every email is added.
				currentAddress.addEmail(email.getValue().trim(),VCardImporter.capitalize(type), 0);
			}
		}

	}

	/**
	 * Import and add Phones
	 * @param vcard  VCard
	 */
	private static void importPhones(VCard vcard) {
		if(currentAddress!=null)
		{
			for (Telephone phone : vcard.getTelephoneNumbers()) {

				String type=phone.getParameters().getType();

				if(type==null)
					type = "Other";

				if(type!=null && type.contains("-"))
				{
					String[] parts = type.split("-");
					if(parts[0].equals("X"))
						type = parts[1];
				}

				// Compared before capitalize runs, so "CELL" and "cell" both end as "Mobile".
				if(type.equalsIgnoreCase("cell"))
					type = "Mobile";

				// A vCard 4 number may be a tel: link instead of text
				String number = phone.getText()!=null ? phone.getText() : phone.getUri().getNumber();
				currentAddress.addPhone(number.trim(),VCardImporter.capitalize(type), 0);
			}
		}

	}

	/**
	 * Import and add Notes
	 * @param vcard  VCard
	 */
	private static void importNotes(VCard vcard) {
		if(currentAddress!=null)
		{
			for (Note note : vcard.getNotes()) {
				// Each note's text is trimmed and added; the number of notes is not limited.
				currentAddress.addNote(note.getValue().trim());
			}
		}
	}

	/**
	 * Import and add Urls
	 * @param vcard VCard
	 */
	private static void importUrls(VCard vcard) {
		if(currentAddress!=null)
		{
			for (Url url : vcard.getUrls()) {
				// Each url's text is trimmed and added as is.
				currentAddress.addUrl(url.getValue().trim());
			}
		}

	}

	/**
	 * Import and add Birthdays and Events
	 * @param vcard  VCard
	 */
	private static void importBirthdayAndEvents(VCard vcard) {
		if(currentAddress!=null)
		{

			for (Birthday birthday : vcard.getBirthdays()) {
				// A birthday with no full date (no year, or given as text) is skipped.
				if(birthday.getDate()==null)
					continue;
				// java.util.Date getters are deprecated: getYear counts from 1900 and getMonth
				// from 0. A date of 7 March 1990 gives "1990/3/7", without zero padding.
				String date = String.valueOf(birthday.getDate().getYear()+1900+"/"+(birthday.getDate().getMonth()+1)+"/"+birthday.getDate().getDate());
				currentAddress.addEvent(date, "Birthday");
			}


			// Events are stored as raw properties: ";date;kind;label"
			for (RawProperty rawProperty : vcard.getExtendedProperties()) {
				String value = rawProperty.getValue();
				if(value!=null && value.contains("contact_event"))
				{
					// The value starts with ";", so parts[0] is empty, parts[1] is the date,
					// parts[2] the kind and parts[3] the label. Kind "0" keeps the stored label;
					// any other kind is labelled "Anniversary".
					String[] parts = value.split(";");
					
					if(parts[2].equals("0"))
					{
						currentAddress.addEvent(parts[1],parts[3]);
					}
					else
						currentAddress.addEvent(parts[1], "Anniversary");
				}
				Logger.debug(TAG, "rawProperty :" + rawProperty.getValue());
			}

		}

	}

}
