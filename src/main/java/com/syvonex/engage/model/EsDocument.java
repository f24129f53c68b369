/*
 * Holds the sync state that documents keep only in memory: queue status, waiting timeout and last
 * sync error. All three fields are transient, so Gson leaves them out of the stored JSON. The
 * methods move the status among None, Pending, Waiting and Error, and a new object starts in None
 * with a timeout taken from the current time.
 */
package com.syvonex.engage.model;

public class EsDocument {
    transient int sync_error = 0;
    private transient QueueStatus q_status = QueueStatus.None;
    private transient ExpirationTime sync_waiting_timeout = ExpirationTime.fromCurrentTime();

    // package protected constructor

    EsDocument() { }

    // status

    public QueueStatus getQueueStatus() { return q_status; }

    public void setQueueStatus(QueueStatus status) {
        q_status = status;
    }

    public ExpirationTime getExpirationTime() {
        return sync_waiting_timeout;
    }

    public void setExpirationTime(ExpirationTime expiration_time) {
        sync_waiting_timeout = expiration_time;
    }

    /**
     * Records the error only while a sync is under way (Pending or Waiting). In None or Error the
     * call changes nothing, so an earlier error code stays.
     */
    public void setSyncError(int error) {
        if(q_status == QueueStatus.Pending || q_status == QueueStatus.Waiting) {
            q_status = QueueStatus.Error;
            sync_error = error;
        }
    }

    public int getSyncError() {
        return sync_error;
    }

    public void setSyncCompleted() { q_status = QueueStatus.None; }

    // setters

    boolean updateQueueStatus(long rev) {
        // Revision 0 always becomes Pending and returns true. For later revisions the status turns
        // Pending only from None; for example, revision 3 in None turns Pending and
        // Document.updateRevision raises the revision to 4. Pending, Waiting or Error return false
        // and the revision stays.
        boolean result = false;
        if(0 == rev) {
            q_status = QueueStatus.Pending;
            result = true;
        } else {
            if (q_status == QueueStatus.None) {
                q_status = QueueStatus.Pending;
                result = true;
            }
        }
        return result;
    }

    public void setSyncPending() { q_status = QueueStatus.Pending; }

    // getters

    public boolean needsSubmision() { return q_status == QueueStatus.Pending; }

    /**
     * Data fetched from the server may replace the local copy only when no local edits are waiting
     * to be sent.
     */
    public boolean canUpdateFromFetch() { return q_status != QueueStatus.Pending && q_status != QueueStatus.Error; }

    public boolean hasLocalChanges() { return q_status == QueueStatus.Pending || q_status == QueueStatus.Error; }

    public boolean hasSyncWaitingTimeoutExpired() {
        return q_status == QueueStatus.Waiting && sync_waiting_timeout != null && sync_waiting_timeout.hasExpired();
    }
}
