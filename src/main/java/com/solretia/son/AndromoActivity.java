/*
 * Base activity for the player screens. onCreate initialises ConnectivityUtils, lets the subclass
 * set its layout and, when the toolbar is on, turns the up arrow on or off. onPostCreate then
 * resolves the theme's toolbar colours and passes them to the subclass. Subclasses answer the
 * layout, toolbar, analytics, parent and detail questions through the abstract methods.
 * ParentReachability separately checks whether a context's manifest names a parent.
 */
package com.solretia.son;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of every player screen. It sets the screen's layout, titles the action bar and hands
 * the toolbar's colours to the screen once the screen has built its views.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen can go up to a parent screen.
     */
    public static class ParentReachability {

        public ParentReachability() {
        }

        /**
         * True when the context is an activity whose manifest entry names a parent activity.
         * The style key names the look of the up arrow; the action bar draws one look for all.
         */
        public boolean isReachable(Context ctx, String styleKey) {
            // The style key plays no part in the check, so any value, null included, gives the
            // same answer. A Context that is not an Activity is never reachable.
            return ctx instanceof Activity && ((Activity) ctx).getParentActivityIntent() != null;
        }
    }

    /** Sets the screen's layout; called by onCreate. */
    protected abstract void setContentView();

    /** True when the screen shows the action bar, with its title and colours. */
    protected abstract boolean isToolbarEnabled();

    /** True when the screen colours the window itself. */
    protected abstract boolean getHandleCustomWindowColor();

    /** The screen's title and type as analytics would name them; the app sends no analytics. */
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** The class names of the screens above this one. */
    public abstract String[] getParentClassNamesArray();

    /** True when the action bar offers the way up to a parent screen. */
    protected abstract boolean isParentReachable();

    /** True for a screen that shows one item of a list. */
    protected abstract boolean isDetailActivity();

    /**
     * Called after onCreate with the toolbar's colours: the theme's colorPrimary and the text
     * colour of its toolbar_theme style. -1 means none (opaque white is also -1).
     */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int titleTextColor);

    /**
     * The layout hook runs after super.onCreate, and the up arrow is set only after the layout.
     * The up arrow follows isParentReachable, not ParentReachability, and is left alone when the
     * toolbar is off.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConnectivityUtils.init(this);
        setContentView();

        // getActionBar returns the framework action bar, not the AppCompat one from
        // getSupportActionBar. When it is null, the up arrow is left untouched.
        ActionBar actionBar = getActionBar();
        if (actionBar != null && isToolbarEnabled()) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate runs after onCreate and after saved state is restored, so the subclass's
        // views exist when onToolbarSwatchReady arrives. With the toolbar off, the hook is never
        // called.
        if (isToolbarEnabled()) {
            int titleTextColor = -1;
            int toolbarStyle = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarStyle != 0) {
                // Example: a theme with no toolbar_theme attribute gives id 0, so the title colour
                // stays -1 and only colorPrimary is resolved.
                titleTextColor = ThemeUtils.getActiveColor(ThemeUtils.resolveStyle(this, toolbarStyle));
            }
            onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), titleTextColor);
        }
    }

    /** Sets the action bar's title. */
    protected void setToolbarTitle(int stringResId) {
        setTitle(stringResId);
    }

    /**
     * Ends the screens' onCreateOptionsMenu once they have inflated their own items. The base
     * adds no items; the flag is always false. Returns true so the menu shows.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        // Neither the inflater nor the flag is read; the result is the Activity default for the
        // given menu.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Loads an ad that was put off. The base puts none off; the screens load theirs after calling
     * this.
     */
    public void onDelayedAdLoad() {
    }
}
