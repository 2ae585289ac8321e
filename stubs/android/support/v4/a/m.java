// Stand-in for the support library's Fragment under its short name: the framework's onCreateView
// hands on to a(...), which the project's fragments override, and the letter-named helpers hand on
// to the framework android.app.Fragment.
package android.support.v4.a;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class m extends android.support.v4.app.Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    /** Builds the fragment's view; subclasses override it. No view by default. */
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    /** The activity this fragment is attached to, or null when detached. */
    public n g() {
        return (n) getActivity();
    }

    public Resources h() {
        return getResources();
    }

    public String a(int resId) {
        return getString(resId);
    }

    public boolean k() {
        return isAdded();
    }

    public View o() {
        return getView();
    }
}
