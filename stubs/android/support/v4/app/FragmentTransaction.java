// Stand-in for the support library's FragmentTransaction: wraps the framework
// android.app.FragmentTransaction (an abstract class) and hands each call on to it.
package android.support.v4.app;

/**
 * Concrete here; the support library's FragmentTransaction is abstract.
 */
public class FragmentTransaction {
    private final android.app.FragmentTransaction delegate;

    public FragmentTransaction(android.app.FragmentTransaction delegate) {
        this.delegate = delegate;
    }

    /** Adds the fragment to the container view under the tag. */
    public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) {
        delegate.add(containerViewId, fragment, tag);
        return this;
    }

    /** Hides the fragment. */
    public FragmentTransaction hide(Fragment fragment) {
        delegate.hide(fragment);
        return this;
    }

    /** Shows a hidden fragment. */
    public FragmentTransaction show(Fragment fragment) {
        delegate.show(fragment);
        return this;
    }

    /** Commits; throws if the activity state has already been saved. */
    public int commit() {
        return delegate.commit();
    }

    /** Commits even after the activity state has been saved. */
    public int commitAllowingStateLoss() {
        return delegate.commitAllowingStateLoss();
    }
}
