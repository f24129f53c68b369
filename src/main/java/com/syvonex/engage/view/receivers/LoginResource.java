/*
 * Fetches the Firebase Cloud Messaging token asynchronously and reports it as the login resource
 * through onResourceCompleted, on success or failure.
 */
package com.syvonex.engage.view.receivers;

import android.content.Context;
import android.provider.Settings;

import com.syvonex.engage.R;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

public class LoginResource {

	LoginListener listener;

	public LoginResource(LoginListener listener) {
		this.listener = listener;
	}

	public void getResource(Context context) {

		final boolean testDevice = isTestDevice(context);

		FirebaseMessaging.getInstance().getToken().addOnCompleteListener((Task<String> tokenTask) -> {
			try {
				// isSuccessful is checked first, so getResult is not read on a failed task;
				// without a token, a Firebase Test Lab device still succeeds with a null resource.
				if (!tokenTask.isSuccessful() || tokenTask.getResult() == null) {
					if (testDevice) {
						this.listener.onResourceCompleted(true, null);
					} else {
						this.listener.onResourceCompleted(false, context.getString(R.string.connection_to_service_failed));
					}
					return;
				}

				this.listener.onResourceCompleted(true, tokenTask.getResult());
			} catch (Exception ex) {
				ex.printStackTrace();
				this.listener.onResourceCompleted(false, context.getString(R.string.connection_to_firebase_failed));
			}
		});
	}

	private boolean isTestDevice(Context context) {
		String testLabSetting = Settings.System.getString(context.getContentResolver(), "firebase.test.lab");
		return "true".equals(testLabSetting);
	}
}
