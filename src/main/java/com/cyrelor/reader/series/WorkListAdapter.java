/*
 * Binds WorkDownloader entries to list rows. Each row shows a title, date, cover, feature icons,
 * subscription name, badge, and read and remove buttons. ListViewHolder observes the downloader of
 * its row and extends the inherited update. With no download status, update uses the work's
 * availability and purchase state to decide whether to show an unavailable notice. When the status
 * phase is COMPLETE, it shows the remove button instead. Tapping remove deletes the work through
 * ContentManager, records two events, refreshes the download status and redraws the row. Detaching
 * from the RecyclerView clears the observers on every downloader in the current list.
 */
package com.cyrelor.reader.series;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrelor.base.Application;
import com.cyrelor.base.WorkDownloader;
import com.cyrelor.base.bundle.BundleSource;
import com.cyrelor.base.bundle.ContentManager;
import com.cyrelor.base.billing.BillingManager;
import com.cyrelor.base.core.util.EventTracker;
import com.cyrelor.base.net.models.Features;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.reader.R;
import com.cyrelor.reader.WorkActivity;
import com.cyrelor.reader.views.WorkViewHolder;

import java.util.LinkedList;
import java.util.List;
import java.util.Observable;

public class WorkListAdapter extends RecyclerView.Adapter<WorkListAdapter.ListViewHolder> {
    /**
     * The list is stored as given, not copied; it must not be null for getItemCount and
     * onDetachedFromRecyclerView.
     */
    private List<WorkDownloader> items;
    private final Context context;

    public WorkListAdapter(final Context context, final List<WorkDownloader> itemsList) {
        this.context = context;
        items = itemsList;
    }

    /**
     * Holds one list row. coverView and readButton are inherited from WorkViewHolder and assigned
     * here, and readButton's controller is how this holder finds its current downloader.
     */
    public static class ListViewHolder extends WorkViewHolder {
        private final TextView titleView;
        private final TextView dateView;
        private final View contentFrame;
        private final TextView unavailableView;
        /**
         * This container is emptied and refilled on each bind, one ImageView per enabled feature.
         */
        private final LinearLayout featureIcons;

        private final Button removeButton;
        private final TextView subscriptionView;
        private final TextView badgeView;

        public ListViewHolder(View view) {
            super(view);
            contentFrame = view.findViewById(R.id.content_frame);
            titleView = view.findViewById(R.id.series_work_title);
            dateView = view.findViewById(R.id.series_work_date);
            coverView = view.findViewById(R.id.cover);
            unavailableView = view.findViewById(R.id.unavailable);
            featureIcons = view.findViewById(R.id.series_work_feature_icons);
            readButton = view.findViewById(R.id.read);
            removeButton = view.findViewById(R.id.remove);
            subscriptionView = view.findViewById(R.id.subscription_name);
            badgeView = view.findViewById(R.id.badge_textview);
        }


        /**
         * This is the onClick listener set on the remove button.
         */
        public void onRemoveClicked() {
            // The controller comes from the read button, so it is set only after onBindViewHolder
            // has run for this holder.
            WorkDownloader controller = this.readButton.getController();
            Context context = removeButton.getContext();

            if (removeButton != null && controller != null && context != null) {
                // The id is read before deletion and reused for both tracking calls.
                final String workId = controller.work.id;
                ContentManager.getInstance().deleteWork(workId);

                // Track event
                EventTracker.getInstance().trackWorkDeleted(workId);

                // Track Browse specific event
                EventTracker.getInstance().trackBrowseWorkDeleted(workId);

                // The status is refreshed before update because update reads
                // controller.downloadStatus to decide what to show.
                controller.refreshDownloadStatus();
                // update button/progress bar states
                update(controller, null);

                // Update remove button
                removeButton.setVisibility(View.INVISIBLE);
            } else {
                timber.log.Timber.e("controller, context, or removeButton is null onRemoveClicked()");
            }
        }

        @Override
        public void update(Observable observable, Object o) {
            // The inherited update runs first, and list-only state is layered on top.
            // Notifications whose source is not a WorkDownloader stop after the inherited part.
            super.update(observable, o);

            Work work = null;
            WorkDownloader controller = null;

            // This method only ever makes the notice and the remove button visible. Hiding them is
            // left to onBindViewHolder and onRemoveClicked.
            if (observable instanceof WorkDownloader) {
                controller = (WorkDownloader) observable;
            }
            if (controller == null) {
                return;
            }
            // A null status leads to the availability check. A non-null status only matters here
            // when its phase is COMPLETE, which reveals the remove button.
            BundleSource.LoadStatus status = controller.downloadStatus;
            if (status == null) {
                work = controller.work;
                Work.Availability availability = work.availability();

                if (availability == Work.Availability.AVAILABLE) {
                    // Check price/purchase state
                    if (work.paid) {
                        BillingManager.SkuInfo skuInfo = controller.findPurchase();
                        // A paid, available work is marked unavailable only when four conditions
                        // all hold: purchasesEmpty is false, a SkuInfo was found, it reports no
                        // purchase, and its details are null.
                        if (!controller.purchasesEmpty && skuInfo != null && !skuInfo.hasPurchase() && skuInfo.details == null) {
                            unavailableView.setVisibility(View.VISIBLE);
                        }
                    }
                } else if (!work.preRelease()) { // pre-release works are not marked unavailable
                    unavailableView.setVisibility(View.VISIBLE);
                    // Text is set only for these two availability values. For any other
                    // non-available value, the notice appears with whatever text the view already
                    // holds.
                    if (availability == Work.Availability.NOT_AVAILABLE_REGION)
                        unavailableView.setText(R.string.series_unavailable_geo);
                    else if (availability == Work.Availability.NOT_AVAILABLE)
                        unavailableView.setText(R.string.series_unavailable_default);
                }
            } else if (status.getPhase() == BundleSource.LoadStatus.LoadPhase.COMPLETE) {

                removeButton.setVisibility(View.VISIBLE);
            }
        }

    }


