// Stand-in for the support library's ActionBarDrawerToggle: the action bar's home button opens and
// closes the DrawerLayout's drawer; a(View) and b(View) are the opened/closed hooks to override.
package android.support.v4.app;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Configuration;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;

public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {
    private final Activity activity;
    private final DrawerLayout drawerLayout;
    private final int drawerImageRes;
    private final int openDescRes;
    private final int closeDescRes;

    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, int drawerImageRes,
                                 int openDescRes, int closeDescRes) {
        this.activity = activity;
        this.drawerLayout = drawerLayout;
        this.drawerImageRes = drawerImageRes;
        this.openDescRes = openDescRes;
        this.closeDescRes = closeDescRes;
    }

    /** Called when the drawer has opened. */
    public void a(View drawerView) {
    }

    /** Called when the drawer has closed. */
    public void b(View drawerView) {
    }

    /** Syncs the home button's indicator and description with the drawer's state. */
    public void a() {
        ActionBar actionBar = activity.getActionBar();
        if (actionBar == null) {
            return;
        }
        View drawer = drawerLayout.getDrawerView();
        boolean open = drawer != null && drawerLayout.isDrawerOpen(drawer);
        actionBar.setHomeAsUpIndicator(drawerImageRes);
        actionBar.setHomeActionContentDescription(open ? closeDescRes : openDescRes);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        a();
    }

    /** The home item opens or closes the drawer and is consumed; any other item is not. */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == null || item.getItemId() != android.R.id.home) {
            return false;
        }
        View drawer = drawerLayout.getDrawerView();
        if (drawer == null) {
            return false;
        }
        if (drawerLayout.isDrawerOpen(drawer)) {
            drawerLayout.i(drawer);
        } else {
            drawerLayout.openDrawer(drawer);
        }
        return true;
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        a();
        a(drawerView);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        a();
        b(drawerView);
    }
}
