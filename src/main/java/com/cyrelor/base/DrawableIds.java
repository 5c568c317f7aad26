/*
 * Maps the notification icon drawable to a constant for code in this package.
 */
package com.cyrelor.base;

/** Drawable resource ids that the base package reads by name. */
public final class DrawableIds {
    public static final int notification_icon = R.drawable.notification_icon;
}
