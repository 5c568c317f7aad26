/*
 * Binds a list of WorkDownloader entries to grid cells. Each cell shows the work's sub-name, its
 * release date, what bindWork draws, an optional subscription name and badge, and a read button
 * tied to that downloader. Each cell's holder observes its downloader so that download changes
 * redraw it, and rebinding moves the observer from the old downloader to the new one. Detaching
 * from the RecyclerView clears the observers on every downloader in the current list. Tapping the
 * cell opens the work in WorkActivity by its id.
 */
package com.cyrelor.reader.series;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrelor.base.Application;
import com.cyrelor.base.WorkDownloader;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.reader.R;
import com.cyrelor.reader.WorkActivity;
import com.cyrelor.reader.views.WorkViewHolder;

import java.util.LinkedList;
import java.util.List;

public class WorkGridAdapter extends RecyclerView.Adapter<WorkGridAdapter.GridViewHolder> {
    /**
     * The list is stored as given, not copied, and must not be null because getItemCount and
     * onDetachedFromRecyclerView use it directly; setItems may replace it.
     */
    private List<WorkDownloader> items;
    /**
     * This context serves two purposes: it starts WorkActivity and it is passed to bindWork for
     * each cell.
     */
    private final Context context;

    public WorkGridAdapter(final Context context, final List<WorkDownloader> itemsList) {
        items = itemsList;
        this.context = context;
    }

    private void openWork(Work work, View view) {
        // The intent is built from the work id alone, so WorkActivity gets no other data from this
        // grid.
        Intent i = WorkActivity.createIntent(context, work.id);
        context.startActivity(i);
    }

    @Override
    public void onBindViewHolder(GridViewHolder gridViewHolder, int position) {
        WorkDownloader controller = items.get(position);
        Work work = controller.work;

        gridViewHolder.titleView.setText(work.subName);
        // The pattern gives the full month name, the day without padding and a four-digit year.
        gridViewHolder.dateView.setText(DateFormat.format("MMMM d, yyyy", work.released));

        gridViewHolder.bindWork(work, context);

        // The view is hidden first so that a recycled cell shows it only when the store reports an
        // active subscription and this work lists at least one subscription. The name shown comes
        // from the store, not from the work.
        gridViewHolder.subscriptionView.setVisibility(View.GONE);
        if (((Application) Application.getAppContext()).getSubscriptionStore().hasActiveSubscription()) {

            if (!work.subscriptions.isEmpty()) {
                String subscriptionName = ((Application) Application.getAppContext()).getSubscriptionStore().getSubscriptionName();
                gridViewHolder.subscriptionView.setText(subscriptionName);
                gridViewHolder.subscriptionView.setVisibility(View.VISIBLE);
            }
        }


        // Registers before the call below, so any change after it also reaches the holder. The
        // update with a null argument draws the current state right away, without waiting for a
        // notification. A recycled holder first stops observing the downloader it showed before.
        if (gridViewHolder.readButton.getController() != null) {
            gridViewHolder.readButton.getController().deleteObserver(gridViewHolder);
        }
        controller.addObserver(gridViewHolder);
        gridViewHolder.readButton.setController(controller);
        gridViewHolder.update(controller, null);

        // The listener is replaced on every bind, so a recycled cell acts for the downloader just
        // set on its read button.
        gridViewHolder.readButton.setOnClickListener((view) -> {
            gridViewHolder.onReadClicked();
        });

        // The lambda captures this position's work at bind time, so a recycled cell opens the work
        // it now shows.
        gridViewHolder.contentFrame.setOnClickListener((view) -> {
            openWork(work, view);
        });
        String badge = work.badge;
        // The badge is hidden first because TextUtils.isEmpty treats null and "" alike, and either
        // leaves the badge hidden for this cell.
        gridViewHolder.badgeView.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(badge))
        {
            gridViewHolder.badgeView.setText(badge);
            gridViewHolder.badgeView.setVisibility(View.VISIBLE);
        }

    }
    @Override
    public GridViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.work_grid_view_entry, viewGroup, false);
        return new GridViewHolder(v);
    }

    /**
     * Setup the items to be displayed in the grid
     *
     * @param itemList LinkedList of WorkDownloaders to display in the grid
     */
    public void setItems(final LinkedList<WorkDownloader> itemList) {
        // The new list takes effect for every cell through notifyDataSetChanged. Later edits to
        // the same list object are not shown until another notify call.
        items = itemList;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list passed to the constructor or to setItems makes this throw.
        return items.size();
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Holders leave a downloader only when rebound to another. This clears every observer on
        // each downloader, including any added outside this adapter.
        for (WorkDownloader controller: items) {
            controller.deleteObservers();
        }
    }

    /**
     * Holds one grid cell. coverView and readButton are inherited from WorkViewHolder and are
     * filled here from this layout. Observation, bindWork and onReadClicked also come from that
     * parent class.
     */
    public static class GridViewHolder extends WorkViewHolder {
        private final View contentFrame;
        private final TextView titleView;
        private final TextView dateView;
        private final TextView subscriptionView;
        private final TextView badgeView;

        public GridViewHolder(View view) {
            super(view);
            contentFrame = view.findViewById(R.id.content_frame);
            titleView = view.findViewById(R.id.series_work_title);
            dateView = view.findViewById(R.id.series_work_date);
            coverView = view.findViewById(R.id.cover);
            readButton = view.findViewById(R.id.read);
            subscriptionView = view.findViewById(R.id.subscription_name);
            badgeView = view.findViewById(R.id.badge_textview);
        }
    }
}
