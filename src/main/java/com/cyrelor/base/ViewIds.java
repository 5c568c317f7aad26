/*
 * Maps view ids to constants for code in this package: the work page container and scrubber, plus
 * the version, build, feedback, rating, policy and acknowledgements views.
 */
package com.cyrelor.base;

/** View ids that the base package reads by name. */
public final class ViewIds {
    public static final int pageContainer = R.id.work_page_container;
    public static final int scrubber = R.id.scrubber;
    public static final int version = R.id.version;
    public static final int build = R.id.build;
    public static final int feedback = R.id.feedback;
    public static final int rateApp = R.id.rate_app;
    public static final int termsOfService = R.id.terms_of_service;
    public static final int privacyPolicy = R.id.privacy_policy;
    public static final int acknowledgements = R.id.acknowledgements;
}
