/*
 * Turns a list of works into a Collection of Category sections for the library lists.
 * buildSeriesSections groups works by series data stored in ReaderStore and puts the rest in an
 * "Other" section. It gives each section a layout from layoutFor and sorts the sections.
 * buildCloudSections makes at most two sections, one of Series items and one of single works, and
 * sorts the items inside each. In both, sort type 1 orders by sortableName descending and any
 * other value ascending, with case ignored.
 */
package com.cyrelor.reader;

import android.content.Context;

import com.cyrelor.base.core.util.CollectionUtils;
import com.cyrelor.base.net.models.Category;
import com.cyrelor.base.net.models.Collection;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.Layout;
import com.cyrelor.base.net.models.LayoutDetail;
import com.cyrelor.base.net.models.Series;
import com.cyrelor.base.net.models.Slot;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.storage.ReaderStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

public class SectionBuilder {
    public static Collection buildSeriesSections(LinkedList<Work> works, Context context, int sortType) {
        // Null or empty input yields an empty Collection whose sections this method does not set.
        if (works == null || works.size() == 0) {
            return new Collection();
        }
        // sort type 1 orders names descending, anything else ascending
        Comparator<Item> comparator;
        if (sortType == 1) {
            comparator = (o1, o2) -> o2.sortableName.compareToIgnoreCase(o1.sortableName);
        } else {
            comparator = (o1, o2) -> o1.sortableName.compareToIgnoreCase(o2.sortableName);
        }
        TreeMap<String, TreeMap<String, Work>> series = new TreeMap<>();
        TreeMap<String, Work> singleIssueWorks = new TreeMap<>();
        HashMap<String, ReaderStore.SeriesData> seriesDataMap = new HashMap<>();
        for (Work work : works) {
            if (work.series != null && work.series.id != null) {
                ReaderStore.SeriesData seriesData = ReaderStore.getInstance(context).getSeriesData(work.series.id);
                // A work whose series has no stored data is treated as a single issue.
                if (seriesData == null) {
                    singleIssueWorks.put(work.sortableName, work);
                    continue;
                }
                // try to retrieve the work collection for this series
                TreeMap<String, Work> workTreeMap = series.get(seriesData.lastPageId);
                // if the work collection doesn't exist create a new one and update the map
                if (workTreeMap == null) {
                    workTreeMap = new TreeMap<>();
                    // Groups are keyed by the series data's lastPageId, not the series id. Series
                    // that share a lastPageId share one section, named by the first one's data.
                    series.put(seriesData.lastPageId, workTreeMap);
                    seriesDataMap.put(seriesData.lastPageId, seriesData);
                }
                // Works are keyed by sortableName, so a second work with the same sortableName
                // replaces the first; two works both named "a" leave one entry.
                workTreeMap.put(work.sortableName, work);
            } else {
                singleIssueWorks.put(work.sortableName, work);
            }
        }
        Collection collection = new Collection();
        collection.sections = new LinkedList<>();
        for (Map.Entry<String, TreeMap<String, Work>> entry : series.entrySet()) {
            // Each key in series was put into seriesDataMap at the same moment, so this lookup
            // always finds data.
            ReaderStore.SeriesData seriesData = seriesDataMap.get(entry.getKey());
            Category category = new Category();
            category.id = seriesData.seriesId;
            category.name = seriesData.name;
            category.subName = seriesData.coverUrl;
            category.fullName = seriesData.thumbnailUrl;
            // The section sort later compares sortableName, which here holds lastPageId, so series
            // sections are ordered by that value rather than by name.
            category.sortableName = seriesData.lastPageId;
            // init the lists where the works will be stored in each serie
            category.objects = new ArrayList<Item>();
            // The TreeMap yields works in ascending sortableName order, and sortType does not
            // change the order inside a section.
            for (Map.Entry<String, Work> workEntry : entry.getValue().entrySet())
                category.objects.add(workEntry.getValue());
            category.layout = layoutFor(category);
            collection.sections.add(category);
        }
        if (singleIssueWorks.size() > 0) {
            Category category = new Category();
            // The fallback section uses "Other" for every name, so it sorts among the series
            // sections by that string.
            category.id = "Other";
            category.name = "Other";
            category.subName = "Other";
            category.fullName = "Other";
            category.sortableName = "Other";
            category.objects = new ArrayList<>();
            for (Map.Entry<String, Work> workEntry : singleIssueWorks.entrySet()) {
                category.objects.add(workEntry.getValue());
            }
            category.layout = layoutFor(category);
            collection.sections.add(category);
        }
        // For example, sections keyed "b" and "Other" sort as b then Other ascending, since case
        // is ignored and "b" comes before "o", and as Other then b with sort type 1.
        Collections.sort(collection.sections, comparator);
        return collection;
    }

