/*
 * Implements PermissionDao on a RoomDatabase with positionally bound SQLite statements. Each
 * write, insertAll and deleteAll, runs in its own transaction, which nests inside any transaction
 * the caller already holds, such as the one in PermissionStoreImpl.updateAll. Each read binds its
 * arguments into a pooled RoomSQLiteQuery and maps every cursor row to a Permission by column
 * name. Both reads close the cursor and release the query in finally.
 */
package com.syvonex.engage.core.permissions;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PermissionDao_Impl implements PermissionDao {
  private final RoomDatabase __db;

  // Builds one insert statement and binds each entity into it in turn. REPLACE drops an existing
  // row with the same three-part key before writing the new one.
  private final EntityInsertionAdapter<Permission> __insertionAdapterOfPermission;

  // This is a reusable delete statement. Every acquire must be paired with a release so the cached
  // statement can be handed out again.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public PermissionDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPermission = new EntityInsertionAdapter<Permission>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `permission` (`docType`,`folder`,`permission`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Permission value) {
        // Positions 1 to 3 follow the column order in the INSERT text, and a null field is bound
        // as SQL NULL.
        if (value.docType == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.docType);
        }
        if (value.folder == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.folder);
        }
        if (value.permission == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.permission);
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM permission";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(final List<Permission> permissions) {
    // Fails fast when called from a suspending transaction's context, where this blocking call
    // must not run.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfPermission.insert(permissions);
      // Without this mark, endTransaction rolls back every row inserted above, so one failing
      // entity discards the whole batch.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction and released only in finally after it ends.
    // It therefore returns to the pool even if the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<Permission> getPermissions(final String folder, final String docType) {
    final String _sql = "SELECT * FROM permission where folder =? and docType =?";
    // Acquire sizes the pooled query for 2 arguments, and the release in finally returns it to the
    // shared pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // SQL NULL never equals anything in an '=' comparison, so a null folder or docType matches no
    // rows and yields an empty list.
    if (folder == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, folder);
    }
    _argIndex = 2;
    if (docType == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, docType);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up by name once, before the loop, so the column order of SELECT
      // * does not matter.
      final int _cursorIndexOfDocType = CursorUtil.getColumnIndexOrThrow(_cursor, "docType");
      final int _cursorIndexOfFolder = CursorUtil.getColumnIndexOrThrow(_cursor, "folder");
      final int _cursorIndexOfPermission = CursorUtil.getColumnIndexOrThrow(_cursor, "permission");
      // The list is presized from the cursor count. No matching rows gives an empty list, never
      // null.
      final List<Permission> _result = new ArrayList<Permission>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Permission _item;
        final String _tmpDocType;
        if (_cursor.isNull(_cursorIndexOfDocType)) {
          _tmpDocType = null;
        } else {
          _tmpDocType = _cursor.getString(_cursorIndexOfDocType);
        }
        final String _tmpFolder;
        if (_cursor.isNull(_cursorIndexOfFolder)) {
          _tmpFolder = null;
        } else {
          _tmpFolder = _cursor.getString(_cursorIndexOfFolder);
        }
        final String _tmpPermission;
        if (_cursor.isNull(_cursorIndexOfPermission)) {
          _tmpPermission = null;
        } else {
          _tmpPermission = _cursor.getString(_cursorIndexOfPermission);
        }
        _item = new Permission(_tmpDocType,_tmpFolder,_tmpPermission);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Permission getPermission(final String folder, final String docType,
      final String permission) {
    final String _sql = "SELECT * FROM permission where folder =? and docType =? and permission=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (folder == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, folder);
    }
    _argIndex = 2;
    if (docType == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, docType);
    }
    _argIndex = 3;
    if (permission == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, permission);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfDocType = CursorUtil.getColumnIndexOrThrow(_cursor, "docType");
      final int _cursorIndexOfFolder = CursorUtil.getColumnIndexOrThrow(_cursor, "folder");
      final int _cursorIndexOfPermission = CursorUtil.getColumnIndexOrThrow(_cursor, "permission");
      final Permission _result;
      // Only the first row is read. Because all three key columns are bound there is at most one
      // match, and no match returns null.
      if(_cursor.moveToFirst()) {
        final String _tmpDocType;
        if (_cursor.isNull(_cursorIndexOfDocType)) {
          _tmpDocType = null;
        } else {
          _tmpDocType = _cursor.getString(_cursorIndexOfDocType);
        }
        final String _tmpFolder;
        if (_cursor.isNull(_cursorIndexOfFolder)) {
          _tmpFolder = null;
        } else {
          _tmpFolder = _cursor.getString(_cursorIndexOfFolder);
        }
        final String _tmpPermission;
        if (_cursor.isNull(_cursorIndexOfPermission)) {
          _tmpPermission = null;
        } else {
          _tmpPermission = _cursor.getString(_cursorIndexOfPermission);
        }
        _result = new Permission(_tmpDocType,_tmpFolder,_tmpPermission);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // No type converters are needed, since every column is a String.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
