/*
 * Runs an SSO sign-in in a WebView and returns the session to the calling activity. onCreate
 * builds the login URL from the intent extras and first loads a local loading page; when that page
 * finishes, the real SSO URL is loaded. When a page ending in /login/sso/saml finishes on the
 * expected HTTPS host, a script sends its HTML back through a JavaScript bridge. The
 * claimRequested flag lets only that requested callback be parsed. The parsed JSON either
 * completes sign-in with JID, token and timeout extras or fails, and both paths finish the
 * activity.
 */
package com.syvonex.engage.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.syvonex.engage.R;
import com.syvonex.engage.core.user.LoginResponse;
import com.google.gson.Gson;

public class LogonSSOIDPActivity extends AppCompatActivity {
	private final String ERROR_PAGE = "file:///android_asset/sso_login_error_page.html";
	private final String LOADING_PAGE = "file:///android_asset/sso_login_loading_page.html";
	public static final String JID = "jid";
	public static final String TOKEN = "token";
	public static final String TIMEOUT = "timeout";
	private WebView webView;
	private boolean errorPage = false;
	private String ssoURL;
	private String ssoDomain;
	/**
	 * Volatile because parseClaim runs on the WebView's JavaScript bridge thread while the page
	 * callbacks run on the UI thread.
	 */
	private volatile boolean claimRequested = false;
	private static final String DOMAIN = "domain";
	private static final String RESOURCE = "resource";

	static Intent createIntent(Context context, String domain, String resource) {
		Intent intent = new Intent(context, LogonSSOIDPActivity.class);
		intent.putExtra(DOMAIN, domain);
		intent.putExtra(RESOURCE, resource);

		return intent;
	}

	/**
	 * Finishes with a result intent that carries no extras, unlike signinCompleted.
	 */
	private void signinFailed() {
		Intent result = new Intent();

		// Return result
		setResult(Activity.RESULT_OK, result);
		finish();
	}

	private void signinCompleted(String jid, String token, int timeout) {
		Intent result = new Intent();

		result.putExtra(LogonSSOIDPActivity.JID, jid);
		result.putExtra(LogonSSOIDPActivity.TOKEN, token);
		result.putExtra(LogonSSOIDPActivity.TIMEOUT, timeout);

		// Return result
		setResult(Activity.RESULT_OK, result);
		finish();
	}

	class ScanBodyJSInterface {
		@JavascriptInterface
		public void parseClaim(String contents) {
			// Ignores calls that did not follow an extraction request; clearing the flag means
			// each request is consumed once.
			if (!claimRequested) {
				return;
			}
			claimRequested = false;
			parseLoginResponse(contents);
		}
	}

	private boolean isLoggedInUrl(String url) {
		if (url == null || ssoDomain == null || !url.endsWith("/login/sso/saml")) {
			return false;
		}
		Uri uri = Uri.parse(url);
		return "https".equalsIgnoreCase(uri.getScheme()) && ssoDomain.equalsIgnoreCase(uri.getAuthority());
	}

	private void parseLoginResponse(String contents) {
		try {
			// Takes the text from the first '{' to the last '}' inclusive, so JSON wrapped in HTML
			// such as <pre>{...}</pre> is pulled out; if either brace is missing, substring throws
			// and the catch reports failure.
			int start = contents.indexOf('{');
			int end = contents.lastIndexOf('}') + 1;
			String json = contents.substring(start, end);
			final Gson gson = new Gson();
			LoginResponse loginResponse = gson.fromJson(json, LoginResponse.class);

			// Success needs the flag and a non-empty JID and token; the timeout is passed on as
			// parsed.
			if (loginResponse.success && loginResponse.JID != null && !loginResponse.JID.isEmpty()
					&& loginResponse.token != null && !loginResponse.token.isEmpty()) {
				signinCompleted(loginResponse.JID, loginResponse.token, loginResponse.timeout);
			} else {
				signinFailed();
			}
		} catch (Exception e) {
			signinFailed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_ssoidp);

		Intent intent = getIntent();
		String domain = intent.getStringExtra(DOMAIN);
		String resource = intent.getStringExtra(RESOURCE);

		if (domain != null && !domain.isEmpty() && resource != null && !resource.isEmpty()) {
			// Build URL
			ssoURL = String.format("https://%s/login/sso?environment=mobile&resource=%s", domain, resource);
			ssoDomain = domain;
		} else {
			// An empty URL makes the loading page redirect to the error page instead.
			ssoURL = "";
		}

		webView = findViewById(R.id.web_view);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(new ScanBodyJSInterface(), "EsHtmlExtract");
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Any new navigation cancels a pending extraction request.
				claimRequested = false;
				// After processing the SAML assertion the login service redirects
				// the request to the service logged in URL
				if (url.endsWith("/login/sso/saml")) {
					// Make this view the Empty Document view no needed anymore
					view.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				// After processing the SAML assertion the login service redirects
				// the request to the service logged in URL
				if (url.endsWith("/login/sso/saml")) {
					if (!isLoggedInUrl(url)) {
						signinFailed();
						return;
					}
					// Extract authentication from JSR Response and pass it to the host application
					claimRequested = true;
					// The bridge name here must match the one given to addJavascriptInterface.
					webView.loadUrl("javascript:window.EsHtmlExtract.parseClaim('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
				} else {
					// In case that the HTML file has been loaded at first load actual URL
					if (url.contains(LOADING_PAGE)) {
						// Start login process using HTTP/SAML based on post binding
						webView.loadUrl(ssoURL.isEmpty()?ERROR_PAGE:ssoURL);
					}
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				if (view == null) {
					return;
				} else {
					errorPage = true;
					// Marking the error page makes back finish the activity instead of going back
					// through the history.
					view.loadUrl(ERROR_PAGE);
				}
			}

			@Override
			public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
				// Returning true tells WebView the crash was handled, so the app process is not
				// killed along with the renderer.
				signinFailed();
				return true;
			}
		});

		// Load empty web page before login
		webView.loadUrl(LOADING_PAGE);
	}

	@Override
	public void onBackPressed() {
		// Steps back through the SSO pages unless the error page is showing.
		if (webView.canGoBack() && errorPage == false) {
			webView.goBack();
		} else {
			finish();
		}
	}
}
