package com.mivorio.dev278432.app601131;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the content view through the no-arg hook, uses R.id.toolbar as the
 * action bar, shows the up arrow when the parent named in getParentClassNamesArray() can be
 * loaded, and reports start and stop to analytics and ads.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    public abstract String[] getParentClassNamesArray();

    /**
     * Sets this screen's layout with setContentView(int).
     */
    protected abstract void setContentView();

    /**
     * Called when ads become ready; subclasses reload their ad container.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Called once the toolbar colour is known; textColor -1 means the toolbar theme's text colour.
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Analytics.initAnalytics(this);
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar bar = getSupportActionBar();
        if (bar != null && isParentReachable()) {
            bar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // After the subclass's onCreate, so the views it inflated are there to be coloured.
        onToolbarSwatchReady(AppUtils.getThemeColor(this), -1);
    }

    protected void setToolbarTitle(int resId) {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /**
     * Ends a subclass's onCreateOptionsMenu(Menu); the menu is shown only when proceed is true.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean proceed) {
        return proceed && super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        // A detail screen returns to the screen that opened it; others go to their parent.
        if (!isDetailActivity()) {
            Class<?> parent = ParentChecker.findParent(this);
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        }
        finish();
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.onActivityStart(this, getActivityTitleForAnalytics());
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdManager.onActivityStop(this);
        Analytics.onActivityStop(this);
    }

    /**
     * Finds the parent screen among the class names the activity gives.
     */
    public static class ParentChecker {

        /**
         * True when one of the activity's parent class names is a loadable Activity.
         */
        public boolean isReachable(MivorioActivity activity, String policy) {
            return findParent(activity) != null;
        }

        static Class<?> findParent(MivorioActivity activity) {
            String[] names = activity.getParentClassNamesArray();
            if (names == null) {
                return null;
            }
            for (String name : names) {
                try {
                    Class<?> cls = Class.forName(name);
                    if (Activity.class.isAssignableFrom(cls)) {
                        return cls;
                    }
                } catch (ClassNotFoundException e) {
                    // not in this build: try the next name
                }
            }
            return null;
        }
    }
}
