/*
 * Backs PermissionStore with the app's Room database by passing each call to its permission DAO.
 * The first getInstance(db) call creates a process-wide instance. The no-argument getInstance
 * returns that instance and throws until the first call has happened.
 */
package com.syvonex.engage.core.permissions;

import com.syvonex.engage.room.AppDatabase;

import java.util.List;

public class PermissionStoreImpl implements PermissionStore {
    private final AppDatabase db;
    private static PermissionStore instance;

    public PermissionStoreImpl(AppDatabase db) {
        this.db = db;
    }

    /**
     * Later calls ignore their db argument and return the first instance.
     */
    public static synchronized PermissionStore getInstance(AppDatabase db) {
        if (instance == null) {
            instance = new PermissionStoreImpl(db);
        }
        return instance;
    }

    public static synchronized PermissionStore getInstance() {
        if (instance == null) {
            throw new IllegalStateException("PermissionStore must be initialized before using getInstance()");
        }
        return instance;
    }

    @Override
    public Permission fetchPermission(String folder, String docType, String permission) {
        return db.permissionDao().getPermission(folder, docType,permission);
    }

    @Override
    public List<Permission> fetchPermissions(String folder, String docType) {
        return db.permissionDao().getPermissions(folder,docType);
    }

    @Override
    public void updateAll(List<Permission> permissions) {
        // Delete and insert run in one transaction, so a reader never sees the table empty, and a
        // failed insert keeps the old permissions.
        db.runInTransaction(() -> {
            db.permissionDao().deleteAll();
            db.permissionDao().insertAll(permissions);
        });
    }

    @Override
    public void deleteAll() {
        // This commits in the DAO's own transaction, independent of updateAll.
        db.permissionDao().deleteAll();
    }
}
