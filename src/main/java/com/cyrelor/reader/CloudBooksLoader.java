/*
 * Loads the signed-in user's cloud-purchased books from the API and turns the response map into a
 * Collection with up to three sorted sections, in the order series, single-issue works, bundles.
 * doLoad checks login first; when logged in it enqueues the cloudPurchased call, whose callback
 * builds the collection with buildCollection and hands it through
 * CollectionLayouts.createCollectionResult to deliverResult, or sends failures to deliverError.
 * When not logged in, or when the map is empty, the result is built from a null collection. The
 * sortType given at construction picks ascending or descending order by name.
 */
package com.cyrelor.reader;

import android.content.Context;

import com.cyrelor.base.net.ApiClientFactory;
import com.cyrelor.base.net.models.Category;
import com.cyrelor.base.net.models.Collection;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.storage.AccountStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CloudBooksLoader extends CollectionLoader {
	/**
	 * A value of 1 sorts by sortableName descending; any other value sorts ascending.
	 */
	private final int sortType;

	public CloudBooksLoader(Context context, int sortType) {
		super(context);
		this.sortType = sortType;
	}
	
	/**
	 * Sorts each list in place inside the response map, then copies each non-empty list into a
	 * Category with a fixed id and a localized name. Keys other than "series", "works" and
	 * "bundles" are ignored.
	 */
	private Collection buildCollection(Map<String,List<Item>> collections) {
		List<Item> series = collections.get("series");
		Comparator<Item> cmp;
		if (sortType == 1) {
			// The arguments are swapped to reverse the order, and case is ignored, so "beta" and
			// "Alpha" come out as "beta", "Alpha" here and as "Alpha", "beta" in the other branch.
			cmp = (Item e1, Item e2) -> e2.sortableName.compareToIgnoreCase(e1.sortableName);
		} else {
			cmp = (Item e1, Item e2) -> e1.sortableName.compareToIgnoreCase(e2.sortableName);
		}

		// A key missing from the map gives null from get, which is skipped along with an empty
		// list.
		if (series != null && series.size() > 0) {
			Collections.sort(series, cmp);
		}
		List<Item> works = collections.get("works");
		if (works != null && works.size() > 0) {
			Collections.sort(works, cmp);
		}
		List<Item> bundles = collections.get("bundles");
		if (bundles != null && !bundles.isEmpty()) {
			Collections.sort(bundles, cmp);
		}

		Collection collection = new Collection();
		collection.sections = new LinkedList<Category>();
		if (series != null && series.size() > 0) {
			Category seriesCategory = new Category();
			seriesCategory.id = "my_books_in_cloud_series";
			seriesCategory.name = getContext().getString(R.string.work_section_series);
			seriesCategory.objects = new ArrayList<Item>();
			for (int i = 0; i < series.size(); ++i) {
				Item item = series.get(i);
				seriesCategory.objects.add(item);
			}
			collection.sections.add(seriesCategory);
		}

		if (works != null && works.size() > 0) {
			Category worksCategory = new Category();
			worksCategory.id = "my_books_in_cloud_single_issue_works";
			worksCategory.name = getContext().getString(R.string.single_issue_label);
			worksCategory.objects = new ArrayList<Item>();
			for (int i = 0; i < works.size(); ++i) {
				Item item = works.get(i);
				worksCategory.objects.add(item);
			}
			collection.sections.add(worksCategory);
		}

		if (bundles != null && !bundles.isEmpty()) {
			Category bundlesCategory = new Category();
			bundlesCategory.id = "my_books_in_cloud_bundles";
			bundlesCategory.name = getContext().getString(R.string.bundles_label);
			bundlesCategory.objects = new ArrayList<Item>();
			for (int i = 0; i < bundles.size(); ++i) {
				Item item = bundles.get(i);
				bundlesCategory.objects.add(item);
			}
			collection.sections.add(bundlesCategory);
		}

		// A map whose lists are all missing or empty gives null rather than a collection with no
		// sections.
		if (collection.sections.size() == 0) {
			return null;
		}

		return collection;
	}

	@Override
	protected void doLoad() {
		Context context = getContext();
		AccountStore accountStore = AccountStore.getInstance(context);
		
		if (accountStore.isLoggedIn()) {
			Callback<Map<String,List<Item> >> callback = new Callback<Map<String,List<Item> >>() {
				public void onResponse(Call<Map<String,List<Item> >> call, Response<Map<String,List<Item> >> response) {
					// An unsuccessful response or a null body is delivered as an error.
					if (response.isSuccessful() && response.body() != null) {
						// check if there are any in-cloud results
						boolean hasContent = !response.body().isEmpty();
						// A non-empty map whose three lists are all empty still reaches
						// buildCollection, which returns null, so the result matches this branch.
						if (!hasContent) {
							deliverResult(CollectionLayouts.createCollectionResult(
									null, true));
						} else {
							Collection collection = buildCollection(response.body());
							deliverResult(CollectionLayouts.createCollectionResult(
									collection, true));
						}
					} else {
						// A non-2xx status becomes an IOException carrying the code, such as "HTTP
						// 404", and goes through onFailure so it is logged and delivered like a
						// network error.
						onFailure(call, new IOException("HTTP " + response.code()));
					}
				}
				public void onFailure(Call<Map<String,List<Item> >> call, Throwable t) {
					timber.log.Timber.i(t, "error");
					deliverError(t);
				}
			};
			ApiClientFactory.getApi(context).cloudPurchased().enqueue(callback);
		} else {
			// No network call is made without a login; an empty result is delivered at once.
			deliverResult(CollectionLayouts.createCollectionResult(null, true));
		}
	}
	
}
