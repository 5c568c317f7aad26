/*
 * Hosts a ReaderFragment in reader_content, built from the launch extras or restored after
 * recreation, and acts as its ReaderHost: the fragment asks it for the end page panel and has it
 * shown in end_page_content. onPause reads the fragment's work to schedule reminders through
 * NotificationScheduler. onKeyDown offers keys to the fragment before the default handling.
 */
package com.cyrelor.reader;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.notifications.NotificationScheduler;
import com.cyrelor.base.storage.ReaderStore;

/**
 * Reads one downloaded work: hosts the reader and, once the reader reaches the last page, the end
 * page panel over it. Keys go to the reader.
 */
public class ReaderActivity extends AppCompatActivity implements ReaderFragment.ReaderHost {
    private static final String EXTRA_WORK_ID = "workId";
    private static final String EXTRA_RIGHT_TO_LEFT = "rightToLeft";

    private ReaderFragment readerFragment;

    public static Intent createIntent(Context context, String workId, boolean rightToLeft) {
        return new Intent(context, ReaderActivity.class)
                .putExtra(EXTRA_WORK_ID, workId)
                .putExtra(EXTRA_RIGHT_TO_LEFT, rightToLeft);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reader);
        // After recreation the fragment manager has already restored the reader, so it is looked
        // up before a new one is made.
        readerFragment = (ReaderFragment) getSupportFragmentManager().findFragmentById(R.id.reader_content);
        if (readerFragment == null) {
            readerFragment = ReaderFragment.newInstance(getIntent().getStringExtra(EXTRA_WORK_ID), null,
                    getIntent().getBooleanExtra(EXTRA_RIGHT_TO_LEFT, false));
            getSupportFragmentManager().beginTransaction().add(R.id.reader_content, readerFragment).commit();
        }
        // Set on every creation, a restored fragment included, so the fragment's host is always
        // the current activity.
        readerFragment.setHost(this);
    }

    /** Leaving the reader schedules, once per work, the continue-series or finish-reading notification. */
    @Override
    protected void onPause() {
        super.onPause();
        Work work = readerFragment.work;
        // With no work loaded there is nothing to remind about.
        if (work == null) {
            return;
        }
        ReaderStore store = ReaderStore.getInstance(this);
        // Both checks run on every pause, and ReaderStore decides whether a reminder for this work
        // is still due.
        if (work.nextWork != null && store.shouldNotifyContinueSeries(work.id, work.nextWork.id, true)) {
            NotificationScheduler.getInstance().scheduleContinue(this, work);
        }
        if (store.shouldNotifyFinish(work.id, true)) {
            NotificationScheduler.getInstance().scheduleFinish(this, work);
        }
    }

    @Override
    public EndPageFragment getPageView() {
        return (EndPageFragment) getSupportFragmentManager().findFragmentById(R.id.end_page_content);
    }

    @Override
    public void showEndPage(Work work) {
        // replace keeps a single panel across repeated calls, and commitAllowingStateLoss lets it
        // be shown even after the state is saved, in which case it may not be restored.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.end_page_content, EndPageFragment.newInstance(work))
                .commitAllowingStateLoss();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (readerFragment.onVolumeKey(keyCode, event)) {
                return true;
            }
        } else if (readerFragment.handleKey(keyCode, event)) {
            return true;
        }
        // Keys the reader leaves unhandled, volume keys included, keep their default behaviour.
        return super.onKeyDown(keyCode, event);
    }
}
