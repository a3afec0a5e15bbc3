/*
 * Keeps sets of suggestion strings, one per item type, in AddressCache's permanent storage, behind
 * a singleton that is created on first use.
 */
package batman.android.addressbook.support;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class SuggestionStore {
    private String TAG = SuggestionStore.class.getSimpleName();
    private static SuggestionStore instance;

    /**
     * Synchronized, so two threads making the first call at the same time still get a single
     * instance.
     */
    public static synchronized SuggestionStore getInstance() {
        if (instance == null) {
            instance = new SuggestionStore();
        }

        return instance;
    }

    public Set<String> loadEntries(String itemType, Context context) {
        return AddressCache.getInstance().getPermanentlyStoredIds(itemType, context);
    }

    public void addEntry(String itemType, String value, Context context) {
        try {
            AddressCache cache = AddressCache.getInstance();

            // Works on a copy, so the set returned by the cache is not changed. The set is written
            // back only when the value is new, so a duplicate causes no store. Any failure,
            // including a null set from the cache, is logged and the value is dropped.
            Set<String> values = new HashSet<String>();
            values.addAll(cache.getPermanentlyStoredIds(itemType, context));

            if (!values.contains(value)) {
                values.add(value);
                cache.permanentlyStoreIds(itemType, values, context);
            }
        } catch (Exception e) {
            Logger.error(TAG, "addToStorage exception: " + e);
        }
    }
}
