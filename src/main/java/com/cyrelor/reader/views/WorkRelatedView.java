/*
 * Shows a vertical list of related works, one text row per work, rebuilt on every bind call. Each
 * row's click builds a WorkActivity intent for that work's id and passes it to the supplied
 * listener instead of starting it, so the caller decides how to open it.
 */
package com.cyrelor.reader.views;

import android.content.Context;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrelor.base.net.models.Work;
import com.cyrelor.reader.WorkActivity;

import java.util.List;

/** The works related to a work, one line each; a click hands the work's Intent to the listener. */
public class WorkRelatedView extends LinearLayout {

    public interface RelatedListener {
        void onRelatedIntent(Intent intent);
    }

    public WorkRelatedView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public void bind(List<Work> related, RelatedListener listener) {
        // Existing rows are dropped first so that rebinding replaces rows rather than appending
        // them; a null list therefore leaves the view empty.
        removeAllViews();
        if (related == null) return;
        for (Work work : related) {
            TextView view = new TextView(getContext());
            view.setText(work.fullName);
            view.setPadding(0, 16, 0, 16);
            view.setOnClickListener(v -> listener.onRelatedIntent(WorkActivity.createIntent(getContext(), work.id)));
            addView(view);
        }
    }
}
