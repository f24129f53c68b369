/*
 * Wires form synchronisation to a dispatcher. fetch posts a FetchAction over the instance from
 * FormSynchroniserImpl.getInstance and the flow store, while a local receiver is registered for
 * the forms sync action. That receiver does nothing with broadcasts, so results are not observed
 * here. close must be called with a context to unregister it.
 */
package com.syvonex.engage.view.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syvonex.engage.core.ctp.CTPRequestProcessor;
import com.syvonex.engage.core.forms.FetchAction;
import com.syvonex.engage.core.forms.FormSynchroniser;
import com.syvonex.engage.core.forms.FormSynchroniserImpl;
import com.syvonex.engage.core.forms.IFlowStore;
import com.syvonex.engage.platform.Dispatcher;

import java.util.List;

public class Forms {

	private Dispatcher dispatcher;
	private FormSynchroniser synchroniser;
	private FormsReceiver receiver;
	private IFlowStore flowStore;

	public Forms(Context context, Dispatcher dispatcher, CTPRequestProcessor ctpRequestProcessor, IFlowStore flowStore) {
		this.synchroniser = FormSynchroniserImpl.getInstance(
				ctpRequestProcessor, dispatcher, flowStore);
		this.dispatcher = dispatcher;
		this.flowStore = flowStore;

		this.receiver = new FormsReceiver();

		IntentFilter intentFilter = new IntentFilter("com.syvonex.engage.FORMS_SYNC_SERVICE");
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		// Stays registered with LocalBroadcastManager until close runs with a non-null context.
		LocalBroadcastManager.getInstance(context).registerReceiver(this.receiver, intentFilter);				
	}

	public void fetch(List<String> list, String reference) {
		this.dispatcher.post(new FetchAction(this.synchroniser, this.flowStore, list, reference));
	}

	public void close(Context context) {
		if (this.receiver != null && context != null) {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(this.receiver);
			// Nulled so a second close does nothing rather than unregistering again.
			this.receiver = null;
		}
	}

	private class FormsReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) { }
	}
}
