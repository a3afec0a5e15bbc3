package batman.android.addressbooks.sorting;

import static org.junit.Assert.assertEquals;

import batman.android.addressbooks.adapters.Address;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddressSorterTest {

    private static Address address(String id, String fullName, String timestamp) {
        Address address = new Address(id, 999, timestamp);
        address.setFullName(fullName);
        return address;
    }

    private static List<String> sortedIds(int mode) {
        ArrayList<Address> addresses = new ArrayList<>(Arrays.asList(
                address("1", "bob Zane", "1500000000003"),
                address("2", "Amy Young", "1500000000001"),
                address("3", "Cher", "1500000000002")));
        List<String> ids = new ArrayList<>();
        for (Address address : AddressSorter.sortByMode(addresses, mode)) {
            ids.add(address.getContactId());
        }
        return ids;
    }

    @Test
    public void sortsByFirstNameLastNameAndDate() {
        assertEquals(Arrays.asList("2", "1", "3"), sortedIds(1));
        // Without a last name, the first name stands in for it.
        assertEquals(Arrays.asList("3", "2", "1"), sortedIds(2));
        assertEquals(Arrays.asList("1", "3", "2"), sortedIds(3));
    }

    @Test
    public void sortsByDateWithAddressesThatHaveNoDate() {
        // A contact the phone kept no update time for has no label.
        ArrayList<Address> addresses = new ArrayList<>();
        for (int i = 0; i < 34; i++) {
            addresses.add(address("" + i, "Ann Lee", i % 3 == 0 ? null : "" + (1500000000000L + i * 7919 % 34)));
        }
        ArrayList<Address> sorted = AddressSorter.sortByMode(addresses, 3);
        assertEquals("1500000000033", sorted.get(0).getCreationTime());
        assertEquals("1500000000001", sorted.get(21).getCreationTime());
        assertEquals(null, sorted.get(33).getCreationTime());
    }
}
