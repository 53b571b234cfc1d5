/*
 * Stand-in for the support library's MenuItemCompat: the called members only, handing on to the
 * framework's MenuItem. The screens expand the refresh item's action view (its progress spinner)
 * and collapse it again.
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class MenuItemCompat {
    private MenuItemCompat() {
    }

    public static boolean expandActionView(MenuItem item) {
        return item.expandActionView();
    }

    public static boolean collapseActionView(MenuItem item) {
        return item.collapseActionView();
    }
}
