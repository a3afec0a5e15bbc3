/*
 * ProfileImageView with no behaviour of its own; the two constructors just forward, so it can be
 * made in code or inflated from layout XML.
 */
package batman.android.addressbooks.views;

import android.content.Context;
import android.util.AttributeSet;

import batman.android.addressbooks.view.ProfileImageView;

/**
 * The signed-in account's round photo in the drawer header.
 */
public class HeaderImageView extends ProfileImageView {

    public HeaderImageView(Context context) {
        super(context);
    }

    public HeaderImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
