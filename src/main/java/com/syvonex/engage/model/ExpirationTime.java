/*
 * Wraps a start time in epoch milliseconds and reports it as expired once more than one hour
 * (3,600,000 ms) has passed since then.
 */
package com.syvonex.engage.model;

/**
 * Represents an expiration time.
 */
public class ExpirationTime {
    private final long timestamp;
    private static final long EXPIRATION_TIMEOUT = 1000*60*60; // in ms

    public ExpirationTime(long timestamp) {
        this.timestamp = timestamp;
    }

    public static ExpirationTime fromCurrentTime() {
        return new ExpirationTime(System.currentTimeMillis());
    }

    /**
     * The comparison is strictly greater, so a timestamp exactly one hour old is still valid. For
     * example, start 0 expires only when the current time reaches 3,600,001.
     */
    public boolean hasExpired() {
        return (System.currentTimeMillis() - EXPIRATION_TIMEOUT) > timestamp;
    }

    public long getStartTimestamp() {
        return timestamp;
    }
}
