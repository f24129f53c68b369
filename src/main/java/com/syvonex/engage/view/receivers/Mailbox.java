/*
 * Connects mailbox fetching to the dispatcher and clears the pending-mailbox preference when the
 * mailbox service broadcasts success. fetch posts a MailboxFetch over the instance from
 * MailboxSynchroniserImpl.getInstance. The receiver, registered in the constructor for the mailbox
 * action, reads error_code and only on success touches prefs. close unregisters it, after which
 * successes no longer clear the flag.
 */
package com.syvonex.engage.view.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syvonex.engage.core.ctp.CTPRequestProcessor;
import com.syvonex.engage.core.mailbox.MailboxFetch;
import com.syvonex.engage.core.mailbox.MailboxSynchroniser;
import com.syvonex.engage.core.mailbox.MailboxSynchroniserImpl;
import com.syvonex.engage.platform.Dispatcher;
import com.syvonex.engage.view.UserPreferences;

public class Mailbox {

	private MailboxSynchroniser synchroniser;
	private Dispatcher dispatcher;
	private MailboxReceiver receiver;
	private UserPreferences prefs;

	public Mailbox(Context context, Dispatcher dispatcher, CTPRequestProcessor ctpRequestProcessor, UserPreferences prefs) {
		this.synchroniser = MailboxSynchroniserImpl.getInstance(
				ctpRequestProcessor, dispatcher);
		this.dispatcher = dispatcher;
		this.prefs = prefs;

		this.receiver = new MailboxReceiver();
		IntentFilter intentFilter = new IntentFilter("com.syvonex.engage.MAILBOX_SERVICE");
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(this.receiver, intentFilter);				
	}

	public void close(Context context) {
		if (this.receiver != null && context != null) {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(this.receiver);
			// Nulled so later close calls skip the unregister.
			this.receiver = null;
		}
	}

	public void fetch() {
		this.dispatcher.post(new MailboxFetch(this.synchroniser));
	}

	private class MailboxReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			int errorCode = intent.getIntExtra("error_code", 0);
			// A nonzero code leaves mailbox waiting set until a later successful broadcast; a
			// missing extra counts as 0.
			if (errorCode == 0) {
				// No errors. Resolve mailbox waiting
				prefs.setMailboxWaiting(false);
			}
		}
	}
}
