/*
 * Persists flows in a SQLite table with one row per flow id and the columns id, content, current,
 * module, doctype, language and label, and reads rows back as Flow objects. Callers share one
 * instance from getInstance. initialize must run with an open database before any query or store,
 * because that is where the database is set and the table created. Reads map columns by position,
 * so the column order in createTable and the argument order in createFlow must stay in step.
 */
package com.syvonex.engage.core.forms;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.syvonex.engage.core.forms.elements.Flow;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Form store backed by an android sqlite DB.
 */
public class FormStoreSQL implements IFlowStore {

    /**
     * Fallback language that fetch accepts when a row's language differs from the requested one.
     */
    private static final String default_language = "eng";
    private static FormStoreSQL instance;
    private SQLiteDatabase database;
    private static final String table_name = "forms";

    synchronized public static FormStoreSQL getInstance() {
        if (instance == null) {
            instance = new FormStoreSQL();
        }
        return instance;
    }

    public void initialize(SQLiteDatabase db) {
        this.database = db;
        createTable(db);
    }

    /**
     * Creates an older layout keyed by id and revision; initialize calls createTable instead.
     */
    public void createTableV1(SQLiteDatabase origin) {
        origin.execSQL("CREATE TABLE IF NOT EXISTS " + table_name + " "
                + "(id TEXT, revision INTEGER, content TEXT, PRIMARY KEY (id, revision) )");
    }

    public void createTable(SQLiteDatabase origin) {
        origin.execSQL("CREATE TABLE IF NOT EXISTS " + table_name + " "
                + "(id TEXT, content TEXT, current INTEGER, module TEXT, doctype TEXT, "
                + "language TEXT, label TEXT, PRIMARY KEY (id) )");
    }

    public void upgradeTable(SQLiteDatabase db, int oldVersion) {
        // Only an upgrade from version 12 clears the rows; the schema is kept, and other versions
        // are left untouched.
        if (oldVersion == 12) {
            db.execSQL("DELETE FROM " + table_name);
        }
    }

    /**
     * Dropping and then recreating discards every row and brings the table to the current
     * createTable layout.
     */
    public void wipeTable(SQLiteDatabase origin) {
        dropTable(origin);
        createTable(origin);
    }

    /**
     * Deletes the forms table.
     *
     * @param origin the database to drop the table from.
     */
    private void dropTable(SQLiteDatabase origin) {
        origin.execSQL("DROP TABLE IF EXISTS " + table_name);
    }

    @Override
    public Flow fetch(String id, String lang) {
        Flow flow = null;
        String statement = String.format("SELECT * FROM %s WHERE id=?", table_name);
        // With the createTable layout, id is the primary key, so the cursor holds at most one row.
        // The result is that row when its language equals lang or the default, and null otherwise;
        // if several rows came back, the loop would prefer an exact match over the default.
        Cursor cursor = database.rawQuery(statement, new String[]{String.valueOf(id)});

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // Column 5 is language in the createTable layout.
                    String language = cursor.getString(5);
                    if (language.equals(lang)) {
                        flow = createFlow(cursor);
                        break;
                    } else if (language.equals(default_language)) {
                        flow = createFlow(cursor);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return flow;
    }

    @Override
    public List<Flow> fetchActive() {
        // The text '1' matches the stored integer 1 because SQLite applies the column's integer
        // affinity before comparing; store only ever writes 1 or 0.
        String statement = String.format("SELECT * FROM %s WHERE current = '1'", table_name);
        return fetchList(statement);
    }

    @Override
    public List<Flow> fetchActive(String module) {
        String statement = String.format("SELECT * FROM %s WHERE current = '1' AND module = ?", table_name);
        return fetchList(statement, String.valueOf(module));
    }

    private List<Flow> fetchList(String query, String... args) {
        List<Flow> list = new ArrayList<Flow>();
        Cursor cursor = database.rawQuery(query, args);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    list.add(createFlow(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return list;
    }

    @Override
    public Set<String> getDocTypes(String module) {
        Set<String> docTypes = new HashSet<String>();
        String statement = String.format("SELECT * FROM %s WHERE module = ?", table_name);

        Cursor cursor = database.rawQuery(statement, new String[]{String.valueOf(module)});

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // Column 4 is doctype, and the set drops duplicates, so ten rows that share
                    // two doctypes give two entries.
                    docTypes.add(cursor.getString(4));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return docTypes;
    }

    @Override
    public void store(Flow flow) {
        if (flow != null) {
            ContentValues values = new ContentValues();
            values.put("id", flow.id);
            values.put("content", flow.content);
            values.put("current", (flow.current) ? 1 : 0);
            values.put("module", flow.module);
            values.put("doctype", flow.docType);
            values.put("language", flow.language);
            values.put("label", flow.label);

            String[] handle = new String[]{flow.id};

            // update returns the number of rows changed; with id as primary key, that is 1 for a
            // known flow and 0 for a new one, which is then inserted.
            if (database.update(table_name, values, "id=?", handle) != 1) {
                database.insert(table_name, null, values);
            }
        }
    }

    private Flow createFlow(Cursor cursor) {
        return new Flow(
                cursor.getString(0),
                cursor.getString(1),
                cursor.getInt(2) > 0,
                cursor.getString(3),
                cursor.getString(4),
                cursor.getString(5),
                cursor.getString(6)
        );
    }
}