    /**
     * Each call adds a new ImageView with the drawable as its background. Every icon in one bind
     * shares the same LayoutParams, so each gets the same end margin.
     */
    private void addFeatureIcon(int id, ListViewHolder listViewHolder, LinearLayout.LayoutParams layoutParams) {
        ImageView imageView = new ImageView(this.context);
        imageView.setBackgroundResource(id);
        imageView.setLayoutParams(layoutParams);
        listViewHolder.featureIcons.addView(imageView);
    }

    private void openWork(Work work, View view) {
        Intent i = WorkActivity.createIntent(context, work.id);
        context.startActivity(i);
    }

    @Override
    public void onBindViewHolder(ListViewHolder listViewHolder, int position) {

        // Each position maps to one WorkDownloader, and the work it holds supplies all text and
        // icons for the row.
        WorkDownloader controller = items.get(position);

        Work work = controller.work;

        listViewHolder.titleView.setText(work.subName);
        listViewHolder.dateView.setText(DateFormat.format("MMMM d, yyyy", work.released));

        listViewHolder.bindWork(work, context);

        // Reset before the initial update, so a recycled holder shows this button and the
        // unavailable notice only if this controller's state asks for them.
        listViewHolder.removeButton.setVisibility(View.INVISIBLE);
        listViewHolder.unavailableView.setVisibility(View.GONE);
        // The listener is reassigned on each bind, and the lambda captures this holder, so removal
        // acts on whatever controller readButton holds at click time.
        listViewHolder.removeButton.setOnClickListener((view) -> {
            listViewHolder.onRemoveClicked();
        });

        // A recycled holder stops observing the downloader of the work it showed before.
        if (listViewHolder.readButton.getController() != null) {
            listViewHolder.readButton.getController().deleteObserver(listViewHolder);
        }
        controller.addObserver(listViewHolder);

        listViewHolder.readButton.setController(controller);
        // Calling update with a null argument draws the current state now. Because the observer
        // was added just before, any later change also reaches this holder.
        listViewHolder.update(controller, null);

        listViewHolder.readButton.setOnClickListener((view) -> {
            listViewHolder.onReadClicked();
        });

        // The lambda captures this position's work, so a recycled row opens the work it now shows.
        listViewHolder.contentFrame.setOnClickListener((view) -> {
            openWork(work, view);
        });

        // The icons are cleared first, or a recycled row would keep the previous work's icons next
        // to the new ones.
        listViewHolder.featureIcons.removeAllViews();
        Features features = work.features;
        if (features != null && features.numberOfFeatures() > 0) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // getDimension returns a float in pixels, and the cast truncates it; for example, 10.5
            // becomes a margin of 10.
            layoutParams.setMarginEnd((int) (this.context.getResources().getDimension(R.dimen.series_work_margin)));
            // Icons are added in a fixed order whenever their flags are set: motion, pano,
            // parallax, sound, spread.
            if (work.features.motion)
                addFeatureIcon(R.drawable.feature_motion, listViewHolder, layoutParams);

            if (work.features.pano)
                addFeatureIcon(R.drawable.feature_pano, listViewHolder, layoutParams);

            if (work.features.parallax)
                addFeatureIcon(R.drawable.feature_parallax, listViewHolder, layoutParams);

            if (work.features.sound)
                addFeatureIcon(R.drawable.feature_sound, listViewHolder, layoutParams);

            if (work.features.spread)
                addFeatureIcon(R.drawable.feature_spread, listViewHolder, layoutParams);
        }

        // The view is hidden first, so a recycled row shows the store's subscription name only
        // with an active subscription and a work listing at least one subscription.
        listViewHolder.subscriptionView.setVisibility(View.GONE);
        if (((Application) Application.getAppContext()).getSubscriptionStore().hasActiveSubscription()) {

            if (!work.subscriptions.isEmpty()) {
                String subscriptionName = ((Application) Application.getAppContext()).getSubscriptionStore().getSubscriptionName();
                listViewHolder.subscriptionView.setText(subscriptionName);
                listViewHolder.subscriptionView.setVisibility(View.VISIBLE);
            }
        }

        String badge = work.badge;
        // A null or empty badge leaves the view hidden, because TextUtils.isEmpty treats both the
        // same way.
        listViewHolder.badgeView.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(badge))
        {
            listViewHolder.badgeView.setText(badge);
            listViewHolder.badgeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public ListViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.work_list_view_entry, viewGroup, false);
        return new ListViewHolder(v);
    }

    /**
     * Setup the items to be displayed in the list
     *
     * @param itemList LinkedList of WorkDownloaders to display in the list
     */
    public void setItems(final LinkedList<WorkDownloader> itemList) {
        // Every row is redrawn through notifyDataSetChanged. Later edits to the same list object
        // need another notify call to appear.
        items = itemList;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // This throws if the list given to the constructor or to setItems is null.
        return items.size();
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Clears all observers on each downloader, including any registered outside this adapter.
        for (WorkDownloader controller: items) {
            controller.deleteObservers();
        }
    }
}
