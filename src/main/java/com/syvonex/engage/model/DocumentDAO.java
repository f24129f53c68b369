/*
 * Persists Document objects in one SQLite table, one row per document keyed by its UUID string.
 * The Gson JSON of the document goes in the content column, and its sync state (queue status,
 * waiting-timeout start, sync error) goes in separate columns. getInstance hands out one shared
 * instance, and initialize must be called with an open database before any other call, since every
 * query goes through that field. The sync state is transient in the document, so store writes it
 * to columns and createDocument puts it back after parsing the JSON. Card listing builds each
 * matching document, wraps it by reflection and sorts the cards by the configured order.
 */
package com.syvonex.engage.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.syvonex.engage.modules.document.DocumentCard;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class DocumentDAO implements DocumentStore {
    //
    // constants
    //

    private static final String table_name = "documents";

    /**
     * sort_by and sort_order default to date-reported ascending; fetchCards compares the fields
     * against these constants to pick the ordering key and the direction.
     */
    private static final int SORT_BY_DATE_REPORTED = 1;
    private static final int SORT_ORDER_ASCENDING = 1;

    //
    // members
    //

    private static DocumentDAO instance = null;

    private SQLiteDatabase database;

    private int sort_by = SORT_BY_DATE_REPORTED;
    private int sort_order = SORT_ORDER_ASCENDING;

    //
    // initialization
    //

    private DocumentDAO() {}

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized DocumentDAO getInstance() {
        if(null == instance) {
            instance = new DocumentDAO();
        }
        return instance;
    }

    /**
     * Also creates the table if it is missing, so a fresh database can be used right after this
     * call.
     */
    public void initialize(SQLiteDatabase db) {
        database = db;
        createTable(database);
    }

    void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table_name + " (uuid TEXT PRIMARY KEY NOT NULL, revision INTEGER, content TEXT, sync_status INTEGER, sync_timeout INTEGER, sync_error INTEGER)");
    }

    /**
     * Same schema as createTable but without sync_error; upgradeTable adds that column for
     * databases coming from version 8.
     */
    void createTableV1(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table_name + " (uuid TEXT PRIMARY KEY NOT NULL, revision INTEGER, content TEXT, sync_status INTEGER, sync_timeout INTEGER)");
    }

    /**
     * Each branch tests one exact old version, not a range, so an upgrade from version 10 or 12
     * runs none of them. Versions 9, 11 and 13 delete all documents and their attachments instead
     * of migrating the content.
     */
    void upgradeTable(SQLiteDatabase db, int oldVersion) {
        if(oldVersion == 8) {
            db.execSQL("ALTER TABLE " + table_name + " ADD COLUMN sync_error INT NOT NULL DEFAULT 0");
        }
        if(oldVersion == 9) {
            upgradeWipeDocuments(db);
        }
        if(oldVersion == 11) {
            upgradeWipeDocuments(db);
        }
        if(oldVersion == 13) {
            upgradeWipeDocuments(db);
        }
    }

    /**
     * Clears attachment rows for each document before emptying the documents table, so no
     * attachment row is left whose owner is gone. Column 0 of the full-table query is uuid, per
     * the schema. It runs SQL against an attachments table with an owner_uuid column.
     */
    private void upgradeWipeDocuments(SQLiteDatabase db) {
        Cursor all_cursor = db.query(table_name, null, null, null, null, null, null);
        if(all_cursor != null) {
            if(all_cursor.moveToFirst()) {
                do {
                    db.execSQL("DELETE FROM attachments WHERE owner_uuid=?", new Object[] {all_cursor.getString(0)});
                } while(all_cursor.moveToNext());
            }
            all_cursor.close();
        }
        db.execSQL("DELETE FROM " + table_name);
    }

    //
    // public interface
    //

    public void setSortOrder(int sort_order) {
        this.sort_order = sort_order;
    }

    public void setSort(int sort_by, int sort_order) {
        this.sort_by = sort_by;
        this.sort_order = sort_order;
    }

    //
    // interface implementation
    //

    @Override
    public long store(Document doc) {
        // Tries an update first; update returns the number of rows changed, so any result other
        // than 1 (no row for this uuid) falls back to insert. The result is then 1, the new row
        // id, or -1 if the insert fails.
        long result = 0;
        Gson gson = new Gson();
        // The JSON holds the values map; queue status, timeout and sync error are transient in
        // EsDocument and are left out, so they are written to their own columns below.
        String data = gson.toJson(doc);
        ContentValues values = new ContentValues();
        values.put("uuid", doc.getUUID().toString());
        values.put("revision", doc.getRevision());
        values.put("content", data);
        values.put("sync_status", doc.getQueueStatus().getValue());
        values.put("sync_timeout", doc.getExpirationTime().getStartTimestamp());
        values.put("sync_error", doc.getSyncError());
        String where = "uuid=?";
        String[] where_args = new String[1];
        where_args[0] = doc.getUUID().toString();
        result = database.update(table_name, values, where, where_args);
        if(result != 1) {
            result = database.insert(table_name, null, values);
        }
        return  result;
    }

    @Override
    public long delete(Document doc) {
        // Returns the number of rows deleted, which is 0 for a null document or an unknown uuid.
        int result = 0;
        if(null != doc) {
            String where = "uuid=?";
            String[] where_args = new String[1];
            where_args[0] = doc.getUUID().toString();
            result = database.delete(table_name, where, where_args);
        }
        return  result;
    }

    @Override
    public Document fetch(UUID uuid) {
        Document doc = null;
        String where = "uuid=?";
        String[] where_args = new String[1];
        where_args[0] = uuid.toString();
        // Null columns selects every column, so createDocument can read by fixed indexes 2 to 5.
        Cursor c = database.query(table_name, null, where, where_args, null, null, null);
        if(c != null) {
            if(c.moveToFirst()) {
                doc = createDocument(c);
            }
            c.close();
        }
        return doc;
    }

    @Override
    public List<Document> fetch(Set<String> document_types) {
        // Filtering happens in Java: every row is loaded and parsed, and only documents whose
        // doctype is in the set are kept.
        List<Document> result = new ArrayList<>();
        Cursor c = database.query(table_name, null, null, null, null, null, null);
        if(c != null) {
            if(c.moveToFirst()) {
                do {
                    Document doc = createDocument(c);
                    if(doc != null && document_types.contains(doc.getDocType())) {
                        result.add(doc);
                    }
                } while(c.moveToNext());
            }
            c.close();
        }
        return result;
    }

    @Override
    public List<DocumentCard> fetchCards(Set<String> document_types, Class<?> cardClass, Set<String> excluded_states) {
        List<DocumentCard> result = new ArrayList<>();
        Cursor c = database.query(table_name, null, null, null, null, null, null);
        if(c != null) {
            if(c.moveToFirst()) {
                do {
                    Document doc = createDocument(c);
                    // A document is kept when its type is wanted and either its status is not
                    // excluded or it has local changes (Pending or Error). This keeps unsynced
                    // edits in the list even when their status is excluded.
                    if(document_types.contains(doc.getDocType()) && (!excluded_states.contains(doc.getStatus())||doc.hasLocalChanges())) {
                        DocumentCard dcard = null;
                        try {
                            // cardClass needs a public constructor that takes a Document. If it
                            // has none, or the constructor throws, that document gets no card and
                            // the loop goes on.
                            Constructor<?> ci = cardClass.getConstructor(Document.class);
                            dcard = (DocumentCard) ci.newInstance(doc);
                            result.add(dcard);
                        } catch (NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) { }
                    }
                } while(c.moveToNext());
            }
            c.close();
        }
        // ddate is true only for SORT_BY_DATE_REPORTED, and any other sort_by value passes false
        // to getOrderedBy. Any sort_order other than 1 sorts descending; for example, 2 compares
        // o2 to o1.
        boolean ddate = (sort_by == SORT_BY_DATE_REPORTED) ;
        boolean asc = (sort_order == SORT_ORDER_ASCENDING) ;
        // Collections.sort can throw IllegalArgumentException when the comparator is inconsistent.
        // In that case the list is returned with no guaranteed order.
        try {
            Collections.sort(result, (c1, c2) -> {
                String o1 = c1.getOrderedBy(ddate);
                String o2 = c2.getOrderedBy(ddate);
                if(!asc) {
                    return o2.compareTo(o1);
                } else {
                    return o1.compareTo(o2);
                }
            });
        } catch (IllegalArgumentException iae) { }
        return result;
    }

    @Override
    public boolean updateSyncStatus(Document doc) {
        long result = -1;
        ContentValues values = new ContentValues();
        values.put("sync_status", doc.getQueueStatus().getValue());
        values.put("sync_timeout", doc.getExpirationTime().getStartTimestamp());
        values.put("sync_error", doc.getSyncError());
        String where = "uuid=?";
        String[] where_args = new String[1];
        where_args[0] = doc.getUUID().toString();
        result = database.update(table_name, values, where, where_args);
        // SQLiteDatabase.update returns a row count, so this is false when no row matched.
        return result > 0;
    }

    //
    // private functions
    //

    private Document createDocument(Cursor c) {
        // Parsing uses a Gson with LongDoubleObjectTypeAdapter.FACTORY registered, unlike the
        // plain Gson that store writes with.
        final Gson gson = new GsonBuilder().registerTypeAdapterFactory(LongDoubleObjectTypeAdapter.FACTORY).create();
        Document result = gson.fromJson(c.getString(2), Document.class);
        // Column indexes follow createTable: 3 is sync_status, 4 is sync_timeout and 5 is
        // sync_error. sync_error is assigned directly rather than through setSyncError, which
        // would only take it while the status is Pending or Waiting.
        result.setQueueStatus(QueueStatus.fromValue(c.getInt(3)));
        result.setExpirationTime(new ExpirationTime(c.getLong(4)));
        result.sync_error = c.getInt(5);
        return result;
    }
}
