/*
 * Implements PersonDao on a RoomDatabase: writes go through an insertion adapter or a shared
 * DELETE statement, each inside a transaction, and reads bind one argument to a pooled query, walk
 * the cursor and map every column to a Person, null columns to null fields. Each DAO method calls
 * assertNotSuspendingTransaction before touching the database, and once a query has run its cursor
 * is closed and the query released in a finally block, also when mapping throws.
 */
package com.syvonex.engage.core.usersearch;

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
public final class PersonDao_Impl implements PersonDao {
  // The database every method runs against; all statements and transactions here belong to it.
  private final RoomDatabase __db;

  // Builds the INSERT OR REPLACE statement once and binds a Person into it for each insert; the
  // column order in createQuery must match the indexes 1 to 5 used in bind.
  private final EntityInsertionAdapter<Person> __insertionAdapterOfPerson;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public PersonDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPerson = new EntityInsertionAdapter<Person>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `person` (`jid`,`uuid`,`name`,`email`,`jobTitle`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Person value) {
        // Each field binds as SQL NULL when null and as text otherwise; for example Person("j1",
        // null, "Ann", null, null) binds 'j1', NULL, 'Ann', NULL, NULL to the five placeholders.
        if (value.jid == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.jid);
        }
        if (value.uuid == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.uuid);
        }
        if (value.name == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.name);
        }
        if (value.email == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.email);
        }
        if (value.jobTitle == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.jobTitle);
        }
      }
    };
    // One DELETE statement shared across calls; acquire hands it out and release returns it for
    // reuse.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM person";
        return _query;
      }
    };
  }

  @Override
  public void insert(final Person person) {
    // The single row is written in its own transaction; setTransactionSuccessful before
    // endTransaction is what commits it, and an exception skips it so the write rolls back.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfPerson.insert(person);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(final List<Person> people) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All rows go in one transaction: one failing row rolls back the whole list, and on a
      // repeated jid the later row replaces the earlier.
      __insertionAdapterOfPerson.insert(people);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // Acquired before the transaction and released in finally, after endTransaction, so the
    // statement is returned even when the delete throws.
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
  public Person fetchByUUID(final String uuid) {
    final String _sql = "SELECT * FROM person WHERE uuid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null uuid binds NULL, and uuid = NULL matches no row in SQL, so the method then returns
    // null.
    if (uuid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uuid);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up by name, throwing if the table lacks one, so the column order
      // of SELECT * does not matter.
      final int _cursorIndexOfJid = CursorUtil.getColumnIndexOrThrow(_cursor, "jid");
      final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
      final int _cursorIndexOfJobTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "jobTitle");
      final Person _result;
      // Only the first row is read: when several people share a uuid, which one comes back depends
      // on the order SQLite yields them.
      if(_cursor.moveToFirst()) {
        final String _tmpJid;
        if (_cursor.isNull(_cursorIndexOfJid)) {
          _tmpJid = null;
        } else {
          _tmpJid = _cursor.getString(_cursorIndexOfJid);
        }
        final String _tmpUuid;
        if (_cursor.isNull(_cursorIndexOfUuid)) {
          _tmpUuid = null;
        } else {
          _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpEmail;
        if (_cursor.isNull(_cursorIndexOfEmail)) {
          _tmpEmail = null;
        } else {
          _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
        }
        final String _tmpJobTitle;
        if (_cursor.isNull(_cursorIndexOfJobTitle)) {
          _tmpJobTitle = null;
        } else {
          _tmpJobTitle = _cursor.getString(_cursorIndexOfJobTitle);
        }
        _result = new Person(_tmpJid,_tmpUuid,_tmpName,_tmpEmail,_tmpJobTitle);
      } else {
        // No matching row gives null, which FetchUUIDAction reads as not stored.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Person fetchByJID(final String jid) {
    final String _sql = "SELECT * FROM person WHERE jid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Same binding rule as fetchByUUID: a null jid finds nothing.
    if (jid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, jid);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfJid = CursorUtil.getColumnIndexOrThrow(_cursor, "jid");
      final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
      final int _cursorIndexOfJobTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "jobTitle");
      final Person _result;
      // jid is the primary key, so at most one row can match and moveToFirst reads it.
      if(_cursor.moveToFirst()) {
        final String _tmpJid;
        if (_cursor.isNull(_cursorIndexOfJid)) {
          _tmpJid = null;
        } else {
          _tmpJid = _cursor.getString(_cursorIndexOfJid);
        }
        final String _tmpUuid;
        if (_cursor.isNull(_cursorIndexOfUuid)) {
          _tmpUuid = null;
        } else {
          _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpEmail;
        if (_cursor.isNull(_cursorIndexOfEmail)) {
          _tmpEmail = null;
        } else {
          _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
        }
        final String _tmpJobTitle;
        if (_cursor.isNull(_cursorIndexOfJobTitle)) {
          _tmpJobTitle = null;
        } else {
          _tmpJobTitle = _cursor.getString(_cursorIndexOfJobTitle);
        }
        _result = new Person(_tmpJid,_tmpUuid,_tmpName,_tmpEmail,_tmpJobTitle);
      } else {
        // Null when absent; FetchJIDAction relies on this to pick the JIDs to fetch.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Person> fetchLikeName(final String name) {
    // The argument is wrapped in % on both sides, so "an" matches both "Ann" and "Joanna"; % or _
    // inside name act as wildcards too, and a null name makes the pattern NULL and yields an empty
    // list.
    final String _sql = "SELECT * FROM person WHERE name LIKE '%' || ? || '%' ORDER BY name";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfJid = CursorUtil.getColumnIndexOrThrow(_cursor, "jid");
      final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
      final int _cursorIndexOfJobTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "jobTitle");
      // Sized from the row count up front; rows are added in the name order the query sets.
      final List<Person> _result = new ArrayList<Person>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Person _item;
        final String _tmpJid;
        if (_cursor.isNull(_cursorIndexOfJid)) {
          _tmpJid = null;
        } else {
          _tmpJid = _cursor.getString(_cursorIndexOfJid);
        }
        final String _tmpUuid;
        if (_cursor.isNull(_cursorIndexOfUuid)) {
          _tmpUuid = null;
        } else {
          _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpEmail;
        if (_cursor.isNull(_cursorIndexOfEmail)) {
          _tmpEmail = null;
        } else {
          _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
        }
        final String _tmpJobTitle;
        if (_cursor.isNull(_cursorIndexOfJobTitle)) {
          _tmpJobTitle = null;
        } else {
          _tmpJobTitle = _cursor.getString(_cursorIndexOfJobTitle);
        }
        _item = new Person(_tmpJid,_tmpUuid,_tmpName,_tmpEmail,_tmpJobTitle);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Empty: every column is a String, so no type converter is needed.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
