/*
 * Stores Hazard records in one SQLite table and rebuilds them on read, pulling each hazard's
 * attachments and events through AttachmentDAO and EventDAO. A single shared instance must be
 * given a database through initialize before any read or write; the table methods instead act on
 * the database their caller passes in. Rows are written by replace or updateSyncStatus from a
 * Hazard's getters. They are read back by createHazard, which relies on the cursor columns
 * arriving in the order of column_names. Listing methods sort in SQL and then filter closed
 * hazards in Java.
 */
package com.syvonex.engage.platform;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.syvonex.engage.model.Attachment;
import com.syvonex.engage.model.AttachmentDAO;
import com.syvonex.engage.model.Event;
import com.syvonex.engage.model.EventDAO;
import com.syvonex.engage.modules.hazard.Hazard;
import com.syvonex.engage.modules.hazard.HazardStore;
import com.syvonex.engage.utils.DateTimeHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class HazardDAO implements HazardStore {

    public static final int SORT_BY_DATE_REPORTED = 1;   // Date is the primary key. Reference is the secondary key.
    /**
     * Any sort order value other than this one is treated as descending by fetchAll.
     */
    public static final int SORT_ORDER_ASCENDING = 1;

    private static final String table_name = "hazard";
    /**
     * Created eagerly; the database and sort settings set on it are shared by every caller of
     * getInstance.
     */
    private static HazardDAO singleton = new HazardDAO();

    private SQLiteDatabase database;
    /**
     * Used only by fetchCardList; the public fetchAll takes its own sort arguments instead.
     */
    private int sort_by = SORT_BY_DATE_REPORTED;
    private int sort_order = SORT_ORDER_ASCENDING;

    private String primary_key = "uuid";
    /**
     * Positions matter: replace, updateSyncStatus, upgradeTable and createHazard address columns
     * by number, so a column can only be appended at the end, with a matching entry in
     * column_types.
     */
    private String[] column_names = {
        primary_key,
        "revision",
        "module",
        "category",
        "classification",
        "reporting_group",
        "description",
        "status",
        "reported_by",
        "reported_on",
        "latitude",
        "longitude",
        "loc_label",
        "q_action",
        "q_status",
        "reference",
        "folder",
        "sync_timeout",
        "sync_error"
    };
    /**
     * Read by index alongside column_names, one type per column.
     */
    private String[] column_types = {
        "TEXT",
        "INTEGER",
        "TEXT",
        "TEXT",
        "TEXT",
        "TEXT",
        "TEXT",
        "INTEGER",
        "TEXT",
        "DATETIME",
        "REAL",
        "REAL",
        "TEXT",
        "INTEGER",
        "INTEGER",
        "TEXT",
        "TEXT",
        "INTEGER",
        "INTEGER"
    };

    private HazardDAO() { }

    public static HazardDAO getInstance() {
        return singleton;
    }

    /**
     * Must run before replace, updateSyncStatus, delete or any fetch, which all use this stored
     * database rather than one passed in.
     */
    public void initialize(SQLiteDatabase database) {
        this.database = database;
    }

    public void createTable(SQLiteDatabase database) {
        // Builds e.g. "CREATE TABLE hazard (uuid TEXT PRIMARY KEY NOT NULL, revision INTEGER, ...,
        // sync_error INTEGER)", where the last column closes the parenthesis instead of adding a
        // comma.
        String query = "CREATE TABLE "+table_name+" ("+ primary_key +" TEXT PRIMARY KEY NOT NULL, ";
        // Start with 1. 0 is 'uuid'.
        for (int i = 1; i < column_names.length; i++)
            query += column_names[i] + " " + column_types[i] + ((i < column_names.length - 1) ? ", " : ")");
        database.execSQL(query);
    }

    public void dropTable(SQLiteDatabase database) {
        database.execSQL("DROP TABLE IF EXISTS "+table_name);
    }

    /**
     * Dropping first means every hazard row is lost; attachment and event rows kept by the other
     * DAOs are not touched here.
     */
    public void wipeTable(SQLiteDatabase database) {
        dropTable(database);
        createTable(database);
    }

    public void upgradeTable(SQLiteDatabase database, int old_version) {
        switch (old_version) {
        case 8:
            // Only an old version of 8 changes anything: it adds sync_error, index 18, with
            // default 0 so existing rows read as having no sync error. Other versions leave the
            // table as it is.
            database.execSQL("ALTER TABLE "+table_name+" ADD COLUMN "+column_names[18]+" INT NOT NULL DEFAULT 0");
            // fall through
        }
    }

    public void setSortOrder(int sort_order) {
        this.sort_order = sort_order;
    }

    /**
     * Affects only later fetchCardList calls, for every user of the shared instance.
     */
    public void setSort(int sort_by, int sort_order) {
        this.sort_by = sort_by;
        this.sort_order = sort_order;
    }

    @Override
    public long replace(Hazard hazard, boolean is_new) {
        ContentValues values = new ContentValues();
        values.put(column_names[0], hazard.getUUID().toString());
        values.put(column_names[1], hazard.getRevision());
        values.put(column_names[2], hazard.getModuleId().toString());
        values.put(column_names[3], hazard.getCategoryId().toString());
        // Classification ids are stored as one colon-joined string, e.g. ["a","b"] becomes "a:b";
        // readMultiTag splits it back into a list.
        values.put(column_names[4], writeMultiTag(hazard.getClassificationId()));
        values.put(column_names[5], hazard.getReportingGroupId().toString());
        values.put(column_names[6], hazard.getDescription());
        values.put(column_names[7], hazard.getStatus());
        values.put(column_names[8], hazard.getReportedByUserId().toString());
        // Stored in DateTimeHelper's database format; fetchAll orders by these stored values.
        values.put(column_names[9], DateTimeHelper.getDbFormatFromDate(hazard.getReportedDate()));
        values.put(column_names[10], hazard.getLatitude());
        values.put(column_names[11], hazard.getLongitude());
        values.put(column_names[12], hazard.getLocationLabel());
        values.put(column_names[13], hazard.getQueueAction());
        values.put(column_names[14], hazard.getQueueStatus());
        values.put(column_names[15], hazard.getReference());
        values.put(column_names[16], hazard.getFolder().toString());
        values.put(column_names[17], hazard.getExpirationTime().getStartTimestamp());
        values.put(column_names[18], hazard.getSyncError());

        long ret;
        if (is_new) {
            // insert yields the new row id, or -1 on failure such as a duplicate uuid, and
            // attachments are saved only on success.
            ret = database.insert(table_name, null, values);
            if (ret != -1)
                AttachmentDAO.getInstance().saveAssociated(hazard.getUUID(), hazard.getImageAttachments());
        }
        else {
            // Update the row.
            String where = primary_key + "=?";
            String[] where_args = {String.valueOf(hazard.getUUID())};
            // update yields the number of rows changed; zero means no row has this uuid, and then
            // attachments are not saved and no row is inserted. Events are not written by either
            // branch.
            ret = database.update(table_name, values, where, where_args);
            if (ret > 0)
                AttachmentDAO.getInstance().saveAssociated(hazard.getUUID(), hazard.getImageAttachments());
        }
        return ret;
    }

    /**
     * Writes only the sync-related columns (status, queue action and status, reference, sync
     * timeout and sync error), leaving the other fields and attachments as stored; returns the
     * number of rows changed.
     */
    @Override
    public long updateSyncStatus(Hazard hazard) {
        ContentValues values = new ContentValues();
        values.put(column_names[7], hazard.getStatus());
        values.put(column_names[13], hazard.getQueueAction());
        values.put(column_names[14], hazard.getQueueStatus());
        values.put(column_names[15], hazard.getReference());
        values.put(column_names[17], hazard.getExpirationTime().getStartTimestamp());
        values.put(column_names[18], hazard.getSyncError());

        String where = primary_key + "=?";
        String[] where_args = {hazard.getUUID().toString() };
        return database.update(table_name, values, where, where_args);
    }

    @Override
    public long delete(Hazard hazard) {
        String where = column_names[0]+"=?";
        String[] where_args = { hazard.getUUID().toString() };
        long ret = database.delete(table_name, where, where_args);
        // Associated attachments and events are removed only when exactly one row was deleted, so
        // an unknown uuid leaves them in place.
        if (ret == 1) {
            AttachmentDAO.getInstance().deleteAssociated(hazard.getImageAttachments());
            EventDAO.getInstance().deleteAssociated(hazard.getEvents());
        }
        return ret;
    }

    private ArrayList<String> readMultiTag(String tag) {
        // Multi-tags are separated by ':' (colon) characters.
        String[] terms = TextUtils.split(tag, ":");
        // TextUtils.split returns an empty array for an empty string, so an empty column gives an
        // empty list rather than a list holding "".
        return new ArrayList<>(Arrays.asList(terms));
    }

    private String writeMultiTag(List<String> tags) {
        return TextUtils.join(":", tags);
    }

    @Override
    public Hazard fetchOne(UUID uuid) {
        String where = column_names[0]+"=?";
        String[] where_args = { uuid.toString() };

        Hazard hazard = null;
        // The projection is column_names, so cursor index i matches column_names[i] in
        // createHazard.
        Cursor cursor = database.query(table_name, column_names, where, where_args, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst())
                hazard = createHazard(cursor);
            cursor.close();
        }
        // null when no row has the uuid.
        return hazard;
    }
    @Override
    public ArrayList<Hazard> fetchAll(int sort_by, int sort_order) {
        ArrayList<Hazard> hazards = new ArrayList<>();
        // Always includes closed hazards.
        fetchAll(hazards, sort_by, sort_order, true);
        return hazards;
    }
    @Override
    public long fetchCardList(List<Hazard> hazards, boolean include_closed) {
        // Sorts by the values chosen through setSort or setSortOrder, not by per-call arguments.
        return fetchAll(hazards, sort_by, sort_order, include_closed);
    }

    private long fetchAll(List<Hazard> hazards, int sort_by, int sort_order, boolean include_closed) {
        String sort_order_text = (sort_order == SORT_ORDER_ASCENDING) ? " ASC" : " DESC";
        // With SORT_BY_DATE_REPORTED ascending this gives "reported_on ASC, reference ASC"; any
        // other sort_by swaps the keys, e.g. "reference DESC, reported_on DESC".
        String order_by = (sort_by == SORT_BY_DATE_REPORTED) ?
                column_names[9] + sort_order_text + ", " +
                column_names[15] + sort_order_text :    // reference
                column_names[15] + sort_order_text + ", " +     // reference
                column_names[9] + sort_order_text;
        long count = 0;
        // All rows are loaded and closed hazards are dropped afterwards, so each dropped row still
        // costs its attachment and event queries in createHazard.
        Cursor cursor = database.query(table_name, column_names, null, null, null, null, order_by);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Hazard hazard = createHazard(cursor);
                    // A closed hazard is kept if include_closed is true or if it is still pending
                    // sync or in sync error, so unsynced changes stay listed.
                    if (include_closed || !hazard.isClosed() || hazard.inSyncPending() || hazard.inSyncError()) {
                        hazards.add(hazard);
                        count++;
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        // Counts only the hazards appended by this call, not what the list held before.
        return count;
    }
    
    private Hazard createHazard(Cursor cursor) {
        UUID hazard_id = UUID.fromString(cursor.getString(0));
        ArrayList<Attachment> attachments = new ArrayList<>();
        // Each row costs two further queries, one for attachments and one for events, both keyed
        // by the hazard uuid.
        AttachmentDAO.getInstance().fetchAssociated(hazard_id, attachments);
        ArrayList<Event> events = new ArrayList<>();
        EventDAO.getInstance().fetchAssociated(hazard_id, events);

        // Cursor indices follow column_names; the attachments and events lists go between
        // reference and folder in the constructor and do not come from the cursor.
        return new Hazard(
            cursor.getString(0),
            cursor.getLong(1),
            cursor.getString(2),
            cursor.getString(3),
            readMultiTag(cursor.getString(4)),
            cursor.getString(5),
            cursor.getString(6),    // description
            cursor.getInt(7),       // status
            cursor.getString(8),    // user_id
            DateTimeHelper.getDateFromDbFormat(cursor.getString(9)),
            cursor.getDouble(10),
            cursor.getDouble(11),
            cursor.getString(12),   // loc_label
            cursor.getInt(13),      // q_action
            cursor.getInt(14),      // q_status
            cursor.getString(15),   // reference
            attachments,
            events,
            cursor.getString(16),   // folder
            cursor.getLong(17),     // sync_timeout
            cursor.getInt(18)       // sync_error
        );
    }
}
