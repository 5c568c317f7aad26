/*
 * Maps the work detail and about dialog layouts to constants for code in this package.
 */
package com.cyrelor.base;

/** Layout resource ids that the base package reads by name. */
public final class LayoutIds {
    public static final int workDetail = R.layout.work_detail;
    public static final int aboutDialog = R.layout.about_dialog;
}
