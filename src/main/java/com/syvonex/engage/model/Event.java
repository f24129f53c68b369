/*
 * Immutable record of one action on an item: its type, the UUID of the related item, the UUID of
 * the acting user and the time. Static helpers build an event with a random UUID and either merge
 * it through a given EventStore or insert it straight into the EventDAO singleton. The uuid field
 * is transient, so Gson leaves it out; EventDAO writes it and reads it back as a column.
 */
package com.syvonex.engage.model;

import java.util.Date;
import java.util.UUID;

public class Event {
    private final transient UUID uuid;
    private final EventType type;
    private final UUID related_to;             // UUID of the related item
    private final UUID executed_by;            // user UUID
    private final Date executed_on;            // date executed

    /**
     * Private, so only the static helpers create events with a fresh random UUID; the public
     * constructor rebuilds stored rows with their saved UUID.
     */
    private Event(EventType type, UUID related_to, UUID executed_by, Date executed_on) {
        this.uuid = UUID.randomUUID();
        this.type = type;
        this.related_to = related_to;
        this.executed_by = executed_by;
        this.executed_on = executed_on;
    }

    public Event(UUID uuid, EventType type, UUID related_to, UUID executed_by, Date executed_on) {
        this.uuid = uuid;
        this.type = type;
        this.related_to = related_to;
        this.executed_by = executed_by;
        this.executed_on = executed_on;
    }

    /**
     * Merging leaves an existing event of the same type for the same item untouched, so repeated
     * calls keep only the first one recorded.
     */
    public static void mergeEvent(EventStore store, EventType type, UUID ddoc_uuid, UUID user_uuid, Date execution_date) {
        Event e = new Event(type, ddoc_uuid, user_uuid, execution_date);
        store.merge(e);
    }

    /**
     * Inserts without checking, unlike mergeEvent, so each call adds a row even when a created
     * event already exists for that item.
     */
    public static void addCreatedEvent(UUID ddoc_uuid, UUID user_uuid, Date execution_date) {
        Event e = new Event(EventType.created, ddoc_uuid, user_uuid, execution_date);
        EventDAO.getInstance().insert(e);
    }

    public static void addClosedEvent(UUID ddoc_uuid, UUID user_uuid, Date execution_date) {
        Event e = new Event(EventType.closed, ddoc_uuid, user_uuid, execution_date);
        EventDAO.getInstance().insert(e);
    }

    public UUID getUUID() { return uuid; }

    public EventType getType() { return type; }

    UUID getRelatedTo() { return related_to; }

    public UUID getExecutedBy() { return executed_by; }

    public Date getExecutedOn() { return executed_on; }
}
