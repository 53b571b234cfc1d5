/*
 * Stand-in for the support library's MenuItemCompat: the called members only, under the names
 * their callers use, handing on to the framework's MenuItem. b(item) expands the item's action
 * view (the refresh item's progress spinner), a(item) collapses it again.
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class MenuItemCompat {
    private MenuItemCompat() {
    }

    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }

    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }
}
