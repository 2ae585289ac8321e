// Stand-in for the support library's FragmentManager: wraps the framework
// android.app.FragmentManager (an abstract class) and hands each call on to it.
package android.support.v4.app;

/**
 * Concrete here; the support library's FragmentManager is abstract.
 */
public class FragmentManager {
    private final android.app.FragmentManager delegate;

    public FragmentManager(android.app.FragmentManager delegate) {
        this.delegate = delegate;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(delegate.beginTransaction());
    }

    /** The fragment added under this tag, or null when there is none. */
    public Fragment findFragmentByTag(String tag) {
        android.app.Fragment fragment = delegate.findFragmentByTag(tag);
        return fragment instanceof Fragment ? (Fragment) fragment : null;
    }
}
