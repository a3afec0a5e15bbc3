package batman.android.addressbooks.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import batman.android.addressbook.R;
import batman.android.addressbooks.util.Logger;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Shows an ad row at position 0 in front of the wrapped rows. Every delegated call subtracts 1
 * from the position, so wrapped row n appears here at n + 1.
 */
public class AdInsertingAdapter extends BaseAdapter {
    private final BaseAdapter wrapped;


    private LayoutInflater inflater;
    private Context context;

    // wraps the given adapter and shows an ad row at position 0, in front of the wrapped items
    public AdInsertingAdapter(Context context, BaseAdapter wrapped) {
        this.context = context;
        this.wrapped = wrapped;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passes the wrapped adapter's change and invalidation events on to this adapter's
        // observers. Without it, the list would keep the old count after the wrapped data changes.
        wrapped.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                super.onInvalidated();
                notifyDataSetInvalidated();
            }
        });
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Must stay false because row 0 is never enabled, so the list has to ask isEnabled for
        // each row.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Row 0 cannot be clicked. Any other row takes its enabled state from wrapped row position
        // - 1.
        return position != 0 && wrapped.isEnabled(position - 1);

    }

    // get total count of this adapter
    @Override
    public int getCount() {
        // One more than the wrapped count, so an empty wrapped adapter still gives a single row,
        // the ad.
        return wrapped.getCount() + 1;
    }

    @Override
    public Object getItem(int i) {
        return wrapped.getItem(i - 1);
    }

    @Override
    public long getItemId(int i) {
        return wrapped.getItemId(i - 1);
    }

    // the first row holds the ad, the rest come from the wrapped adapter
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (i == 0) {
            if (view == null) {
                // The ad is built and requested only when no recycled view is passed in. A
                // recycled row-0 view is returned as it is and keeps its ad.
                view = inflater.inflate(R.layout.admob_native_home, null);

                try {
                    final AdView adView = (AdView) view.findViewById(R.id.listview_native_adView);
                    final LinearLayout container = (LinearLayout) view.findViewById(R.id.native_ad_container);

                    final AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                            context.getResources().getDimensionPixelSize(R.dimen.size80dp));

                    AdRequest adRequest = new AdRequest.Builder().build();
                    adView.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
                    adView.setFocusable(false);
                    adView.loadAd(adRequest);

                    adView.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            Logger.debug("AD: ", "AD: loaded");
                            // The container gets its height from size80dp and the ad view is shown
                            // only here. notifyDataSetChanged then makes the list lay the row out
                            // again at its new size.
                            container.setLayoutParams(params);
                            adView.setVisibility(View.VISIBLE);
                            notifyDataSetChanged();
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            super.onAdFailedToLoad(errorCode);

                            Logger.debug("AD: ", "AD: failed");
                        }
                    });
                } catch (Exception exp) {
                    // A failure while setting up the ad is only logged. The inflated view is still
                    // returned, so row 0 always has a view.
                    Logger.error("AdMobListAdapter", "getView exp: " + exp);
                }
            }

            return view;
        } else {

            // Recycled views for content rows go straight to the wrapped adapter at the shifted
            // position.
            return wrapped.getView(i - 1, view, viewGroup);
        }

    }

    /**
     * Returns the number of types of Views that will be created by getView.
     */
    @Override
    public int getViewTypeCount() {
        //return 2 (One type for the ads, one type for the content) OR
        // 1 + number of content types if wrapping heterogeneous list
        return wrapped.getViewTypeCount() + 1;
    }

    /**
     * Get the type of View that will be created by getView (int) for the specified item.
     */
    @Override
    public int getItemViewType(int i) {
        return i == 0 ? 0 : wrapped.getItemViewType(i - 1);
    }
}
