// Stand-in for the support library's ActionBarDrawerToggle: the action bar's home button opens and
// closes the DrawerLayout's drawer; onDrawerOpened and onDrawerClosed, which subclasses may
// override, sync the home button.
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

    /** Syncs the home button's indicator and description with the drawer's state. */
    public void syncState() {
        ActionBar actionBar = activity.getActionBar();
        if (actionBar == null) {
            return;
        }
        View drawer = drawerLayout.getDrawerView();
        boolean open = drawer != null && drawerLayout.isDrawerOpen(drawer);
        // Sets the image itself; the support library's toggle instead shows a drawable built from
        // it that slides with the drawer.
        actionBar.setHomeAsUpIndicator(drawerImageRes);
        actionBar.setHomeActionContentDescription(open ? closeDescRes : openDescRes);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        syncState();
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
            drawerLayout.closeDrawer(drawer);
        } else {
            drawerLayout.openDrawer(drawer);
        }
        return true;
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        syncState();
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        syncState();
    }
}
