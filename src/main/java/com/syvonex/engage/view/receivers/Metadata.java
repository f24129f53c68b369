/*
 * Holds the metadata synchroniser and builds the request description for a metadata fetch. Unlike
 * Forms, Mailbox and Permissions it posts nothing itself, so callers combine getSynchroniser and
 * getFetchInfo. A local receiver for the metadata sync action is registered in the constructor and
 * ignores every broadcast; close unregisters it.
 */
package com.syvonex.engage.view.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syvonex.engage.core.ctp.CTPRequestProcessor;
import com.syvonex.engage.core.metadata.MetadataFetch;
import com.syvonex.engage.core.metadata.MetadataStore;
import com.syvonex.engage.core.metadata.MetadataSynchroniser;
import com.syvonex.engage.core.metadata.MetadataSynchroniserImpl;
import com.syvonex.engage.model.DataProvider;
import com.syvonex.engage.platform.Dispatcher;

import java.util.ArrayList;

public class Metadata {

	private MetadataSynchroniser synchroniser;
	private MetadataReceiver receiver;

	public Metadata(Context context, Dispatcher dispatcher, CTPRequestProcessor ctpRequestProcessor, MetadataStore metadataStore) {
		this.synchroniser = MetadataSynchroniserImpl.getInstance(ctpRequestProcessor, dispatcher, metadataStore);

		this.receiver = new MetadataReceiver();

		IntentFilter intentFilter = new IntentFilter("com.syvonex.engage.METADATA_SYNC_SERVICE");
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(this.receiver, intentFilter);
	}

	public MetadataSynchroniser getSynchroniser() {
		return this.synchroniser;
	}

	public MetadataFetch.FetchInfo getFetchInfo(String lang, boolean autosync) {
		// Requests tag groups 1 and 2, including the group 2 that ListBottomDialog passes to
		// GetTagGroupTags; a new list is built on each call.
		ArrayList<Integer> tags = new ArrayList<>();
		tags.add(1);
		tags.add(2);

		// The current values revision is read from DataProvider's metadata at call time and sent
		// with the request.
		return new MetadataFetch.FetchInfo(DataProvider.GetMetadata().GetValuesRevision(), lang, tags, autosync);
	}

	public void close(Context context) {
		if (this.receiver != null && context != null) {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(this.receiver);
			this.receiver = null;
		}
	}

	private class MetadataReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
}
