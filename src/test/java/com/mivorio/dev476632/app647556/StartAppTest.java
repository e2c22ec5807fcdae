/*
 * Starts the activity the package manager lists for the app's launcher intent, prints its title,
 * the page its WebView loaded and its menu titles, then checks all three.
 */
package com.mivorio.dev476632.app647556;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.Menu;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as its launcher does and prints what the start screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

	@Test
	public void launcherScreenShowsItsPageAndOffersTheAudioScreen() throws Exception {
		final Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Only activities in this app's package are queried, so the first match is the app's own
		// launcher.
		final List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
		final String launcher = launchers.get(0).activityInfo.name;
		// asSubclass fails at once if the name is not an Activity; setup() takes the activity
		// through resume, so its menu and first page load are in place.
		final Activity screen = Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class), launch).setup().get();

		final ShadowActivity shadow = shadowOf(screen);
		// The options menu the activity built, read from Robolectric's shadow so no UI interaction
		// is needed.
		final Menu menu = shadow.getOptionsMenu();
		final List<String> offered = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			offered.add(menu.getItem(i).getTitle().toString());
		}
		// The last URL handed to the WebView, taken from its shadow.
		final String page = shadowOf((WebView) screen.findViewById(R.id.webView1)).getLastLoadedUrl();
		System.out.println("Screen: " + screen.getTitle() + "\nPage:   " + page + "\nMenu:   " + offered);

		assertEquals("Website", screen.getTitle().toString());
		assertEquals("file:///android_asset/Website_1586859040_934ef801a8/index.html", page);
		// Only membership is checked, so menu order and other items may change freely.
		assertTrue(offered.contains("Audio"));
	}
}
