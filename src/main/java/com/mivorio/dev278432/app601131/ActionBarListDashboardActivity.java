/*
 * Abstract DashboardActivity that leaves AdapterView item-click handling to subclasses.
 */
package com.mivorio.dev278432.app601131;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {

}
