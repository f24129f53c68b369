/*
 * Stores Events in an "events" table whose layout comes from the column arrays set in the
 * constructor and built by EffectiveDAO.createTable. One instance is created eagerly and shared,
 * and initialize from the base class must supply the database before any call. Events are written
 * field by field, with dates in the DateTimeHelper database format. merge and replace match rows
 * on type and related item, while fetchAssociated and deleteAssociated work on all events for one
 * item.
 */
package com.syvonex.engage.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.syvonex.engage.utils.DateTimeHelper;

import java.util.List;
import java.util.UUID;

public class EventDAO extends EffectiveDAO implements EventStore {
    //
    // singleton
    //

    private static EventDAO singleton = new EventDAO();

    //
    // initialization
    //

    private EventDAO() {
        table_name = "events";
        primary_key = "uuid";

        // The array order is the column index order used by insert, replace and the cursor reads
        // in fetchAssociated: 0 uuid, 1 event_type, 2 related_to, 3 executed_by, 4 executed_on.
        // Reordering it means changing all of them.
        column_names = new String[] {primary_key, "event_type", "related_to", "executed_by", "executed_on"};
        column_types = new String[] {"TEXT", "INTEGER", "TEXT", "TEXT", "DATETIME"};
    }

    public static EventDAO getInstance() { return singleton; }

    //
    // public interface
    //

    public long insert(Event event) {
        ContentValues values = new ContentValues();
        values.put(column_names[0], event.getUUID().toString());
        values.put(column_names[1], event.getType().toValue());
        values.put(column_names[2], event.getRelatedTo().toString());
        values.put(column_names[3], event.getExecutedBy().toString());
        values.put(column_names[4], DateTimeHelper.getDbFormatFromDate(event.getExecutedOn()));
        // Returns the new row id, or -1 if the insert fails, for example on a duplicate uuid.
        return database.insert(table_name, null, values);
    }

    private long delete(Event event) {
        String where = primary_key + "=?";
        String[] where_args = new String[1];
        where_args[0] = event.getUUID().toString();
        return database.delete(table_name, where, where_args);
    }

    //
    // interface implementation
    //

    @Override
    public long merge(Event event) {
        // Returns 0 without writing when a matching row exists, and otherwise the row id from
        // insert; a null cursor counts as no match.
        long result;
        int type = event.getType().toValue();
        String where = column_names[1] + "=?" + " and " + column_names[2] + "=?";
        String[] where_args = new String[2];
        where_args[0] = String.valueOf(type);
        where_args[1] = event.getRelatedTo().toString();
        Cursor c = database.query(table_name, column_names, where, where_args, null, null, null);
        if(null == c) {
            result = insert(event);
        } else {
            result = c.moveToFirst() ? 0 : insert(event);
            c.close();
        }
        return result;
    }

    @Override
    public long replace(Event event) {
        long result;
        String where = column_names[1] + "=?" + " and " + column_names[2] + "=?";
        String[] where_args = new String[2];
        where_args[0] = String.valueOf(event.getType().toValue());
        where_args[1] = event.getRelatedTo().toString();
        Cursor c = database.query(table_name, column_names, where, where_args, null, null, null);
        if(null == c) {
            result = insert(event);
        } else {
            // This also overwrites the stored uuid with the new event's uuid, in the first row that
            // matches the type and related item.
            if (c.moveToFirst()) {
                ContentValues values = new ContentValues();
                values.put(column_names[0], event.getUUID().toString());
                values.put(column_names[1], event.getType().toValue());
                values.put(column_names[2], event.getRelatedTo().toString());
                values.put(column_names[3], event.getExecutedBy().toString());
                values.put(column_names[4], DateTimeHelper.getDbFormatFromDate(event.getExecutedOn()));
                // The update returns the number of rows changed. c.getString(0) is the uuid of the
                // existing row, because column_names is passed as the projection.
                result = database.update(table_name, values, primary_key + "=?", new String[] {c.getString(0)});
            } else {
                result = insert(event);
            }
            c.close();
        }
        return result;
    }

    /**
     * Appends to out_list rather than clearing it first, and returns how many rows were read;
     * dates are parsed back from the database format.
     */
    public long fetchAssociated(UUID associated_uuid, List<Event> out_list) {
        long result = 0;
        String where = column_names[2] + "=?";
        String[] where_args = new String[1];
        where_args[0] = associated_uuid.toString();
        Cursor c = database.query(table_name, column_names, where, where_args, null, null, null);
        if(null != c) {
            if (c.moveToFirst()) {
                do {
                    result++;
                    out_list.add(new Event(UUID.fromString(c.getString(0)), EventType.fromValue(c.getInt(1)), UUID.fromString(c.getString(2)), UUID.fromString(c.getString(3)), DateTimeHelper.getDateFromDbFormat(c.getString(4))));
                } while (c.moveToNext());
            }
            c.close();
        }
        return result;
    }

    /**
     * Deletes each event by its uuid, so the list filled by fetchAssociated can be passed straight
     * in to remove the whole group.
     */
    public void deleteAssociated(List<Event> associated_events) {
        for(Event e : associated_events) {
            delete(e);
        }
    }
}
