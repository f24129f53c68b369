/*
 * Reports data-sync broadcasts to MainActivity. The error_code extra (0 when absent) is mapped to
 * a Dispatcher.Result. OK completes the sync for the broadcast's action, HttpUnauthorized triggers
 * re-authentication, and every other result shows an error string.
 */
package com.syvonex.engage.view.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syvonex.engage.R;
import com.syvonex.engage.platform.Dispatcher;
import com.syvonex.engage.view.MainActivity;

import java.lang.ref.WeakReference;

public class DataSyncReceiver extends BroadcastReceiver {
	private WeakReference<MainActivity> refActivity;

	public DataSyncReceiver(MainActivity activity) {
		this.refActivity = new WeakReference<>(activity);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		MainActivity activity = this.refActivity.get();
		// Skips delivery once the activity has been collected or is finishing or destroyed, so no
		// UI is touched after teardown.
		if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
			return;
		}
		final String action = intent.getAction();
		final Dispatcher.Result result = Dispatcher.Result.fromValue(intent.getIntExtra("error_code", 0));
		if (result == Dispatcher.Result.OK) {
			activity.onDataSyncCompleted(action);
		} else if (result == Dispatcher.Result.HttpUnauthorized) {
			activity.reAuthenticate();
		} else {
			switch (result) {
				case RequiresWifiConnection:
					activity.onDataSyncError(action, R.string.sync_requires_a_wifi_connection);
					break;
				case RequiresInternetConnection:
					activity.onDataSyncError(action, R.string.sync_requires_an_internet_connection);
					break;
				case NetworkOpenConnectionFailed:
					activity.onDataSyncError(action, R.string.connection_to_service_failed);
					break;
				case HasErrors:
					activity.onDataSyncError(action, R.string.data_sync_has_errors);
					break;
				default:
					// Results not listed above show the generic message with the raw code as text;
					// e.g. a code of 7 passes "7".
					activity.onDataSyncError(action, R.string.data_synchronization_failed, Integer.toString(intent.getIntExtra("error_code", 0)));
					break;
			}
		}
	}
}
