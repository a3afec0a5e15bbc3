/*
 * Plain holder for one group's name and whether it is selected, as shown by GroupAdapter rows.
 */
package batman.android.addressbooks.view;

public class GroupItem {
	private String name = null;
	private boolean selected = false;
	
	public GroupItem (String name, boolean selected){
		this.name = name;
		this.selected = selected;
	}
	
	public String getName() {
		return name;
	}
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	public boolean isSelected() {
		return selected;
	}
}
