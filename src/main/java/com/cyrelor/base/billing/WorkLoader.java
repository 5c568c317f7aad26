/*
 * Fetches one work by id through the API client asynchronously and delivers a Result. On success
 * the Result holds the work and a new WorkDownloader; otherwise it holds the error, with both of
 * those left null.
 */
package com.cyrelor.base.billing;

import android.content.Context;

import com.cyrelor.base.WorkDownloader;
import com.cyrelor.base.common.BaseLoader;
import com.cyrelor.base.net.ApiClientFactory;
import com.cyrelor.base.net.models.Work;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Loads a work from the server by id and delivers it with the WorkDownloader that takes it
 * through purchase and download.
 */
public class WorkLoader extends BaseLoader<WorkLoader.Result> {

    public static final class Result {
        /** Null when the work loaded. */
        public final Throwable error;
        public final Work work;
        public final WorkDownloader downloader;

        Result(Throwable error, Work work, WorkDownloader downloader) {
            this.error = error;
            this.work = work;
            this.downloader = downloader;
        }
    }

    private final String workId;

    public WorkLoader(Context context, String workId) {
        super(context);
        this.workId = workId;
    }

    @Override
    protected void doLoad() {
        // enqueue returns at once and the callbacks run later. BaseLoader.deliverResult moves any
        // call made off the main thread onto it.
        ApiClientFactory.getApi(getContext()).work(workId).enqueue(new Callback<Work>() {
            @Override
            public void onResponse(Call<Work> call, Response<Work> response) {
                Work work = response.body();
                // An error status or an empty body is treated as a failure. For example, a 404 for
                // work abc reports "work abc: HTTP 404".
                if (!response.isSuccessful() || work == null) {
                    onFailure(call, new IOException("work " + workId + ": HTTP " + response.code()));
                    return;
                }
                // The downloader is made on the main thread, where it posts its changes.
                handler.post(() -> deliverResult(
                        new Result(null, work, new WorkDownloader(getContext(), handler, 0, work))));
            }

            @Override
            public void onFailure(Call<Work> call, Throwable t) {
                timber.log.Timber.w(t, "work load failed: id=%s", workId);
                // The error result still reaches observers, so callers must check error before
                // using work or downloader.
                deliverResult(new Result(t, null, null));
            }
        });
    }
}
