package batman.android.addressbooks.effects;

/**
 * Supplies a text value and a numeric value for a pair of indices.
 */
public interface ValueLookup {
    /**
     * Both methods take the row's position first, then a scroll position.
     */
    String getText(int position, int scrollPosition);

    int getNumber(int position, int scrollPosition);
}
