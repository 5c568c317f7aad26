/*
 * Fetches a collection, a category or a bundle by id with an asynchronous Retrofit call chosen by
 * the load type, and turns the response body into a collection result. Category bodies are wrapped
 * in a Collection, and bundle bodies go through deliverBundle. Failed calls, unsuccessful
 * responses and empty bodies all end in deliverError.
 */
package com.cyrelor.reader;

import android.content.Context;

import com.cyrelor.base.net.ApiClientFactory;
import com.cyrelor.base.net.models.Category;
import com.cyrelor.base.net.models.Collection;
import com.cyrelor.base.net.models.ItemBundle;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WorkLoader extends CollectionLoader {

  final String itemId;
  /**
   * The type selects the request in doLoad: "collection", "category" or "bundle".
   */
  final String loadType;

  public WorkLoader(Context context, final String itemId, final String loadType) {
    super(context);
    this.itemId = itemId;
    this.loadType = loadType;
  }

  @Override
  protected void doLoad() {
    // A switch on a String throws a NullPointerException when loadType is null, so callers must
    // pass a type.
    switch (loadType) {
      case "collection":
        loadCollection();
        break;

      case "category":
        loadCategory();
        break;

      case "bundle":
        loadBundle();
        break;
    }
  }

  private void loadBundle() {
    final Callback<ItemBundle> callback = new Callback<ItemBundle>() {

      @Override
      public void onFailure(final Call<ItemBundle> call, final Throwable t) {
        deliverError(t);
      }

      @Override
      public void onResponse(final Call<ItemBundle> call, final Response<ItemBundle> r) {
        // An unsuccessful response or an empty body is delivered as an error.
        if (r.isSuccessful() && r.body() != null) {
          // Only bundles get compact section headers, which show their item count. Collections
          // and categories pass false.
          deliverBundle(r.body(), true);
        } else {
          // A failed status becomes an IOException carrying the code, for example "HTTP 404"; a
          // successful response with an empty body gives "HTTP 200".
          onFailure(call, new IOException("HTTP " + r.code()));
        }
      }
    };

    ApiClientFactory
      .getApi(getContext())
      .bundle(itemId)
      .enqueue(callback);
  }

  private void loadCollection() {
    final Callback<Collection> callback = new Callback<Collection>() {

      @Override
      public void onFailure(final Call<Collection> call, final Throwable t) {
        timber.log.Timber.e(t, "collection error");
        deliverError(t);
      }

      @Override
      public void onResponse(final Call<Collection> call, final Response<Collection> r) {
        if (r.isSuccessful() && r.body() != null) {
          deliverCollection(r.body(), false);
        } else {
          onFailure(call, new IOException("HTTP " + r.code()));
        }
      }
    };

    ApiClientFactory
        .getApi(getContext())
        .collection(itemId)
        .enqueue(callback);
  }

  private void loadCategory() {
    final Callback<Category> callback = new Callback<Category>() {

      @Override
      public void onFailure(final Call<Category> call, final Throwable t) {
        timber.log.Timber.e(t, "category error");
        deliverError(t);
      }

      @Override
      public void onResponse(final Call<Category> call, final Response<Category> r) {
        if (r.isSuccessful() && r.body() != null) {
          // The category body is wrapped in a Collection so that it goes through the same path as
          // collections.
          deliverCollection(new Collection(r.body()), false);
        } else {
          onFailure(call, new IOException("HTTP " + r.code()));
        }
      }
    };

    ApiClientFactory
        .getApi(getContext())
        .category(itemId)
        .enqueue(callback);
  }


  /**
   * Builds a bundle result with the loader's handler and delivers it; BundleFragment casts the
   * delivered result to this bundle result type.
   */
  protected void deliverBundle(ItemBundle bundle, boolean compact) {
    deliverResult(
      CollectionLayouts.createBundleResult(getContext(), handler, bundle, compact));
  }
}
