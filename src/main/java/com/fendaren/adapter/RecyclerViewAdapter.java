/*
 * Binds a mixed list to a grid. Each item's class picks its view type, onCreateViewHolder inflates
 * the matching layout, and onBindViewHolder fills it: ad assets for a native ad, or a thumbnail
 * loaded through the shared ImageLoader for an Image. The list is held by reference, so the owner
 * adds items to it and notifies the adapter itself.
 */
package com.fendaren.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;
import com.fendaren.R;
import com.fendaren.helper.RequestQueueService;
import com.fendaren.model.Image;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.util.List;

/**
 * The image grid: an Image is a square thumbnail, a UnifiedNativeAd a full-width ad row.
 */
public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int IMAGE_VIEW_TYPE = 0;
    private static final int NATIVE_AD_VIEW_TYPE = 1;

    private final Context context;
    private final List<Object> recyclerListItems;

    public RecyclerViewAdapter(Context context, List<Object> recyclerListItems) {
        this.context = context;
        this.recyclerListItems = recyclerListItems;
    }

    @Override
    public int getItemViewType(int position) {
        // Anything that is not a native ad is taken as an Image, and onBindViewHolder casts it so.
        return recyclerListItems.get(position) instanceof UnifiedNativeAd ? NATIVE_AD_VIEW_TYPE : IMAGE_VIEW_TYPE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        if (viewType == NATIVE_AD_VIEW_TYPE) {
            // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclasses. The ad
            // layout's root must be a UnifiedNativeAdView, since onBindViewHolder casts it.
            return new RecyclerView.ViewHolder(inflater.inflate(R.layout.item_native_ad, parent, false)) {
            };
        }
        // The root of item_image must be a NetworkImageView. Its height is a third of the grid's
        // width: a 1080 px wide grid gives 360 px cells.
        View cell = inflater.inflate(R.layout.item_image, parent, false);
        // Three columns of square cells.
        cell.getLayoutParams().height = parent.getWidth() / 3;
        return new RecyclerView.ViewHolder(cell) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object item = recyclerListItems.get(position);
        if (item instanceof UnifiedNativeAd) {
            UnifiedNativeAd nativeAd = (UnifiedNativeAd) item;
            UnifiedNativeAdView adView = (UnifiedNativeAdView) holder.itemView;
            TextView headline = adView.findViewById(R.id.ad_headline);
            headline.setText(nativeAd.getHeadline());
            // The headline view is registered with the ad view before setNativeAd, the call that
            // ties the ad to its registered asset views.
            adView.setHeadlineView(headline);
            adView.setNativeAd(nativeAd);
        } else {
            ((NetworkImageView) holder.itemView).setImageUrl(((Image) item).getImageThumb(),
                    RequestQueueService.getImageLoader(context));
        }
    }

    @Override
    public int getItemCount() {
        return recyclerListItems.size();
    }
}
