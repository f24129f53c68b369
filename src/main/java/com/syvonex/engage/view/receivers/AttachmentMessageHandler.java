/*
 * Turns attachment-sync result messages into dispatcher work. msg.what is mapped to an
 * AttachmentSynchroniser.Result; errors and updates are posted as CTPError or NotifyChanges to the
 * dispatcher from SingleThreadDispatcher.getInstance, and a new short token goes to credProvider.
 * Messages are dropped once the activity has been collected.
 */
package com.syvonex.engage.view.receivers;

import android.os.Handler;
import android.os.Message;

import com.syvonex.engage.core.attachments.AttachmentSynchroniser;
import com.syvonex.engage.core.attachments.NotifyChanges;
import com.syvonex.engage.core.ctp.CTPError;
import com.syvonex.engage.core.user.CredProvider;
import com.syvonex.engage.platform.Dispatcher;
import com.syvonex.engage.platform.SingleThreadDispatcher;
import com.syvonex.engage.view.MainActivity;

import java.lang.ref.WeakReference;

public class AttachmentMessageHandler extends Handler {

	/**
	 * Held weakly so queued messages do not keep the activity alive.
	 */
	private WeakReference<MainActivity> mainActivity;
	private Dispatcher dispatcher;
	private CredProvider credProvider;

	public AttachmentMessageHandler(MainActivity activity, CredProvider credProvider) {
		this.mainActivity = new WeakReference<>(activity);
		this.dispatcher = SingleThreadDispatcher.getInstance(activity);
		this.credProvider = credProvider;
	}

	@Override
	public void handleMessage(Message msg) {
		MainActivity activity = this.mainActivity.get();
		if (activity == null) {
			return;
		}
		switch (AttachmentSynchroniser.Result.fromValue(msg.what)) {
			case FailedToDownload:
				// A failed download posts an error with an empty detail, while the default case
				// carries msg.obj as the detail.
				dispatcher.post(new CTPError("com.syvonex.engage.ATTACHMENT_SYNC_SERVICE", "",
						Dispatcher.Result.Failed.toValue(), dispatcher));
				break;
			case AttachmentUpdated:
				dispatcher.post(new NotifyChanges(dispatcher, (String) msg.obj));
				break;
			case SetShortToken:
				// msg.obj must be a String here and in the update and default cases, or the cast
				// throws ClassCastException.
				credProvider.updateToken((String) msg.obj);
				break;
			default:
				dispatcher.post(new CTPError("com.syvonex.engage.ATTACHMENT_SYNC_SERVICE", (String) msg.obj,
						Dispatcher.Result.Failed.toValue(), dispatcher));

				break;
		}
	}
}
