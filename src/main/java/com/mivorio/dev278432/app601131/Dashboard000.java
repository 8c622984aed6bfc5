/*
 * Launcher list: shows the titles from R.array.launcher_titles and opens the class named at the
 * same position in R.array.launcher_classes. Only the "Market105050" entry is special: it runs
 * that class's intent instead of starting an activity.
 */
package com.mivorio.dev278432.app601131;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the screens named in R.array.launcher_classes under the labels of
 * R.array.launcher_titles. The Market105050 row opens the store instead of a screen.
 */
public class Dashboard000 extends ActionBarListDashboardActivity {

    /**
     * Parallel to the titles array, so both arrays must list entries in the same order and be the
     * same length.
     */
    private String[] classes;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.dashboard_main);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);
        classes = getResources().getStringArray(R.array.launcher_classes);
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.launcher_titles)));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (classes[position].equals("Market105050")) {
            new Market105050().runIntent(this);
        } else {
            // Entries are simple class names resolved inside this class's package, for example
            // "Foo" becomes the package name plus ".Foo".
            startActivity(new Intent().setClassName(this, getClass().getPackage().getName() + "." + classes[position]));
        }
    }
}
