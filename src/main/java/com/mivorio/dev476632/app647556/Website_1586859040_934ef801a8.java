/*
 * Shows one WebView screen and sends special links to other apps. onCreate loads a bundled asset
 * page named by an intent extra, or restores saved state, or loads the configured start URL.
 * PageClient decides for each navigation whether the WebView loads it or an intent opens it. It
 * records the main page URL in the activity's lastUrl, which the retry dialog, the refresh item
 * and error matching use, and the last handled link in its own lastUri. ChromeClient parks a
 * geolocation prompt in geoCallback and geoOrigin until a dialog or onRequestPermissionsResult
 * (request code 1) answers it. Lifecycle methods pause and resume the WebView and cookie sync and
 * keep the resumed flag that allows error dialogs.
 */
package com.mivorio.dev476632.app647556;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website_1586859040_934ef801a8 extends MivorioActivity {
	/**
	 * Answers WebView storage-quota and geolocation prompts for the page, and asks for runtime
	 * location permission when the app lacks it.
	 */
	private final class ChromeClient extends WebChromeClient {
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
				long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the size the page estimates it needs: an estimate of 5 MB gets a 10 MB
			// quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {

			// When geolocation is off for this screen, the page is refused at once and the
			// decision is not retained, so it will be asked again next time.
			if (!Website_1586859040_934ef801a8.this.geolocationEnabled) {
				callback.invoke(origin, false, false);
			} else {
				// Check if location access is permitted. If not, request runtime permissions
				boolean permitted =
						ContextCompat.checkSelfPermission(Website_1586859040_934ef801a8.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						ContextCompat.checkSelfPermission(Website_1586859040_934ef801a8.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

				// Both fine and coarse location must already be granted before the page is allowed
				// without a system prompt.
				if (permitted) {
					callback.invoke(origin, true, false);
				} else {
					// The callback and origin are kept on the activity so that the dialog handlers
					// or onRequestPermissionsResult can answer the page later. A second prompt
					// before that answer replaces the first pair.
					Website_1586859040_934ef801a8.this.geoCallback = callback;
					Website_1586859040_934ef801a8.this.geoOrigin = origin;

					boolean showRationale =
							ActivityCompat.shouldShowRequestPermissionRationale(Website_1586859040_934ef801a8.this, android.Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Website_1586859040_934ef801a8.this, android.Manifest.permission.ACCESS_COARSE_LOCATION);

					// shouldShowRequestPermissionRationale is true after an earlier denial, so the
					// explanation dialog is shown only in that case and the system prompt is shown
					// directly otherwise.
					if (!showRationale) {
						// No rationale needed; ask for permission
						ActivityCompat.requestPermissions(Website_1586859040_934ef801a8.this, locationPermissions, 1);
					} else {
						String msg = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener dialogButtonHandler = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK leads on to the system permission prompt, whose result
								// arrives in onRequestPermissionsResult. Cancel refuses the page
								// directly.
								switch (which) {
									case  DialogInterface.BUTTON_POSITIVE:
										// User accepted - request permission
										ActivityCompat.requestPermissions(Website_1586859040_934ef801a8.this, locationPermissions, 1);
										break;

									case  DialogInterface.BUTTON_NEGATIVE:
										// Explicitly denied
										Website_1586859040_934ef801a8.this.geoCallback.invoke(Website_1586859040_934ef801a8.this.geoOrigin, false, false);
										break;
								}
							}
						};
						// Dismissing the dialog with back or an outside tap also counts as a
						// refusal, so the pending geolocation request still gets an answer.
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								Website_1586859040_934ef801a8.this.geoCallback.invoke(Website_1586859040_934ef801a8.this.geoOrigin, false, false);
							}
						};

						android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(Website_1586859040_934ef801a8.this);
						builder.setMessage(msg)
						.setPositiveButton(android.R.string.ok, dialogButtonHandler)
						.setNegativeButton(android.R.string.cancel, dialogButtonHandler)
						.setOnCancelListener(cancelListener)
						.create().show();
					}
				}
			}
		}
	}

	/**
	 * Handles page lifecycle events, load errors, renderer crashes and link routing for the
	 * WebView.
	 */
	private final class PageClient extends WebViewClient {
		/**
		 * Last link this client handled or let through. An about:blank navigation in handleUrl
		 * replays it.
		 */
		String lastUri = "";

		/**
		 * Acts only when the failing URL equals the page URL recorded by onPageStarted, so failed
		 * sub-resources with other URLs are ignored. The view is blanked so the WebView's own
		 * error page is not shown.
		 */
		private void showLoadError(final WebView view, String url) {
			if(Website_1586859040_934ef801a8.this.lastUrl != null && (Website_1586859040_934ef801a8.this.lastUrl.equals(url))) {
				view.loadUrl("about:blank");

				// The dialog is shown only while the screen is in the foreground (resumed is set
				// in onResume and cleared in onPause) and not finishing.
				if (Website_1586859040_934ef801a8.this.resumed && !isFinishing()) {
					android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(Website_1586859040_934ef801a8.this);

					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Retry can reload lastUrl because onPageStarted skipped the
							// about:blank load, so lastUrl still holds the page that failed.
							if(Website_1586859040_934ef801a8.this.lastUrl != null) {
								view.loadUrl(Website_1586859040_934ef801a8.this.lastUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
		}

		/**
		 * Builds the intent through IntentHelper with the scheme. Any exception becomes a toast
		 * and a false result.
		 */
		private boolean launchUriIntent(Uri uri, String scheme) {
			this.lastUri = uri.toString();

			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		/**
		 * Starts a plain action intent for the URI. A failedResId of 0 means a failure shows no
		 * toast.
		 */
		private boolean startIntentForUri(String action, Uri uri, int failedResId) {
			this.lastUri = uri.toString();

			try {
				Intent intent = new Intent(action, uri);

				Website_1586859040_934ef801a8.this.startActivity(intent);
				return true;
			} catch (Exception e) {
				if (failedResId != 0) {
					Toast.makeText(getApplicationContext(), failedResId, Toast.LENGTH_SHORT).show();
				}
			}
			return false;
		}

		@Override
		public final void onLoadResource(WebView view, String url) {}

		/**
		 * Ends the loading state that onPageStarted began and collapses the refresh item's action
		 * view. Cookies are synced so they are stored after each page.
		 */
		@Override
		public final void onPageFinished(WebView view, String url) {
			Website_1586859040_934ef801a8.this.loading = false;

			if (Website_1586859040_934ef801a8.this.refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(Website_1586859040_934ef801a8.this.refreshItem);
			}

			CookieSyncManager.getInstance().sync();

			// Clearing history on the blank error page means canGoBack is false, so the back key
			// in onKeyDown leaves the screen instead of stepping back into the failed load.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is not recorded, so lastUrl keeps the real page for retry, refresh and
			// error matching.
			if (!url.equals("about:blank")) {
				Website_1586859040_934ef801a8.this.lastUrl = url;
			}

			Website_1586859040_934ef801a8.this.loading = true;
			Website_1586859040_934ef801a8.this.startRefreshAnimation();
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			showLoadError(view, failingUrl);
		}

		@TargetApi(android.os.Build.VERSION_CODES.N)
		@Override
		public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			showLoadError(view, request.getUrl().toString());
		}

		/**
		 * Returning true tells the system the renderer crash is handled, so the app process is not
		 * killed. The view is destroyed and the field nulled, and the activity methods that use
		 * webView check for null.
		 */
		@Override
		public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			if (Website_1586859040_934ef801a8.this.webView != null) {
				Website_1586859040_934ef801a8.this.webView.destroy();
				Website_1586859040_934ef801a8.this.webView = null;
			}
			return true;
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * Both shouldOverrideUrlLoading overloads go through handleUrl. Returning true stops the
		 * WebView from loading the URL.
		 */
		@TargetApi(android.os.Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}

		@SuppressWarnings("deprecation")
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed without loading anything.
			if ((url == null) || url.equals("")) {
				this.lastUri = url;
				return true;
			}

			return handleUrl(view, Uri.parse(url));
		}

		private boolean handleUrl(WebView view, final Uri uri) {
			String scheme = uri.getScheme();
			final String url = uri.toString();

			if (UriInspector.isAppUri(uri)) {
				if (!IntentHelper.openUri(Website_1586859040_934ef801a8.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriInspector.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				this.lastUri = uri.toString();
				return true;
			}

			// ACTION_DIAL opens the dialer with the number filled in but does not place the call.
			if ("tel".equals(scheme)) {
				startIntentForUri(Intent.ACTION_DIAL, UriHelper.rewriteUri(UriInspector.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if ((!Website_1586859040_934ef801a8.this.externalMode) && (("sms".equals(scheme)) || ("smsto".equals(scheme)))) {
				launchUriIntent(UriHelper.rewriteUri(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				startIntentForUri(Intent.ACTION_VIEW, UriHelper.rewriteUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				startIntentForUri(Intent.ACTION_VIEW, UriHelper.rewriteUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				startIntentForUri(Intent.ACTION_VIEW, UriHelper.rewriteUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				startIntentForUri(Intent.ACTION_VIEW, UriHelper.rewriteUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			// In external mode, URLs that UriInspector keeps in the WebView load normally. Other
			// URLs are converted by UriHelper and opened outside the app. If no activity can open
			// them, a toast is shown and the link is still consumed.
			if (Website_1586859040_934ef801a8.this.externalMode) {
				String newUrl = null;
				Uri newUri = null;
				try {
					if ((UriInspector.shouldLoadInWebView(uri))) {
						this.lastUri = url;
						return false; //ask web view to load the url
					} else {
						newUri = UriHelper.toExternalUri(uri);
						newUrl = newUri.toString();
					}

					try {
						IntentHelper.openUrl(view.getContext(), newUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					this.lastUri = newUrl;
					return true;
				} catch (Exception e) {
					//propagate to default behaviour
				}

				// Reached only when something in the try block threw an exception other than
				// ActivityNotFoundException. The toast names the converted URI if conversion
				// succeeded, and the original URI otherwise. Every path returns true.
				if (UriInspector.shouldLoadInWebView(uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriInspector.formatForDisplay(UriInspector.getDisplayString(uri))), Toast.LENGTH_SHORT).show();
					this.lastUri = url;
					return true;
				} else if (newUri != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriInspector.getDisplayString(newUri)), Toast.LENGTH_SHORT).show();
					this.lastUri = newUrl;
					return true;
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriInspector.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
					this.lastUri = url;
					return true;
				}
			} else if (javascript_about_blank.equalsIgnoreCase(url)) {
				// A navigation to about:blank replays the last handled link. For example, after
				// "tel:555" it calls handleUrl again and reopens the dialer, while after an http
				// page it reloads that page in the WebView.
				Uri tmpUri = Uri.parse(this.lastUri);

				boolean mustHandle = false;

				if(tmpUri != null) {
					String tmpScheme = tmpUri.getScheme();

					mustHandle = "mivorio".equals(tmpScheme)
							|| "tel".equals(tmpScheme)
							|| "mailto".equals(tmpScheme)
							|| "geo".equals(tmpScheme)
							|| "market".equals(tmpScheme)
							|| "vnd.youtube".equals(tmpScheme)
							|| "sms".equals(tmpScheme)
							|| "smsto".equals(tmpScheme);
				}

				if(mustHandle) {
					//let the matching external app handle the intent
					handleUrl(view, tmpUri);
				} else {
					view.loadUrl(this.lastUri);
				}

				return true;
			} else if (javascript_asset_webkit.equals(url)) {
				//ignore
				return false;
			}

			// Default case: the WebView loads the URL itself and lastUri records it.
			this.lastUri = url;
			return false;
		}
	}

	/**
	 * True between onResume and onPause. showLoadError checks it before showing a dialog.
	 */
	private boolean resumed;
	/**
	 * Kept so that onCreateOptionsMenu can restart the refresh animation when the menu is built
	 * while a page is still loading.
	 */
	private boolean loading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = false;

	/**
	 * Both location permissions are requested together with request code 1, which
	 * onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = { android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION };

	/**
	 * Pending geolocation answer. onRequestPermissionsResult sets this pair back to null once it
	 * has invoked the callback.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	private static final String javascript_about_blank = "about:blank";
	private static final String javascript_asset_webkit = "file:///android_asset/webkit/";

	/**
	 * Shared by all instances of this activity because the field is static.
	 */
	private static MivorioActivity.AdHelper adHelper = new MivorioActivity.AdHelper();

	WebView webView;
	private String lastUrl;
	MenuItem refreshItem;
	int savedIndex = -1;

	private int pendingCode = -1;

	private boolean externalMode = false;

	/**
	 * Calls a no-argument WebView method by name through reflection. Does nothing when the view is
	 * null, and ignores a missing method or a failed call.
	 */
	private void invokeWebViewMethod(String method) {
		if (this.webView != null) {
			try {
				Method m = WebView.class.getMethod(method, new Class[0]);
				m.invoke(this.webView);
			} catch (NoSuchMethodException ignored) {
			} catch (IllegalAccessException ignored) {
			} catch (InvocationTargetException ignored) {
			}
		}
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityName() {
		return "Website";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Website_1586859040_934ef801a8_activity_title);
	}

	@Override
	protected final boolean isAdEnabled() {
		return adHelper.isAdEnabled(this, "none");
	}

	@Override
	protected final void initLayout() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public final void onPrepare() {
		super.onPrepare();
	}

	/**
	 * Expands the refresh item's action view as a loading indicator. onPageFinished collapses it
	 * again.
	 */
	protected final void startRefreshAnimation() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * CookieSyncManager.createInstance must run before the getInstance calls in onPageFinished,
	 * onPause and onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Website_1586859040_934ef801a8_activity_title);

		CookieSyncManager.createInstance(this);

		this.webView = findViewById(R.id.webView1);

		this.webView.setWebChromeClient(new ChromeClient());
		
		if(this.geolocationEnabled) {
			this.webView.getSettings().setGeolocationEnabled(true);
		}

		this.webView.setWebViewClient(new PageClient());

		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		this.webView.getSettings().setLightTouchEnabled(true);
		this.webView.getSettings().setDatabaseEnabled(true);
		this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		this.webView.getSettings().setDomStorageEnabled(true);

		// Mixed-content mode and third-party cookies exist only from Lollipop on, so they are set
		// behind this version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Mixed http/https content in compatibility mode
			this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// Every zoom-related setting follows zoomEnabled. The on-screen zoom buttons stay hidden,
		// so only pinch zoom is available when zoom is on.
		this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
		this.webView.getSettings().setDisplayZoomControls(false);
		this.webView.getSettings().setSupportZoom(this.zoomEnabled);
		this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
		this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);

		// Hands a download URL and its MIME type to any app that can view it. If no app can, the
		// URL goes to IntentHelper.openUrl.
		this.webView.setDownloadListener(new DownloadListener() {
			public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimeType);

				try {
					Website_1586859040_934ef801a8.this.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					IntentHelper.openUrl(Website_1586859040_934ef801a8.this.webView.getContext(), url);
				}
			}
		});

		String navigationPage = "";

		Intent intent = getIntent();
		if (intent != null) {
			navigationPage = intent.getStringExtra("com.mivorio.dev476632.app647556.NAVIGATION_PAGE");
		}

		if ((navigationPage != null) && (!navigationPage.equals(""))) {
			String url = "file:///android_asset/Website_1586859040_934ef801a8" + navigationPage;

			this.webView.loadUrl(url);
		} else {
			// Without the extra, the saved back and forward list from onSaveInstanceState is
			// restored, or the configured start URL is loaded on a first launch.
			if (savedInstanceState != null) {
				this.webView.restoreState(savedInstanceState);
			} else {
				this.webView.loadUrl(getString(R.string.Website_1586859040_934ef801a8_webview_content));
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);

		// The refresh item is kept for the loading animation. If a page is already loading when
		// the menu appears, the animation starts now.
		this.refreshItem = menu.findItem(R.id.refresh);

		if (this.loading) {
			startRefreshAnimation();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key steps through WebView history first and falls back to normal back handling
		// when there is nothing to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.webView != null) && (this.webView.canGoBack())) {
			this.webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
			    if(this.webView != null) {
		            // lastUrl is loaded instead of calling reload because the view may be showing
		            // the about:blank error page, and reload would only reload that blank page.
		            if ( this.lastUrl != null ) {
		                this.webView.loadUrl( this.lastUrl );
		            } else {
		                this.webView.reload();
		            }
			    }
	            return true;
            default:
                break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pauses the WebView through reflection, stops cookie sync, and marks the screen as not
		// resumed so load errors show no dialog while it is in the background.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		this.resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Permission is granted only when every result is GRANTED, so [GRANTED, DENIED] gives
		// false. An empty result array also counts as a denial.
		if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
			// Check if location is permitted
			boolean permitted = false;

			if (grantResults.length > 0) {
				permitted = true;
				for (int r : grantResults) {
					if (r != PackageManager.PERMISSION_GRANTED) {
						permitted = false;
						break;
					}
				}
			}

			geoCallback.invoke(geoOrigin, permitted, false);

			geoCallback = null;
			geoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Resumes the WebView and cookie sync and allows error dialogs again.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		this.resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Writes the WebView's history into the bundle that onCreate restores when no navigation
		// page is given.
		if (this.webView != null) {
			this.webView.saveState(outState);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
