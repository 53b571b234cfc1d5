/*
 * Stand-in for the app's ad service, which is not rebuilt: the called members only. No ad is
 * loaded; the ad slot stays empty.
 */
package com.solretia.son;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdManager {
    private AdManager() {
    }

    /** Would load a content ad into adLayout; leaves it empty. */
    static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    /** Would start a new ad session after a restart; there is none. */
    static void refresh() {
    }
}
