/*
 * Room-style implementation of LookupDao that turns LookupEntity objects into INSERT OR REPLACE
 * statements and turns query cursors back into entities. Inserts run inside one transaction. Each
 * read acquires a pooled statement, binds id and language, and resolves column indexes by name. It
 * then copies each row's six string columns, keeping NULL as null, and finally closes the cursor
 * and releases the statement.
 */
package com.syvonex.engage.core.masterdata;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LookupDao_Impl implements LookupDao {
  private final RoomDatabase __db;

  /**
   * Reusable adapter that holds the insert statement and the mapping from entity fields to its six
   * placeholders.
   */
  private final EntityInsertionAdapter<LookupEntity> __insertionAdapterOfLookupEntity;

  public LookupDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLookupEntity = new EntityInsertionAdapter<LookupEntity>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE carries out the REPLACE strategy declared on the interface: a row whose id,
        // lang and item_id already exist is overwritten instead of failing.
        return "INSERT OR REPLACE INTO `lookup` (`id`,`lang`,`type`,`item_id`,`item_text`,`hint`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LookupEntity value) {
        // Placeholders 1 to 6 follow the column order of the INSERT, and each null field is bound
        // explicitly as SQL NULL.
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.id);
        }
        if (value.lang == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.lang);
        }
        if (value.type == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.type);
        }
        if (value.itemId == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.itemId);
        }
        if (value.text == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.text);
        }
        if (value.hint == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.hint);
        }
      }
    };
  }

  @Override
  public void insertAll(final List<LookupEntity> lookups) {
    // Room's guard against calling this blocking method from inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    // All rows share one transaction. If any insert throws, setTransactionSuccessful is skipped
    // and endTransaction rolls the whole list back; an empty list commits nothing.
    __db.beginTransaction();
    try {
      __insertionAdapterOfLookupEntity.insert(lookups);
      __db.setTransactionSuccessful();
    } finally {
      // Runs on every exit so the transaction is always closed; without the success mark it rolls
      // back.
      __db.endTransaction();
    }
  }

  @Override
  public List<LookupEntity> getCollection(final String id, final String lang) {
    final String _sql = "SELECT * FROM lookup where id = ? and lang =?";
    // Pooled statement sized for two arguments; the finally block below must release it back to
    // the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // Arguments are 1-based in placeholder order, id then lang. A null is bound as NULL, and
    // because "id = NULL" is never true in SQL, a null id or lang matches no row.
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    _argIndex = 2;
    if (lang == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, lang);
    }
    __db.assertNotSuspendingTransaction();
    // false: the cursor is not copied into memory; null: no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are resolved by name once before the loop; a missing column throws instead
      // of reading the wrong field.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfLang = CursorUtil.getColumnIndexOrThrow(_cursor, "lang");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "item_id");
      final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "item_text");
      final int _cursorIndexOfHint = CursorUtil.getColumnIndexOrThrow(_cursor, "hint");
      // Presized to the row count; no rows gives an empty list, never null.
      final List<LookupEntity> _result = new ArrayList<LookupEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final String _tmpId;
        // Each column is tested for NULL first, so a stored NULL comes back as a Java null.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        final String _tmpLang;
        if (_cursor.isNull(_cursorIndexOfLang)) {
          _tmpLang = null;
        } else {
          _tmpLang = _cursor.getString(_cursorIndexOfLang);
        }
        final String _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfType);
        }
        final String _tmpItemId;
        if (_cursor.isNull(_cursorIndexOfItemId)) {
          _tmpItemId = null;
        } else {
          _tmpItemId = _cursor.getString(_cursorIndexOfItemId);
        }
        final String _tmpText;
        if (_cursor.isNull(_cursorIndexOfText)) {
          _tmpText = null;
        } else {
          _tmpText = _cursor.getString(_cursorIndexOfText);
        }
        final String _tmpHint;
        if (_cursor.isNull(_cursorIndexOfHint)) {
          _tmpHint = null;
        } else {
          _tmpHint = _cursor.getString(_cursorIndexOfHint);
        }
        // The argument order matches the LookupEntity constructor: id, lang, type, itemId, text,
        // hint.
        _result.add(new LookupEntity(_tmpId,_tmpLang,_tmpType,_tmpItemId,_tmpText,_tmpHint));
      }
      return _result;
    } finally {
      // Cursor close and statement release run on every path, including exceptions from the column
      // lookups.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LookupEntity getCollectionEntry(final String id, final String lang) {
    // Same binding and row mapping as getCollection, but it filters on item_id instead of id and
    // reads at most one row.
    final String _sql = "SELECT * FROM lookup where item_id = ? and lang =?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    _argIndex = 2;
    if (lang == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, lang);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfLang = CursorUtil.getColumnIndexOrThrow(_cursor, "lang");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "item_id");
      final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "item_text");
      final int _cursorIndexOfHint = CursorUtil.getColumnIndexOrThrow(_cursor, "hint");
      final LookupEntity _result;
      // Only the first row is read. With no ORDER BY, which row comes first is not fixed when
      // several collections (different id) share this item_id and lang.
      if(_cursor.moveToFirst()) {
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        final String _tmpLang;
        if (_cursor.isNull(_cursorIndexOfLang)) {
          _tmpLang = null;
        } else {
          _tmpLang = _cursor.getString(_cursorIndexOfLang);
        }
        final String _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfType);
        }
        final String _tmpItemId;
        if (_cursor.isNull(_cursorIndexOfItemId)) {
          _tmpItemId = null;
        } else {
          _tmpItemId = _cursor.getString(_cursorIndexOfItemId);
        }
        final String _tmpText;
        if (_cursor.isNull(_cursorIndexOfText)) {
          _tmpText = null;
        } else {
          _tmpText = _cursor.getString(_cursorIndexOfText);
        }
        final String _tmpHint;
        if (_cursor.isNull(_cursorIndexOfHint)) {
          _tmpHint = null;
        } else {
          _tmpHint = _cursor.getString(_cursorIndexOfHint);
        }
        _result = new LookupEntity(_tmpId,_tmpLang,_tmpType,_tmpItemId,_tmpText,_tmpHint);
      } else {
        // No matching row returns null, which callers have to handle.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Empty because every column is a plain String, so no type converters are needed.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
