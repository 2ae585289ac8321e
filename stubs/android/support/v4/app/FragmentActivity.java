// Stand-in for the support library's FragmentActivity: a framework Activity whose support
// fragment manager wraps the framework fragment manager.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

    /** The fragment manager of this activity. */
    public FragmentManager getSupportFragmentManager() {
        // A new wrapper on each call; the support library returns one manager.
        return new FragmentManager(getFragmentManager());
    }
}
