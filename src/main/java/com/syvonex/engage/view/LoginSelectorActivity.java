/*
 * Shows the sign-in choices (email and password, SSO or kiosk) and sends the user to the matching
 * login screen. The kiosk choice checks the stored preferences to pick between a key check and the
 * kiosk login. Each login choice fades to its screen and finishes this one. The privacy and terms
 * links open a web view on top. Back is ignored here.
 */
package com.syvonex.engage.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.syvonex.engage.R;
import com.heapanalytics.android.internal.HeapInternal;

/*
	Form that enables user connect to Engage Services
 */
public class LoginSelectorActivity extends AppCompatActivity {

	// Overrides

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_selector);

		// Read the stored user preferences
		UserPreferences userPreferences = ((EngageApp) getApplication()).getUserPreferences();
		
		// Bind the Email / Password signin button
		final Button emailButton = findViewById(R.id.btn_email);
		emailButton.setOnClickListener((view) -> {
			// Each listener first passes the click to HeapInternal, then navigates.
			HeapInternal.capture_android_view_View_OnClickListener_onClick(view);
			startActivity(new Intent(this, LoginActivity.class));
			overridePendingTransition(R.anim.fadein, R.anim.fadeout);
			// Finishing keeps this selector from staying beneath the login screen.
			finish();
		});

		// Bind the SSO signin button clicked
		final Button ssoButton = findViewById(R.id.btn_sso);
		ssoButton.setOnClickListener((view) -> {
			HeapInternal.capture_android_view_View_OnClickListener_onClick(view);
			startActivity(new Intent(this, LoginSSOActivity.class));
			overridePendingTransition(R.anim.fadein, R.anim.fadeout);
			finish();
		});

		// Bind the Kiosk sign-in clicked
		final Button kioskButton = findViewById(R.id.btn_kiosk);
		kioskButton.setOnClickListener((View view) -> {
			HeapInternal.capture_android_view_View_OnClickListener_onClick(view);
			// An empty stored key sends the user to the key check screen; any non-empty key goes
			// straight to kiosk login.
			if (userPreferences.getLigKey().isEmpty()) {
				startActivity(new Intent(this, LoginKeyCheckActivity.class));
				overridePendingTransition(R.anim.fadein, R.anim.fadeout);
				finish();
			} else {
				startActivity(new Intent(this, LoginKioskActivity.class));
				overridePendingTransition(R.anim.fadein, R.anim.fadeout);
				finish();
			}
		});

		// Bind the Privacy Policy and Terms & Conditions links
		final TextView privacyPolicy = findViewById(R.id.privacy_policy);
		final TextView termsConditions = findViewById(R.id.terms_conditions);

		privacyPolicy.setOnClickListener((view) -> {
			HeapInternal.capture_android_view_View_OnClickListener_onClick(view);
			// There is no finish() here, so this screen stays beneath the web view.
			startActivity(WebViewActivity.createIntent(this, "https://www.appmaker.example/privacy-policy"));
		});

		termsConditions.setOnClickListener((view) -> {
			HeapInternal.capture_android_view_View_OnClickListener_onClick(view);
			startActivity(WebViewActivity.createIntent(this, "https://www.appmaker.example/terms-conditions"));
		});
	}
		
	// Disabling the back button on the sign-in view

	@Override
	public void onBackPressed() {
		// Do nothing
	}

}
