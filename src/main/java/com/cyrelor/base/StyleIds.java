/*
 * Maps the app's dialog theme to a constant for code in this package.
 */
package com.cyrelor.base;

/** Style resource ids that the base package reads by name. */
public final class StyleIds {
    public static final int alertDialog = R.style.Theme_Cyrelor_Dialog;
}
