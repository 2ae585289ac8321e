// Stand-in for the support library's FragmentManager under its short name: its transactions are
// w's and a(String) finds a fragment by tag as an m.
package android.support.v4.a;

import android.support.v4.app.FragmentManager;

public class r extends FragmentManager {

    public r(android.app.FragmentManager delegate) {
        super(delegate);
    }

    /** Begins a transaction. */
    @Override
    public w a() {
        return new w(delegate.beginTransaction());
    }

    /** The fragment added under this tag, or null when there is none (or it is not an m). */
    public m a(String tag) {
        android.app.Fragment fragment = delegate.findFragmentByTag(tag);
        return fragment instanceof m ? (m) fragment : null;
    }
}
