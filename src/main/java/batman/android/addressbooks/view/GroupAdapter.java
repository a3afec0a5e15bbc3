/*
 * Adapter for a list of group rows, each with a name label and a checkbox. Row views are recycled
 * through a ViewHolder stored in the view tag. Each checkbox change is passed to the registered
 * OnGroupCheckedListener along with the row position. The adapter does not update the GroupItem
 * itself, so the listener owns that state.
 */
package batman.android.addressbooks.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import batman.android.addressbook.R;

import java.util.ArrayList;

public class GroupAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ArrayList<GroupItem> groups = new ArrayList<GroupItem>();

	public GroupAdapter(Context context, ArrayList<GroupItem> groups) {
		// Copies the items into the adapter's own list, whereas setGroups keeps the caller's list
		// object.
		this.groups.addAll(groups);
		this.inflater = LayoutInflater.from(context);
	}

	private OnGroupCheckedListener listener;
	
	public void setListener (OnGroupCheckedListener l){
		listener = l;
	}

	public interface OnGroupCheckedListener {
		public void onGroupChecked(boolean isChecked, int position);
	}

	/**
	 * Holds whichever row was bound last, since getView overwrites it on each call.
	 */
	public ViewHolder holder;

	public class ViewHolder {
		TextView label;
		CheckBox checkBox;
	}

	public void setGroups(ArrayList<GroupItem> g) {
		this.groups = g;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return groups.size();
	}

	@Override
	public Object getItem(int position) {
		return groups.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View v, ViewGroup parent) {
		if (v == null) {
			v = inflater.inflate(R.layout.group_drop_down_row, null);
			holder = new ViewHolder();
			holder.label = (TextView) v.findViewById(R.id.group_SelectOption);
			holder.checkBox = (CheckBox) v.findViewById(R.id.group_checkbox);

			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		// A focusable checkbox would take focus from the list row and block the row's own clicks.
		holder.checkBox.setFocusable(false);
		// The listener is attached before setChecked, so binding a recycled row whose checked
		// state differs reports that change for the new position.
		holder.checkBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						listener.onGroupChecked(isChecked, position);
					}
				});

		holder.checkBox.setChecked(groups.get(position).isSelected());
		holder.label.setText(groups.get(position).getName());
		return v;

	}
}
