/*
 * Owns the SQLite file and its schema version. onCreate builds every table through the DAOs,
 * onUpgrade walks an older schema forward one version at a time, initialize opens the writable
 * database and hands it to each DAO, and dropCreateCapturedData clears captured data. The column
 * changes themselves live in each DAO's createTable and upgradeTable; this class only sequences
 * them.
 */
package com.syvonex.engage.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.syvonex.engage.core.forms.FormStoreSQL;
import com.syvonex.engage.platform.HazardDAO;
import com.syvonex.engage.platform.UserDAO;

/**
 * Encapsulate and control access to the application's SQLite database. Table operations are 
 * delegated to DAO objects.
 */
class DatabaseHelper extends SQLiteOpenHelper
{
	/**
	 * Raising this makes existing installs run onUpgrade, which needs a matching step for the new
	 * version.
	 */
	private static final int database_version = 15;

	DatabaseHelper(Context context) { this(context, "hazards.db"); }
	
	DatabaseHelper(Context context, String dbname)
	{
		super(context, dbname, null, database_version);
	}

	@Override
	public void onCreate(SQLiteDatabase database)
	{
		EventDAO.getInstance().createTable(database);
		HazardDAO.getInstance().createTable(database);
		DocumentDAO.getInstance().createTable(database);
		AttachmentDAO.getInstance().createTable(database);
		UserDAO.getInstance().createTable(database);
		FormStoreSQL.getInstance().createTable(database);
	}

	/*
	 * Upgrades step by step from the old schema version to the current one.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
	{
		// Each block handles exactly one version and advances oldVersion, so the blocks chain: a
		// database at version 9 runs the 9, 10, 11, 12, 13 and 14 steps in order.
		if (oldVersion < newVersion)
		{
			// Tables older than version 5 are wiped rather than migrated, then upgrading continues
			// as from 5.
			if (oldVersion < 5)
			{
				EventDAO.getInstance().wipeTable(database);
				HazardDAO.getInstance().wipeTable(database);
				AttachmentDAO.getInstance().wipeTable(database);
				UserDAO.getInstance().wipeTable(database);
				oldVersion = 5;
			}
			if (oldVersion == 5)
			{
				// At 5 this adds status and timestamp columns defaulting to 0; when read,
				// AttachmentDAO derives a status from the paths for rows below AwaitingUpload.
				AttachmentDAO.getInstance().upgradeTable(database, oldVersion);
				oldVersion++;
			}
			
			if (oldVersion == 6)
			{
				dropTableIfExists(database, "tags");
				dropTableIfExists(database, "incidents");
				
				// Builds the first documents schema, which the 8, 9, 11 and 13 steps then upgrade,
				// rather than the current createTable.
				DocumentDAO.getInstance().createTableV1(database);
				oldVersion++;
			}
			
			if (oldVersion == 7)
			{
				AttachmentDAO.getInstance().upgradeTable(database, oldVersion);
				oldVersion++;
			}
			
			if (oldVersion == 8)
			{
				HazardDAO.getInstance().upgradeTable(database, oldVersion);
				DocumentDAO.getInstance().upgradeTable(database, oldVersion);
				oldVersion++;
			}

			if (oldVersion == 9)
			{
				DocumentDAO.getInstance().upgradeTable(database, oldVersion);
				oldVersion++;
			}
			
			if (oldVersion == 10)
			{
				dropTableIfExists(database, "actions");
				oldVersion++;
			}
			
			if (oldVersion == 11)
			{
				DocumentDAO.getInstance().upgradeTable(database, oldVersion);
				oldVersion++;
			}
			
			if (oldVersion == 12)
			{
				// Forms follow the same pattern: the first schema is created, then upgraded from
				// 12.
				FormStoreSQL.getInstance().createTableV1(database);
				FormStoreSQL.getInstance().upgradeTable(database, oldVersion);
				oldVersion++;
			}

			if (oldVersion == 13)
			{
				DocumentDAO.getInstance().upgradeTable(database, oldVersion);
				oldVersion++;
			}
			
			if (oldVersion == 14)
			{
				// This last step does not advance oldVersion, so any step placed after it is not
				// reached unless this block increments it.
				dropTableIfExists(database, "forms");
				FormStoreSQL.getInstance().createTable(database);
			}
		}
	}
	
	/**
	 * Opens the writable database and hands it to each DAO before any table is accessed.
	 */
	void initialize()
	{
		SQLiteDatabase database = getWritableDatabase();
		EventDAO.getInstance().initialize(database);
		HazardDAO.getInstance().initialize(database);
		DocumentDAO.getInstance().initialize(database);
		AttachmentDAO.getInstance().initialize(database);
		UserDAO.getInstance().initialize(database);
		FormStoreSQL.getInstance().initialize(database);
	}

	// Delete captured data
	void dropCreateCapturedData()
	{
	    SQLiteDatabase database = getWritableDatabase();

	    EventDAO.getInstance().wipeTable(database);
	    HazardDAO.getInstance().wipeTable(database);

	    // The documents table is dropped and rebuilt with the current schema, while the other
	    // tables are only wiped.
	    dropTableIfExists(database, "documents");
		  DocumentDAO.getInstance().createTable(database);

	    AttachmentDAO.getInstance().wipeTable(database);
	    UserDAO.getInstance().wipeTable(database);
	    FormStoreSQL.getInstance().wipeTable(database);
	}
	
	private void dropTableIfExists(SQLiteDatabase database, String tableName)
	{
		// IF EXISTS makes the drop a no-op on databases that never had the table.
		String drop = "DROP TABLE IF EXISTS " + tableName;
		database.execSQL(drop);
	}
}
