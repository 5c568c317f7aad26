/*
 * Reader screen for a single work, built on ReaderFragment, that adds a page scrubber.
 * onCreateView binds the base reader views and the scrubber. onCreateOptionsMenu starts a loader
 * that reads the Work metadata in the background and passes it to applyWork to set motionBook.
 * When the script loads, each child page watcher is either marked downloaded or subscribed to the
 * work's download status, and the scrubber is filled. After each successful page load, the
 * scrubber's neighbors are refreshed.
 */
package com.cyrelor.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.cyrelor.base.bundle.BundleScript;
import com.cyrelor.base.bundle.BundleSource;
import com.cyrelor.base.bundle.ContentManager;
import com.cyrelor.base.bundle.Page;
import com.cyrelor.base.core.util.EventTracker;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.loaders.AbstractPageLoader;
import com.cyrelor.base.views.ScrubberView;

import java.io.IOException;
import java.util.HashMap;

public class WorkDetailFragment extends ReaderFragment
{
    private ScrubberView scrubber;
    public Work work;

    @Override
    protected Intent getHintIntent()
    {
        // This screen supplies no hint intent.
        return null;
    }

    @Override
    protected boolean dismissOverlay()
    {
        // The close-menus event is tracked only when the base class reports that it actually
        // dismissed an overlay.
        if (super.dismissOverlay())
        {
            EventTracker.getInstance().trackReadingMenusLower();
            return true;
        }
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        final Activity activity = getActivity();
        final ContentManager contentManager = ContentManager.getInstance();

        // initLoader reuses an existing loader with the same id. A repeated menu creation
        // therefore gets the already loaded Work rather than starting a new load.
        LoaderManager loaderManager = LoaderManager.getInstance(this);
        final LoaderManager.LoaderCallbacks<Work> workLoaderCallbacks = new LoaderManager.LoaderCallbacks<Work>() {
            @Override
            public Loader<Work> onCreateLoader(int id, Bundle args) {
                // The workId field is read when the loader is created. The loader gets its own
                // copies of the context, id and manager.
                return new WorkLoader(activity, workId, contentManager);
            }

            @Override
            public void onLoadFinished(Loader<Work> loader, Work work) {
                // applyWork ignores null, so a failed load leaves the current work and motionBook
                // unchanged.
                applyWork(work);
            }

            @Override
            public void onLoaderReset(Loader<Work> loader) {
            }
        };

        loaderManager.initLoader(2, null, workLoaderCallbacks);
    }

    /**
     * Static, so the loader holds no reference to the fragment and can outlive a fragment that is
     * being re-created.
     */
    private static final class WorkLoader extends AbstractPageLoader<Work>
    {
        final String workId;
        final ContentManager contentManager;

        public WorkLoader(Context context, String workId, ContentManager contentManager)
        {
            super(context);
            this.workId = workId;
            this.contentManager = contentManager;
        }

        @Override
        public Work loadInBackground()
        {
            try
            {
                return contentManager.loadWork(workId);
            }
            catch (IOException e)
            {
                timber.log.Timber.w(e, "work data load failed");
                // A read failure is logged and reported as a null Work, which applyWork then
                // skips.
                return null;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The download manager has to be set before bindViews, since the base class works with it.
        super.downloadManager = ContentManager.getInstance();
        View result = inflater.inflate(LayoutIds.workDetail, container, false);
        View pageContainer = result.findViewById(ViewIds.pageContainer);
        scrubber = (ScrubberView)result.findViewById(ViewIds.scrubber);

        super.bindViews(result, pageContainer);

        scrubber.setOnItemClickListener((item) -> {
            onScrubberItemClicked(item);
        });

        return result;
    }

    private void onScrubberItemClicked(BundleScript.LoadWatcher item)
    {
        // The view state is reset before the chosen page loads with a crossfade.
        resetViewState();
        loadPage(item.name, PageTransition.CROSSFADE);
    }

    @Override
    protected void onPageLoaded(Page page)
    {
        super.onPageLoaded(page);
        // Neighbors are recomputed only for pages that loaded without error. The current scripted
        // pages, the history and the page chain are used for this.
        if(page.getError() == null)
        {
            scrubber.setNeighbors(workId, script.getPages(), pageHistory, pageData.getPageChain());
        }
    }

    @Override
    protected void onScriptLoaded(BundleScript script)
    {
        super.onScriptLoaded(script);

        // A failed script, or a fragment that is no longer attached, leaves the scrubber empty.
        if(script.getError() != null) return;

        FragmentActivity activity = getActivity();
        if(activity == null) return;

        HashMap<String, BundleScript.LoadWatcher> childWatchers = script.getChildren();
        BundleSource.LoadStatus downloadStatus = ContentManager.getInstance().getStatus(workId);

        // Without a status there is nothing to observe, so the user gets a failure toast, the
        // failure is tracked and the scrubber stays empty.
        if(downloadStatus == null)
        {
            timber.log.Timber.e("onScriptLoadFinished: no downloadStatus, something is not right workId=%s", workId);
            Toast.makeText(activity, StringIds.pageLoadFailed, Toast.LENGTH_LONG).show();
            EventTracker.getInstance().trackReadingPageLoadFailed("no-download-status", null);
            return;
        }

        // A finished download marks every watcher downloaded at once. Otherwise each watcher
        // observes the status under its own page name, so it updates as that page arrives.
        if(downloadStatus.getPhase() == BundleSource.LoadStatus.LoadPhase.COMPLETE)
        {
            for(BundleScript.LoadWatcher watcher: childWatchers.values())
            {
                watcher.setDownloaded(true);
            }
        }
        else
        {
            for(BundleScript.LoadWatcher watcher: childWatchers.values())
            {
                downloadStatus.observe(watcher.name, watcher);
            }
        }

        // The items follow the script's spread order. rightToLeft lets the scrubber mirror that
        // order for right-to-left reading.
        scrubber.setScrubberItems(childWatchers, this.script.getSpreadOrder(), rightToLeft);
    }

    @Override
    protected boolean showOverlay()
    {
        if(super.showOverlay())
        {
            // The content manager is handed to the scrubber each time the overlay is raised, not
            // just once.
            scrubber.setContentManager(ContentManager.getInstance());
            EventTracker.getInstance().trackReadingMenusRaise();
            return true;
        }

        return false;
    }

    protected void applyWork(Work work)
    {
        if (work == null) return;

        this.work = work;
        // motionBook is true only when features is present and its motion flag is set.
        motionBook = work.features != null && work.features.motion;
    }
}
