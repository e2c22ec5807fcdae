package com.mivorio.dev476632.app647556;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Base of the app's screens: builds the layout, prepares the screen, sets its title, and offers the
 * app's other screens (getActivityClasses) in the options menu. Its AdHelper is a stand-in for the
 * ad service, which is not part of this app.
 */
public abstract class MivorioActivity extends Activity {

	// Menu ids of the screen items are SCREEN_ITEM_BASE plus the index in getActivityClasses().
	private static final int SCREEN_ITEM_BASE = Menu.FIRST + 1000;

	public abstract String[] getActivityClasses();

	protected abstract String getActivityName();

	protected abstract String getActivityTitle();

	protected abstract boolean isAdEnabled();

	protected abstract void initLayout();

	public void onPrepare() {
	}

	protected void setActivityTitle(int titleResId) {
		setTitle(titleResId);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is built first, so onPrepare can reach the views it made.
		initLayout();
		onPrepare();
		setTitle(getActivityTitle());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final String[] classes = getActivityClasses();
		final PackageManager packageManager = getPackageManager();
		for (int i = 0; i < classes.length; i++) {
			// The current screen is left out of its own menu.
			if (classes[i].equals(getClass().getName())) {
				continue;
			}
			try {
				// The screen's label in the manifest names it in the menu.
				CharSequence label = packageManager.getActivityInfo(new ComponentName(this, classes[i]), 0).loadLabel(packageManager);
				menu.add(Menu.NONE, SCREEN_ITEM_BASE + i, Menu.NONE, label);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Reverses the id rule: SCREEN_ITEM_BASE + 2 opens the third class. Ids outside the range
		// go to the superclass.
		final int index = item.getItemId() - SCREEN_ITEM_BASE;
		final String[] classes = getActivityClasses();
		if ((index >= 0) && (index < classes.length)) {
			// The class name is resolved within this app's package.
			startActivity(new Intent().setClassName(this, classes[index]));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Stand-in for the ad service, which is not part of this app: the network "none" means no ads,
	 * and no ad is shown in any case.
	 */
	static class AdHelper {
		boolean isAdEnabled(Context context, String network) {
			// Enabled for any non-null network except "none".
			return (network != null) && !"none".equals(network);
		}
	}
}
