/*
 * Base class for table-backed DAOs. Subclasses fill in table_name, primary_key and the parallel
 * column_names and column_types arrays, and this class builds, drops and recreates the table from
 * them. It also holds the database handle and the sort settings.
 */
package com.syvonex.engage.model;

import android.database.sqlite.SQLiteDatabase;

public class EffectiveDAO {
    //
    // public constants
    //

    public static final int SORT_BY_DATE_REPORTED = 1;
    public static final int SORT_BY_REFERENCE = 2;
    public static final int SORT_ORDER_ASCENDING = 1;
    public static final int SORT_ORDER_DESCENDING = 2;

    //
    // protected members
    //

    protected SQLiteDatabase database;

    protected int sort_by = SORT_BY_DATE_REPORTED;
    protected int sort_order = SORT_ORDER_ASCENDING;

    protected String table_name;
    protected String primary_key;
    protected String[] column_names;
    protected String[] column_types;

    //
    // public functions
    //

    public void initialize(SQLiteDatabase db) { database = db; }

    public void createTable(SQLiteDatabase db) {
        // The primary key is always TEXT and named by primary_key, and the loop starts at index 1,
        // so column_names[0] and column_types[0] are never read here. For events this gives
        // "CREATE TABLE events (uuid TEXT PRIMARY KEY NOT NULL, event_type INTEGER, related_to
        // TEXT, executed_by TEXT, executed_on DATETIME)".
        String create_statement = "CREATE TABLE " + table_name + " (" + primary_key + " TEXT PRIMARY KEY NOT NULL, ";
        for(int index = 1; index < column_names.length; index++) {
            create_statement += (column_names[index] + " " + column_types[index]);
            create_statement += (index < column_names.length - 1) ? ", " : ")";
        }
        db.execSQL(create_statement);
    }

    public void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + table_name);
    }

    /**
     * Drops and rebuilds the table, so every row is lost.
     */
    public void wipeTable(SQLiteDatabase db) {
        dropTable(db);
        createTable(db);
    }

    void setSortBy(int sort_by) {
        this.sort_by = sort_by;
    }

    public void setSortOrder(int sort_order) {
        this.sort_order = sort_order;
    }

    public void setSort(int sort_by, int sort_order) {
        this.sort_by = sort_by;
        this.sort_order = sort_order;
    }
}
