/*
 * Contract for triggering a mailbox fetch; the caller gets no result back.
 */
package com.syvonex.engage.core.mailbox;

public interface MailboxSynchroniser {

    void fetch();

}
