/*
 * Stand-in for the support library's ContextCompat: the called members only, handing on to the
 * framework's Context.
 */
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

public final class ContextCompat {
    private ContextCompat() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static void startForegroundService(Context context, Intent intent) {
        // No fallback to startService below API 26, unlike the support library.
        context.startForegroundService(intent);
    }
}
