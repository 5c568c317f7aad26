/*
 * Gives list fragments a shared options menu and toolbar setup that works only when the host
 * activity is a DrawerActivity. onCreate records whether the host is a DrawerActivity, and the
 * later menu callbacks and onActivityCreated all depend on that flag. applyToolbarConfig stores
 * the menu resource ids that onCreateOptionsMenu later inflates. It also installs the fragment's
 * own toolbar as the activity's action bar. Menu building, preparing and item handling are passed
 * to one MenuHelper instance.
 */
package com.cyrelor.reader;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.ListFragment;

import com.cyrelor.base.callbacks.PurchaseRequestListener;

/**
 * Subclasses call applyToolbarConfig once their view exists so that the toolbar and menu reflect
 * their MenuConfig.
 */
public abstract class BaseDrawerFragment extends ListFragment {

    /**
     * Set only when the host is a DrawerActivity; it stays null in any other host.
     */
    public PurchaseRequestListener drawerListener;
    // indicates to the fragment whether it's a drawer activity
    private boolean isDrawerActivity;

    /**
     * Read by onCreateOptionsMenu, so a config must be applied before the menu can show this
     * fragment's items.
     */
    private int menuResId;
    private int debugMenuResId;

    protected final MenuHelper menuHelper = new MenuHelper();

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (isDrawerActivity) {
            // The assignment compiles, so DrawerActivity must be a PurchaseRequestListener;
            // onCreate has already set isDrawerActivity by this point.
            drawerListener = (DrawerActivity)requireActivity();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isDrawerActivity = requireActivity() instanceof DrawerActivity;

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflation is skipped when the fragment's menu is hidden, so only the visible fragment
        // adds items.
        if (isDrawerActivity && menuResId != -1 && isMenuVisible()) {
            menuHelper.inflateMenu(requireActivity(), menu, menuResId, debugMenuResId);
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // MenuHelper gets the first chance at the item, and the base class handles it only when
        // MenuHelper returns false.
        return menuHelper.onMenuItemSelected(requireActivity(), item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (isDrawerActivity) {
            menuHelper.prepareMenu(requireActivity(), menu);
            super.onPrepareOptionsMenu(menu);
        }
    }

    /**
     * Applies the specified menu config
     * @param config the config to apply
     */
    protected void applyToolbarConfig(MenuConfig config) {
        if (isDrawerActivity) {
            DrawerActivity drawerActivity = (DrawerActivity)requireActivity();
            // Without a view there is no toolbar to configure, so the call quietly does nothing
            // and the stored menu ids stay as they were.
            if(getView() == null){return;}

            Toolbar toolbar = getView().findViewById(R.id.toolbar);
            toolbar.setVisibility(View.VISIBLE);
            TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
            toolbarTitle.setText(config.getTitle());


            // The ids are stored before setSupportActionBar, so the menu built for the new toolbar
            // uses them.
            menuResId = config.getMenuResId();
            debugMenuResId = config.getDebugMenuResId();

            drawerActivity.setSupportActionBar(toolbar);
            drawerActivity.setDrawerEnabled(!config.isNavigationHidden());

            // set the app logo on the action bar
            final ActionBar ab = drawerActivity.getSupportActionBar();
            if (ab != null) {
                ab.setLogo(R.drawable.logo);
            }
        }
    }
}
