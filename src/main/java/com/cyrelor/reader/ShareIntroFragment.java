/*
 * Builds an intro screen that offers to share the app, using ReaderFragment's hint, tip and share
 * flow. onActivityCreated binds the host activity as DismissListener and starts a ScriptLoader for
 * the work; getHintIntent lazily builds a text share intent, and shareContent attaches the work's
 * share image when it can be copied, wraps the intent in a chooser and passes it to the
 * superclass. The skip button and a blocked forward move both end in dismiss, which shows the
 * overlay and notifies the host.
 */
package com.cyrelor.reader;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.cyrelor.base.Application;
import com.cyrelor.base.ReaderFragment;
import com.cyrelor.base.billing.ScriptLoader;
import com.cyrelor.base.bundle.AssetBundleSource;
import com.cyrelor.base.bundle.BundleScript;
import com.cyrelor.base.core.util.EventTracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Intro screen that offers to share the app. Tapping the hint shares; skipping and forward
 * navigation go through dismiss().
 */
public class ShareIntroFragment extends ReaderFragment {
	/**
	 * The host activity must implement this, since onActivityCreated casts it and a mismatch
	 * throws ClassCastException.
	 */
	public interface DismissListener {
		public void onDismiss();
	}

	private Intent shareIntent;
	private DismissListener dismissListener = null;
	
	private void handleSkipClick(View view) {
		dismiss();
	}

	private void dismiss() {
		// The overlay is shown before the host is notified.
		showOverlay();
		if (null != dismissListener) {
			dismissListener.onDismiss();
		}
	}
	
	public static ShareIntroFragment newInstance(String workId) {
		ShareIntroFragment fragment = new ShareIntroFragment();
		Bundle arguments = new Bundle();
		arguments.putString("workId", workId);
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	protected Intent getHintIntent() {
		// Built once and cached; while not yet built and detached, this returns null.
		if (shareIntent == null && getActivity() != null) {
			String appName = Application.appProperties.getProperty("APP_NAME");
			if (appName == null) {
				// The fallback name fills the placeholder in both the subject and text formats
				// when APP_NAME is absent.
				appName = "ComicReader";
			}

			Resources res = getResources();

			shareIntent = new Intent(Intent.ACTION_SEND)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET)
				.putExtra(Intent.EXTRA_SUBJECT,
							String.format(res.getString(R.string.share_intro_subject), appName))
				.putExtra(Intent.EXTRA_TEXT,
							String.format(res.getString(R.string.share_intro_text), appName));
		}
		return shareIntent;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		dismissListener = (DismissListener) requireActivity();
		final AssetBundleSource bundleSource = AssetBundleSource.getInstance();

		// initLoader with id 0 reuses an existing loader across recreation, and its result goes to
		// onScriptLoaded.
		LoaderManager.getInstance(this).initLoader(0, null, new LoaderManager.LoaderCallbacks<BundleScript>() {
			public void onLoadFinished(Loader<BundleScript> loader, BundleScript script) {
				onScriptLoaded(script);
			}

			public void onLoaderReset(Loader<BundleScript> loader) {}

			public Loader<BundleScript> onCreateLoader(int id, Bundle args) {
				return new ScriptLoader(requireActivity(), workId, bundleSource);
			}
		});
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		downloadManager = AssetBundleSource.getInstance();
		View view = inflater.inflate(R.layout.fragment_intro, container, false);
		Button skip = view.findViewById(R.id.skip);
		skip.setOnClickListener(view1 -> {
            handleSkipClick(view1);
        });

		super.bindViews(view, null);
		view.setOnTouchListener(this::onTouchZone);
		
		showTip();
		return view;
	}

	@Override
	protected void shareContent() {
		if (shareIntent != null) {
			// Copies the work's share image into the public Pictures directory as ComicReader.jpg,
			// replacing any earlier file, 4096 bytes at a time until read returns -1.
			File storageDirectory = Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_PICTURES);
			File targetFile = new File(storageDirectory, "ComicReader.jpg");
			
			InputStream input = null;
			OutputStream output = null;
			try {
				input = ((AssetBundleSource)downloadManager).openShareImage(workId);
				output = new FileOutputStream(targetFile);
				byte[] buffer = new byte[4096];
				while (true) {
					int num = input.read(buffer);
					if (num == -1) {
						break;
					}
					output.write(buffer, 0, num);
				}

				shareIntent.setType("image/*");
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(targetFile));
			} catch (IOException ex) {
				timber.log.Timber.e(ex, "share image copy failed");
				// If the copy fails the intent is shared as plain text with no image.
				shareIntent.setType("text/plain");
			} finally {
				// Each stream is closed on its own and close errors are ignored, so one failing
				// close does not skip the other.
				if (input != null) {
					try { input.close(); } catch (IOException ex) {}
				}
				if (output != null) {
					try { output.close(); } catch (IOException ex) {}
				}
			}
		}

		// The field holds the chooser wrapping the prepared intent while the superclass shares it,
		// then the prepared intent again, so a later share starts from it.
		Intent prepared = shareIntent;
		shareIntent = Intent.createChooser(shareIntent,
				getResources().getString(R.string.share_intro_choose_title));
		super.shareContent();
		shareIntent = prepared;

		EventTracker.getInstance().trackReadingShareStarted(this.workId, this.pageId, null);
	}

	@Override
	protected boolean shouldBlockForward() {
		// Returning true stops the forward move, and dismiss runs in its place.
		dismiss();
		return true;
	}
}
