/*
 * Builds the About dialog. onCreateView inflates the layout, sets the dialog title, fills the
 * version and build labels from the package info, and then wires the click handlers. The version
 * and build strings live in fields because sendFeedback later copies them into the email body, so
 * they hold placeholder text until showVersionInfo succeeds. The feedback, rating, terms, privacy
 * and acknowledgements clicks each record an EventTracker event before acting. The terms and
 * privacy rows become visible only when their URLs are configured.
 */
package com.cyrelor.base;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrelor.base.core.util.AppProperties;
import com.cyrelor.base.core.util.EventTracker;
import com.cyrelor.base.core.util.FontManager;

import timber.log.Timber;

import java.util.Locale;

public class AboutDialogFragment extends DialogFragment {

    /**
     * Placeholders shown, and mailed in feedback, when the package lookup fails. On success they
     * are overwritten with the formatted strings.
     */
    private String versionText = "Version: ?";
    private String buildText = "Build: ?";

    public AboutDialogFragment() {
        // The view event is recorded on every construction of the fragment, including when the
        // framework re-creates it through this no-argument constructor.
        EventTracker.getInstance().trackViewAbout();
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle state) {
        View root = inflater.inflate(LayoutIds.aboutDialog, container);
        Context context = inflater.getContext();
        getDialog().setTitle(FontManager.boldText(context.getText(StringIds.aboutTitle)));

        // Must run before bindViews so the fields hold real values by the time a feedback click
        // can read them.
        showVersionInfo(root);

        bindViews(root);

        return root;
    }

    private void showVersionInfo(View root) {
        try {
            String packageName = getActivity().getPackageName();
            PackageInfo info = getActivity().getPackageManager().getPackageInfo(packageName, 0);

            versionText = formatVersion(info);
            TextView versionView = (TextView)root.findViewById(ViewIds.version);
            versionView.setText(versionText);

            buildText = formatBuild(info);
            TextView buildView = (TextView)root.findViewById(ViewIds.build);
            buildView.setText(buildText);

        } catch(PackageManager.NameNotFoundException exc) {
            Timber.e(exc, "failed to get package info");
            TextView versionView = (TextView)root.findViewById(ViewIds.version);
            versionView.setText(versionText);

            TextView buildView = (TextView)root.findViewById(ViewIds.build);
            buildView.setText(buildText);
        }
    }

    private void bindViews(View root) {
        AppProperties props = Application.appProperties;
        String appName = props.getProperty("APP_NAME");
        // A missing APP_NAME property falls back to a fixed default, so the rate text and feedback
        // body always have a name.
        if(appName == null) appName = "Panelworks";

        TextView feedbackView;

        feedbackView = (TextView)root.findViewById(ViewIds.feedback);

        // The lambda needs an effectively final copy, because appName may have been reassigned
        // above.
        final String feedbackAppName = appName;
        feedbackView.setOnClickListener((v) -> sendFeedback(feedbackAppName, v));

        TextView rateView = (TextView)root.findViewById(ViewIds.rateApp);
        Resources resources = getResources();
        // This literal is used only if getResources() returns null. Otherwise the rateAppFormat
        // string is formatted with appName as its argument.
        String rateText = "Do you love Panelworks?";
        if(resources != null) {
            rateText = String.format(resources.getString(StringIds.rateAppFormat), appName);
        }

        SpannableString content = new SpannableString(rateText);
        // The underline covers the whole string, from index 0 to its length, with no span flags.
        content.setSpan(new UnderlineSpan(), 0, rateText.length(), 0);
        rateView.setText(content);

        rateView.setOnClickListener((v) -> onRateClick(v));

        // A null URL leaves the row in whatever visibility the layout declares and attaches no
        // listener.
        final String termsUrl = Application.appProperties.getTermsOfService();
        if(termsUrl != null) {
            TextView termsView = (TextView)root.findViewById(ViewIds.termsOfService);
            termsView.setVisibility(View.VISIBLE);
            termsView.setOnClickListener((v) -> onTermsClick(termsUrl, v));
        }

        final String policyUrl = Application.appProperties.getPrivacyPolicy();
        if(policyUrl != null) {
            TextView policyView = (TextView)root.findViewById(ViewIds.privacyPolicy);
            policyView.setVisibility(View.VISIBLE);
            policyView.setOnClickListener((v) -> onPolicyClick(policyUrl, v));
        }

        TextView acknowledgementsView = (TextView)root.findViewById(ViewIds.acknowledgements);

        acknowledgementsView.setOnClickListener((v) -> showAcknowledgements(v));
    }

    private void sendFeedback(String appName, View _v) {
        EventTracker.getInstance().trackViewFeedback();
        final String supportEmail = Application.appProperties.getSupportEmail();

        // The leading blank lines leave room for the user to type above the device block. For
        // example, the block could read "<name> Version: 1.2 Build: 34", followed by the Android
        // release, SDK level, brand and device.
        StringBuilder body = new StringBuilder(100)
                .append("\n\n\n\n---- Device Details -----")
                .append("\n")
                .append(appName).append(" ").append(versionText).append(" ").append(buildText)
                .append("\nAndroid: ").append(Build.VERSION.RELEASE)
                .append("\nAndroid SDK: ").append(Build.VERSION.SDK_INT)
                .append("\nDevice: ").append(Build.BRAND).append(" ").append(Build.DEVICE);

        // A mailto URI built with fromParts, using the configured support email as the recipient.
        // The chooser lets the user pick the mail app.
        Intent sendFeedback = new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", supportEmail, null))
                .putExtra(Intent.EXTRA_SUBJECT, "Panelworks Feedback/Support")
                .putExtra(Intent.EXTRA_TEXT, body.toString());
        startActivity(Intent.createChooser(sendFeedback, "Send email..."));
    }

    private void onRateClick(View v) {
        EventTracker.getInstance().trackViewRateUs();
        Activity activity = getActivity();
        // Rating needs an Activity. The click is ignored if the fragment is no longer attached.
        if(activity != null) Application.rateApp(activity);
    }

    private void onTermsClick(String termsUrl, View v) {
        EventTracker.getInstance().trackViewTermsOfService();
        openUrl(termsUrl);
    }

    private void onPolicyClick(String policyUrl, View v) {
        EventTracker.getInstance().trackViewPrivacyPolicy();
        openUrl(policyUrl);
    }

    /** Shows the acknowledgements dialog.
     *
     * @param view View that was clicked.
     */
    private void showAcknowledgements(View view) {
        EventTracker.getInstance().trackViewAcknowledgements();
        // The child fragment manager ties the acknowledgements dialog to this dialog's lifecycle,
        // not to the activity's.
        FragmentManager fragmentManager = this.getChildFragmentManager();
        AcknowledgementsDialogFragment acknowledgementsFragment = new AcknowledgementsDialogFragment();
        acknowledgementsFragment.show(fragmentManager, "acknowledgements_fragment");
    }

    private void openUrl(String url) {
        Uri uri = Uri.parse(url);
        Intent webIntent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(webIntent);
    }

    private String formatVersion(PackageInfo pkgInfo) {
        String versionFormat = getString(StringIds.versionFormat);
        // Locale.US keeps number formatting stable across device locales. The format receives
        // versionName.
        return String.format(Locale.US, versionFormat, pkgInfo.versionName);
    }

    private String formatBuild(PackageInfo pkgInfo) {
        String buildFormat = getString(StringIds.buildFormat);
        // versionCode is converted to a String first, so the format's placeholder receives text
        // rather than an int.
        return String.format(Locale.US, buildFormat, String.valueOf(pkgInfo.versionCode));
    }
}
