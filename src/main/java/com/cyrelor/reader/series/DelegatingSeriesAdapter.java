/*
 * Shows a list of SkuInfo entries in a RecyclerView and hands creating and binding each row to a
 * SubscriptionAdapter delegate. Through SkuSource, it also exposes the same entries by index.
 * setItemDelegate must run before the list lays out any rows, because onCreateViewHolder and
 * onBindViewHolder both call the delegate directly.
 */
package com.cyrelor.reader.series;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrelor.reader.billing.SkuViewHolder;
import com.cyrelor.reader.billing.SubscriptionAdapter;
import com.cyrelor.reader.callbacks.SkuSource;
import com.cyrelor.reader.sku.SkuInfo;

import java.util.List;

public class DelegatingSeriesAdapter extends RecyclerView.Adapter<SkuViewHolder> implements SkuSource {
    private List<SkuInfo> items;
    private SubscriptionAdapter itemDelegate;

    @Override
    public void onBindViewHolder(SkuViewHolder seriesSkuViewHolder, int position) {
        SkuInfo sku = skuAt(position);
        itemDelegate.bindSku(sku, seriesSkuViewHolder);
    }

    @Override
    public SkuViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return itemDelegate.onCreateViewHolder(viewGroup, viewType);
    }

    public void setItemDelegate(SubscriptionAdapter itemDelegate) {
        this.itemDelegate = itemDelegate;
    }

    public void setItems(final List<SkuInfo> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public SkuInfo skuAt(int index) {
        // With no list set, this returns null instead of throwing. An index outside a list that is
        // set still throws from List.get.
        return this.items == null ? null : this.items.get(index);
    }

    @Override
    public int getItemCount() {
        return items == null? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row reports view type 1, so the delegate's onCreateViewHolder receives 1 for each
        // holder it builds.
        return 1;
    }
}
