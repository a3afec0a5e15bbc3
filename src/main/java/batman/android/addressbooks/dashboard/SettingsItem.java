/*
 * Holds a settings row's display name and icon resource id, both set once by the constructor and
 * afterward only read through the getters.
 */
package batman.android.addressbooks.dashboard;

/**
 * One row of the settings list: its name and its icon.
 */
public class SettingsItem {
    private String name;
    private int iconResId;

    public SettingsItem(String name, int iconResId) {
        this.name = name;
        this.iconResId = iconResId;
    }

    public String getName() {
        return name;
    }

    public int getIconResId() {
        return iconResId;
    }
}
