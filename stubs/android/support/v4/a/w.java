// Stand-in for the support library's FragmentTransaction under its short name.
package android.support.v4.a;

import android.support.v4.app.FragmentTransaction;

public class w extends FragmentTransaction {

    public w(android.app.FragmentTransaction delegate) {
        super(delegate);
    }
}
