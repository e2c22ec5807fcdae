/*
 * Drives the website screen's WebViewClient, WebChromeClient, download listener, menu and Back key
 * directly, and checks the activities, toasts, dialogs and loaded URLs that result. startScreen
 * builds a fresh screen for each test and keeps its WebView and the client it installed.
 * nextActivity pops intents the app started, so each test reads them in the order they were sent.
 * Some cases switch on checkActivities so that unmatched intents fail and the screen's fallbacks
 * run.
 */
package com.mivorio.dev476632.app647556;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class WebsiteTest extends AppTestCase {
	/**
	 * Never fetched: the tests pass it to client callbacks and compare it with the shadow's last
	 * loaded URL.
	 */
	private static final String PAGE = "http://127.0.0.1:9/page.html";
	private Website_1586859040_934ef801a8 screen;
	private WebView webView;
	private WebViewClient client;

	@Before
	public void startScreen() {
		screen = Robolectric.buildActivity(Website_1586859040_934ef801a8.class).setup().get();
		webView = screen.webView;
		// The client the screen installed, taken from the shadow so its callbacks can be called
		// directly.
		client = shadowOf(webView).getWebViewClient();
	}

	private Intent nextActivity() {
		// Robolectric removes the intent it returns, so each call yields the next one, or null
		// when none is left.
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void linksGoToTheirAppsAndOrdinaryLinksStay() {
		assertTrue(client.shouldOverrideUrlLoading(webView, "tel://555-1234"));
		Intent intent = nextActivity();
		assertEquals(Intent.ACTION_DIAL, intent.getAction());
		assertEquals("tel:555-1234", intent.getDataString());
		assertTrue(client.shouldOverrideUrlLoading(webView, "sms:555"));
		assertEquals(Intent.ACTION_SENDTO, nextActivity().getAction());

		// about:blank after an app link hands that link on again; after a page it reloads the page.
		assertTrue(client.shouldOverrideUrlLoading(webView, "about:blank"));
		assertEquals("sms:555", nextActivity().getDataString());
		// An http URL returns false, so the WebView loads it, and it becomes the page that
		// about:blank reloads.
		assertFalse(client.shouldOverrideUrlLoading(webView, PAGE));
		assertTrue(client.shouldOverrideUrlLoading(webView, "about:blank"));
		assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
		// Reloading the page starts no activity.
		assertEquals(null, nextActivity());
	}

	@Test
	public void linksThatNoAppTakesShowTheirToast() {
		// checkActivities(true) makes startActivity fail when no activity matches, which is what
		// triggers each toast.
		shadowOf(app).checkActivities(true);
		// Each kind of link has its own message: mail links, other schemes with the URL in the
		// text, and sms.
		assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:a@b.c"));
		assertEquals(screen.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());
		assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio://screen/audio"));
		assertEquals(screen.getString(R.string.failed_to_open_url, "mivorio://screen/audio"), ShadowToast.getTextOfLatestToast());
		assertTrue(client.shouldOverrideUrlLoading(webView, "sms:555"));
		assertEquals(screen.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void loadErrorOfTheShownPageOffersRetry() {
		// Marks PAGE as the page being shown.
		client.onPageStarted(webView, PAGE, null);
		// An error for a sub-resource neither blanks the page nor opens a dialog.
		client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", "http://127.0.0.1:9/image.png");
		assertFalse("about:blank".equals(shadowOf(webView).getLastLoadedUrl()));
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

		// An error for the shown page itself loads about:blank and opens a dialog whose positive
		// button reloads the page.
		client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", PAGE);
		assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the click's work run before the URL is checked.
		idle();
		assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void refreshBackAndTheAudioScreenFromTheMenu() {
		final MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		// The refresh item's action view is expanded while a page loads and collapsed once it
		// finishes.
		client.onPageStarted(webView, PAGE, null);
		assertTrue(refresh.isActionViewExpanded());
		client.onPageFinished(webView, PAGE);
		assertFalse(refresh.isActionViewExpanded());
		// Loads about:blank first so that refresh loading PAGE again shows in the last loaded URL.
		webView.loadUrl("about:blank");
		assertTrue(screen.onOptionsItemSelected(refresh));
		assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());

		shadowOf(webView).setCanGoBack(true);
		// With history available, Back goes back in the WebView once and is consumed.
		assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, shadowOf(webView).getGoBackInvocations());

		// Menu item 1 is expected to be Audio, and selecting it starts the Audio173740 activity.
		final MenuItem audio = shadowOf(screen).getOptionsMenu().getItem(1);
		assertEquals("Audio", audio.getTitle().toString());
		assertTrue(screen.onOptionsItemSelected(audio));
		assertEquals(Audio173740.class.getName(), nextActivity().getComponent().getClassName());

		// Back still works once the page's renderer has gone with its WebView.
		client.onRenderProcessGone(webView, null);
		// No assertion follows: the test only requires that Back does not throw after
		// onRenderProcessGone.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void locationRequestsFollowTheSettingAndThePermissionResult() throws Exception {
		// Stays null until the callback runs, so null after a prompt means the page has no answer
		// yet.
		final Boolean[] allowed = new Boolean[1];
		final GeolocationPermissions.Callback callback = new GeolocationPermissions.Callback() {
			@Override
			public void invoke(String origin, boolean allow, boolean retain) {
				allowed[0] = allow;
			}
		};
		shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt(PAGE, callback);
		// With the setting off, the page is refused at once without asking the system.
		assertEquals(Boolean.FALSE, allowed[0]);

		// With the setting on, the system is asked, and the result answers the page.
		final java.lang.reflect.Field enabled = Website_1586859040_934ef801a8.class.getDeclaredField("geolocationEnabled");
		enabled.setAccessible(true);
		enabled.set(screen, true);
		allowed[0] = null;
		shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt(PAGE, callback);
		// The system request uses code 1, and the page's callback waits unanswered.
		assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
		assertEquals(null, allowed[0]);
		// Two granted results under code 1 answer the waiting callback with true.
		screen.onRequestPermissionsResult(1, new String[2], new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
		assertEquals(Boolean.TRUE, allowed[0]);
	}

	@Test
	public void downloadsGoToAnAppForTheirTypeElseToTheBrowser() {
		// An audio/mpeg download starts an intent with that MIME type, and here it resolves
		// because activity checks are off.
		shadowOf(webView).getDownloadListener().onDownloadStart(PAGE, "", "", "audio/mpeg", 3);
		assertEquals("audio/mpeg", nextActivity().getType());

		// A browser takes web links of no given type.
		shadowOf(app).checkActivities(true);
		final ComponentName browser = new ComponentName("browser", "browser.Browser");
		final IntentFilter webLinks = new IntentFilter(Intent.ACTION_VIEW);
		webLinks.addCategory(Intent.CATEGORY_DEFAULT);
		webLinks.addDataScheme("http");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, webLinks);
		shadowOf(webView).getDownloadListener().onDownloadStart(PAGE, "", "", "application/x-unknown", 3);
		final Intent intent = nextActivity();
		// With no app for the unknown type, the fallback intent has no type and carries the
		// download URL as its data.
		assertEquals(null, intent.getType());
		assertEquals(PAGE, intent.getDataString());
	}

	@Test
	public void navigationPageExtraIsLoadedFromTheAssets() {
		// The extra is a path inside the screen's asset folder, and its fragment is kept in the
		// loaded URL.
		final Intent intent = new Intent(app, Website_1586859040_934ef801a8.class)
				.putExtra("com.mivorio.dev476632.app647556.NAVIGATION_PAGE", "/index.html#top");
		final Website_1586859040_934ef801a8 other = Robolectric.buildActivity(Website_1586859040_934ef801a8.class, intent).setup().get();
		final ShadowWebView shadow = shadowOf(other.webView);
		assertEquals("file:///android_asset/Website_1586859040_934ef801a8/index.html#top", shadow.getLastLoadedUrl());
	}
}
