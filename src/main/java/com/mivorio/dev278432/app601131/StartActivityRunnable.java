/*
 * Defers starting an activity: the context and intent are captured at construction and
 * startActivity is called only when run executes, on whichever thread calls it.
 */
package com.mivorio.dev278432.app601131;

import android.content.Context;
import android.content.Intent;

public final class StartActivityRunnable implements Runnable {
	private final Context context;
	private final Intent intent;

	public StartActivityRunnable(final Context context, final Intent intent) {
		this.context = context;
		this.intent = intent;
	}

	@Override
	public final void run() {
		context.startActivity(intent);
	}
}
