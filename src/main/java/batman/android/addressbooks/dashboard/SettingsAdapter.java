/*
 * Backs a ListView of settings entries, showing each SettingsItem as an icon and a name. getView
 * inflates a row only when no recycled view is offered. It keeps the looked-up views in a holder
 * stored in the row's tag, so a reused row skips findViewById.
 */
package batman.android.addressbooks.dashboard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import batman.android.addressbook.R;

import java.util.ArrayList;

public class SettingsAdapter extends BaseAdapter {
    private ArrayList<SettingsItem> items;
    private Context context;
    private LayoutInflater inflater;

    public SettingsAdapter(Context context, ArrayList<SettingsItem> items) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids do not tell rows apart. Use position instead.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        SettingsViewHolder holder = null;
        if (convertView == null) {
            holder = new SettingsViewHolder();
            // Because the parent is null, layout_* attributes on the row layout's root are not
            // applied from the list.
            view = inflater.inflate(R.layout.settings_adapter_single, null);
            holder.iconView = (ImageView) view.findViewById(R.id.settings_im);
            holder.nameView = (TextView) view.findViewById(R.id.tv_settings);
            view.setTag(holder);
        } else {
            holder = (SettingsViewHolder) convertView.getTag();
        }
        // Both fields are set on every call, since a recycled row may still show a different item.
        holder.nameView.setText(items.get(position).getName());
        holder.iconView.setImageResource(items.get(position).getIconResId());
        return view;
    }

    static class SettingsViewHolder {
        ImageView iconView;
        TextView nameView;
    }
}
