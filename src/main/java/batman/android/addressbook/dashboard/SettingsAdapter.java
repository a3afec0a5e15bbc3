/*
 * Feeds a list of SettingItem objects to a list view, one row per item with its title and icon.
 * Row views are reused through a holder kept in each view's tag.
 */
package batman.android.addressbook.dashboard;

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

    private LayoutInflater inflater;
    private ArrayList<SettingItem> items;
    private Context context;

    public SettingsAdapter(Context ctx, ArrayList<SettingItem> objects) {
        this.inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = ctx;
        // The list is kept by reference, not copied; later changes show after
        // notifyDataSetChanged.
        this.items = objects;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        SettingsViewHolder holder = null;

        // A new row is inflated only when no recycled view is offered; the holder in its tag
        // spares later findViewById calls.
        if (view == null) {
            holder = new SettingsViewHolder();
            // With a null parent, the row root's layout_ parameters are not applied.
            view = inflater.inflate(R.layout.settings_adapter_single, null);
            holder.iconImage = (ImageView) view.findViewById(R.id.settings_im);
            holder.titleText = (TextView) view.findViewById(R.id.tv_settings);
            view.setTag(holder);
        } else holder = (SettingsViewHolder) view.getTag();

        holder.titleText.setText(items.get(position).getTitle());
        holder.iconImage.setImageResource(items.get(position).getIconRes());

        return view;
    }

    static class SettingsViewHolder {
        TextView titleText;
        ImageView iconImage;
    }
}
