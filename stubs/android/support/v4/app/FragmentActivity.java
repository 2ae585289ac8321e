// Stand-in for the support library's FragmentActivity: everything lives in android.support.v4.a.n.
package android.support.v4.app;

public class FragmentActivity extends android.support.v4.a.n {
}
