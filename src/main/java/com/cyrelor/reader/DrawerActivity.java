/*
 * The app's main activity. onCreate fills the drawer list with one label per FragmentTab plus an
 * About entry. It then shows the screen the launching intent asks for and, on the very first
 * start, a share intro. An intent without an id selects a tab by its label, and one with an id
 * replaces the content with an ItemListFragment for that item; onNewIntent runs the same path for
 * intents delivered to the running activity. Tab fragments call setDrawerEnabled after installing
 * their toolbar, and the home button opens the drawer only while it is enabled.
 */
package com.cyrelor.reader;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.cyrelor.base.AboutDialogFragment;
import com.cyrelor.base.Application;
import com.cyrelor.base.callbacks.PurchaseRequestListener;
import com.cyrelor.reader.tabs.CategoryTab;
import com.cyrelor.reader.tabs.CollectionTab;
import com.cyrelor.reader.tabs.FeedTab;
import com.cyrelor.reader.tabs.FragmentTab;
import com.cyrelor.reader.tabs.HomeTab;
import com.cyrelor.reader.tabs.LibraryTab;
import com.cyrelor.reader.tabs.StoreTab;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: a navigation drawer over the FragmentTab screens. Each tab's fragment brings its
 * own toolbar and sets it as the action bar.
 */
public class DrawerActivity extends AppCompatActivity implements PurchaseRequestListener, ShareIntroFragment.DismissListener {

    /**
     * Key in this activity's private preferences that marks the intro as shown.
     */
    private static final String PREF_INTRO_SHOWN = "intro_shown";

    /**
     * tabs and labels share indices for the tabs, and labels holds one extra last entry for About.
     */
    private final List<FragmentTab> tabs = new ArrayList<>();
    private final List<String> labels = new ArrayList<>();
    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private boolean drawerEnabled = true;

    /**
     * Opens the drawer on the item with this id and type, or, without an id, on the tab titled
     * title. The drawer finds its tab by title, so drawerItem, the caller's item code, is not read.
     */
    public static Intent createIntent(Context context, String id, String type, String title, int drawerItem, boolean fromDrawer) {
        // FLAG_ACTIVITY_CLEAR_TOP closes activities above a running DrawerActivity, so the request
        // goes to the drawer already in the task rather than stacking another.
        return new Intent(context, DrawerActivity.class)
                .putExtra("extra_id", id).putExtra("extra_type", type).putExtra("title", title)
                .putExtra("isFromDrawer", fromDrawer)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawer);
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerList = findViewById(R.id.drawer_list);
        // Tabs are added before the About label so that About comes after every tab and position <
        // tabs.size() tells the two apart.
        addTabs();
        // The last entry is not a tab: it shows the About dialog over the current screen.
        labels.add(getString(R.string.about_title));
        drawerList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1, labels));
        drawerList.setOnItemClickListener((parent, view, position, id) -> {
            if (position < tabs.size()) {
                selectTab(position, null);
            } else {
                drawerLayout.closeDrawers();
                new AboutDialogFragment().show(getFragmentManager(), "about");
            }
        });
        // On recreation the restored fragments stay, so the intent is not replayed and the intro
        // check is skipped.
        if (savedInstanceState == null) {
            showIntent(getIntent());
            showIntroOnce();
        }
    }

    private void addTabs() {
        addTab(R.string.drawer_my_books, new HomeTab());
        addTab(R.string.drawer_store, new StoreTab());
        addTab(R.string.drawer_feed, new FeedTab());
        addTab(R.string.drawer_categories, new CategoryTab("category",
                Application.appProperties.getProperty("DRAWER_CATEGORY_ID"), getString(R.string.drawer_categories)));
        addTab(R.string.drawer_collection, new CollectionTab(Application.appProperties.getProperty("DRAWER_COLLECTION_ID")));
        addTab(R.string.drawer_settings, new LibraryTab());
    }

    private void addTab(int label, FragmentTab tab) {
        labels.add(getString(label));
        tabs.add(tab);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that later getIntent calls see the newest request.
        setIntent(intent);
        showIntent(intent);
    }

    private void showIntent(Intent intent) {
        String id = intent.getStringExtra("extra_id");
        String title = intent.getStringExtra("title");
        if (id == null) {
            // indexOf gives -1 for a null or unknown title, which max turns into the first tab;
            // the title of the Store label, for example, selects position 1.
            selectTab(Math.max(0, labels.indexOf(title)), intent.getExtras());
            return;
        }
        // A list opened from another list goes on the back stack, so back returns to it.
        boolean over = getSupportFragmentManager().findFragmentById(R.id.drawer_content) != null;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().replace(R.id.drawer_content,
                ItemListFragment.newInstance(id, intent.getStringExtra("extra_type"), title, intent.getBooleanExtra("isFromDrawer", false)));
        if (over) transaction.addToBackStack(null);
        transaction.commit();
    }

    private void selectTab(int position, Bundle extras) {
        Fragment fragment = tabs.get(position).createFragment(this);
        // A tab may yield no fragment, and then nothing changes and the drawer stays as it is.
        if (fragment == null) return;
        // The intent's extras reach the tab's fragment only if the tab gave the fragment no
        // arguments of its own.
        if (extras != null && fragment.getArguments() == null) {
            fragment.setArguments(extras);
        }
        drawerList.setItemChecked(position, true);
        show(fragment);
    }

    private void show(Fragment fragment) {
        // Replaced without a back stack entry, so the tab switch itself adds no back step.
        getSupportFragmentManager().beginTransaction().replace(R.id.drawer_content, fragment).commit();
        drawerLayout.closeDrawers();
    }

    /** On the first start the share intro shows over the content, until it is dismissed. */
    private void showIntroOnce() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs.getBoolean(PREF_INTRO_SHOWN, false)) return;
        // The flag is saved before the intro is shown, so the intro appears at most once even if
        // the app closes before it is dismissed.
        prefs.edit().putBoolean(PREF_INTRO_SHOWN, true).apply();
        // Added over the current content rather than replacing it, and tagged so onDismiss can
        // find and remove it.
        getSupportFragmentManager().beginTransaction().add(R.id.drawer_content,
                ShareIntroFragment.newInstance(Application.appProperties.getIntroId()), "intro").commit();
    }

    @Override
    public void onDismiss() {
        Fragment intro = getSupportFragmentManager().findFragmentByTag("intro");
        if (intro != null) {
            getSupportFragmentManager().beginTransaction().remove(intro).commit();
        }
    }

    /**
     * Locks the drawer closed when disabled, and shows the drawer button on the current action
     * bar when enabled.
     */
    public void setDrawerEnabled(boolean enabled) {
        drawerEnabled = enabled;
        // When locked closed, the drawer can't be swiped open either.
        drawerLayout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The fragment's toolbar shows the title in its own toolbar_title view.
            actionBar.setDisplayShowTitleEnabled(false);
            // Set on each call because the action bar changes whenever a fragment installs its own
            // toolbar.
            actionBar.setHomeAsUpIndicator(new DrawerArrowDrawable(actionBar.getThemedContext()));
            actionBar.setDisplayHomeAsUpEnabled(enabled);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // With the drawer disabled, the home item falls through to the default handling.
        if (item.getItemId() == android.R.id.home && drawerEnabled) {
            drawerLayout.openDrawer(drawerList);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPurchaseRequested(String id, String sku, String title, Boolean free) {
        // Only the id is read: a purchase request opens that work's screen.
        startActivity(WorkActivity.createIntent(this, id));
    }
}
