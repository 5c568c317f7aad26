/*
 * Supplies one grid cell view per work in a series, and binds each work together with the
 * downloader at the same position. The works and downloaders lists are parallel and index-aligned.
 * measureItems builds and measures a cell for every work at a fixed width.
 */
package com.cyrelor.reader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cyrelor.base.WorkDownloader;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.reader.views.SeriesWorkGridView;

import java.util.LinkedList;
import java.util.List;

public class SeriesWorkAdapter extends BaseAdapter {

    private Context context;
    private List<Work> works;
    /**
     * Index i must line up with works index i, and the list needs at least as many entries as
     * works.
     */
    private LinkedList<WorkDownloader> downloaders;
    private View.OnClickListener clickListener;

    public SeriesWorkAdapter(Context context, List<Work> works, LinkedList<WorkDownloader> downloaders,
                             View.OnClickListener clickListener) {
        this.context = context;
        this.works = works;
        this.downloaders = downloaders;
        this.clickListener = clickListener;
    }

    /**
     * Builds a fresh view for each work, with no recycling and no parent, and measures it at
     * exactly the given width with unbounded height. For example, width 480 measures every cell
     * 480 px wide at whatever height it needs.
     */
    public void measureItems(int width) {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        for (int i = 0, size = getCount(); i < size; i++) {
            SeriesWorkGridView view = (SeriesWorkGridView) getView(i, null, null);
            view.measure(widthSpec, heightSpec);
        }
    }

    @Override
    public int getCount() {
        return works.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    /**
     * A recycled view is reused and rebound, so bind must overwrite all state shown for a previous
     * work. Every cell shares the one click listener.
     */
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        LayoutInflater inflater = LayoutInflater.from(context);
        SeriesWorkGridView workView;
        if (view == null) {
            workView = (SeriesWorkGridView) inflater.inflate(R.layout.view_series_work_grid,
                    viewGroup, false);
        } else {
            workView = (SeriesWorkGridView) view;
        }
        workView.bind(works.get(i), downloaders.get(i));

        workView.setOnClickListener(clickListener);

        return workView;
    }
}
