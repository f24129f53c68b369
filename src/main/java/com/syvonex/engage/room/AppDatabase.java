/*
 * Holds one Room database for the process, built lazily under a class lock on the first request.
 * AppDatabase_Impl supplies the tables and the DAOs.
 */
package com.syvonex.engage.room;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.syvonex.engage.core.masterdata.LookupDao;
import com.syvonex.engage.core.masterdata.LookupEntity;
import com.syvonex.engage.core.permissions.Permission;
import com.syvonex.engage.core.permissions.PermissionDao;
import com.syvonex.engage.core.usersearch.Person;
import com.syvonex.engage.core.usersearch.PersonDao;

/**
 * The Room database of lookups, permissions and searched people. Main-thread queries are allowed:
 * list adapters read people while binding.
 */
@Database(entities = {LookupEntity.class, Permission.class, Person.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    // volatile lets the unlocked first check see a fully built instance; the second check under
    // the lock stops two threads from each building a database.
    private static volatile AppDatabase instance;

    public static AppDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    // Using the application context keeps the database from holding on to
                    // whichever activity or service asked for it first.
                    instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "engage_room.db")
                            .allowMainThreadQueries()
                            .build();
                }
            }
        }
        return instance;
    }

    public abstract LookupDao lookupDao();

    public abstract PermissionDao permissionDao();

    public abstract PersonDao personDao();
}
