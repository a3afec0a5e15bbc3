/*
 * Each public method picks an icon and an action id, then addRow builds the views: a horizontal
 * row holding a vertical label and value pair that takes the spare width, followed by the icon.
 * build serves the ordinary section kinds with built-in icons and action id base + 3.
 * buildWhatsAppRow first looks up the contact's WhatsApp call entries and, when one matches the
 * number, uses that entry's row id as the action id. The row, then a divider if asked for, is
 * appended to the container, and RowViews hands the created views back to the caller.
 */
package batman.android.addressbooks.view;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import batman.android.addressbook.R;
import batman.android.addressbooks.util.AppUtils;

/**
 * Builds one row of the address detail screen: a label over a value, an action icon at the end,
 * and a divider under the row when asked. Ids are taken from the base id the caller passes: the
 * row gets base, the label base + 1, the value base + 2 and the action icon base + 3.
 */
public class RowBuilder
{
    /**
     * Data rows are matched on this MIME type by exact equality in the query below.
     */
    private static final String WHATSAPP_CALL_TYPE = "vnd.android.cursor.item/vnd.com.whatsapp.voip.call";

    /**
     * The views of one built row. getIds() holds the ids of the label, the value and the action
     * icon, in that order.
     */
    public static class RowViews
    {
        /**
         * Holds three ids only; the row's own id, the base, is not among them.
         */
        private int[] ids;
        private TextView labelView, valueView;
        private ImageView actionView;

        RowViews(int[] ids, TextView labelView, TextView valueView, ImageView actionView)
        {
            this.ids = ids;
            this.labelView = labelView;
            this.valueView = valueView;
            this.actionView = actionView;
        }

        public int[] getIds()
        {
            return ids;
        }

        public TextView getLabelView()
        {
            return labelView;
        }

        public TextView getValueView()
        {
            return valueView;
        }

        public ImageView getActionView()
        {
            return actionView;
        }
    }

    /**
     * type is the section kind of the detail screen: 1 address, 2 e-mail, 3 phone, 4 date,
     * 5 website, 6 messenger. The action icon shows directions for an address, a message for a
     * phone and a letter for an e-mail; other kinds show none. The long-click listener goes on
     * the label and the value; margins are left, top, right, bottom of the row.
     */
    public RowViews build(View.OnLongClickListener longClickListener, Context context, int type, int baseId,
                          String label, String value, int labelWidth, int valueWidth, LinearLayout container,
                          boolean hasDivider, int gravity, int[] margins)
    {
        // Icon 0 means none: kinds 4, 5 and 6 get a null drawable, which leaves an empty icon view
        // that still takes up its padding.
        int icon = 0;
        if (type == 1) icon = R.drawable.ic_directions_black_24dp;
        else if (type == 2) icon = R.drawable.ic_email_black_24dp;
        else if (type == 3) icon = R.drawable.ic_message_black_24dp;
        Drawable drawable = (icon != 0) ? ContextCompat.getDrawable(context, icon) : null;
        // Example: baseId 100 gives the row id 100, label 101, value 102 and icon 103.
        return addRow(longClickListener, context, baseId, label, value, labelWidth, valueWidth, container,
                hasDivider, gravity, margins, drawable, baseId + 3);
    }

    /**
     * Builds the WhatsApp row of a phone number: tapping the label or value calls through
     * WhatsApp and the action icon opens a chat. Returns null when the contact has no WhatsApp
     * entry for this number. The third id is that entry's row id in the contacts data table, which
     * the caller puts in the WhatsApp call URI.
     */
    public RowViews buildWhatsAppRow(String contactId, View.OnLongClickListener longClickListener, Context context,
                                     int baseId, String phone, int labelWidth, int valueWidth,
                                     LinearLayout container, boolean hasDivider, int gravity, int[] margins)
    {
        int dataId = -1;
        // Selects every data row of this contact with the WhatsApp call MIME type; _ID is column 0
        // and DATA1 is column 1, and the loop reads them by those indexes.
        Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[] { ContactsContract.Data._ID, ContactsContract.Data.DATA1 },
                ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                new String[] { contactId, WHATSAPP_CALL_TYPE }, null);
        // The first entry whose number matches wins, and the rest are not read.
        while (cursor != null && cursor.moveToNext())
        {
            // DATA1 holds the WhatsApp id, the number followed by "@s.whatsapp.net".
            String number = cursor.getString(1).split("@")[0];
            // PhoneNumberUtils.compare matches loosely rather than by exact string, so formatting
            // differences between the stored id and the shown number need not block a match.
            if (PhoneNumberUtils.compare(number, phone))
            {
                // The entry's row id is read as an int and later becomes the icon view's id.
                dataId = cursor.getInt(0);
                break;
            }
        }
        // The cursor is closed on both the found and the not-found path before anything is built.
        if (cursor != null) cursor.close();
        // -1 survives only when the query returned null or no entry matched; nothing is added to
        // the container then.
        if (dataId == -1) return null;
        // The label is the WhatsApp string resource rather than caller text, and the value is the
        // number exactly as passed in.
        return addRow(longClickListener, context, baseId, context.getString(R.string.whatsapp), phone, labelWidth,
                valueWidth, container, hasDivider, gravity, margins, AppUtils.getWhatsAppIcon(context), dataId);
    }

    private RowViews addRow(View.OnLongClickListener longClickListener, Context context, int baseId, String label,
                            String value, int labelWidth, int valueWidth, LinearLayout container,
                            boolean hasDivider, int gravity, int[] margins, Drawable icon, int actionId)
    {
        // Both text views get zero padding; spacing comes from the row margins and the icon
        // padding.
        int[] noPadding = { 0, 0, 0, 0 };
        // The cast on the next line requires that this layout already carries
        // LinearLayout.LayoutParams, and margins must hold at least four values.
        LinearLayout row = ViewUtils.createLinearLayout(baseId, context);
        ((LinearLayout.LayoutParams) row.getLayoutParams()).setMargins(margins[0], margins[1], margins[2], margins[3]);

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        // Width 0 with weight 1 gives the text column all the space the icon leaves, so long
        // values wrap instead of pushing the icon out.
        texts.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        TextView labelView = TextViewFactory.createTextView(context, label, labelWidth, baseId + 1,
                context.getResources().getDimension(R.dimen.font_size14), gravity, noPadding,
                ContextCompat.getColor(context, R.color.dark_grey));
        TextView valueView = TextViewFactory.createTextView(context, value, valueWidth, baseId + 2,
                context.getResources().getDimension(R.dimen.font_size17), gravity, noPadding,
                ContextCompat.getColor(context, R.color.black));
        // Only the two texts get the long-click listener; the icon view gets no listener here, so
        // callers wire it through the returned views or ids.
        labelView.setOnLongClickListener(longClickListener);
        valueView.setOnLongClickListener(longClickListener);
        texts.addView(labelView);
        texts.addView(valueView);

        ImageView actionView = new ImageView(context);
        actionView.setId(actionId);
        actionView.setImageDrawable(icon);
        // The dimension comes back in pixels and is truncated to an int for use as padding.
        int iconPadding = (int) context.getResources().getDimension(R.dimen.size10dp);
        actionView.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
        actionView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        row.addView(texts);
        row.addView(actionView);
        // Adding the row before the divider keeps each divider directly under its own row in the
        // container.
        container.addView(row);
        if (hasDivider) container.addView(ViewUtils.createDivider(context));

        // A new ids array is made on every call.
        return new RowViews(new int[] { baseId + 1, baseId + 2, actionId }, labelView, valueView, actionView);
    }
}
