/*
 * Wraps another list adapter and shows a banner ad as an extra first row above the wrapped rows.
 * Every position after 0 is shifted down by one and handed to the wrapped adapter. The wrapped
 * adapter's change and invalidation events are relayed to this adapter's own observers. The ad row
 * is inflated once and starts loading an ad; when the ad arrives, the row gets its height, is made
 * visible and the list is refreshed.
 */
package batman.android.addressbook.adapter;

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
import batman.android.addressbook.support.Logger;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class AdListAdapter extends BaseAdapter {

	private final BaseAdapter			wrappedAdapter;
    private Context context;

    private LayoutInflater inflater;

	public AdListAdapter(Context context, BaseAdapter wrapped) {

		wrappedAdapter = wrapped;
        this.context = context;

        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Relaying the wrapped adapter's events makes the list redraw when the underlying data
		// changes, since the list observes only this adapter.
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

		// Reported false because the ad row at position 0 is never enabled; see isEnabled.
		return false;
	}

	@Override
	public int getCount() {

		// One extra row for the ad, so an empty wrapped adapter still yields a count of 1.
		return wrappedAdapter.getCount() + 1;
	}

	@Override
	public Object getItem(int position) {

		return wrappedAdapter.getItem(position - 1);
	}

	@Override
	public long getItemId(int position) {

		return wrappedAdapter.getItemId(position - 1);
	}

	@Override
	public int getItemViewType(int position) {

		// Position 0 is the ad row; any other position maps one lower, so position 3 becomes
		// wrapped row 2.
		return position == 0 ? 0 : wrappedAdapter.getItemViewType(position - 1);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

        if (position == 0) {
            // The ad view is built and its load started only when there is no view to reuse; a
            // recycled row for position 0 is returned as it is.
            if (convertView == null){
                convertView = this.inflater.inflate(R.layout.admob_native_home, null);
                try {
                    final com.google.android.gms.ads.AdView adView =
                            (com.google.android.gms.ads.AdView)convertView.findViewById(R.id.listview_native_adView);

                    final LinearLayout adContainer = (LinearLayout) convertView.findViewById(R.id.native_ad_container);
                    // The container is given this height only once an ad has loaded, in onAdLoaded
                    // below.
                    final AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, context.getResources().getDimensionPixelSize(R.dimen.size80dp));

                    // Create an ad request.

                    AdRequest adRequest = new AdRequest.Builder()
                            .build();

                    adView.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
                    adView.setFocusable(false);

                    // Start loading the ad in the background.

                    adView.loadAd(adRequest);
                    adView.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            Logger.debug("AD: ", "AD: loaded");
                            adContainer.setLayoutParams(params);
                            adView.setVisibility(View.VISIBLE);
                            // Refreshing the list makes it lay out the ad row again at its new
                            // height.
                            notifyDataSetChanged();

                        }

                        @Override
                        public void onAdFailedToLoad(int i) {
                            super.onAdFailedToLoad(i);
                            Logger.debug("AD: ", "AD: failed");
                        }
                    });

                } catch(Exception g){
                    Logger.error("AdMobListAdapter", "getView exp: " + g);
                }
            }
            return convertView;
        } else {
            return wrappedAdapter.getView(position - 1, convertView, parent);
        }

	}

	@Override
	public int getViewTypeCount() {

		// One extra view type for the ad row, added to the wrapped adapter's own types.
		return 1 + wrappedAdapter.getViewTypeCount();
	}

	@Override
	public boolean isEnabled(int position) {

		return position == 0 ? false : wrappedAdapter.isEnabled(position - 1);
	}

}
