/*
 * Shows the settings screen in the drawer. When subscriptions are enabled, the screen also shows a
 * card whose button opens the subscription management page. manageSubscription takes the first
 * valid subscription from the application's subscription store and opens the page for that sku. If
 * there is none, it opens the general page. onActivityCreated records a settings event and applies
 * the toolbar config.
 */
package com.cyrelor.reader;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrelor.base.Application;
import com.cyrelor.base.core.util.EventTracker;
import com.cyrelor.base.net.models.UserSubscription;

import java.util.List;

public class SettingsFragment extends BaseDrawerFragment {

    private void onManageSubscriptionClick(View view) {
        manageSubscription();
    }

    // opens the Play Store subscription page, for a single sku when one is known
    private void openSubscriptionPage(String sku) {
        // The single-sku link also carries this app's package name, so the page opens on this
        // app's subscription.
        startActivity(sku.isEmpty()
                ? new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/account/subscriptions"))
                : new Intent(Intent.ACTION_VIEW,
                Uri.parse(String.format("https://play.google.com/store/account/subscriptions?sku=%s&package=%s", sku,
                        getActivity().getPackageName()))));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The card stays hidden, as laid out, unless subscriptions are enabled and the view
        // already exists.
        if (Application.appProperties.isSubscriptionEnabled() && getView() != null) {
            getView().findViewById(R.id.settings_subscription_card).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.manage_subscription_button)
                    .setOnClickListener(view -> onManageSubscriptionClick(view));
        }
        EventTracker.getInstance().trackSettings();
        // Runs after the view exists, which applyToolbarConfig needs in order to find the toolbar.
        applyToolbarConfig(new MenuConfig(R.menu.browse, R.menu.browse_debug,
                getString(R.string.drawer_settings), Boolean.TRUE));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_container, container, false);
    }

    /**
     * A null list or a list with no valid entry falls through to the general page. When several
     * are valid, the first one in list order wins.
     */
    public final void manageSubscription() {
        List<UserSubscription> subscriptions = ((Application) getActivity().getApplicationContext())
                .getSubscriptionStore().getUserSubscriptions();
        if (subscriptions != null) {
            for (UserSubscription subscription : subscriptions) {
                if (subscription.isValid) {
                    openSubscriptionPage(subscription.sku);
                    return;
                }
            }
        }
        openSubscriptionPage("");
    }
}
