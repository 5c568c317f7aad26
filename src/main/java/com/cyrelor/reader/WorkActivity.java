/*
 * Opens one work by the id in its intent, putting a WorkFragment in the activity's content view.
 */
package com.cyrelor.reader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.cyrelor.base.core.util.EventTracker;

/** Shows one work in a WorkFragment. */
public class WorkActivity extends AppCompatActivity {
    /**
     * Key of the work id, shared by createIntent and onCreate.
     */
    private static final String EXTRA_ID = "extra_id";

    public static Intent createIntent(Context context, String workId) {
        return new Intent(context, WorkActivity.class).putExtra(EXTRA_ID, workId);
    }

    public static Intent newIntent(Activity activity, String workId) {
        return createIntent(activity, workId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String id = getIntent().getStringExtra(EXTRA_ID);
        // Only on first creation: after recreation the fragment manager restores the fragment, so
        // adding it again would stack a second copy. The notification would also be counted twice.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, WorkFragment.newInstance(id)).commit();
            EventTracker.getInstance().trackNotificationSelected(getIntent(), id, "work");
        }
    }
}
