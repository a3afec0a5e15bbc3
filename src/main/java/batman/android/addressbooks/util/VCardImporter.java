/*
 * Parses every vCard in a file with ez-vcard and builds one Address for each card that has a
 * formatted name; cards without one are skipped. importFile sets the static currentContact for
 * each card and then calls the add helpers, which all read that field, so the helpers may only run
 * after it is set. Ids are vcard_0, vcard_1 and so on, counted only over kept cards. Each helper
 * treats types from the card the same way: a missing type becomes Other, an X- prefix is dropped,
 * and the result goes through capitalize.
 */
package batman.android.addressbooks.util;

import android.content.Context;

import batman.android.addressbooks.adapters.Address;

import ezvcard.VCard;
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

public class VCardImporter 
{
	private static String TAG = "ImportFromvCard";
	private static List<VCard> cards;
	private static Address currentContact;
	private static int entryIndex;
	private static HashMap<String, Address> contactMap;
	private static ArrayList<Address> contacts;

	/**
	 * Keeps the first character as it is and lower-cases the rest: "HOME" gives "Home", and "home"
	 * stays "home". An empty string throws.
	 */
	private static String capitalize(String s) 
	{
		return s.charAt(0) + s.substring(1).toLowerCase();
	}

	public static ArrayList<Address> importFile(String fullpath, Context context)
	{
		File vcardFile = new File(fullpath);
		contacts = new ArrayList<>();
		try
		{
			entryIndex = 0;          
			// The whole file is parsed before the loop, so an IOException means nothing was read
			// and an empty list is returned. Exceptions thrown by the helpers are not caught here.
			cards = ezvcard.Ezvcard.parse(vcardFile).all();
			//iterate through contacts in file
			for (VCard contact: cards)
			{
				currentContact = new Address("vcard_"+entryIndex, 999, String.valueOf(System.currentTimeMillis()));
				//add name
				if (contact.getFormattedName() != null)
				{
					currentContact.setFullName(contact.getFormattedName().getValue().trim());
					addAddresses(contact);
					addEmails(contact);
					addPhones(contact);
					addUrls(contact);
					addBirthdayAndEvents(contact);
					addNotes(contact);
					contacts.add(currentContact);
					entryIndex++;
				}	
			}

		}
		catch (IOException e)
		{
			Logger.debug(TAG, "IOException :" + e);
		}
		return contacts;
	}

	private static void addAddresses(VCard contact)
	{
		if (currentContact != null)
		{
			int addressIndex = 0;
			for (ezvcard.property.Address entry: contact.getAddresses())
			{
				String type = entry.getParameters().getType();	
				if (type == null)
				{
					type = "Other";
				}
				//for x type types eg.x-my-home-type
				else if (type != null  && type.contains("-"))
				{
					// Only an upper-case X prefix is stripped, and only the next piece is kept:
					// X-HOME becomes HOME, X-MY-HOME becomes MY, and x-home stays whole.
					String[] types = type.split("-");
					if (types[0].equals("X"))
					{
						type = types[1];
					}
				}
				// Only the street line is kept; an entry without one adds nothing but still counts
				// in addressIndex.
				if (entry.getStreetAddress() != null)
				{
					currentContact.addAddress(entry.getStreetAddress().trim(), capitalize(type), 0.0, 0.0, 0);	 
				}
				Logger.debug(TAG, "address "+ addressIndex+" :" + currentContact.getAddressesJson());
				addressIndex++;
			}
		}
	}

	private static void addEmails(VCard contact)
	{
		if (currentContact != null)
		{
			for (Email entry: contact.getEmails())
			{
				String type = entry.getParameters().getType(); 
				if (type == null)
				{
					type = "Other";
				}
				else if (type != null  && type.contains("-"))
				{
					String[] types = type.split("-");
					if (types[0].equals("X"))
					{
						type = types[1];
					}
				}
				currentContact.addEmail(entry.getValue().trim(), capitalize(type), 0);
			}
		}
	}

	private static void addPhones(VCard contact)
	{
		if (currentContact != null)
		{ 
			for (Telephone entry: contact.getTelephoneNumbers())
			{
				String type = entry.getParameters().getType(); 
				if (type == null)
				{
					type = "Other";
				}
				//for x type types eg.x-my-home-type
				else if (type != null  && type.contains("-"))
				{
					String[] types = type.split("-");
					if (types[0].equals("X"))
					{
						type = types[1];
					}
				}
				// After the X- step, CELL in any letter case becomes Mobile, and capitalize leaves
				// that unchanged.
				if(type.equalsIgnoreCase("cell"))
				{
					type = "Mobile";
				}
				// A vCard 4 number may be a tel: link instead of text
				String number = entry.getText() != null ? entry.getText() : entry.getUri().getNumber();
				currentContact.addPhone(number.trim(), capitalize(type), 0);
			}
		}
	}

	private static void addNotes(VCard contact)
	{
		if (currentContact != null)
		{ 
			for (Note entry: contact.getNotes())
			{
				// Each note is passed to setNotes in turn, in card order.
				currentContact.setNotes(entry.getValue().trim());
			}
		}
	}

	private static void addUrls(VCard contact)
	{
		if (currentContact != null)
		{
			for (Url entry: contact.getUrls())
			{
				currentContact.addWebsite(entry.getValue().trim());
			}
		}
	}

	private static void addBirthdayAndEvents(VCard contact)
	{
		if (currentContact != null)
		{
			for (Birthday entry: contact.getBirthdays())
			{
				// Date.getYear() counts from 1900 and getMonth() from 0; 5 March 1990 becomes
				// "1990/3/5", without zero padding. A birthday with no full date (text or partial)
				// is skipped.
				if (entry.getDate() == null)
				{
					continue;
				}
				String property = String.valueOf(entry.getDate().getYear()+1900+"/"+String.valueOf(entry.getDate().getMonth() + 1)+"/"+entry.getDate().getDate());
				currentContact.addDate(String.valueOf(property), "Birthday");
			}
			for (RawProperty rawProperty:contact.getExtendedProperties())
			{
				// A matching value is split on semicolons: piece 1 is the date text, piece 2 a
				// flag and piece 3 a label. contact_event;D;0;L adds D with label L, while
				// contact_event;D;1;L adds D as Anniversary. A value with too few pieces throws
				// out of importFile.
				String property = (String) rawProperty.getValue();
				if(property != null && property.contains("contact_event"))
				{
					String[] values = property.split(";");
					if(values[2].equals("0"))
					{
						currentContact.addDate(values[1],values[3]);
					}
					else
					{
						currentContact.addDate(values[1],"Anniversary");
					}
				}
				Logger.debug(TAG, "rawProperty :" +rawProperty.getValue());
			}
		}
	}
}
