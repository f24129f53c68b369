/*
 * Room data-access interface for the lookup table. It offers a bulk insert that overwrites rows
 * with an equal primary key, plus queries within one language by collection id or by item id.
 */
package com.syvonex.engage.core.masterdata;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface LookupDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<LookupEntity> lookups);

    @Query("SELECT * FROM lookup where id = :id and lang =:lang")
    List<LookupEntity> getCollection(final String id, final String lang);

    @Query("SELECT * FROM lookup where item_id = :id and lang =:lang")
    LookupEntity getCollectionEntry(final String id, final String lang);

}
