// Stand-in for the support library's FragmentActivity under its short name: a framework Activity
// whose e() wraps the framework fragment manager.
package android.support.v4.a;

import android.app.Activity;

public class n extends Activity {

    /** The fragment manager of this activity. */
    public r e() {
        return new r(getFragmentManager());
    }
}
