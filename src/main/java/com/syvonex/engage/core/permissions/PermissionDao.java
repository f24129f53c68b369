/*
 * Declares the Room queries over the permission table. There is a bulk insert that replaces rows
 * with the same key, a delete of every row, and lookups by folder and document type that can be
 * narrowed by permission string.
 */
package com.syvonex.engage.core.permissions;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface PermissionDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<Permission> permissions);

    @Query("DELETE FROM permission")
    void deleteAll();

    @Query("SELECT * FROM permission where folder =? and docType =?")
    List<Permission> getPermissions(String folder, String docType);

    @Query("SELECT * FROM permission where folder =? and docType =? and permission=?")
    Permission getPermission(String folder, String docType, String permission);

}
