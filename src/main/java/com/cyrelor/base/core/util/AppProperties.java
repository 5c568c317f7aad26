/*
 * Reads build-specific settings from the FlavorConfig.properties asset once, at construction, and
 * serves them through typed getters. Every getter goes through getProperty, so a key missing from
 * the file yields null for strings, false for flags and 0 for the subscription limit. A few
 * getters reshape the raw text: flags that read "true", the numeric limit, "None" meaning no
 * value, and a subscription period code mapped to a SKU key. Product ids whose keys start with
 * IAP_PREFIX_ are gathered lazily into a cached list.
 */
package com.cyrelor.base.core.util;

import android.content.Context;

import com.cyrelor.base.net.models.AppConfig;

import timber.log.Timber;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Wrapper for app properties stored in FlavorConfig.properties.
 */
public class AppProperties {

    private final Properties properties;
    private final List<String> iapProductIds;
    /** App settings the server may send (sku overrides and prefixes); null until one is set. */
    public AppConfig appConfig;

    public AppProperties(Context context) {
        properties = new Properties();
        iapProductIds = new ArrayList<>();

        // A missing or unreadable asset is fatal. The IOException is logged and rethrown as the
        // unchecked AppPropertiesException, so no instance exists without loaded properties.
        try {
            InputStream inputStream = context.getAssets().open("FlavorConfig.properties");
            properties.load(inputStream);
            inputStream.close();
        } catch (IOException e) {
            Timber.e(e);
            throw new AppPropertiesException(
                "Failed to load FlavorConfig.properties for this build!");
        }
    }

    /**
     * Only the text "true", in any letter case, enables a flag. A missing key, "yes" or "1" all
     * yield false.
     */
    private Boolean isFlagEnabled(String key) {
        String flagStr = getProperty(key);
        return flagStr != null && flagStr.equalsIgnoreCase("true");
    }

    public Boolean isShareUsingAppStoreUrl() {
        return isFlagEnabled("SHARE_USES_APP_STORE_URL");
    }

    public int getSubscriptionLimit() {
        String str = getProperty("SUBSCRIPTION_LIMIT");
        // A missing key gives 0 and a value such as "5" gives 5. A non-numeric value throws
        // NumberFormatException.
        return (str != null) ? Integer.parseInt(getProperty("SUBSCRIPTION_LIMIT")) : 0;
    }

    public Boolean isWaitSpinnerSystemDefault() {
        return isFlagEnabled("WAIT_SPINNER_USES_SYSTEM_DEFAULT");
    }

    public String getAppCode() {
        return getProperty("APP_CODE");
    }

    public String getAppName() {
        return getProperty("APP_NAME");
    }

    public String getAppStoreUrl() {
        return getProperty("APP_STORE_URL");
    }

    public String getAppsFlyerApiKey() {
        return getProperty("APPSFLYER_API_KEY");
    }

    public String getFontPrimaryBold() {
        return getProperty("FONT_PRIMARY_BOLD");
    }

    public String getFontPrimaryNormal() {
        return getProperty("FONT_PRIMARY_NORMAL");
    }

    public String getFontSecondaryBold() {
        return getProperty("FONT_SECONDARY_BOLD");
    }

    public String getFontSecondaryNormal() {
        return getProperty("FONT_SECONDARY_NORMAL");
    }

    public String getGoogleAnalyticsTrackingId() {
        return getProperty("GOOGLE_ANALYTICS_TRACKING_ID");
    }

    public String getGcmNotificationToken() {
        return getProperty("GCM_NOTIFICATION_TOKEN");
    }

    public String getGoogleSubscriptionSku(int subscriptionPeriod) {
        String subscriptionSku = null;
        // Period codes map 0 to monthly, 1 to trimester, 2 to six months and 3 to yearly. Any
        // other code, or a missing key, returns null.
        switch (subscriptionPeriod) {
            case 0:
                subscriptionSku = getProperty("GOOGLE_SUBSCRIPTION_SKU_MONTHLY");
                break;

            case 2:
                subscriptionSku = getProperty("GOOGLE_SUBSCRIPTION_SKU_SIX_MONTHS");
                break;

            case 1:
                subscriptionSku = getProperty("GOOGLE_SUBSCRIPTION_SKU_TRIMESTER");
                break;

            case 3:
                subscriptionSku = getProperty("GOOGLE_SUBSCRIPTION_SKU_YEARLY");
                break;
        }

        return subscriptionSku;
    }

    public String getIntroId() {
        return getProperty("INTRO_ID");
    }

    /**
     * Returns the URL for the privacy policy page,
     * "None" => null
     */
    public String getPrivacyPolicy() {
        String privacyPolicy = getProperty("PRIVACY_POLICY");
        return (privacyPolicy == null) ?
                null : privacyPolicy.equalsIgnoreCase("None") ? null : privacyPolicy;
    }

    public String getProperty(String name) {
        return properties.getProperty(name);
    }

    public String getRootId() {
        return getProperty("ROOT_ID");
    }

    public String getRootType() {
        return getProperty("ROOT_TYPE");
    }

    public String getSearchId() {
        return getProperty("SEARCH_ID");
    }

    public String getSubscriptionTitle() {
        return getProperty("SUBSCRIPTION_TITLE");
    }

    public String getSubscriptionSku() {
        return getProperty("SUBSCRIPTION_SKU");
    }

    /**
     * Returns the support email address,
     * "None" => null
     */
    public String getSupportEmail() {
        String email = getProperty("SUPPORT_EMAIL");
        // Unlike the privacy policy and terms getters, this comparison is case sensitive, so
        // "none" is returned as an address.
        return (email == null) ? null : email.equals("None") ? null : email;
    }

    /**
     * Returns the URL for the terms of service page,
     * "None" => null
     */
    public String getTermsOfService() {
        String tos = getProperty("TERMS_OF_SERVICE");
        return (tos == null) ? null : tos.equalsIgnoreCase("None") ? null : tos;
    }

    public List<String> getIapProductIds() {
        // The list is filled by the first call that finds it empty and is reused afterwards. If no
        // IAP_PREFIX_ keys exist, it stays empty and the scan repeats on every call.
        if (iapProductIds.isEmpty()) {
            // Order follows the property name set, which Properties does not sort, so callers
            // should not rely on the position of an id.
            for (String name : properties.stringPropertyNames()) {
                if (name.startsWith("IAP_PREFIX_")) {
                    iapProductIds.add(getProperty(name));
                }
            }
        }

        // The cached list itself is returned, so a caller that changes it changes what later calls
        // see.
        return iapProductIds;
    }

    public boolean isGoogleSubscriptionEnabled() {
        return isFlagEnabled("GOOGLE_SUBSCRIPTION_ENABlED");
    }

    public boolean isSubscriptionEnabled() {
        return isFlagEnabled("SUBSCRIPTION_ENABLED");
    }

    public boolean isIasWorkflow() {
        return isFlagEnabled("IAS_WORKFLOW");
    }

    public Boolean isListViewOnly() {
        return isFlagEnabled("LIST_VIEW_ONLY");
    }

    public static class AppPropertiesException extends RuntimeException {
        AppPropertiesException(String detailMessage) {
            super(detailMessage);
        }
    }
}
