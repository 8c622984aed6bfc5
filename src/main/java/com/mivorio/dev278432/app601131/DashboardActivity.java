/*
 * Answers the base activity's configuration hooks for the top-level screen: toolbar on, not a
 * detail screen, no custom window colour, and a fixed analytics type.
 */
package com.mivorio.dev278432.app601131;

/**
 * The root screen ("activity 000"): it has no parent and no up arrow.
 */
public abstract class DashboardActivity extends MivorioActivity {

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // With an empty array ParentChecker.findParent returns null, so a home tap starts nothing
        // and only finishes this screen.
        return new String[0];
    }
}
