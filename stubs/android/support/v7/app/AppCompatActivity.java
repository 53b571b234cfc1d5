/*
 * Stand-in for the support library's AppCompatActivity: the called members only, handing on to
 * the framework's Activity. The custom non-configuration instance is carried across a
 * configuration change by Activity's own non-configuration instance.
 */
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {

    @Override
    public final Object onRetainNonConfigurationInstance() {
        // Returns the custom object itself, whereas FragmentActivity wraps it together with its
        // fragment state.
        return onRetainCustomNonConfigurationInstance();
    }

    /** The object to keep across a configuration change; none by default. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
