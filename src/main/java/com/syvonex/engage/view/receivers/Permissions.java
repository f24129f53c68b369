/*
 * Posts permission fetches to the dispatcher and registers a local receiver on the permissions
 * notify channel. fetch wraps the reference and tag list in a FetchV3Action that runs against the
 * instance from PermissionSynchronizerImpl.getInstance, built with the permission store. The
 * receiver ignores each broadcast, and close unregisters it.
 */
package com.syvonex.engage.view.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syvonex.engage.core.ctp.CTPRequestProcessor;
import com.syvonex.engage.core.permissions.FetchV3Action;
import com.syvonex.engage.core.permissions.PermissionStore;
import com.syvonex.engage.core.permissions.PermissionSynchronizerImpl;
import com.syvonex.engage.core.permissions.PermissionsSynchronizer;
import com.syvonex.engage.platform.Dispatcher;

import java.util.ArrayList;

public class Permissions {

	/**
	 * Package-private, unlike the other fields, so code in the same package can reach the
	 * synchroniser directly.
	 */
	PermissionsSynchronizer permissionsSynchronizer;
	private final Dispatcher dispatcher;
	private PermissionsReceiver receiver;

	public Permissions(Context context, Dispatcher dispatcher, CTPRequestProcessor ctpRequestProcessor, PermissionStore permissionStore) {
		this.permissionsSynchronizer = PermissionSynchronizerImpl.getInstance(
				ctpRequestProcessor, dispatcher, permissionStore);
		this.dispatcher = dispatcher;
		this.receiver = new PermissionsReceiver();
		IntentFilter intentFilter = new IntentFilter("com.syvonex.engage.PERMISSIONS_NOTIFY_CHANNEL");
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(this.receiver, intentFilter);
	}

	public void fetch(String reference, ArrayList<Integer> tags) {
		// tags is passed along as given; this class makes no copy of it.
		this.dispatcher.post(new FetchV3Action(reference, tags, this.permissionsSynchronizer));
	}

	public void close(Context context) {
		if (this.receiver != null && context != null) {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(this.receiver);
			// Nulled so repeated close calls do nothing; a null context skips unregistering.
			this.receiver = null;
		}
	}

	private class PermissionsReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
}
