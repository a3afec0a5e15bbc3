package batman.android.addressbooks.effects;

/**
 * Supplies a text value and a numeric value for a pair of indices.
 */
public interface ValueLookup {
    /**
     * Both methods take the column first, then the row.
     */
    String getText(int column, int row);

    int getNumber(int column, int row);
}
