/*
 * Process-wide mailbox synchroniser that sends an empty-JSON fetch request to the mailbox service
 * through the CTP request processor. Building the single instance registers a MailboxReceived
 * handler under the same service key, so replies come back through it. Failures while encoding or
 * sending are posted as CTPError on the mailbox channel.
 */
package com.syvonex.engage.core.mailbox;

import com.syvonex.engage.core.ctp.CTPError;
import com.syvonex.engage.core.ctp.CTPRequestProcessor;
import com.syvonex.engage.network.CTPPacket;
import com.syvonex.engage.platform.Dispatcher;

public class MailboxSynchroniserImpl implements MailboxSynchroniser {


    public static final String SERVICE_MAILBOX_FETCH = "mbox.engage.example/";

    /**
     * Volatile so that the unlocked first read in getInstance sees a fully constructed instance.
     */
    private static volatile MailboxSynchroniserImpl instance = null;
    private static Object mutex = new Object();

    private CTPRequestProcessor ctpRequestProcessor;
    private Dispatcher dispatcher;

    private MailboxSynchroniserImpl(CTPRequestProcessor ctpRequestProcessor, Dispatcher dispatcher){
        this.ctpRequestProcessor = ctpRequestProcessor;
        this.dispatcher = dispatcher;
        // The reply handler is keyed by the same service string that fetch sends to.
        ctpRequestProcessor.register(SERVICE_MAILBOX_FETCH, new MailboxReceived(dispatcher));
    }

    /**
     * Double-checked locking: the second read inside the lock stops two threads that both saw null
     * from each building an instance and registering a handler. Once an instance exists, the
     * arguments are ignored.
     */
    public static MailboxSynchroniserImpl getInstance(CTPRequestProcessor ctpRequestProcessor, Dispatcher dispatcher) {
        MailboxSynchroniserImpl result = instance;
        if (result == null) {
            synchronized (mutex) {
                result = instance;
                if (result == null)
                    instance = result = new MailboxSynchroniserImpl(ctpRequestProcessor, dispatcher);
            }
        }
        return result;
    }

    @Override
    public void fetch() {

        try {
            CTPPacket packet = encodeFetchRequest();
            ctpRequestProcessor.processRequest(packet);
        } catch (Exception e) {
            String msg = "Error fetching mailbox data, " + e.getLocalizedMessage();
            dispatcher.post(new CTPError(MailboxReceived.CHANNEL, msg, 500, dispatcher));
        }

    }

    private CTPPacket encodeFetchRequest() {
        return CTPPacket.encodeRequest(SERVICE_MAILBOX_FETCH, "{}");
    }

    /**
     * Clears the singleton, so the next getInstance builds a new one and registers its handler
     * again.
     */
    protected static void destroy() {
        if (instance != null) {
            synchronized (mutex) {
                instance = null;
            }
        }
    }


}
