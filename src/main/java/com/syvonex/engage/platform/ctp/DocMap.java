/*
 * Holds document ids keyed by transaction id between a request and its reply, with one lock
 * guarding every access; storing or removing with a null key does nothing.
 */
package com.syvonex.engage.platform.ctp;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class DocMap {

    private ReentrantLock lock;
    private Map<String, String> docMap;

    public DocMap() {
        lock = new ReentrantLock();
        docMap = new HashMap<>();
    }

    /**
     * Storing the same id again replaces the earlier document.
     */
    public void storeDocEntry(String ctp_id, String doc) {

        lock.lock();
        if (ctp_id != null) {
            docMap.put(ctp_id, doc);
        }
        lock.unlock();
    }

    public String removeDocEntry(String ctp_id) {

        lock.lock();

        String doc = null;
        if (ctp_id != null) {
            doc = docMap.remove(ctp_id);
        }
        lock.unlock();
        return doc;
    }
}
