package com.syvonex.engage.model;

public interface EventStore {
    // merge
    //  - inserts the event only if none of the same type exists for the same related item
    long merge(Event event);
    // replace
    //  - overwrites the existing event of the same type for the same related item, or inserts it
    long replace(Event event);
}
