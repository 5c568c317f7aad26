/*
 * An immutable value that drawer fragments read to set up their toolbar; a null or a false
 * fromDrawer both mean the navigation is hidden.
 */
package com.cyrelor.reader;

/**
 * What a drawer fragment's toolbar shows: its menus (-1 for none), its title, and whether the
 * drawer's navigation is offered, which it is only for a fragment opened from the drawer.
 */
public class MenuConfig {

    private final int menuResId;
    private final int debugMenuResId;
    private final String title;
    private final boolean fromDrawer;

    public MenuConfig(int menuResId, int debugMenuResId, String title, Boolean fromDrawer) {
        this.menuResId = menuResId;
        this.debugMenuResId = debugMenuResId;
        this.title = title;
        // Boolean.TRUE.equals turns a null argument into false instead of throwing on unboxing.
        this.fromDrawer = Boolean.TRUE.equals(fromDrawer);
    }

    public String getTitle() {
        return title;
    }

    public int getMenuResId() {
        return menuResId;
    }

    public int getDebugMenuResId() {
        return debugMenuResId;
    }

    public boolean isNavigationHidden() {
        return !fromDrawer;
    }
}
