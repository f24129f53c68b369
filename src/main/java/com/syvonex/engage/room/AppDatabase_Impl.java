/*
 * Room's concrete AppDatabase: it creates, validates and clears the lookup, permission and person
 * tables, and hands out one DAO of each kind. createOpenHelper wires in a RoomOpenHelper delegate
 * that creates all tables in a new file and drops them for a destructive migration. On open, the
 * delegate records the database, starts the invalidation tracker and runs the registered
 * callbacks. onValidateSchema checks the stored tables against the column definitions here. Any
 * change to an entity's columns or keys must therefore change both the CREATE statements and these
 * definitions. Each DAO getter creates its DAO at most once per database instance.
 */
package com.syvonex.engage.room;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.syvonex.engage.core.masterdata.LookupDao;
import com.syvonex.engage.core.masterdata.LookupDao_Impl;
import com.syvonex.engage.core.permissions.PermissionDao;
import com.syvonex.engage.core.permissions.PermissionDao_Impl;
import com.syvonex.engage.core.usersearch.PersonDao;
import com.syvonex.engage.core.usersearch.PersonDao_Impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Volatile so that the unlocked read in the getter sees a fully constructed DAO.
  private volatile LookupDao _lookupDao;

  private volatile PermissionDao _permissionDao;

  private volatile PersonDao _personDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // Version 1 matches the version declared on AppDatabase.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // The key is (id, lang, item_id), so the same item can have one row for each language and
        // each lookup id.
        db.execSQL("CREATE TABLE IF NOT EXISTS `lookup` (`id` TEXT NOT NULL, `lang` TEXT NOT NULL, `type` TEXT, `item_id` TEXT NOT NULL, `item_text` TEXT, `hint` TEXT, PRIMARY KEY(`id`, `lang`, `item_id`))");
        // Every column is part of the key, so each docType, folder and permission triple is stored
        // only once.
        db.execSQL("CREATE TABLE IF NOT EXISTS `permission` (`docType` TEXT NOT NULL, `folder` TEXT NOT NULL, `permission` TEXT NOT NULL, PRIMARY KEY(`docType`, `folder`, `permission`))");
        // Person rows are keyed by jid alone; uuid and the other details may be null.
        db.execSQL("CREATE TABLE IF NOT EXISTS `person` (`jid` TEXT NOT NULL, `uuid` TEXT, `name` TEXT, `email` TEXT, `jobTitle` TEXT, PRIMARY KEY(`jid`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The identity hash written here equals the two strings passed with the delegate below;
        // Room compares the stored hash with them when it opens the file.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b9d820640401c74eaa6491bd9cb22cb0')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Only the three entity tables are dropped. room_master_table stays, and its hash is
        // replaced when createAllTables runs again.
        db.execSQL("DROP TABLE IF EXISTS `lookup`");
        db.execSQL("DROP TABLE IF EXISTS `permission`");
        db.execSQL("DROP TABLE IF EXISTS `person`");
        // Copied into a local so the loop works on one list even if the field is reassigned
        // meanwhile.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        // Runs on a newly created file, passing the database to each registered Room callback.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // The database is recorded and the tracker started before user callbacks run, so those
        // callbacks can already query and observe.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        // Removes FTS sync triggers before a migration; this schema has no shadow tables.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
        final HashMap<String, TableInfo.Column> _columnsLookup = new HashMap<String, TableInfo.Column>(6);
        // The column arguments are the name, the type, a not-null flag and the position in the
        // primary key, where 0 means outside it. id, lang and item_id get 1, 2 and 3, matching
        // PRIMARY KEY(`id`, `lang`, `item_id`).
        _columnsLookup.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLookup.put("lang", new TableInfo.Column("lang", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLookup.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLookup.put("item_id", new TableInfo.Column("item_id", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLookup.put("item_text", new TableInfo.Column("item_text", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLookup.put("hint", new TableInfo.Column("hint", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLookup = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLookup = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLookup = new TableInfo("lookup", _columnsLookup, _foreignKeysLookup, _indicesLookup);
        final TableInfo _existingLookup = TableInfo.read(db, "lookup");
        // TableInfo.read loads the live table's definition. Any difference, such as a column whose
        // not-null flag has changed, fails validation with the expected and found definitions in
        // the message.
        if (!_infoLookup.equals(_existingLookup)) {
          return new RoomOpenHelper.ValidationResult(false, "lookup(com.syvonex.engage.core.masterdata.LookupEntity).\n"
                  + " Expected:\n" + _infoLookup + "\n"
                  + " Found:\n" + _existingLookup);
        }
        // Three columns, all in the key at positions 1 to 3.
        final HashMap<String, TableInfo.Column> _columnsPermission = new HashMap<String, TableInfo.Column>(3);
        _columnsPermission.put("docType", new TableInfo.Column("docType", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPermission.put("folder", new TableInfo.Column("folder", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPermission.put("permission", new TableInfo.Column("permission", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPermission = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPermission = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPermission = new TableInfo("permission", _columnsPermission, _foreignKeysPermission, _indicesPermission);
        final TableInfo _existingPermission = TableInfo.read(db, "permission");
        // Checked only after lookup has passed; each failure message names the entity class of its
        // table.
        if (!_infoPermission.equals(_existingPermission)) {
          return new RoomOpenHelper.ValidationResult(false, "permission(com.syvonex.engage.core.permissions.Permission).\n"
                  + " Expected:\n" + _infoPermission + "\n"
                  + " Found:\n" + _existingPermission);
        }
        final HashMap<String, TableInfo.Column> _columnsPerson = new HashMap<String, TableInfo.Column>(5);
        // jid is at position 1 and is the only key column; the other four columns are nullable and
        // outside the key.
        _columnsPerson.put("jid", new TableInfo.Column("jid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPerson.put("uuid", new TableInfo.Column("uuid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPerson.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPerson.put("email", new TableInfo.Column("email", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPerson.put("jobTitle", new TableInfo.Column("jobTitle", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPerson = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPerson = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPerson = new TableInfo("person", _columnsPerson, _foreignKeysPerson, _indicesPerson);
        final TableInfo _existingPerson = TableInfo.read(db, "person");
        if (!_infoPerson.equals(_existingPerson)) {
          return new RoomOpenHelper.ValidationResult(false, "person(com.syvonex.engage.core.usersearch.Person).\n"
                  + " Expected:\n" + _infoPerson + "\n"
                  + " Found:\n" + _existingPerson);
        }
        // Reached only when all three tables match.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "b9d820640401c74eaa6491bd9cb22cb0", "b9d820640401c74eaa6491bd9cb22cb0");
    // config.name is the file name given to Room.databaseBuilder, so every open uses the same
    // file.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // There are no shadow tables or views, so the tracker watches just the three entity tables.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "lookup","permission","person");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The three deletes share one transaction, so either all of them take effect or none does.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `lookup`");
      _db.execSQL("DELETE FROM `permission`");
      _db.execSQL("DELETE FROM `person`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs after the transaction has ended. VACUUM can't run inside a transaction, hence the
      // check, and it shrinks the file once the rows are gone.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Each DAO reports the type converters it needs, keyed by its interface.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(LookupDao.class, LookupDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PermissionDao.class, PermissionDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PersonDao.class, PersonDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migrations are declared, so both of these collections are empty.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public LookupDao lookupDao() {
    // Fast path without a lock once the DAO exists; the second check under the lock keeps
    // concurrent first callers from building two DAOs.
    if (_lookupDao != null) {
      return _lookupDao;
    } else {
      synchronized(this) {
        if(_lookupDao == null) {
          _lookupDao = new LookupDao_Impl(this);
        }
        return _lookupDao;
      }
    }
  }

  @Override
  public PermissionDao permissionDao() {
    // Same double-checked creation as lookupDao.
    if (_permissionDao != null) {
      return _permissionDao;
    } else {
      synchronized(this) {
        if(_permissionDao == null) {
          _permissionDao = new PermissionDao_Impl(this);
        }
        return _permissionDao;
      }
    }
  }

  @Override
  public PersonDao personDao() {
    // Same double-checked creation for the person DAO.
    if (_personDao != null) {
      return _personDao;
    } else {
      synchronized(this) {
        if(_personDao == null) {
          _personDao = new PersonDao_Impl(this);
        }
        return _personDao;
      }
    }
  }
}
