/*
 * Action whose perform asks the injected mailbox synchroniser to fetch, then returns a no-op
 * action so nothing further runs.
 */
package com.syvonex.engage.core.mailbox;

import android.content.Context;

import com.syvonex.engage.platform.Action;
import com.syvonex.engage.platform.NopAction;

public class MailboxFetch implements Action {

    private MailboxSynchroniser mailboxSynchroniser;

    public MailboxFetch(MailboxSynchroniser mailboxSynchroniser){
        this.mailboxSynchroniser = mailboxSynchroniser;
    }

    @Override
    public Action perform(Context context) {
        mailboxSynchroniser.fetch();
        return new NopAction();
    }
}
