/*
 * Lists queue states, each with a numeric code and a display description. fromValue turns a stored
 * code back into a state and gives Unknown (code 404) for any code that has no match.
 */
package com.syvonex.engage.model;

public enum QueueStatus {
    None(0,""),
    Pending(1,"Pending"),
    Waiting(2, "Accepted by Service"),
    Error(3, "Error"),
    Unknown(404, "Unknown");

    private final int value;
    private final String desc;

    private QueueStatus(int val,String descr) {
        value = val;
        desc = descr;
    }

    public static QueueStatus fromValue(int val) {
        for (QueueStatus e: values()) {
            if (e.value == val)
                return e;
        }
        return Unknown;
    }

    public int getValue() { return value;}
    public String getDescription() { return desc;}
}
