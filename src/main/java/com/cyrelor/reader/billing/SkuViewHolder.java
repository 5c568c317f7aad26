/*
 * Holds the views of one subscription row and reports buy-button taps, as the row's adapter
 * position, to an OnSkuClickListener, which SubscriptionAdapter turns into a purchase.
 */
package com.cyrelor.reader.billing;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrelor.reader.R;

public class SkuViewHolder extends RecyclerView.ViewHolder {

    public Button buyButton;
    public TextView titleView;
    public TextView priceView;
    public TextView descriptionView;
    public ImageView iconView;


    public SkuViewHolder(View view, OnSkuClickListener callback) {
        super(view);
        this.titleView = view.findViewById(R.id.subscription_title);
        this.priceView = view.findViewById(R.id.subscription_price);
        this.descriptionView = view.findViewById(R.id.subscription_description);
        this.iconView = view.findViewById(R.id.sku_icon);

        this.buyButton = view.findViewById(R.id.subscription_button_view);
        // Only the button is null-checked, so a layout without it still builds a holder but never
        // reports taps.
        if (buyButton != null) {
            buyButton.setOnClickListener(v -> onButtonClick(callback, v));
        }
    }

    private void onButtonClick(OnSkuClickListener callback, View v) {
        // The position is read at tap time, so it follows the row even if the list shifted after
        // binding.
        callback.onSkuClick(getAdapterPosition());
    }

    public interface OnSkuClickListener {

        void onSkuClick(int position);

    }
}
