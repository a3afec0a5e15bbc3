package batman.android.addressbooks.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import batman.android.addressbooks.StartApp;
import batman.android.addressbooks.adapters.Address;
import batman.android.addressbooks.database.AddressBookStore;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AddressCacheTest {

    @Before
    public void newInstall() throws Exception {
        StartApp.newProcess();
    }

    @Test
    public void storedAddressIsReadBackFromSqlite() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Address address = new Address("1234", 999, "1500000000000");
        address.setFullName("Ann Marie Lee");
        address.addAddress("1 Main St", "Home", 48.2, 16.3, 0);
        address.addPhone("555-1234", "Mobile", 0);
        address.addEmail("ann@mail.example", "Work", 0);
        address.setNotes("met at the fair");
        address.setGroups(new ArrayList<>(Arrays.asList("Family", "Work")));
        address.setPhoto(new byte[]{1, 2, 3});

        AddressCache.getInstance().storeAddress(address, context);

        Address read = new AddressBookStore(context).readAddress("1234");
        assertEquals("Ann Marie Lee", read.getDisplayName());
        assertTrue(read.getAddressesJson().contains("1 Main St"));
        assertTrue(read.getPhonesJson().contains("555-1234"));
        assertTrue(read.getEmailsJson().contains("ann@mail.example"));
        assertEquals("met at the fair", new JSONObject(read.getJsonData()).getString("notes"));
        assertEquals(Arrays.asList("Family", "Work"), read.getGroups());
        assertArrayEquals(new byte[]{1, 2, 3}, read.getPhoto());
        assertEquals("1500000000000", read.getCreationTime());
        assertEquals(1, AddressCache.getInstance().getStoredAddressCount(context));

        ArrayList<Address> stored = AddressCache.getInstance().getSortedAddresses("Stored_addresses", context);
        assertEquals(1, stored.size());
        assertEquals("Ann Marie Lee", stored.get(0).getDisplayName());
    }

    @Test
    public void addressLookedUpBeforeItExistsIsStoredWhenAdded() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertNull(AddressCache.getInstance().getAddress("7", context));
        Address address = new Address("7", 999, "1500000000000");
        address.setFullName("Ann Lee");
        AddressCache.getInstance().storeAddress(address, context);

        assertEquals("Ann Lee", new AddressBookStore(context).readAddress("7").getDisplayName());
    }

    @Test
    public void dbUpdatedStatusFollowsTheLastValueSet() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AddressCache.getInstance().setDbUpdatedStatus(true, context);
        AddressCache.getInstance().setDbUpdatedStatus(false, context);

        assertFalse(AddressCache.getInstance().isDbUpdated(context));
    }
}
