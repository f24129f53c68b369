/*
 * Stores Person records in a "users" table and reads them all back. The private constructor sets
 * the table name, key and column layout on fields inherited from EffectiveDAO, which also supplies
 * the database used here. A single instance is shared through getInstance. insert maps a Person's
 * getters to columns by index, and fetchAll rebuilds each Person from the same column order.
 */
package com.syvonex.engage.platform;

import android.content.ContentValues;
import android.database.Cursor;

import com.syvonex.engage.core.person.Person;
import com.syvonex.engage.model.EffectiveDAO;

import java.util.List;
import java.util.UUID;

public class UserDAO extends EffectiveDAO {

    private static UserDAO singleton = new UserDAO();

    private UserDAO() {
        table_name = "users";
        primary_key = "uuid";
        // insert and fetchAll address columns by position, so column_types must stay aligned with
        // this order.
        column_names = new String[] { primary_key, "email", "fullname", "job_title", "mobile", "photofile" };
        column_types = new String[] { "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT" };
    }

    public static UserDAO getInstance() {
        return singleton;
    }

    public long insert(Person person) {
        ContentValues values = new ContentValues();
        values.put(column_names[0], person.getUUID().toString());
        values.put(column_names[1], person.getEmail());
        values.put(column_names[2], person.getName());
        values.put(column_names[3], person.getJobTitle());
        values.put(column_names[4], person.getPhone());
        values.put(column_names[5], person.getPhotoFileName());
        // Returns the new row id, or -1 if the insert fails, e.g. for a uuid already present.
        return database.insert(table_name, null, values);
    }

    public long fetchAll(List<Person> people) {
        // No ORDER BY is given, so people come back in whatever order SQLite returns them.
        Cursor cursor = database.query(table_name, column_names, null, null, null, null, null);
        long count = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Person person = new Person(
                        UUID.fromString(cursor.getString(0)),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getString(4),
                        cursor.getString(5)
                    );
                    // Appends to the caller's list; the returned count covers only the rows added
                    // by this call.
                    people.add(person);
                    count++;
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return count;
    }
}
