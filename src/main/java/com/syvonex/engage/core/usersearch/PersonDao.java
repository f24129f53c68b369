/*
 * Room DAO over the person table, keyed by jid; single lookups return one row or null, and an
 * insert whose jid exists replaces that row.
 */
package com.syvonex.engage.core.usersearch;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface PersonDao {

    /**
     * Returns null when nobody has the uuid.
     */
    @Query("SELECT * FROM person WHERE uuid = :uuid")
    Person fetchByUUID(String uuid);

    @Query("SELECT * FROM person WHERE jid = :jid")
    Person fetchByJID(String jid);

    /**
     * Names containing the text anywhere, in name order.
     */
    @Query("SELECT * FROM person WHERE name LIKE '%' || :name || '%' ORDER BY name")
    List<Person> fetchLikeName(String name);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Person person);

    /**
     * Rows are inserted in list order, so on a repeated jid the later entry is the one kept.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(List<Person> people);

    @Query("DELETE FROM person")
    void deleteAll();
}
