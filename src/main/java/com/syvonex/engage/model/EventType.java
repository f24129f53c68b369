/*
 * Maps each event kind to a numeric code and a text name, in both directions. Both lookups scan
 * every constant in turn and fall back to unknown when nothing matches, so an unrecognised code or
 * name never raises an error.
 */
package com.syvonex.engage.model;

public enum EventType {
    unknown(0,"unknown"),
    created (1,"created"),
    closed (2,"closed"),
    deleted (3,"deleted"),
    submitted (4, "submitted"),
    rejected (5,"rejected"),
    accepted (6,"accepted"),
    completed (7,"completed"),
    completed_need_signoff (8,"completed_need_signoff"),
    signoff_approved (9,"signoff_approved"),
    signoff_rejected (10,"signoff_rejected");

    private final int value;
    private final String text;

    private EventType(int val, String text) {
        value = val;
        this.text = text;
    }

    public static EventType fromValue(int val) {
        for (EventType e: values()) {
            if (e.value == val)
                return e;
        }
        return unknown;
    }

    /**
     * contentEquals throws NullPointerException on a null argument, so the name passed in must not
     * be null.
     */
    public static EventType fromText(String text) {
        for (EventType e: values()) {
            if (e.text.contentEquals(text))
                return e;
        }
        return unknown;
    }

    public int toValue() {
        return value;
    }
}
