/*
 * Holds one work's row or cell in a RecyclerView list: bindWork only loads the cover, while the
 * read button is redrawn whenever an observed object notifies this holder through Observer. A
 * subclass must assign coverView and readButton before bindWork, onReadClicked or update run,
 * since all three use them directly.
 */
package com.cyrelor.reader.views;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrelor.base.core.util.ClosestSizeFinder;
import com.cyrelor.base.net.models.Work;
import com.squareup.picasso.Picasso;

import java.util.Observable;
import java.util.Observer;

/**
 * A row or cell of one work in the series lists. Subclasses find coverView and readButton in
 * their layout; the row observes the work's WorkDownloader and redraws its read button.
 */
public class WorkViewHolder extends RecyclerView.ViewHolder implements Observer {
    public ImageView coverView;
    public ReadButton readButton;

    public WorkViewHolder(View view) {
        super(view);
    }

    public void bindWork(Work work, Context context) {
        loadCover(coverView, work);
    }

    public void onReadClicked() {
        readButton.onReadClicked();
    }

    @Override
    public void update(Observable observable, Object o) {
        // The observable and its argument are ignored; every notification redraws the button from
        // the button's own state.
        readButton.update();
    }

    /** Loads the work's cover size closest to the view's portrait shape. */
    static void loadCover(ImageView view, Work work) {
        // The two numbers are the target handed to ClosestSizeFinder. When it returns null,
        // nothing is requested and the view keeps whatever image it had.
        String url = ClosestSizeFinder.pickClosestValue(work.cover, 0.75, 300);
        if (url != null) Picasso.get().load(url).into(view);
    }
}
