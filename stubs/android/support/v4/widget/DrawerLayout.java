// Stand-in for the support library's DrawerLayout: a FrameLayout whose drawer is the child with a
// horizontal layout_gravity (start/end/left/right). The drawer starts hidden; opening shows it over
// the content, closing (or a touch outside it) hides it, and the listener hears of both.
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {

    /** Told when a drawer opens or closes. */
    public interface DrawerListener {
        /**
         * The library's DrawerListener also declares onDrawerSlide and onDrawerStateChanged; this
         * stub's has only these two.
         */
        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);
    }

    private DrawerListener listener;

    public DrawerLayout(Context context) {
        super(context);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        View drawer = getDrawerView();
        if (drawer != null) {
            drawer.setVisibility(GONE);
        }
    }

    public void setDrawerListener(DrawerListener listener) {
        this.listener = listener;
    }

    /** The first child laid out at a side (start/end/left/right), or null. */
    public View getDrawerView() {
        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            int gravity = ((LayoutParams) child.getLayoutParams()).gravity;
            if (gravity == LayoutParams.UNSPECIFIED_GRAVITY) {
                continue;
            }
            int side = Gravity.getAbsoluteGravity(gravity, getLayoutDirection())
                    & Gravity.HORIZONTAL_GRAVITY_MASK;
            if (side == Gravity.LEFT || side == Gravity.RIGHT) {
                return child;
            }
        }
        return null;
    }

    /**
     * Any view is accepted here, whereas the library throws IllegalArgumentException for a view
     * that is not a drawer.
     */
    public boolean isDrawerOpen(View drawerView) {
        return drawerView.getVisibility() == VISIBLE;
    }

    /** Shows the drawer over the content. */
    public void openDrawer(View drawerView) {
        if (isDrawerOpen(drawerView)) {
            return;
        }
        // Shown at once, while the library slides the drawer in.
        drawerView.setVisibility(VISIBLE);
        drawerView.bringToFront();
        if (listener != null) {
            listener.onDrawerOpened(drawerView);
        }
    }

    /** Closes (hides) the drawer. */
    public void closeDrawer(View drawerView) {
        if (!isDrawerOpen(drawerView)) {
            return;
        }
        // Hidden at once rather than slid out.
        drawerView.setVisibility(GONE);
        if (listener != null) {
            listener.onDrawerClosed(drawerView);
        }
    }

    /** A touch that starts outside an open drawer closes it and goes no further. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            View drawer = getDrawerView();
            if (drawer != null && isDrawerOpen(drawer)) {
                Rect bounds = new Rect();
                drawer.getHitRect(bounds);
                if (!bounds.contains((int) event.getX(), (int) event.getY())) {
                    closeDrawer(drawer);
                    return true;
                }
            }
        }
        return super.onInterceptTouchEvent(event);
    }
}
