/*
 * A Retrofit interface in which each method returns a Call that the caller must enqueue or
 * execute. Paths are relative to the base URL that ApiClientFactory sets, and Gson turns the
 * bodies into the models types. The raw and script calls return ResponseBody, so the caller reads
 * the bytes or headers itself. Because redirects are not followed, the 302 from workScript reaches
 * the caller, who takes the Location header. The three purchase overloads differ by request: a
 * POST with a transaction path, a GET with a skus query, and a POST with a free-purchase body.
 */
package com.cyrelor.base.net;

import com.cyrelor.base.net.models.Category;
import com.cyrelor.base.net.models.Collection;
import com.cyrelor.base.net.models.CyrelorPurchase;
import com.cyrelor.base.net.models.ErrorResponse;
import com.cyrelor.base.net.models.FreePurchaseParams;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.ItemBundle;
import com.cyrelor.base.net.models.PurchaseParams;
import com.cyrelor.base.net.models.ResetPasswordParams;
import com.cyrelor.base.net.models.Series;
import com.cyrelor.base.net.models.SigninParams;
import com.cyrelor.base.net.models.SignupParams;
import com.cyrelor.base.net.models.User;
import com.cyrelor.base.net.models.Video;
import com.cyrelor.base.net.models.Work;

import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The content server's API. The user is the one signed in with this client (a session cookie).
 */
public interface ApiClient {

    /**
     * Parsed into a Work. workRaw fetches the same work unparsed.
     */
    @GET("works/{id}")
    Call<Work> work(@Path("id") String id);

    /** The work's JSON as sent, to be kept as work.json. */
    @GET("works/{id}/raw")
    Call<ResponseBody> workRaw(@Path("id") String id);

    /** Answers 302 with the Location of the work's encrypted index.json. */
    @GET("works/{id}/script")
    Call<ResponseBody> workScript(@Path("id") String id);

    @GET("series/{id}")
    Call<Series> series(@Path("id") String id);

    @GET("categories/{id}")
    Call<Category> category(@Path("id") String id);

    @GET("collections/{id}")
    Call<Collection> collection(@Path("id") String id);

    /**
     * The bundle's objects can become a one-section collection through Collection(ItemBundle).
     */
    @GET("bundles/{id}")
    Call<ItemBundle> bundle(@Path("id") String id);

    @GET("videos/{id}")
    Call<Video> video(@Path("id") String id);

    /** A collection of one section with the items whose name holds the query. */
    @GET("search")
    Call<Collection> search(@Query("q") String query);

    /** The user's purchased items under the keys "series", "works" and "bundles". */
    @GET("users/me/purchases")
    Call<Map<String, List<Item>>> cloudPurchased();

    /**
     * The reply's session cookie is stored by the factory's cookie jar and sent with later calls,
     * which is how users/me works.
     */
    @POST("users/signin")
    Call<User> signIn(@Body SigninParams params);

    @POST("users/signup")
    Call<User> signUp(@Body SignupParams params);

    /**
     * The reply is read as an ErrorResponse, so its errorMessage carries the server's text.
     */
    @POST("users/reset-password")
    Call<ErrorResponse> resetPassword(@Body ResetPasswordParams params);

    /** Records a store purchase under its transaction id. */
    @POST("purchases/{txn}")
    Call<CyrelorPurchase> purchase(@Path("txn") String txn, @Body PurchaseParams params);

    /** The user's purchases of the given skus, comma-separated. */
    @GET("purchases")
    Call<List<CyrelorPurchase>> purchase(@Query("skus") String skuIds);

    /** Records a free purchase. */
    @POST("purchases")
    Call<CyrelorPurchase> purchase(@Body FreePurchaseParams params);
}
