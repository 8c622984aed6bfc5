/*
 * Abstract MivorioActivity that leaves AdapterView item-click handling to subclasses.
 */
package com.mivorio.dev278432.app601131;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends MivorioActivity implements AdapterView.OnItemClickListener {

}
