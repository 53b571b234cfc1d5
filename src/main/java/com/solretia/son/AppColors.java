/*
 * Looks up the application's label. getDefault gives its string resource id and getName turns an
 * id into text, so callers pass the first result to the second.
 */
package com.solretia.son;

import android.content.Context;

/**
 * The app's label, named in the share text when no track is given.
 */
final class AppColors {
    private AppColors() {
    }

    /** The string resource id of the app's label. */
    static int getDefault(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The app's label, from the id getDefault returned. */
    static String getName(Context context, int labelRes) {
        // A manifest label written as plain text leaves labelRes at 0, and getString(0) then
        // throws Resources.NotFoundException.
        return context.getString(labelRes);
    }
}
