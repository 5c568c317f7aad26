/*
 * Maps string resources to constants so code in this package refers to them without naming R. The
 * strings cover notification texts, bundle directory names, the confirmation dialog, load error
 * messages and the about dialog's texts.
 */
package com.cyrelor.base;

/** String resource ids that the base package reads by name. */
public final class StringIds {
    public static final int notification_download = R.string.notification_download;
    public static final int notification_continue = R.string.notification_continue;
    public static final int notification_continue_subname = R.string.notification_continue_subname;
    public static final int notification_finish = R.string.notification_finish;
    /**
     * useAlternateBundleDir chooses between this and defaultBundleDir by device type.
     */
    public static final int alternateBundleDir = R.string.alternate_bundle_dir;
    public static final int defaultBundleDir = R.string.default_bundle_dir;
    public static final int workDownloadFailed = R.string.work_download_failed;
    /**
     * Title, message and both button labels of the confirmation dialog.
     */
    public static final int confirmMessage = R.string.confirm_message;
    public static final int confirmTitle = R.string.confirm_title;
    public static final int confirmCancel = R.string.confirm_cancel;
    public static final int confirmContinue = R.string.confirm_continue;
    public static final int pageLoadFailed = R.string.page_load_failed;
    public static final int aboutTitle = R.string.about_title;
    public static final int rateAppFormat = R.string.rate_app_format;
    public static final int versionFormat = R.string.version_format;
    public static final int buildFormat = R.string.build_format;
}