    public static Collection buildCloudSections(LinkedList<Work> works, Context context, int sortType) {
        Category category;
        Series series;
        HashMap<String, Series> seriesMap = new HashMap<>();
        TreeMap<String, Work> singleIssueWorks = new TreeMap<>();
        for (Work work : CollectionUtils.withoutNulls(works)) {
            if (work.series != null && work.series.id != null) {
                // Series are keyed by the series' sortableName, so works whose series share that
                // name merge into one Series item, built from the first such work.
                series = seriesMap.get(work.series.sortableName);
                if (series == null) {
                    series = new Series(work);
                } else {
                    // Later works are appended to the existing Series' works list.
                    series.works.add(work);
                }
                seriesMap.put(work.series.sortableName, series);
            } else {
                // Single works with equal sortableName overwrite each other, and the last one is
                // kept.
                singleIssueWorks.put(work.sortableName, work);
            }
        }
        // sort type 1 orders names descending, anything else ascending
        Comparator<Item> comparator;
        if (sortType == 1) {
            comparator = (o1, o2) -> o2.sortableName.compareToIgnoreCase(o1.sortableName);
        } else {
            comparator = (o1, o2) -> o1.sortableName.compareToIgnoreCase(o2.sortableName);
        }
        Collection collection = new Collection();
        collection.sections = new LinkedList<>();
        if (!seriesMap.isEmpty()) {
            category = new Category();
            category.id = "my_books_in_cloud_series";
            category.name = context.getString(R.string.work_section_series);
            category.objects = new ArrayList<>();
            for (Map.Entry<String, Series> entry : seriesMap.entrySet()) {
                Series s = entry.getValue();
                // Each Series item is marked with the type "series" before it joins the section.
                s.type = "series";
                category.objects.add(s);
            }
            // HashMap iteration order is arbitrary, so this sort fixes the order of items within
            // the section.
            Collections.sort(category.objects, comparator);
            collection.sections.add(category);
        }
        if (!singleIssueWorks.isEmpty()) {
            category = new Category();
            category.id = "my_books_in_cloud_single_issue_works";
            category.name = context.getString(R.string.single_issue_label);
            category.objects = new ArrayList<>();
            for (Map.Entry<String, Work> workEntry : singleIssueWorks.entrySet()) {
                category.objects.add(workEntry.getValue());
            }
            // The TreeMap already gives ascending order, so this sort changes the result only for
            // descending sort type 1.
            Collections.sort(category.objects, comparator);
            collection.sections.add(category);
        }
        // Returns null rather than an empty Collection when no section was built.
        return !collection.sections.isEmpty() ? collection : null;
    }

    public static Layout layoutFor(Category category) {
        ArrayList<Slot> slots;
        // Only sections with one or two items get a layout; any other count, including zero, gets
        // null.
        switch (category.objects.size()) {

            case 1:
                slots = new ArrayList<>(1);
                // One item: the two details differ only in the slot's first value, 1 in the first
                // and 0.5 in the second.
                slots.add(new Slot(1f, 0.5625f, null));
                ArrayList<Slot> singleSlots = new ArrayList<>(1);
                singleSlots.add(new Slot(0.5f, 0.5625f, null));
                return new Layout(new LayoutDetail(slots, null), new LayoutDetail(singleSlots, null));

            case 2:
                // Two items: both details share one list of two identical slots.
                slots = new ArrayList<>(2);
                slots.add(new Slot(0.5f, 0.5625f, null));
                slots.add(new Slot(0.5f, 0.5625f, null));
                return new Layout(new LayoutDetail(slots, null), new LayoutDetail(slots, null));

            default:
                return null;
        }
    }
}
